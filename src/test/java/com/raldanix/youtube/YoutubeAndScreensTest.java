/*
 * Tests the YouTube login and upload against a YouTube stub, and the IP finder, downloader, video
 * player and settings screens against the nas stub. A YouTube stub is started per test on demand,
 * and its address is stored under YtbServer. Screens that start others are followed with peek and
 * next, and the started screen's result is handed back with receiveResult, as Android would hand
 * it back.
 */
package com.raldanix.youtube;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.VideoView;

import com.raldanix.youtube.tools.YtbLoginData;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.YoutubeStub;

public class YoutubeAndScreensTest extends AppTest
{
	/**
	 * The account that the YouTube stub is created with.
	 */
	private static final String EMAIL = "me@example.com";
	private static final String YT_PASSWORD = "ytpass";

	private YoutubeStub youtube;
	private File youtubeFolder;

	/**
	 * Gives the stub a fresh folder to record uploads in and lets it take any free port. The
	 * YtbServer preference then points the app at it, so tests call this after home().
	 */
	private void startYoutube() throws Exception
	{
		youtubeFolder = tmp.newFolder("youtube");
		youtube = new YoutubeStub(youtubeFolder, EMAIL, YT_PASSWORD);
		youtube.start(0);
		prefs().edit().putString("YtbServer", youtube.address()).commit();
	}

	/**
	 * Only tests that started a stub have one to stop.
	 */
	@After
	public void stopYoutube()
	{
		if (youtube != null)
		{
			youtube.stop();
		}
	}

	private static void type(Activity activity, int id, String text)
	{
		((EditText) activity.findViewById(id)).setText(text);
	}

	/**
	 * Always uses EMAIL; only the password varies.
	 */
	private void logIn(YoutubeLoginActivity login, String password)
	{
		type(login, R.id.username, EMAIL);
		type(login, R.id.password, password);
		login.findViewById(R.id.loginButton).performClick();
	}

	@Test
	public void youtubeLoginFromAboutStoresTheAccountAndLogoutClearsIt() throws Exception
	{
		ApplicationsActivity home = home();
		startYoutube();
		RoboMenu menu = new RoboMenu(home);
		// onPrepareOptionsMenu fills the fake menu; its third item is the one that starts the
		// AboutDialog.
		home.onPrepareOptionsMenu(menu);
		home.onOptionsItemSelected(menu.getItem(2));
		ActivityController<AboutDialog> controller = Robolectric.buildActivity(AboutDialog.class, shadowOf(home).getNextStartedActivity()).setup();
		AboutDialog about = controller.get();
		TextView label = about.findViewById(R.id.ytbText);
		assertEquals("Login", label.getText().toString());

		about.findViewById(R.id.ytbImage).performClick();
		// peek keeps the intent for the later receiveResult, while next takes it off the queue.
		Intent request = shadowOf(about).peekNextStartedActivity();
		YoutubeLoginActivity login = next(about, YoutubeLoginActivity.class);
		// Pauses and stops the about screen, as when the login screen covers it, so that the later
		// restart matches a return to it.
		controller.pause().stop();
		logIn(login, "wrong");
		// The refusal is known only once the latest toast is loginfailed.
		waitFor("the refusal", () -> app.getString(R.string.loginfailed).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(login.isFinishing());
		// A new YtbLoginData reads the stored state, and after a refusal nothing is stored.
		assertFalse(new YtbLoginData().checkYtbLogin());

		logIn(login, YT_PASSWORD);
		waitFor("the login", login::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertTrue(new YtbLoginData().checkYtbLogin());
		assertEquals(EMAIL, new YtbLoginData().getYtbusername());

		// Hands the login's result back and runs restart, start and resume. Idling the main looper
		// then lets the label update run.
		shadowOf(about).receiveResult(request, Activity.RESULT_OK, null);
		controller.restart().start().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Welcome " + EMAIL + " (Logout)", label.getText().toString());

		// When logged in, the same image logs out and clears the stored account.
		about.findViewById(R.id.ytbImage).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(new YtbLoginData().checkYtbLogin());
		assertEquals("Login", label.getText().toString());
	}

	@Test
	public void videosAndYoutubeLogsInThenUploadsToBoth() throws Exception
	{
		ApplicationsActivity home = home();
		startYoutube();
		// Row 2 of the home list with no YouTube login stored first asks for one.
		home.onListItemClick(home.getListView(), null, 2, 2);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.mustloginytb), shadowOf(warning).getMessage().toString());
		warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent loginRequest = shadowOf(home).peekNextStartedActivity();
		YoutubeLoginActivity login = next(home, YoutubeLoginActivity.class);
		logIn(login, YT_PASSWORD);
		waitFor("the login", login::isFinishing);
		// The login screen's own result code and intent go back to home, which answers with the
		// success toast.
		shadowOf(home).receiveResult(loginRequest, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		assertEquals("Login Success!!", ShadowToast.getTextOfLatestToast());

		// Video bytes and a content Uri for them come from HomeUploadTest's helpers.
		byte[] video = HomeUploadTest.bytes(HomeUploadTest.SIZE, 6);
		Uri uri = HomeUploadTest.offer(tmp.newFolder("gallery"), "clip.mp4", video);
		// With the account now stored, the same row opens a content picker instead of the warning.
		home.onListItemClick(home.getListView(), null, 2, 2);
		Intent picker = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
		shadowOf(home).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
		Intent submitRequest = shadowOf(home).peekNextStartedActivity();
		YoutubeSubmitActivity submit = next(home, YoutubeSubmitActivity.class);
		// The default title is eight digits, a dash and six digits.
		assertTrue(((EditText) submit.findViewById(R.id.submitTitle)).getText().toString().matches("\\d{8}-\\d{6}"));
		type(submit, R.id.submitTitle, "Holiday");
		type(submit, R.id.submitDescription, "At the sea");
		type(submit, R.id.submitTags, "sea, sun");
		((CheckBox) submit.findViewById(R.id.privateCheckBox)).setChecked(true);
		// The YouTube upload runs while other requests are queued, and holds none of them up.
		CountDownLatch busy = holdSerialExecutor();
		// The latch is released in finally, so the executor is freed even when the wait fails.
		try
		{
			submit.findViewById(R.id.submitButton).performClick();
			waitFor("the YouTube upload", submit::isFinishing);
		}
		finally
		{
			busy.countDown();
		}

		File videos = new File(share, "home/Videos");
		// Both uploads are done when the file is in the share's home/Videos folder and the upload
		// manager's folder is empty.
		waitFor("both uploads", () -> submit.isFinishing() && videos.list() != null && videos.list().length == 1
				&& new File(UploadManager.sharedInstance().getUploadManagerDir()).list().length == 0);
		assertArrayEquals(video, Files.readAllBytes(videos.listFiles()[0].toPath()));
		// The stub records each upload as a .properties file and a .video file with the same id.
		File[] entries = youtubeFolder.listFiles((dir, name) -> name.endsWith(".properties"));
		assertEquals(1, entries.length);
		Properties entry = new Properties();
		try (FileReader reader = new FileReader(entries[0]))
		{
			entry.load(reader);
		}
		assertEquals("clip.mp4", entry.getProperty("slug"));
		assertEquals("Holiday", entry.getProperty("title"));
		assertEquals("At the sea", entry.getProperty("description"));
		assertEquals("sea, sun", entry.getProperty("keywords"));
		assertEquals("true", entry.getProperty("private"));
		String id = entries[0].getName().replace(".properties", "");
		assertArrayEquals(video, Files.readAllBytes(new File(youtubeFolder, id + ".video").toPath()));

		assertEquals(Activity.RESULT_OK, shadowOf(submit).getResultCode());
		// Handing the submit result back to home gives the upload success toast.
		shadowOf(home).receiveResult(submitRequest, Activity.RESULT_OK, shadowOf(submit).getResultIntent());
		assertEquals("Youtube Upload Success!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void ipFinderFillsTheLoginServerField()
	{
		// The Proxy preference makes the nas stub answer the finder's device list.
		prefs().edit().putString("Proxy", nas.address()).commit();
		LoginActivity login = next(startApp(), LoginActivity.class);
		// Called directly, with no view.
		login.findButtonClicked(null);
		Intent request = shadowOf(login).peekNextStartedActivity();
		IPFinderActivityFix finder = next(login, IPFinderActivityFix.class);
		// The list adapter is set only once the device list has arrived.
		waitFor("the device list", () -> finder.getListAdapter() != null);
		ListAdapter devices = finder.getListAdapter();
		assertEquals(1, devices.getCount());
		// Each entry reads "name (address)".
		assertEquals(DEVICE + " (" + nas.address() + ")", devices.getItem(0));

		finder.onListItemClick(finder.getListView(), null, 0, 0);
		assertTrue(finder.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(finder).getResultCode());
		Intent result = shadowOf(finder).getResultIntent();
		// The picked address comes back under EXTRA_SERVER_IP and fills the server field.
		assertEquals(nas.address(), result.getStringExtra(IPFinderActivityFix.EXTRA_SERVER_IP));
		shadowOf(login).receiveResult(request, Activity.RESULT_OK, result);
		assertEquals(nas.address(), ((EditText) login.findViewById(R.id.server_field)).getText().toString());
	}

	@Test
	public void downloaderListsOneRowPerTask() throws Exception
	{
		home();
		// Each line is one task, with name, rate, done, total and percent split by tabs; row 1
		// shows "1 GB / 4 GB" and "25.5%".
		Files.write(new File(share, ".downloader").toPath(),
				"ubuntu.iso\t1.2 MB/s\t350 MB\t700 MB\t50\nmovie.mkv\t0 KB/s\t1 GB\t4 GB\t25.5\n".getBytes("UTF-8"));
		DownloaderActivity downloader = Robolectric.buildActivity(DownloaderActivity.class, new Intent(app, DownloaderActivity.class)).setup().get();
		waitFor("the task list", () -> downloader.getListAdapter() != null);
		ListAdapter tasks = downloader.getListAdapter();
		assertEquals(2, tasks.getCount());
		View row = tasks.getView(1, null, downloader.getListView());
		assertEquals("movie.mkv", ((TextView) row.findViewById(R.id.downloaderlistitemtitle)).getText().toString());
		assertEquals("0 KB/s", ((TextView) row.findViewById(R.id.downloadlistitemrate)).getText().toString());
		assertEquals("1 GB / 4 GB", ((TextView) row.findViewById(R.id.downloaderlistitemsize)).getText().toString());
		assertEquals("25.5%", ((TextView) row.findViewById(R.id.downloadlistitempercent)).getText().toString());
		assertEquals("ubuntu.iso", ((TextView) tasks.getView(0, null, downloader.getListView()).findViewById(R.id.downloaderlistitemtitle)).getText().toString());
	}

	@Test
	public void downloaderReadsAListThatArrivesInParts() throws Exception
	{
		home();
		// Sends the first line and flushes it, waits a second and then sends the second line. A
		// reader that stopped at the first chunk would list one task, not two.
		HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		slow.createContext("/submit", exchange ->
		{
			// A length of 0 sends the body chunked, with no length known beforehand.
			exchange.sendResponseHeaders(200, 0);
			OutputStream body = exchange.getResponseBody();
			body.write("a.iso\t1 KB/s\t1 MB\t2 MB\t50\n".getBytes("UTF-8"));
			body.flush();
			try
			{
				Thread.sleep(1000);
			}
			catch (InterruptedException e)
			{
				// Restores the interrupt flag that the sleep cleared.
				Thread.currentThread().interrupt();
			}
			body.write("b.iso\t2 KB/s\t3 MB\t4 MB\t75\n".getBytes("UTF-8"));
			exchange.close();
		});
		slow.start();
		try
		{
			// Points NetworkAccess at the slow server for this test only.
			NetworkAccess.sharedInstance().setServer("127.0.0.1:" + slow.getAddress().getPort());
			DownloaderActivity downloader = Robolectric.buildActivity(DownloaderActivity.class, new Intent(app, DownloaderActivity.class)).setup().get();
			waitFor("the task list", () -> downloader.getListAdapter() != null);
			assertEquals(2, downloader.getListAdapter().getCount());
		}
		finally
		{
			slow.stop(0);
		}
	}

	@Test
	public void videoPlayerHandsTheStreamToItsVideoView()
	{
		home();
		String url = "http://" + nas.address() + "/dav/clip.mp4?login=" + USER + "&download=true";
		Intent intent = new Intent(app, VideoPlayerActivity.class).putExtra("com.raldanix.isharing.Uri", url);
		VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
		assertEquals(url, shadowOf((VideoView) player.findViewById(R.id.videoview)).getVideoURIString());
		// Back is ignored while the video may still play, and works once the VideoView has
		// reported an error.
		player.onBackPressed();
		assertFalse("back waits for the video", player.isFinishing());
		shadowOf((VideoView) player.findViewById(R.id.videoview)).getOnErrorListener().onError(null, 1, 0);
		player.onBackPressed();
		assertTrue("a failed video lets back leave", player.isFinishing());
	}

	@Test
	public void settingsOpensOnlyAfterInit()
	{
		home();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertFalse(settings.isFinishing());

		// Only UserDefault is cleared here, and that alone sends settings back to the splash
		// screen.
		ReflectionHelpers.setStaticField(UserDefault.class, "instance", null);
		SettingsActivity cold = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertTrue(cold.isFinishing());
		assertEquals(SplashScreenActivity.class.getName(), shadowOf(cold).getNextStartedActivity().getComponent().getClassName());
	}
}
