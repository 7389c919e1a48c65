/*
 * Simulates a finger on the scan area and the max scans dialog against a launched lock screen.
 * Setup ties frames to the looper clock and records every MediaPlayer created. Then touch sends
 * events to the touch view and hold advances the clock in 10 ms frames, so each test's timing is
 * measured in looper milliseconds. Results are read from the prompt text, scanner visibility,
 * clock colour, finishing state and the recorded players.
 */
package com.talriro.fingerprint.lock.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;


/** Jobs 2, 3, 4, 5 and 8: the finger on the scan area, the back key and the max scans dialog. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {

	/**
	 * Filled by the create listener in creation order; tests inspect the first player or the most
	 * recent one.
	 */
	private final List<MediaPlayer> players = new ArrayList<>();
	private ActivityController<? extends Activity> controller;
	private Activity activity;

	@Before
	public void launch() throws Exception {
		// Frames every 10 ms of the looper's clock, so a pass takes its 500 ms.
		ShadowChoreographer.setPaused(true);
		ShadowChoreographer.setFrameDelay(Duration.ofMillis(10));
		// Every media source reports a 400 ms duration, so players can start and report playing
		// without real audio files.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(400, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		controller = LaunchTest.launch();
		activity = controller.get();
	}

	private void touch(int action) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are the same instant; the point (10, 10) only has to fall
		// inside the view.
		activity.findViewById(R.id.touchableView)
				.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, 10, 0));
	}

	private void hold(int millis) {
		// Steps of 10 ms match the frame delay, so each frame and posted timer runs in order; a
		// count not divisible by 10 rounds up, so 2705 runs 2710 ms.
		for (int t = 0; t < millis; t += 10) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
	}

	private String status() {
		return LaunchTest.text(activity, R.id.textView3);
	}

	@Test
	public void releaseInLastUpwardPassUnlocks() throws Exception {
		touch(MotionEvent.ACTION_DOWN);
		assertEquals("Verifying Identity...", status());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.scanner).getVisibility());
		assertTrue(activity.findViewById(R.id.imageView1).getAnimation() != null);
		// With the default of three scans, 2700 ms falls inside the last upward pass, and the
		// screen is expected to still be open.
		hold(2700);
		assertFalse(activity.isFinishing());
		assertTrue("dot plays", players.get(0).isPlaying());
		touch(MotionEvent.ACTION_UP);
		assertEquals("Unlocked", status());
		assertTrue(activity.isFinishing());
		// The clock thread is held in a private field; after destroy it is expected to end within
		// the two-second join.
		Field timer = MainActivity.class.getDeclaredField("timer");
		timer.setAccessible(true);
		Thread ticker = (Thread) timer.get(activity);
		controller.pause().stop().destroy();
		ticker.join(2000);
		assertFalse("clock ticker ends with the screen", ticker.isAlive());
	}

	@Test
	public void earlyReleaseRestoresPrompt() {
		touch(MotionEvent.ACTION_DOWN);
		hold(1200);
		touch(MotionEvent.ACTION_UP);
		assertEquals("Place your finger to unlock", status());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.scanner).getVisibility());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void holdingThroughLastPassDenies() {
		TextView clock = activity.findViewById(R.id.textViewHour);
		touch(MotionEvent.ACTION_DOWN);
		hold(2700);
		// The clock turns grey at 2700 ms; 500 ms more, one further pass, ends the scan as denied.
		assertEquals(activity.getColor(android.R.color.darker_gray), clock.getCurrentTextColor());
		hold(500);
		assertEquals("Access denied", status());
		assertEquals(Color.RED, ((TextView) activity.findViewById(R.id.textView3)).getCurrentTextColor());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.scanner).getVisibility());
		assertEquals(Color.WHITE, clock.getCurrentTextColor());
		assertTrue("denied plays", players.get(players.size() - 1).isPlaying());
		touch(MotionEvent.ACTION_UP);
		// Releasing after a denial leaves the screen open.
		assertFalse(activity.isFinishing());
	}

	@Test
	public void backOnlyVibrates() {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(50L, shadowOf((Vibrator) activity.getSystemService("vibrator")).getMilliseconds());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void maxScansIsStoredAndUsedByTheNextLockScreen() throws Exception {
		shadowOf(activity).clickMenuItem(R.id.menu_nrofscans);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Max scans (3)", shadowOf(dialog).getTitle());
		((SeekBar) dialog.findViewById(R.id.seekBar1)).setProgress(4);
		assertEquals(5, activity.getSharedPreferences("fingerprint", 0).getInt("max", 0));
		assertEquals("Max scans (5)", shadowOf(dialog).getTitle());

		// The new launch reads max 5; the activity field is replaced so touch and status act on
		// the new screen.
		activity = LaunchTest.launch().get();
		touch(MotionEvent.ACTION_DOWN);
		// Two scans more than the default three move the same release point by 2000 ms, from 2700
		// to 4700.
		hold(4700);
		touch(MotionEvent.ACTION_UP);
		assertEquals("Unlocked", status());
	}
}
