/*
 * Robolectric tests that drive the home screen, the video picker and the upload manager, checking
 * both the screens and the requests and files that result. A picked video reaches the app through
 * the Gallery provider, which offer registers. A queued upload is a file in uploadDir, and its
 * saved progress is an "UploadProgress" record of name, bytes sent, total bytes and remote path,
 * with records joined by ';'. Uploads go out as 1 MiB POST chunks, which posts counts. holdingNas
 * swaps in a local server that can stall or refuse chunks, so the tests can observe an upload
 * mid-flight.
 */
package com.raldanix.youtube;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class HomeUploadTest extends AppTest
{
	/**
	 * 5 << 19 is 2,621,440 bytes, so the last chunk is 524,288 bytes. One sent chunk, 1,048,576
	 * bytes, is 40 % of it, which is what the upload manager is expected to show for d.mp4.
	 */
	static final int SIZE = 5 << 19; // 2.5 MiB: three 1 MiB chunks

	/**
	 * The gallery as the video picker answers it: content://…/<name>, whose DATA column names the
	 * file and whose stream gives the bytes of that file in folder.
	 */
	public static class Gallery extends ContentProvider
	{
		static final String AUTHORITY = "com.raldanix.youtube.test.gallery";
		/**
		 * Static because Robolectric creates the provider itself; offer sets it before registering
		 * so openFile reads from the test's folder.
		 */
		static File folder;

		@Override
		public boolean onCreate()
		{
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order)
		{
			// One row whose DATA path sits under /sdcard/DCIM; that path does not exist on the
			// host, so the bytes can only come through openFile or the registered stream.
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { "/sdcard/DCIM/" + uri.getLastPathSegment() });
			return cursor;
		}

		@Override
		public String getType(Uri uri)
		{
			return "video/mp4";
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
		{
			return ParcelFileDescriptor.open(new File(folder, uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values)
		{
			// Writes are not part of the picker's answer, so insert, delete and update do nothing.
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args)
		{
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args)
		{
			return 0;
		}
	}

	/** Puts name in the gallery and returns the Uri the picker answers with. */
	static Uri offer(File folder, String name, byte[] bytes) throws IOException
	{
		Gallery.folder = folder;
		// Registers Gallery under AUTHORITY so the resolver sends queries for the returned Uri to
		// it; folder must already be set.
		Robolectric.setupContentProvider(Gallery.class, Gallery.AUTHORITY);
		write(new File(folder, name), bytes);
		Uri uri = Uri.parse("content://" + Gallery.AUTHORITY + "/" + name);
		// the stream straight from the bytes: closing a ParcelFileDescriptor fails on this JDK
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
		return uri;
	}

	static byte[] bytes(int length, long seed)
	{
		byte[] bytes = new byte[length];
		// A fixed seed gives the same bytes on every run, and different seeds keep the test files
		// distinct from one another.
		new Random(seed).nextBytes(bytes);
		return bytes;
	}

	static void write(File file, byte[] bytes) throws IOException
	{
		// The parents are created first because paths such as home/Videos/d.mp4 may not exist yet.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), bytes);
	}

	static File uploadDir()
	{
		return new File(UploadManager.sharedInstance().getUploadManagerDir());
	}

	long posts(String path)
	{
		// Matches only POSTs carrying a query string for exactly this path; the tests compare the
		// count with the number of chunks expected.
		return nas.log().stream().filter(line -> line.startsWith("POST " + path + "?")).count();
	}

	static void idle()
	{
		// Runs the tasks queued on the main looper, so posted dialogs and list changes exist
		// before assertions read them.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void helpShowsOnceOnFirstStart()
	{
		// A stored login of address@user@timestamp plus the password lets startApp go straight to
		// MainActivity.
		prefs().edit().putString("Login0", nas.address() + "@" + USER + "@2026-01-01T00:00:00")
				.putString("Password", PASSWORD).commit();
		MainActivity main = next(startApp(), MainActivity.class);
		List<String> started = new ArrayList<>();
		Intent help = null;
		// Drains every activity started by main; the loop ends when none are left.
		for (Intent each = shadowOf(main).getNextStartedActivity(); each != null; each = shadowOf(main).getNextStartedActivity())
		{
			started.add(each.getComponent().getShortClassName());
			// Keeps the help intent so the dialog can be built from exactly what the app sent.
			help = each.getComponent().getClassName().equals(HelpDialog.class.getName()) ? each : help;
		}
		// newest first: the help stands over home
		assertEquals(Arrays.asList(".HelpDialog", ".ApplicationsActivity"), started);
		HelpDialog dialog = Robolectric.buildActivity(HelpDialog.class, help).setup().get();
		dialog.findViewById(R.id.ok).performClick();
		assertTrue(dialog.isFinishing());

		// A second start must open home alone: help is shown only on the first start.
		MainActivity again = next(startApp(), MainActivity.class);
		next(again, ApplicationsActivity.class);
		assertNull(shadowOf(again).getNextStartedActivity());
	}

	@Test
	public void homeListsEntriesAndItsMenuAndBackWork()
	{
		ApplicationsActivity home = home();
		ListAdapter adapter = home.getListAdapter();
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++)
		{
			View row = adapter.getView(i, null, home.getListView());
			texts.add(((TextView) row.findViewById(R.id.ImageListItemText)).getText().toString());
		}
		// The positions used below follow this order: 1 opens the picker, 3 the upload manager.
		assertEquals(Arrays.asList("My cloud", "Videos", "Videos + YouTube", "Upload manager"), texts);

		// Item 0 logs out, item 1 holds the upload location submenu and item 2 opens About.
		RoboMenu menu = new RoboMenu(home);
		home.onPrepareOptionsMenu(menu);
		assertEquals("Upload location", menu.getItem(1).getTitle().toString());
		assertEquals("Videos: /home/Videos/", menu.getItem(1).getSubMenu().getItem(0).getTitle().toString());
		home.onOptionsItemSelected(menu.getItem(1).getSubMenu().getItem(0));
		assertEquals("VdoUploadPath", next(home, FolderManageListActivity.class).getIntent().getStringExtra("type"));
		home.onOptionsItemSelected(menu.getItem(2));
		next(home, AboutDialog.class);

		// The first back press only warns with a toast; the activity keeps running.
		home.onBackPressed();
		assertEquals(app.getString(R.string.pressagaintoexit), ShadowToast.getTextOfLatestToast());
		assertFalse(home.isFinishing());

		home.onOptionsItemSelected(menu.getItem(0));
		assertTrue(home.isFinishing());
		// The logout request is waited for rather than asserted at once, and the stored password
		// must be cleared.
		waitFor("the logout", () -> nas.log().stream().anyMatch(line -> line.startsWith("GET /nas/logout")));
		assertEquals("", prefs().getString("Password", ""));
	}

	@Test
	public void pickedVideoIsCopiedAndUploadedInChunks() throws Exception
	{
		ApplicationsActivity home = home();
		// The upload manager, opened with nothing queued, gets this upload's progress too.
		home.onListItemClick(home.getListView(), null, 3, 3);
		next(home, UploadListActivity.class);
		byte[] video = bytes(SIZE, 1);
		Uri uri = offer(tmp.newFolder("gallery"), "clip.mp4", video);
		home.onListItemClick(home.getListView(), null, 1, 1);
		Intent picker = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
		assertEquals("video/*", picker.getType());
		// Hands the gallery Uri back as the picker's result, which starts the copy into the queue.
		shadowOf(home).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));

		File videos = new File(share, "home/Videos");
		// Done means one file on the share and an empty local queue, since the local copy is
		// removed after its last chunk.
		waitFor("the upload", () -> videos.list() != null && videos.list().length == 1 && uploadDir().list().length == 0);
		File uploaded = videos.listFiles()[0];
		// The remote name is eight digits, a dash and six digits, not the gallery name clip.mp4.
		assertTrue(uploaded.getName(), uploaded.getName().matches("\\d{8}-\\d{6}\\.mp4"));
		assertArrayEquals(video, Files.readAllBytes(uploaded.toPath()));
		// 2.5 MiB in 1 MiB chunks makes three POSTs.
		assertEquals(3, posts("/dav/home/Videos/" + uploaded.getName()));
	}

	@Test
	public void pickedNonVideoShowsNotSupported() throws Exception
	{
		ApplicationsActivity home = home();
		Uri uri = offer(tmp.newFolder("gallery"), "notes", "hello".getBytes());
		home.onListItemClick(home.getListView(), null, 1, 1);
		shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(uri));
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(app.getString(R.string.video_not_support_title), shadowOf(dialog).getTitle().toString());
		// A refused pick must leave nothing queued.
		assertEquals(0, uploadDir().list().length);
	}

	private static int row(UploadListActivity list, String name)
	{
		for (int i = 0; i < list.getListAdapter().getCount(); i++)
		{
			if (((UploadListItem) list.getListAdapter().getItem(i)).getName().equals(name))
			{
				return i;
			}
		}
		// An absent row fails the test instead of returning an index.
		throw new AssertionError("no row " + name);
	}

	private static View view(UploadListActivity list, String name)
	{
		return list.getListAdapter().getView(row(list, name), null, list.getListView());
	}

	private static List<String> names(UploadListActivity list)
	{
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getListAdapter().getCount(); i++)
		{
			names.add(((TextView) list.getListAdapter().getView(i, null, list.getListView()).findViewById(R.id.UploadListItemText)).getText().toString());
		}
		// Sorted so the assertions do not depend on the adapter's order.
		Collections.sort(names);
		return names;
	}

	private static void choose(UploadListActivity list, String name, int button)
	{
		int position = row(list, name);
		// Clicking a row opens the action dialog whose button is then pressed; idle lets the
		// result reach the list.
		list.getListView().performItemClick(view(list, name), position, position);
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
	}

	@Test
	public void uploadManagerDeletesPausesResumesAndDropsFinished() throws Exception
	{
		ApplicationsActivity home = home();
		byte[] a = bytes(SIZE, 3);
		byte[] d = bytes(SIZE, 4);
		write(new File(uploadDir(), "a.mp4"), a);
		write(new File(uploadDir(), "d.mp4"), d);
		File remoteD = new File(share, "home/Videos/d.mp4");
		// The share already holds d's first 1 MiB, matching the record below, so d shows 40 % and
		// a, with no record, 0 %.
		write(remoteD, Arrays.copyOf(d, 1 << 20));
		UserDefault.sharedInstance().putString("UploadProgress", "d.mp4,1048576," + SIZE + ",/dav/home/Videos/d.mp4", true);

		home.onListItemClick(home.getListView(), null, 3, 3);
		UploadListActivity list = next(home, UploadListActivity.class);
		assertEquals(Arrays.asList("a.mp4", "d.mp4"), names(list));
		assertEquals(40, ((ProgressBar) view(list, "d.mp4").findViewById(R.id.UploadListItemBar)).getProgress());
		assertEquals(0, ((ProgressBar) view(list, "a.mp4").findViewById(R.id.UploadListItemBar)).getProgress());

		// The delete waits behind this task until a has been paused and resumed.
		CountDownLatch hold = holdSerialExecutor();
		// The positive button deletes d: its row and local file go at once, while the remote
		// delete waits for the held executor.
		choose(list, "d.mp4", AlertDialog.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("a.mp4"), names(list));
		assertFalse(new File(uploadDir(), "d.mp4").exists());
		// The call must not fail or bring the row back.
		list.updateProgress("d.mp4", 50); // a late report for the deleted row
		assertEquals("a.mp4", UploadManager.sharedInstance().getCurrentUpload());

		// The row's button toggles: the first press pauses a, the second resumes it.
		view(list, "a.mp4").findViewById(R.id.UploadListItemButton).performClick();
		assertNull(UploadManager.sharedInstance().getCurrentUpload());
		view(list, "a.mp4").findViewById(R.id.UploadListItemButton).performClick();
		assertEquals("a.mp4", UploadManager.sharedInstance().getCurrentUpload());
		hold.countDown();

		// Ends once a has uploaded and the delayed remote delete of d has run.
		waitFor("a.mp4 done", () -> list.getListAdapter().getCount() == 0 && !remoteD.exists());
		assertTrue(nas.log().contains("DELETE /dav/home/Videos/d.mp4"));
		assertArrayEquals(a, Files.readAllBytes(new File(share, "home/Videos/a.mp4").toPath()));
		assertEquals(0, uploadDir().list().length);
	}

	/**
	 * The host's gallery: keeps the bytes of each picture saved into it.
	 */
	@Implements(MediaStore.Images.Media.class)
	public static class GalleryMedia
	{
		/**
		 * Static, so it outlives each test; the test clears it before use.
		 */
		static final List<byte[]> saved = new ArrayList<>();

		@Implementation
		protected static String insertImage(ContentResolver cr, String imagePath, String name, String description) throws FileNotFoundException
		{
			try
			{
				saved.add(Files.readAllBytes(new File(imagePath).toPath()));
			}
			catch (IOException e)
			{
				// Rethrown as FileNotFoundException, the only checked exception insertImage
				// declares.
				throw new FileNotFoundException(imagePath);
			}
			// The Uri ends with the running count, so each saved picture gets a distinct one.
			return MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/" + saved.size();
		}
	}

	@Test
	@Config(shadows = GalleryMedia.class)
	public void pendingJpgIsSavedToTheGalleryAndLeavesTheQueue() throws Exception
	{
		ApplicationsActivity home = home();
		byte[] picture = bytes(4096, 5);
		File jpg = new File(uploadDir(), "b.jpg");
		write(jpg, picture);
		// Cleared because the static list would otherwise carry pictures from earlier tests.
		GalleryMedia.saved.clear();
		home.onListItemClick(home.getListView(), null, 3, 3);
		UploadListActivity list = next(home, UploadListActivity.class);
		// The neutral button saves the picture to the gallery instead of uploading it, then drops
		// it from the queue.
		choose(list, "b.jpg", AlertDialog.BUTTON_NEUTRAL);
		assertEquals(1, GalleryMedia.saved.size());
		assertArrayEquals(picture, GalleryMedia.saved.get(0));
		assertFalse(jpg.exists());
		assertEquals(0, list.getListAdapter().getCount());
	}

	@Test
	public void uploadResumesFromSavedProgress() throws Exception
	{
		home();
		byte[] video = bytes(SIZE, 2);
		File local = new File(uploadDir(), "r.3gp");
		write(local, video);
		File remote = new File(share, "home/Videos/r.3gp");
		// The remote holds the first 1 MiB, so only 1.5 MiB remain: one 1 MiB chunk and one 0.5
		// MiB chunk, two POSTs.
		write(remote, Arrays.copyOf(video, 1 << 20));
		// r.3gpp's record, whose name starts with r.3gp, is neither resumed from nor dropped
		String other = "r.3gpp,2097152," + SIZE + ",/dav/home/Music/r.3gpp";
		UserDefault.sharedInstance().putString("UploadProgress", "r.3gp,1048576," + SIZE + ",/dav/home/Videos/r.3gp;" + other, true);
		// The upload runs while other requests are queued, and holds none of them up.
		CountDownLatch busy = holdSerialExecutor();
		try
		{
			UploadManager.sharedInstance().run();
			waitFor("the upload", () -> !local.exists());
		}
		finally
		{
			// Released in finally so a failed wait does not leave the executor held for later
			// tests.
			busy.countDown();
		}
		assertArrayEquals(video, Files.readAllBytes(remote.toPath()));
		assertEquals(2, posts("/dav/home/Videos/r.3gp"));
		// Only r.3gp's record is removed; the other record stays exactly as written.
		assertEquals(other, UserDefault.sharedInstance().getString("UploadProgress"));
	}

	@Test
	public void queuedFileOfUnsupportedTypeIsDeleted() throws Exception
	{
		home();
		File notes = new File(uploadDir(), "notes.txt");
		write(notes, "hello".getBytes());
		UploadManager.sharedInstance().run();
		// An unsupported type is deleted from the queue without a single POST and leaves nothing
		// current.
		assertFalse(notes.exists());
		assertNull(UploadManager.sharedInstance().getCurrentUpload());
		assertEquals(0, nas.log().stream().filter(line -> line.startsWith("POST")).count());
	}

	/**
	 * Makes the app's NAS one that takes the first upload chunk, then holds each further chunk
	 * until release is counted down and answers it with status. Each chunk's range goes to ranges.
	 */
	private HttpServer holdingNas(List<String> ranges, CountDownLatch release, int status) throws IOException
	{
		// Port 0 lets the system pick a free loopback port, read back below for setServer.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange ->
		{
			// The body is read fully before answering, so the client's write of the chunk
			// completes.
			exchange.getRequestBody().readAllBytes();
			ranges.add(exchange.getRequestHeaders().getFirst("Content-Range"));
			try
			{
				// The first request passes straight through; every later one blocks until release
				// is counted down.
				if (ranges.size() > 1)
				{
					release.await();
				}
			}
			catch (InterruptedException e)
			{
				// Restores the interrupt flag that await cleared.
				Thread.currentThread().interrupt();
			}
			// The first chunk always gets 200 with the status body; later ones get status with no
			// body.
			int code = ranges.size() == 1 ? 200 : status;
			byte[] answer = "<tmp><status>OK</status></tmp>".getBytes();
			// For HttpServer, -1 means the response has no body.
			exchange.sendResponseHeaders(code, code == 200 ? answer.length : -1);
			exchange.getResponseBody().write(code == 200 ? answer : new byte[0]);
			exchange.close();
		});
		server.start();
		// Points the app at this server instead of the usual test NAS.
		NetworkAccess.sharedInstance().setServer("127.0.0.1:" + server.getAddress().getPort());
		return server;
	}

	@Test
	public void refusedChunkStopsTheUploadAndKeepsTheLocalFile() throws Exception
	{
		home();
		List<String> ranges = new ArrayList<>();
		CountDownLatch release = new CountDownLatch(1);
		HttpServer refusing = holdingNas(ranges, release, 401);
		try
		{
			File local = new File(uploadDir(), "k.mp4");
			write(local, bytes(SIZE, 5));
			String firstChunkSent = "k.mp4,1048576," + SIZE + ",/dav/home/Videos/k.mp4";
			UploadManager.sharedInstance().run();
			// Waiting for the record after the first chunk makes sure release affects only the
			// second.
			waitFor("the first chunk", () -> firstChunkSent.equals(UserDefault.sharedInstance().getString("UploadProgress")));
			release.countDown();
			waitFor("the refusal", () -> UploadManager.sharedInstance().getCurrentUpload() == null);
			// Two ranges and no third: 0–1048575 was accepted, 1048576–2097151 was refused with
			// 401, and no later chunk was sent.
			assertEquals(Arrays.asList("bytes 0-1048575/" + SIZE, "bytes 1048576-2097151/" + SIZE), ranges);
			assertTrue(local.exists());
			// The refused chunk does not advance the saved progress, so a later run resumes from 1
			// MiB.
			assertEquals(firstChunkSent, UserDefault.sharedInstance().getString("UploadProgress"));
		}
		finally
		{
			release.countDown();
			refusing.stop(0);
		}
	}

	@Test
	public void uploadManagerShowsThePercentagePastTwoGiB() throws Exception
	{
		ApplicationsActivity home = home();
		try (RandomAccessFile big = new RandomAccessFile(new File(uploadDir(), "big.mp4"), "rw"))
		{
			// setLength makes a 3 GiB file (3,221,225,472 bytes) without writing its contents.
			big.setLength(3L << 30);
		}
		// 3041 of 3072 MiB sent, both beyond 2^31 − 1 bytes.
		UserDefault.sharedInstance().putString("UploadProgress", "big.mp4," + (3041L << 20) + "," + (3L << 30) + ",/dav/home/Videos/big.mp4", true);
		home.onListItemClick(home.getListView(), null, 3, 3);
		UploadListActivity list = next(home, UploadListActivity.class);
		CountDownLatch release = new CountDownLatch(1);
		HttpServer held = holdingNas(new ArrayList<>(), release, 200);
		try
		{
			UploadManager.sharedInstance().run();
			// The first chunk is accepted, making 3042 MiB; 3042 / 3072 is 0.990, shown as 99. The
			// next chunk stays held, so the bar stops there.
			waitFor("3042 of 3072 MiB shown as 99 %", () -> ((ProgressBar) view(list, "big.mp4").findViewById(R.id.UploadListItemBar)).getProgress() == 99);
		}
		finally
		{
			release.countDown();
			held.stop(0);
		}
	}
}
