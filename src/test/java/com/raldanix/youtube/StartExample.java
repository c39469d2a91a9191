/*
 * Starts at the splash screen, then opens each screen that the one in front asks for, until none
 * asks. It then prints the class of the last screen and its visible text views.
 */
package com.raldanix.youtube;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Not a test: the README's start command. Launches the app's launcher screen as Android does, lets
 * it run, follows the screens it opens and prints the one in front.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample
{
	@Test
	public void start() throws Exception
	{
		Activity front = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		// Moves the main looper's clock forward one second so that delayed posts, such as a splash
		// timer, run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Each started intent is built into the next front screen; the loop stops when the front
		// screen has started nothing more.
		for (Intent next = shadowOf(front).getNextStartedActivity(); next != null; next = shadowOf(front).getNextStartedActivity())
		{
			// asSubclass fails at once if the named class is not an Activity.
			Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
			front = Robolectric.buildActivity(type, next).setup().get();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
		System.out.println("Screen in front: " + front.getClass().getSimpleName());
		print(front.getWindow().getDecorView());
	}

	/**
	 * Walks the view tree depth first and prints only the text views that are shown.
	 */
	private static void print(View view)
	{
		if (view instanceof TextView && view.isShown())
		{
			TextView text = (TextView) view;
			// An empty text is printed as its hint in square brackets.
			System.out.println("  " + view.getClass().getSimpleName() + ": " + (text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
		}
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
