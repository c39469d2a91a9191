/*
 * Drives the login screen from the splash screen into the home screens and checks what each path
 * leaves behind. It looks at the shared preferences, the request log of the nas stub and the
 * NetworkAccess singleton. Logins are kept as "server@user@timestamp" strings under Login0 to
 * Login4, and the password under Password. The tests reach each screen with the base class's
 * startApp, next, home and waitFor. Helpers here fill in the login form, wait for toasts and pick
 * menu items by title.
 */
package com.raldanix.youtube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.w3c.dom.Document;

public class LoginTest extends AppTest
{
	/**
	 * Starts the app at its splash screen and returns the LoginActivity that next takes from it.
	 */
	private LoginActivity loginScreen()
	{
		return next(startApp(), LoginActivity.class);
	}

	/**
	 * The cast is to TextView, so this also reads EditText fields, which are TextViews.
	 */
	private static String text(Activity activity, int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Every login uses the base class's USER; only the server and the password vary. The fields
	 * are filled before the click, so the login starts with these values.
	 */
	private static void login(LoginActivity login, String server, String password)
	{
		((EditText) login.findViewById(R.id.server_field)).setText(server);
		((EditText) login.findViewById(R.id.user_field)).setText(USER);
		((EditText) login.findViewById(R.id.password_field)).setText(password);
		login.findViewById(R.id.login_button).performClick();
	}

	/**
	 * Waits only until some toast exists and then compares the latest one, so a different toast
	 * that shows first fails the comparison instead of being waited out.
	 */
	private void assertToast(int id)
	{
		waitFor("toast", () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(app.getString(id), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * The fake menu item carries only the localized title and no item id. Returning home lets a
	 * caller pass the result straight to next.
	 */
	private ApplicationsActivity menu(ApplicationsActivity home, int title)
	{
		home.onOptionsItemSelected(new RoboMenuItem().setTitle(app.getString(title)));
		return home;
	}

	/**
	 * Locale.US keeps the digits ASCII, so the date matches the date part of a stored record,
	 * which is followed by "T" and the time.
	 */
	private static String today()
	{
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
	}

	// With no network the stored login opens home without asking the NAS.
	@Test
	public void noNetworkOpensMainWithoutLogin()
	{
		// A stored record and password, with FirstInstall off, are what make the splash screen try
		// the login by itself.
		prefs().edit().putString("Login0", nas.address() + "@" + USER + "@2026-01-01T00:00:00")
				.putString("Password", PASSWORD).putBoolean("FirstInstall", false).commit();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the app see no connection at all.
		shadowOf(cm).setActiveNetworkInfo(null);
		next(startApp(), MainActivity.class);
		// An empty log means no request reached the stub; the log is printed if it is not empty.
		assertTrue(nas.log().toString(), nas.log().isEmpty());
		// A null hash means no session was opened.
		assertNull(NetworkAccess.sharedInstance().getHash());
	}

	// Back on the splash screen drops the automatic login and the stored password.
	@Test
	public void backOnSplashClearsPasswordAndOpensLogin()
	{
		prefs().edit().putString("Login0", nas.address() + "@" + USER + "@2026-01-01T00:00:00")
				.putString("Password", PASSWORD).putBoolean("FirstInstall", false).commit();
		SplashScreenActivity splash = startApp();
		splash.onBackPressed();
		// The password is overwritten with an empty string, not removed from the preferences.
		assertEquals("", prefs().getString("Password", null));
		next(splash, LoginActivity.class);
		// Two seconds of wall time give a login started before back the chance to finish and open
		// a screen; none may be queued after the login screen.
		long end = System.currentTimeMillis() + 2000;
		waitFor("the cancelled login's time", () -> System.currentTimeMillis() > end);
		assertNull(shadowOf(splash).getNextStartedActivity());
	}

	// The stub's address and account log in behind the progress dialog and are remembered.
	@Test
	public void addressLoginOpensMainAndSavesLogin()
	{
		LoginActivity login = loginScreen();
		login(login, nas.address(), PASSWORD);
		// Taken right after the click, while the login is still running, so the latest dialog is
		// the progress dialog.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof ProgressDialog);
		assertTrue(dialog.isShowing());
		next(login, MainActivity.class);
		assertFalse(dialog.isShowing());
		assertTrue(login.isFinishing());
		// Only the prefix is checked because the time of day varies; the record is printed on
		// failure.
		assertTrue(prefs().getString("Login0", ""), prefs().getString("Login0", "").startsWith(nas.address() + "@" + USER + "@" + today() + "T"));
		// Login1 holds an empty string, not null, so the save also writes the slots that have no
		// record.
		assertEquals("", prefs().getString("Login1", null));
		assertEquals(PASSWORD, prefs().getString("Password", null));
	}

	// The NAS's refusal gives its own toast; nothing is saved and the screen stays.
	@Test
	public void wrongPasswordShowsItsToast()
	{
		LoginActivity login = loginScreen();
		login(login, nas.address(), "wrong");
		assertToast(R.string.loginfailedWUP);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertNull(shadowOf(login).getNextStartedActivity());
		// With "" as the default, these pass whether the keys are absent or empty.
		assertEquals("", prefs().getString("Password", ""));
		assertEquals("", prefs().getString("Login0", ""));
	}

	// Back on the progress dialog cancels the login: the dialog goes and home never opens.
	@Test
	public void backOnProgressDialogCancelsLogin()
	{
		LoginActivity login = loginScreen();
		login(login, nas.address(), PASSWORD);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Back on the dialog itself, not on the activity, is what cancels the login.
		dialog.onBackPressed();
		assertFalse(dialog.isShowing());
		long end = System.currentTimeMillis() + 2000;
		waitFor("the cancelled login's time", () -> System.currentTimeMillis() > end);
		assertNull(shadowOf(login).getNextStartedActivity());
		// A cancelled login shows no toast at all, unlike a refused one.
		assertNull(ShadowToast.getTextOfLatestToast());
		assertEquals("", prefs().getString("Password", ""));
	}

	// A device name asks the proxy for the NAS, then logs in at the LAN address it gave.
	@Test
	public void deviceNameLogsInThroughProxy()
	{
		// The Proxy preference points at the stub, so the stub also answers the device lookup.
		prefs().edit().putString("Proxy", nas.address()).commit();
		LoginActivity login = loginScreen();
		login(login, DEVICE, PASSWORD);
		next(login, MainActivity.class);
		// The very first request is the device lookup, made before any login request.
		assertTrue(nas.log().get(0), nas.log().get(0).startsWith("GET /gui/check_device?device_name=" + DEVICE));
		assertTrue(NetworkAccess.sharedInstance().isIPAccessible());
		// The LAN address from the proxy's answer becomes the address used for the NAS.
		assertEquals(nas.address(), NetworkAccess.sharedInstance().getLanIP());
		// The record keeps the typed device name, not the address it resolved to.
		assertTrue(prefs().getString("Login0", "").startsWith(DEVICE + "@" + USER + "@"));
	}

	// A name the proxy does not know gives the "does not exist" toast.
	@Test
	public void unknownDeviceShowsItsToast()
	{
		prefs().edit().putString("Proxy", nas.address()).commit();
		LoginActivity login = loginScreen();
		login(login, "Nobody", PASSWORD);
		assertToast(R.string.loginfailedDNE);
		assertNull(shadowOf(login).getNextStartedActivity());
		// No /nas/ request means the login was never tried once the lookup failed.
		assertFalse(nas.log().toString(), nas.log().toString().contains("/nas/"));
	}

	// The recent logins are listed newest first and a tap fills server and user.
	@Test
	public void recentLoginsListedAndTapFillsFields()
	{
		// Login0's user holds an @ of its own, and Login1 has the later timestamp, so Login1 must
		// be listed first.
		prefs().edit().putString("Login0", "10.0.0.1:80@bob@example.com@2025-01-01T10:00:00")
				.putString("Login1", "MyNAS@carol@2025-03-01T10:00:00").commit();
		LoginActivity login = loginScreen();
		ListView list = login.getListView();
		assertEquals(2, list.getCount());
		// Rows read "user@server": the Login1 record shows as carol@MyNAS.
		assertEquals("carol@MyNAS", list.getItemAtPosition(0).toString());
		// The server field starts filled from the newest record.
		assertEquals("MyNAS", text(login, R.id.server_field));
		// Row 1 is the older record; its server and its whole user, inner @ included, must land in
		// their own fields.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		assertEquals("10.0.0.1:80", text(login, R.id.server_field));
		assertEquals("bob@example.com", text(login, R.id.user_field));
	}

	// A login screen started before init hands over to the splash screen and closes cleanly.
	@Test
	public void loginScreenBeforeInitClosesWithoutError()
	{
		// Clearing both singletons gives the state of a process that never ran the splash screen's
		// initialization.
		ReflectionHelpers.setStaticField(UserDefault.class, "instance", null);
		ReflectionHelpers.setStaticField(NetworkAccess.class, "instance", null);
		// setup runs create, start and resume, so the hand-over to the splash screen must happen
		// within them.
		ActivityController<LoginActivity> cold = Robolectric.buildActivity(LoginActivity.class).setup();
		assertEquals(SplashScreenActivity.class.getName(), shadowOf(cold.get()).getNextStartedActivity().getComponent().getClassName());
		// Destroying the screen must not throw, although init never ran.
		cold.destroy();
	}

	// The show-password box shows the password and hides it again.
	@Test
	public void showPasswordBoxTogglesPassword()
	{
		LoginActivity login = loginScreen();
		EditText password = (EditText) login.findViewById(R.id.password_field);
		CheckBox box = (CheckBox) login.findViewById(R.id.checkBox_password);
		assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
		box.setChecked(true);
		// Masking with TYPE_MASK_VARIATION compares only the variation bits, whatever the input
		// class bits are.
		assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.getInputType() & InputType.TYPE_MASK_VARIATION);
		assertFalse(password.getTransformationMethod() instanceof PasswordTransformationMethod);
		box.setChecked(false);
		assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType() & InputType.TYPE_MASK_VARIATION);
		assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
	}

	// About shows the device facts of the login answer.
	@Test
	public void aboutShowsLoginFacts() throws Exception
	{
		// Opens home with the stored login, picks About by its title and takes the AboutDialog it
		// starts.
		AboutDialog about = next(menu(home(), R.string.about), AboutDialog.class);
		NetworkAccess na = NetworkAccess.sharedInstance();
		assertEquals(DEVICE, text(about, R.id.serverName));
		assertEquals(USER, text(about, R.id.userName));
		assertEquals(nas.address(), text(about, R.id.upnp));
		assertEquals(nas.address(), text(about, R.id.lanip));
		// The expected capacity is the total size of the file store that holds the stub's share
		// folder; for example 2^30 bytes give "1.00 GB".
		long total = Files.getFileStore(share.toPath()).getTotalSpace();
		assertEquals(String.format(Locale.US, "%.2f GB", total / (1024.0 * 1024 * 1024)), text(about, R.id.capacity));
		// Free and used space are compared with NetworkAccess's own values, because they depend on
		// the machine.
		assertEquals(na.getAvailable() + " GB", text(about, R.id.available));
		assertEquals(na.getUsed() + " GB (" + na.getPercent() + "%)", text(about, R.id.used2));
		assertEquals(na.getPercent(), ((ProgressBar) about.findViewById(R.id.hddProgressBar)).getProgress());
	}

	// Logout from the home menu ends the session on the NAS.
	@Test
	public void logoutEndsSession()
	{
		ApplicationsActivity home = home();
		// The hash is read before logout, as the logout request must carry it.
		String hash = NetworkAccess.sharedInstance().getHash();
		menu(home, R.string.logout);
		// Logout is done once the hash is cleared.
		waitFor("logout", () -> NetworkAccess.sharedInstance().getHash() == null);
		assertTrue(nas.log().toString(), nas.log().contains("GET /nas/logout?hash=" + hash));
		assertTrue(home.isFinishing());
		// Here the Password key is removed entirely, whereas back on the splash screen only
		// empties it.
		assertFalse(prefs().contains("Password"));
	}

	// Only an answer element of that name with the status OK is accepted.
	@Test
	public void isResponseOKNeedsStatusOK() throws Exception
	{
		// The cases are status OK, another status, no status element, another root name and a null
		// document; only the first passes.
		assertTrue(NetworkAccess.isResponseOK(xml("<tmp><status>OK</status></tmp>"), "tmp"));
		assertFalse(NetworkAccess.isResponseOK(xml("<tmp><status>Disk full</status></tmp>"), "tmp"));
		assertFalse(NetworkAccess.isResponseOK(xml("<tmp/>"), "tmp"));
		assertFalse(NetworkAccess.isResponseOK(xml("<gen><status>OK</status></gen>"), "tmp"));
		assertFalse(NetworkAccess.isResponseOK(null, "tmp"));
	}

	private static Document xml(String text) throws Exception
	{
		// The text is parsed from its UTF-8 bytes.
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(text.getBytes("UTF-8")));
	}

	// A new login goes first; the stored records are kept as they were, at most five in all.
	@Test
	public void newLoginFirstAndOldestDropped()
	{
		// Slot i gets host 10.0.0.i and user u(i), and its month goes down as i goes up, so Login0
		// is the newest and Login4 the oldest.
		String[] old = new String[5];
		for (int i = 0; i < 5; i++)
		{
			old[i] = "10.0.0." + i + ":80@u" + i + "@2025-0" + (5 - i) + "-01T10:00:00";
			prefs().edit().putString("Login" + i, old[i]).commit();
		}
		LoginActivity login = loginScreen();
		login(login, nas.address(), PASSWORD);
		next(login, MainActivity.class);
		// The new login takes slot 0 and today's date.
		assertTrue(prefs().getString("Login0", "").startsWith(nas.address() + "@" + USER + "@" + today()));
		// Each old record moves down by one slot unchanged; the old Login4 is dropped.
		for (int i = 1; i < 5; i++)
		{
			assertEquals(old[i - 1], prefs().getString("Login" + i, null));
		}
		// No sixth key is ever written.
		assertFalse(prefs().contains("Login5"));
	}

	// Logging in again with a listed server and user moves that record first, without a copy.
	@Test
	public void reloginMovesRecordFirst()
	{
		// Login1 already holds the stub's server with USER, the same pair as the coming login.
		prefs().edit().putString("Login0", "10.0.0.1:80@bob@2025-03-01T10:00:00")
				.putString("Login1", nas.address() + "@" + USER + "@2025-01-01T10:00:00").commit();
		LoginActivity login = loginScreen();
		login(login, nas.address(), PASSWORD);
		next(login, MainActivity.class);
		assertTrue(prefs().getString("Login0", "").startsWith(nas.address() + "@" + USER + "@" + today()));
		// The other record moves up to Login1, and Login2 stays empty, so the old copy of the pair
		// is not kept.
		assertEquals("10.0.0.1:80@bob@2025-03-01T10:00:00", prefs().getString("Login1", null));
		assertEquals("", prefs().getString("Login2", null));
	}

	// "name.<Proxy>" is a device name; the record keeps the name without the proxy.
	@Test
	public void deviceNameWithProxySavedWithoutIt()
	{
		prefs().edit().putString("Proxy", nas.address()).commit();
		LoginActivity login = loginScreen();
		// The server is typed as the device name, a dot and the proxy address.
		login(login, DEVICE + "." + nas.address(), PASSWORD);
		next(login, MainActivity.class);
		// The "&" right after the name shows that the proxy suffix was cut off before the lookup.
		assertTrue(nas.log().get(0).startsWith("GET /gui/check_device?device_name=" + DEVICE + "&"));
		// The server keeps the full typed string, suffix included.
		assertEquals(DEVICE + "." + nas.address(), NetworkAccess.sharedInstance().getServer());
		assertTrue(prefs().getString("Login0", ""), prefs().getString("Login0", "").startsWith(DEVICE + "@" + USER + "@"));
	}
}
