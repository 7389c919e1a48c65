/*
 * Checks the broadcast receivers the lock screen sets up, using broadcasts sent on the
 * application. The broadcast helper empties the started-activity record, sends the action, runs
 * the main looper and returns the start that followed, or null when there is none. With "lock"
 * true, both screen-on and user-present start MainActivity, each with its own flags. With it
 * unset, no receiver is registered.
 */
package com.talriro.fingerprint.lock.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Job 12: with "lock" set, screen-on and user-present broadcasts bring the lock screen back. */
@RunWith(RobolectricTestRunner.class)
public class UnlockerTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private Intent broadcast(String action) {
		shadowOf(app).clearNextStartedActivities();
		app.sendBroadcast(new Intent(action));
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void lockOnStartsTheLockScreenOnScreenOnAndUserPresent() throws Exception {
		// commit writes synchronously, so the launch below already sees lock on.
		app.getSharedPreferences("fingerprint", 0).edit().putBoolean("lock", true).commit();
		LaunchTest.launch();
		// Screen-on is expected to carry these three flags, and user-present only the new-task
		// flag.
		int flags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
				| Intent.FLAG_ACTIVITY_NEW_TASK;
		Intent started = broadcast(Intent.ACTION_SCREEN_ON);
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(flags, started.getFlags());
		started = broadcast(Intent.ACTION_USER_PRESENT);
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());
	}

	@Test
	public void lockOffRegistersNothingAndEndsQuietly() throws Exception {
		ActivityController<?> controller = LaunchTest.launch();
		// With lock unset, the launch leaves no receivers, and the destroy below is expected to
		// complete without error.
		assertEquals(0, shadowOf(app).getRegisteredReceivers().size());
		assertNull(broadcast(Intent.ACTION_SCREEN_ON));
		controller.destroy();
	}
}
