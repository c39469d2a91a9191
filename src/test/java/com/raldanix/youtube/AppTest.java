package com.raldanix.youtube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

import stubs.NasStub;

/**
 * Runs the app in Robolectric against the NAS stub on loopback: screens are started the way
 * Android starts them, and the tests wait for the requests' answers on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.SleepingSystemClock.class)
public abstract class AppTest
{
	protected static final String USER = "admin";
	protected static final String PASSWORD = "secret";
	protected static final String DEVICE = "MyNAS";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	protected Application app;
	protected File share;
	protected NasStub nas;

	/**
	 * SystemClock.sleep sleeps for real off the main thread, as on a device, so that polling loops
	 * such as LoginProgressDialogAsync's don't spin.
	 */
	@Implements(SystemClock.class)
	public static class SleepingSystemClock extends ShadowPausedSystemClock
	{
		@Implementation
		protected static void sleep(long millis)
		{
			if (Looper.myLooper() == Looper.getMainLooper())
			{
				advanceBy(Duration.ofMillis(millis));
			}
			else
			{
				try
				{
					Thread.sleep(millis);
				}
				catch (InterruptedException e)
				{
					Thread.currentThread().interrupt();
				}
			}
		}
	}

	@Before
	public void startNas() throws Exception
	{
		app = RuntimeEnvironment.getApplication();
		share = tmp.newFolder("share");
		nas = new NasStub(share, USER, PASSWORD, DEVICE);
		nas.start(0);
	}

	@After
	public void stopNas()
	{
		// The managers outlive a test: their running requests must not hold the next one's executor.
		if (UploadManager.sharedInstance() != null)
		{
			UploadManager.sharedInstance().stopCurrentUpload();
		}
		if (NetworkAccess.sharedInstance() != null)
		{
			NetworkAccess.sharedInstance().cancelAllAsync();
		}
		nas.stop();
	}

	protected SharedPreferences prefs()
	{
		return app.getSharedPreferences("AppPref", Context.MODE_PRIVATE);
	}

	/**
	 * Runs the main looper, with real time passing for the background requests, until done.
	 */
	protected static void waitFor(String what, BooleanSupplier done)
	{
		long end = System.currentTimeMillis() + 15000;
		while (!done.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
			{
				fail("timed out waiting for " + what);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			try
			{
				Thread.sleep(10);
			}
			catch (InterruptedException e)
			{
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Keeps AsyncTask's serial executor busy, as one long request would, until the returned latch
	 * is counted down; the requests sent there meanwhile wait behind it.
	 */
	protected static CountDownLatch holdSerialExecutor()
	{
		CountDownLatch hold = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(() ->
		{
			try
			{
				hold.await();
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
		});
		return hold;
	}

	/**
	 * Waits for the next screen that from started, checks its class and starts it with its intent.
	 */
	protected <T extends Activity> T next(Activity from, Class<T> type)
	{
		Intent[] started = new Intent[1];
		waitFor(type.getSimpleName(), () -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
		assertEquals(type.getName(), started[0].getComponent().getClassName());
		return Robolectric.buildActivity(type, started[0]).setup().get();
	}

	/**
	 * Starts the app as its launcher does.
	 */
	protected SplashScreenActivity startApp()
	{
		return Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
	}

	/**
	 * A second start with the stub's login stored: the app logs in by itself and opens home.
	 */
	protected ApplicationsActivity home()
	{
		prefs().edit().putString("Login0", nas.address() + "@" + USER + "@2026-01-01T00:00:00")
				.putString("Password", PASSWORD).putBoolean("FirstInstall", false).commit();
		MainActivity main = next(startApp(), MainActivity.class);
		ApplicationsActivity home = next(main, ApplicationsActivity.class);
		assertNotNull(NetworkAccess.sharedInstance().getHash());
		return home;
	}
}
