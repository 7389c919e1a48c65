/*
 * Starts the app as the launcher would and checks the first lock screen. The static launch helper
 * resolves the package's launcher intent, builds that activity through Robolectric and pumps the
 * main looper until the clock text appears. The other test classes call it to get a ready lock
 * screen, and text reads a TextView by id. The test checks the clock, AM/PM mark, date, prompt and
 * default background, then the launch counter kept in the "fingerprint" preferences.
 */
package com.talriro.fingerprint.lock.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Job 1, and the app's start: the launcher intent brings up the lock screen. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	/** Starts the activity that the manifest's launcher intent resolves to, as Android does. */
	static ActivityController<? extends Activity> launch() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The intent only carries a component name, so the class is loaded by that name and
		// narrowed to Activity; a launcher entry that is not an activity would throw here.
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
		Activity activity = controller.get();
		// The ticker thread posts the first clock update to the main looper.
		TextView clock = activity.findViewById(R.id.textViewHour);
		// Waits at most 200 rounds of 10 ms, about two seconds of real time. The sleep lets the
		// real ticker thread run, and the idle then runs what it posted to the main looper. If the
		// text is still empty, the controller is returned anyway and the clock assertions fail
		// later.
		for (int i = 0; i < 200 && clock.getText().length() == 0; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return controller;
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void launcherShowsClockDateAndPromptOnDefaultBackground() throws Exception {
		Activity activity = launch().get();
		assertTrue(activity instanceof MainActivity);
		assertEquals(R.drawable.background3, shadowOf(
				activity.findViewById(R.id.main_layout).getBackground()).getCreatedFromResId());
		String clock = text(activity, R.id.textViewHour);
		assertEquals(new SimpleDateFormat("hh:mm").format(new Date()), clock);
		assertEquals(Calendar.getInstance().get(Calendar.AM_PM) == Calendar.AM ? "AM" : "PM",
				text(activity, R.id.textView4));
		assertEquals(new SimpleDateFormat("EEEE, MMMM d").format(new Date()),
				text(activity, R.id.textView2));
		assertEquals("Place your finger to unlock", text(activity, R.id.textView3));
		System.out.println("Lock screen: " + clock + " " + text(activity, R.id.textView4) + " | "
				+ text(activity, R.id.textView2) + " | " + text(activity, R.id.textView3)
				+ " | background3");

		// Preferences persist for the whole test, so the first launch gives 1 and the launch below
		// raises the counter to 2.
		assertEquals(1, activity.getSharedPreferences("fingerprint", 0).getInt("launchCounter", 0));
		launch();
		assertEquals(2, activity.getSharedPreferences("fingerprint", 0).getInt("launchCounter", 0));
	}
}
