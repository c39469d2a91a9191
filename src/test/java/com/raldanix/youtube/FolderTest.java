/*
 * Builds a share with one folder and files of known sizes and modification times. It then drives
 * the folder screens through the NAS stub the way the app starts them. The tests check the rows
 * shown, the requests in the stub's log and the files left under the download root. The last tests
 * call the parser, setSort and getFileType directly.
 */
package com.raldanix.youtube;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.function.ToLongFunction;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Document;

/**
 * Browsing the NAS share, downloading, opening, the slideshow delay, upload locations and My
 * downloads, each started the way the app starts it, then the rules they rest on (WebDAV parsing,
 * sorting, file types).
 */
public class FolderTest extends AppTest
{
	/**
	 * Base modification time: put adds whole minutes to it, so every file has its own date and the
	 * date order is fixed.
	 */
	private static final long T0 = 1_700_000_000_000L;

	@Before
	public void fillShare() throws Exception
	{
		// Downloads need mounted storage; the download test unmounts it for a while.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The sort keys are static and would keep the previous test's choice unless reset here.
		AbstractFolderActivity.sortType = AbstractFolderActivity.SORT_NAME;
		AbstractFolderActivity.sortCollection = AbstractFolderActivity.SORT_UP;
		new File(share, "docs").mkdir();
		put("docs/inner.txt", "inner".getBytes(StandardCharsets.UTF_8), 1);
		put("a.png", png(400, 300, Color.RED), 5);
		put("b.png", png(200, 100, Color.BLUE), 2);
		put("song.mp3", new byte[5000], 4);
		put("note.txt", "hello nas".getBytes(StandardCharsets.UTF_8), 6);
		put("manual.pdf", new byte[2000], 3);
		// A dot file, which no listing shows.
		put(".hidden.txt", new byte[7], 7);
		// Set only after inner.txt is written, because writing into docs changes its modification
		// time. This dates docs at T0, before every file.
		new File(share, "docs").setLastModified(T0);
	}

	private void put(String name, byte[] bytes, int minutes) throws Exception
	{
		File f = new File(share, name);
		Files.write(f.toPath(), bytes);
		// The long factor keeps the product in long arithmetic; minutes 6 gives T0 + 360000.
		f.setLastModified(T0 + minutes * 60_000L);
	}

	private static byte[] png(int w, int h, Color color) throws Exception
	{
		// A real PNG of the given size in one colour, so image decoding along the way gets a valid
		// picture.
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(color);
		g.fillRect(0, 0, w, h);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/** Home, then My cloud, as the home list starts it; waits for the listing. */
	private FolderActivity cloud()
	{
		ApplicationsActivity home = home();
		home.onListItemClick(home.getListView(), null, 0, 0);
		FolderActivity folder = next(home, FolderActivity.class);
		loaded(folder);
		return folder;
	}

	private static AbsListView view(AbstractFolderActivity a)
	{
		// Reads whichever of the list and grid views the current display type shows.
		return a.findViewById(a.getType() == AbstractFolderActivity.TYPE_GRID ? R.id.foldergridview : R.id.folderlistview);
	}

	private static FolderArrayAdapter rows(AbstractFolderActivity a)
	{
		return (FolderArrayAdapter) view(a).getAdapter();
	}

	private static void loaded(AbstractFolderActivity a)
	{
		// Done once the progress spinner is gone and the view has an adapter.
		waitFor("listing", () -> a.findViewById(R.id.folderlistprogress).getVisibility() != View.VISIBLE && rows(a) != null);
	}

	private static List<String> names(ArrayAdapter<DirListItem> rows)
	{
		List<String> names = new ArrayList<>();
		for (int i = 0; i < rows.getCount(); i++)
		{
			names.add(rows.getItem(i).getName());
		}
		return names;
	}

	private static int at(AbstractFolderActivity a, String name)
	{
		int i = names(rows(a)).indexOf(name);
		// A missing name fails the test here instead of returning -1.
		assertTrue(name + " listed", i >= 0);
		return i;
	}

	/** Presses the download button of the row, as bound by the adapter. */
	private static void press(AbstractFolderActivity a, String name)
	{
		// The row comes from the adapter's own getView, so the click reaches the listener that the
		// adapter binds.
		View row = rows(a).getView(at(a, name), null, view(a));
		View button = row.findViewById(R.id.ImageListItemButton);
		assertEquals(View.VISIBLE, button.getVisibility());
		button.performClick();
	}

	private static void menu(Activity a, int title)
	{
		// Only the title is set, so the activity has to tell menu items apart by title.
		a.onOptionsItemSelected(new RoboMenuItem().setTitle(a.getString(title)));
	}

	private static void choose(Activity a, int title, int which)
	{
		menu(a, title);
		// which is the item's index in the dialog the menu opened.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
	}

	private static void sorted(FolderActivity folder, int key, int direction, ToLongFunction<DirListItem> by)
	{
		choose(folder, R.string.menusort, key);
		loaded(folder);
		FolderArrayAdapter rows = rows(folder);
		for (int i = 1; i < rows.getCount(); i++)
		{
			// Each step between neighbours must be a tie or go the requested way. Sizes 9 then 123
			// give signum 1, which only direction 1 allows. Picking the same key a second time is
			// expected to reverse the order, as the paired calls below check.
			long step = Long.signum(by.applyAsLong(rows.getItem(i)) - by.applyAsLong(rows.getItem(i - 1)));
			assertTrue("sort " + key + " " + direction + " " + names(rows), step == 0 || step == direction);
		}
	}

	/** Lets the phone resolve ACTION_VIEW for streams and local files. */
	private void viewerInstalled() throws Exception
	{
		ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.View");
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		// Image types are not registered, because pictures open in PictureViewerActivity.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String type : new String[] { "audio/*", "video/*", "text/plain", "application/pdf" })
		{
			filter.addDataType(type);
		}
		filter.addDataScheme("http");
		filter.addDataScheme("file");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
	}

	private static Intent viewed(Activity a, String type)
	{
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertNotNull("ACTION_VIEW started", intent);
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(type, intent.getType());
		return intent;
	}

	private static File local(String path)
	{
		return new File(DownloadManager.sharedInstance().getDownloadRoot() + path);
	}

	private void offline()
	{
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the screens take the device as offline.
		shadowOf(cm).setActiveNetworkInfo(null);
	}

	private long count(String request)
	{
		// The stub logs each request as method and path, so a prefix counts, for example, every
		// PROPFIND listing.
		return nas.log().stream().filter(r -> r.startsWith(request)).count();
	}

	/** Lets background work finish in real time without moving the looper's clock. */
	private static void settle() throws InterruptedException
	{
		// Real time for the background threads; the looper then runs what they posted without
		// moving its clock.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void myCloudBrowsesSortsRefreshesAndShowsDetails() throws Exception
	{
		FolderActivity folder = cloud();
		FolderArrayAdapter rows = rows(folder);
		// Listed in name order, with the folder among the files, and .hidden.txt left out.
		assertEquals(List.of("a.png", "b.png", "docs", "manual.pdf", "note.txt", "song.mp3"), names(rows));
		DirListItem note = rows.getItem(4);
		assertEquals(DirListItem.DIRLIST_TYPE_TEXT_FILE, note.getType());
		// 9 bytes, the length of hello nas.
		assertEquals(9, note.getContentLength());
		assertEquals(new Date(T0 + 6 * 60_000L), note.getDate());
		assertEquals(DirListItem.DIRLIST_TYPE_DIR, rows.getItem(2).getType());

		// Binding the first row starts its thumbnail load.
		rows.getView(0, null, view(folder));
		waitFor("thumbnail", () -> rows.getItem(0).getThumbnail() != null);
		// Exactly one thumbnail request, from the .thumbnail folder with the login and download
		// query.
		assertEquals(1, count("GET /dav/.thumbnail/a.png.jpg?login=admin&download=true"));

		folder.onItemClick(null, null, at(folder, "docs"), 0);
		loaded(folder);
		assertEquals(List.of("..", "inner.txt"), names(rows(folder)));
		assertEquals("docs", ((TextView) folder.findViewById(R.id.folderlisttitle)).getText().toString());
		// Position 0 is the parent row.
		folder.onItemClick(null, null, 0, 0);
		assertEquals(names(rows), names(rows(folder)));
		folder.onItemClick(null, null, at(folder, "docs"), 0);
		loaded(folder);
		folder.onBackPressed();
		assertEquals(names(rows), names(rows(folder)));
		// The three listings are the root, docs, and docs again. The parent row and the back key
		// both reuse the stored root listing.
		assertEquals("back restores the parent without reading it again", 3, count("PROPFIND"));

		// The dialog item's index equals the TYPE_GRID constant.
		choose(folder, R.string.menutype, AbstractFolderActivity.TYPE_GRID);
		loaded(folder);
		assertEquals(View.VISIBLE, folder.findViewById(R.id.foldergridview).getVisibility());
		assertEquals(View.GONE, folder.findViewById(R.id.folderlistview).getVisibility());
		assertEquals(names(rows), names(rows(folder)));

		// Added after the listing, so only a refresh can show it.
		put("new.txt", new byte[123], 8);
		menu(folder, R.string.refresh);
		loaded(folder);
		assertTrue(names(rows(folder)).contains("new.txt"));

		sorted(folder, AbstractFolderActivity.SORT_DATE, 1, d -> d.getDate().getTime());
		sorted(folder, AbstractFolderActivity.SORT_DATE, -1, d -> d.getDate().getTime());
		sorted(folder, AbstractFolderActivity.SORT_SIZE, 1, DirListItem::getContentLength);
		sorted(folder, AbstractFolderActivity.SORT_SIZE, -1, DirListItem::getContentLength);
		sorted(folder, AbstractFolderActivity.SORT_TYPE, 1, DirListItem::getType);
		sorted(folder, AbstractFolderActivity.SORT_TYPE, -1, DirListItem::getType);

		folder.onItemLongClick(null, null, at(folder, "note.txt"), 0);
		Intent started = shadowOf(folder).getNextStartedActivity();
		assertEquals(FolderDetailDialog.class.getName(), started.getComponent().getClassName());
		FolderDetailDialog detail = Robolectric.buildActivity(FolderDetailDialog.class, started).setup().windowFocusChanged(true).get();
		// The detail texts carry two leading spaces.
		assertEquals("  /dav/", ((TextView) detail.findViewById(R.id.folder_detail_path)).getText().toString());
		assertEquals("note.txt", ((TextView) detail.findViewById(R.id.folder_detail_title)).getText().toString());
		assertEquals("  Text", ((TextView) detail.findViewById(R.id.folder_detail_type)).getText().toString());
		assertEquals("  9 bytes", ((TextView) detail.findViewById(R.id.folder_detail_size)).getText().toString());
	}

	@Test
	public void withoutNetworkMyCloudListsTheDownloadedCopies() throws Exception
	{
		ApplicationsActivity home = home();
		// Local copies are made after the online login, and the listing that follows comes from
		// them alone.
		Files.createDirectories(local("/dav/docs").toPath());
		Files.write(local("/dav/note.txt").toPath(), new byte[9]);
		offline();
		home.onListItemClick(home.getListView(), null, 0, 0);
		FolderActivity folder = next(home, FolderActivity.class);
		// The root has no parent row, so the folder and the copy are the only rows.
		assertEquals(List.of("docs", "note.txt"), names(rows(folder)));
		assertEquals(DirListItem.DIRLIST_DOWNLOAD_STATUS_DOWNLOADED, rows(folder).getItem(1).getDownloadStatus());
		// No listing was requested from the NAS.
		assertEquals(0, count("PROPFIND"));
	}

	@Test
	public void withoutNetworkAFolderWithNoLocalCopyListsOnlyItsParentRow()
	{
		FolderActivity folder = cloud();
		offline();
		folder.onItemClick(null, null, at(folder, "docs"), 0);
		// Offline, docs has no local copy, so only its parent row shows. That row still leads back
		// to the root listing.
		assertEquals(List.of(".."), names(rows(folder)));
		folder.onItemClick(null, null, 0, 0);
		assertTrue(names(rows(folder)).contains("docs"));
	}

	@Test
	public void downloadCutOffMidwayLeavesNoPartialFile() throws Exception
	{
		FolderActivity folder = cloud();
		// A loopback server that announces more bytes than it sends.
		HttpServer cutting = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		cutting.createContext("/", exchange ->
		{
			// half of the announced bytes, then the connection closes
			exchange.sendResponseHeaders(200, 100_000);
			exchange.getResponseBody().write(new byte[50_000]);
			exchange.getResponseBody().flush();
			exchange.close();
		});
		cutting.start();
		try
		{
			// Later requests go to the cutting server instead of the stub.
			NetworkAccess.sharedInstance().setServer("127.0.0.1:" + cutting.getAddress().getPort());
			press(folder, "song.mp3");
			waitFor("the download to end", () -> !DownloadManager.sharedInstance().isInDownloadList("/dav/song.mp3"));
			// The half-written file is gone once the download leaves the list.
			assertFalse(local("/dav/song.mp3").exists());
		}
		finally
		{
			cutting.stop(0);
		}
	}

	@Test
	public void downloadButtonQueuesCancelsAndDeletes() throws Exception
	{
		FolderActivity folder = cloud();
		DownloadManager dm = DownloadManager.sharedInstance();
		// The download runs while other requests are queued, and holds none of them up.
		CountDownLatch busy = holdSerialExecutor();
		try
		{
			// The download still runs while the serial executor is held, so it must use another
			// executor.
			press(folder, "note.txt");
			assertTrue(dm.isInDownloadList("/dav/note.txt"));
			waitFor("note.txt downloaded", () -> !dm.isInDownloadList("/dav/note.txt"));
		}
		finally
		{
			// Released in finally, so a failure doesn't leave the executor blocked for the next
			// test.
			busy.countDown();
		}
		// The copy matches the share byte for byte and took one GET.
		assertArrayEquals(Files.readAllBytes(new File(share, "note.txt").toPath()), Files.readAllBytes(local("/dav/note.txt").toPath()));
		assertEquals(1, count("GET /dav/note.txt?login=admin&download=true"));

		press(folder, "song.mp3");
		assertTrue(dm.isInDownloadList("/dav/song.mp3"));
		press(folder, "b.png");
		// A second press on a queued file cancels it, and b.png, queued behind it, then runs.
		press(folder, "song.mp3");
		assertFalse(dm.isInDownloadList("/dav/song.mp3"));
		waitFor("b.png, queued behind the cancelled song.mp3", () -> !dm.isInDownloadList("/dav/b.png")
				&& local("/dav/b.png").length() == new File(share, "b.png").length());
		// Gives the cancelled transfer time to remove any partial file before the check.
		settle();
		assertFalse(local("/dav/song.mp3").exists());

		// Pressing a downloaded row deletes the local copy and resets its status.
		press(folder, "note.txt");
		assertFalse(local("/dav/note.txt").exists());
		assertEquals(DirListItem.DIRLIST_DOWNLOAD_STATUS_NOT_DOWNLOADED, rows(folder).getItem(at(folder, "note.txt")).getDownloadStatus());

		// Queued while the storage is away, the download starts with the next start of the app.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		// With the storage unmounted, the download stays queued and its progress stays 0.
		press(folder, "manual.pdf");
		assertEquals("queued, not running", 0, dm.getDownloadProgress("/dav/manual.pdf"));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A new app start with the stored login; the queue resumes and finishes the file.
		home();
		waitFor("the queue resumed after a restart", () -> local("/dav/manual.pdf").length() == new File(share, "manual.pdf").length()
				&& !DownloadManager.sharedInstance().isInDownloadList("/dav/manual.pdf"));
	}

	@Test
	public void opensPicturesStreamsAndDownloadedDocuments() throws Exception
	{
		viewerInstalled();
		// A name with + and a space, to check the path encoding of the local copy.
		put("c++ notes.txt", "hello nas".getBytes(StandardCharsets.UTF_8), 9);
		FolderActivity folder = cloud();
		folder.onItemClick(null, null, at(folder, "b.png"), 0);
		// Pictures open in the app's own viewer, which fetches the .webview preview.
		PictureViewerActivity viewer = next(folder, PictureViewerActivity.class);
		ImageView image = viewer.findViewById(R.id.pictureviewimage);
		waitFor("b.png preview", () -> image.getDrawable() != null);
		assertNotNull(((BitmapDrawable) image.getDrawable()).getBitmap());
		assertEquals(1, count("GET /dav/.webview/b.png.jpg?login=admin&download=true"));
		// Next from b.png, the last picture by name, wraps to a.png; prev then fetches b.png
		// again.
		viewer.findViewById(R.id.pictureviewnextbutton).performClick();
		waitFor("a.png preview after wrapping", () -> count("GET /dav/.webview/a.png.jpg") == 1
				&& viewer.findViewById(R.id.pictureviewprogress).getVisibility() != View.VISIBLE);
		viewer.findViewById(R.id.pictureviewprevbutton).performClick();
		waitFor("b.png again", () -> count("GET /dav/.webview/b.png.jpg") == 2);

		folder.onItemClick(null, null, at(folder, "song.mp3"), 0);
		Intent stream = viewed(folder, "audio/*");
		// A file that isn't downloaded streams from the NAS URL, with the login as query.
		assertEquals("http://" + nas.address() + "/dav/song.mp3?login=admin", stream.getDataString());

		Files.createDirectories(local("/dav").toPath());
		Files.write(local("/dav/c++ notes.txt").toPath(), "hello nas".getBytes(StandardCharsets.UTF_8));
		folder.onItemClick(null, null, at(folder, "c++ notes.txt"), 0);
		// A downloaded copy opens by file Uri, with the name as stored on disk.
		assertEquals(Uri.fromFile(local("/dav/c++ notes.txt")), viewed(folder, "text/plain").getData());

		folder.onItemClick(null, null, at(folder, "manual.pdf"), 0);
		// A document with no local copy starts nothing and asks for a download first.
		assertNull(shadowOf(folder).getNextStartedActivity());
		assertEquals(app.getString(R.string.downloadfirst), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void slideshowWaitsTheChosenDelay() throws Exception
	{
		FolderActivity folder = cloud();
		// The index 2 is stored as is, and the viewer reads it as the 5 s delay checked below.
		choose(folder, R.string.slideshowsetting, 2);
		assertEquals(2, prefs().getInt("SlideShowDelay", -1));

		folder.onItemClick(null, null, at(folder, "a.png"), 0);
		ActivityController<PictureViewerActivity> shown = Robolectric.buildActivity(PictureViewerActivity.class, shadowOf(folder).getNextStartedActivity()).setup();
		PictureViewerActivity viewer = shown.get();
		waitFor("a.png preview", () -> ((ImageView) viewer.findViewById(R.id.pictureviewimage)).getDrawable() != null);
		viewer.findViewById(R.id.pictureviewtogglebutton).performClick();
		// After 4.9 s of looper time there is no step yet; the next 100 ms reach 5 s and fetch
		// b.png.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
		settle();
		assertEquals(0, count("GET /dav/.webview/b.png.jpg"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		waitFor("b.png after 5 s", () -> count("GET /dav/.webview/b.png.jpg") == 1);

		waitFor("b.png shown", () -> viewer.findViewById(R.id.pictureviewprogress).getVisibility() != View.VISIBLE);
		// Once the viewer is destroyed, six more seconds of looper time must fetch nothing.
		shown.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6000));
		settle();
		// a.png was fetched once, on opening; a further step would have wrapped back to it.
		assertEquals("no step after the viewer closed", 1, count("GET /dav/.webview/a.png.jpg"));
	}

	@Test
	public void uploadLocationMakesAndSelectsAFolder()
	{
		ApplicationsActivity home = home();
		// The menu title carries the label and the current location.
		home.onOptionsItemSelected(new RoboMenuItem().setTitle(home.getString(R.string.videos) + ": /home/Videos/"));
		FolderManageListActivity places = next(home, FolderManageListActivity.class);
		View progress = places.findViewById(R.id.foldermanageprogress);
		waitFor("folders", () -> progress.getVisibility() != View.VISIBLE && places.getListAdapter() != null);
		// Only folders are offered as upload locations.
		assertEquals(List.of("docs"), names((FolderArrayAdapter) places.getListAdapter()));
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		offline();
		places.onListItemClick(places.getListView(), null, 0, 0);
		// Offline, entering a folder shows no list at all, and back restores the parent's rows.
		assertNull("offline, docs shows no rows of its parent", places.getListAdapter());
		places.onBackPressed();
		assertEquals(List.of("docs"), names((FolderArrayAdapter) places.getListAdapter()));
		// The saved network is restored before the folder is made.
		shadowOf(cm).setActiveNetworkInfo(network);

		places.findViewById(R.id.foldermanagenew).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.inputnameedittext)).setText("My Clips");
		// Confirming creates the folder on the share and lists it.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("new folder listed", () -> progress.getVisibility() != View.VISIBLE && places.getListAdapter() != null
				&& names((FolderArrayAdapter) places.getListAdapter()).contains("My Clips"));
		assertTrue(new File(share, "My Clips").isDirectory());

		int clips = names((FolderArrayAdapter) places.getListAdapter()).indexOf("My Clips");
		places.onListItemClick(places.getListView(), null, clips, 0);
		waitFor("into My Clips", () -> progress.getVisibility() != View.VISIBLE);
		places.findViewById(R.id.foldermanageselect).performClick();
		// The path is stored URL-encoded, with the space as %20, and selecting it closes the
		// screen.
		assertEquals("/dav/My%20Clips/", prefs().getString("VdoUploadPath", null));
		assertTrue(places.isFinishing());
	}

	@Test
	public void myDownloadsOpensAndDeletesLocalCopies() throws Exception
	{
		viewerInstalled();
		prefs().edit().putBoolean("FirstInstall", false).commit();
		// With no stored login, the splash screen leads to the login screen.
		LoginActivity login = next(startApp(), LoginActivity.class);
		Files.createDirectories(local("/dav/docs").toPath());
		Files.write(local("/dav/note.txt").toPath(), new byte[9]);
		offline();
		// My downloads, opened from the login screen, works offline from the local copies alone.
		login.mydownloadButtonClicked(null);
		LocalFolderActivity downloads = next(login, LocalFolderActivity.class);
		assertEquals(List.of("docs", "note.txt"), names(rows(downloads)));

		downloads.onItemClick(null, null, at(downloads, "note.txt"), 0);
		assertEquals(Uri.fromFile(local("/dav/note.txt")), viewed(downloads, "text/plain").getData());

		// In My downloads, the row button deletes the copy and its row goes with it.
		press(downloads, "note.txt");
		assertFalse(local("/dav/note.txt").exists());
		assertEquals(List.of("docs"), names(rows(downloads)));
	}

	@Test
	public void parserSkipsTheFolderItselfHiddenAndUntypedEntriesAndReadsRfc1123Dates() throws Exception
	{
		// One multistatus answer holding the listed folder itself, a subfolder, a dot folder, a
		// dot file, Thumbs.db, an entry without type or date, and a video with %20 in its name.
		String xml = "<D:multistatus xmlns:D=\"DAV:\">"
				+ entry("/dav/My%20Docs/", "httpd/unix-directory", "Sun, 10 Jun 2012 06:36:08 GMT", 0)
				+ entry("/dav/My%20Docs/sub", "httpd/unix-directory", "Mon, 11 Jun 2012 07:00:00 GMT", 0)
				+ entry("/dav/My%20Docs/.thumbnail", "httpd/unix-directory", "Mon, 11 Jun 2012 07:00:00 GMT", 0)
				+ entry("/dav/My%20Docs/.secret.txt", "text/plain", "Mon, 11 Jun 2012 07:00:00 GMT", 1)
				+ entry("/dav/My%20Docs/Thumbs.db", "application/octet-stream", "Mon, 11 Jun 2012 07:00:00 GMT", 2)
				+ "<D:response><D:href>/dav/My%20Docs/untyped.txt</D:href><D:propstat><D:prop><D:getcontenttype/>"
				+ "</D:prop></D:propstat></D:response>"
				+ entry("/dav/My%20Docs/x%20y.mp4", "video/mp4", "Sun, 10 Jun 2012 06:36:08 GMT", 1234)
				+ "</D:multistatus>";
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));

		List<DirListItem> all = WebDAVParser.parseReadDirResult(doc, WebDAVParser.WEBDAVPARSER_TYPE_ALL, "/dav/My%20Docs/");
		List<String> names = new ArrayList<>();
		all.forEach(d -> names.add(d.getName()));
		// Only sub and the video remain, with %20 decoded to a space.
		assertEquals(List.of("sub", "x y.mp4"), names);
		SimpleDateFormat rfc1123 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
		rfc1123.setTimeZone(TimeZone.getTimeZone("GMT"));
		// getlastmodified is read as an RFC 1123 date in GMT.
		assertEquals(rfc1123.parse("Sun, 10 Jun 2012 06:36:08 GMT"), all.get(1).getDate());
		assertEquals(DirListItem.DIRLIST_TYPE_VIDEO_FILE, all.get(1).getType());
		assertEquals(1234, all.get(1).getContentLength());

		// The folder-only mode keeps sub alone.
		List<DirListItem> dirs = WebDAVParser.parseReadDirResult(doc, WebDAVParser.WEBDAVPARSER_TYPE_DIR, "/dav/My%20Docs/");
		assertEquals(1, dirs.size());
		assertEquals("sub", dirs.get(0).getName());
	}

	private static String entry(String href, String type, String date, long length)
	{
		return "<D:response><D:href>" + href + "</D:href><D:propstat><D:prop><D:getcontenttype>" + type
				+ "</D:getcontenttype><D:getlastmodified>" + date + "</D:getlastmodified><D:getcontentlength>"
				+ length + "</D:getcontentlength></D:prop></D:propstat></D:response>";
	}

	@Test
	public void sortKeepsTheParentRowFirstForEveryKeyAndDirection()
	{
		// Built but not created; setSort is called on it directly.
		LocalFolderActivity activity = Robolectric.buildActivity(LocalFolderActivity.class).get();
		String[] kinds = { "(archive)", "b.txt", "c.jpg", "d.mp3", "e.pdf", "f.zip" };
		for (int key = AbstractFolderActivity.SORT_NAME; key <= AbstractFolderActivity.SORT_SIZE; key++)
		{
			for (int direction : new int[] { AbstractFolderActivity.SORT_UP, AbstractFolderActivity.SORT_DOWN })
			{
				ArrayList<DirListItem> list = new ArrayList<>();
				for (int i = 0; i < 40; i++)
				{
					// Multiplying by 7, 13 and 11 modulo 40 gives each of the 40 entries its own
					// name prefix, date and size. For example, i = 3 gives 21d.mp3, T0 + 39 s and
					// 330 bytes. Every sixth entry, at kinds index 0, is a folder.
					String name = (i * 7 % 40) + kinds[i % kinds.length];
					int type = i % kinds.length == 0 ? DirListItem.DIRLIST_TYPE_DIR : WebDAVParser.getFileType(name);
					list.add(new DirListItem("/dav/x/", name, type, new Date(T0 + (i * 13 % 40) * 1000L), (i * 11 % 40) * 10L));
				}
				// wherever it stands, the parent row sorts first
				list.add(20, new DirListItem("/dav/x/", "..", DirListItem.DIRLIST_TYPE_DIR, new Date(), 0));
				List<DirListItem> out = activity.setSort(list, key, direction);
				assertEquals("key " + key + " direction " + direction, "..", out.get(0).getName());
				// The expected order for each key: names ignoring case, dates by time, and types
				// and sizes numerically.
				Comparator<DirListItem> order = key == AbstractFolderActivity.SORT_NAME
						? Comparator.comparing(DirListItem::getName, String.CASE_INSENSITIVE_ORDER)
						: key == AbstractFolderActivity.SORT_DATE ? Comparator.comparing(DirListItem::getDate)
						: key == AbstractFolderActivity.SORT_TYPE ? Comparator.comparingInt(DirListItem::getType)
						: Comparator.comparingLong(DirListItem::getContentLength);
				// Starts at 2 to skip the pair with the parent row. Each step is compared with the
				// direction constant itself, as sorted does with 1 and -1.
				for (int i = 2; i < out.size(); i++)
				{
					int step = Integer.signum(order.compare(out.get(i), out.get(i - 1)));
					assertTrue("key " + key + " direction " + direction + " at " + i, step == 0 || step == direction);
				}
			}
		}
	}

	@Test
	public void fileTypesGroupByExtensionCaseInsensitivelyAndHideDotFilesFirst()
	{
		String[] names = { "a.JPG", "b.png", "c.Bmp", "d.gif", "e.3gp", "f.MP4", "g.avi", "h.mov", "i.mpg", "j.wmv",
				"k.rmvb", "l.rm", "m.mkv", "n.mp3", "o.WAV", "p.ogg", "q.mid", "r.txt", "s.pdf", "t.doc", "u.docx",
				"v.xls", "w.xlsx", "x.ppt", "y.pptx", "z.rar", "za.zip", "zb.exe", ".a.jpg", ":x.mp3", "music.db" };
		int[] types = { 1, 1, 1, 1, 3, 3, 3, 3, 3, 3, 3, 3, 3, 2, 2, 2, 2, 4, 5, 6, 6, 7, 7, 8, 8, 9, 10, 11, 12, 12, 12 };
		for (int i = 0; i < names.length; i++)
		{
			// Extensions match in any case, as a.JPG and o.WAV show. .a.jpg gets the type of
			// :x.mp3 and music.db, not the picture type, so its leading dot decides before the
			// extension.
			assertEquals(names[i], types[i], WebDAVParser.getFileType(names[i]));
		}
	}
}
