/*
 * Drives the lock screen's options menu and share button, reading results from what the shadowed
 * activity recorded. Each test gets a fresh screen from LaunchTest.launch, clicks a menu item or
 * view, then takes the next started intent. The chooser helper checks the share chooser wrapper
 * and returns the inner send intent for further checks. The background test also runs
 * ThemesActivity on the intent the menu started, then resumes the lock screen to see the stored
 * choice applied.
 */
package com.talriro.fingerprint.lock.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Vibrator;
import android.view.Menu;
import android.view.WindowManagerGlobal;
import android.widget.Gallery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Jobs 6, 7, 9, 10 and 11: the options menu, the background gallery and sharing. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

	/**
	 * Expected store address, shared by the check on the share text and the check on the rate
	 * intent.
	 */
	private static final String STORE =
			"https://play.google.com/store/apps/details?id=com.talriro.fingerprint.lock.screen";

	private static Intent chooser(Activity activity, String subject) {
		// Consumes the next recorded start, so each call has to follow exactly one share action;
		// calling it again without a new share reads a later intent or gets null and fails.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Share via", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals(subject, send.getStringExtra(Intent.EXTRA_SUBJECT));
		return send;
	}

	@Test
	public void menuImageOpensTheOptionsMenu() throws Exception {
		Activity activity = LaunchTest.launch().get();
		activity.findViewById(R.id.imageButtonMenu).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// One view root is the activity's window; the second is the popup that the menu button
		// opened.
		assertEquals("the menu's window is shown", 2,
				WindowManagerGlobal.getInstance().getViewRootNames().length);
		Menu menu = shadowOf(activity).getOptionsMenu();
		String[] titles = { "Backgrounds", "Max scans", "Share app", "Rate app" };
		assertEquals(titles.length, menu.size());
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], menu.getItem(i).getTitle().toString());
		}
	}

	@Test
	public void backgroundsStoresTheChoiceOnSetOnlyAndTheLockScreenShowsIt() throws Exception {
		ActivityController<? extends Activity> lockScreen = LaunchTest.launch();
		Activity activity = lockScreen.get();
		SharedPreferences prefs = activity.getSharedPreferences("fingerprint", 0);
		shadowOf(activity).clickMenuItem(R.id.menu_backgrounds);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(ThemesActivity.class.getName(), intent.getComponent().getClassName());

		Activity themes = Robolectric.buildActivity(ThemesActivity.class, intent).setup().get();
		Gallery gallery = themes.findViewById(R.id.gallery);
		assertEquals(6, gallery.getAdapter().getCount());
		// Index 4 is the fifth of the six entries; the button stores that index unchanged, and the
		// lock screen later shows background5, one number higher.
		gallery.setSelection(4);
		shadowOf(Looper.getMainLooper()).idle();
		themes.findViewById(R.id.btnTheme).performClick();
		assertEquals(4, prefs.getInt("SELECTED_BACKGROUND", -1));
		assertTrue(themes.isFinishing());

		// A second themes screen from the same intent, with entry 1 selected, checks that leaving
		// by back keeps the stored choice at 4.
		themes = Robolectric.buildActivity(ThemesActivity.class, intent).setup().get();
		((Gallery) themes.findViewById(R.id.gallery)).setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		themes.onBackPressed();
		assertTrue(themes.isFinishing());
		assertEquals(4, prefs.getInt("SELECTED_BACKGROUND", -1));

		// Pausing and resuming the same controller brings the stored index onto the existing
		// layout, so stored 4 shows as background5.
		lockScreen.pause().resume();
		assertEquals(R.drawable.background5, shadowOf(
				activity.findViewById(R.id.main_layout).getBackground()).getCreatedFromResId());
	}

	@Test
	public void shareAndRateMenuItemsUseTheStoreAddress() throws Exception {
		Activity activity = LaunchTest.launch().get();
		shadowOf(activity).clickMenuItem(R.id.menu_shareapp);
		assertTrue(chooser(activity, "Fingerprint Lock Screen")
				.getStringExtra(Intent.EXTRA_TEXT).endsWith(STORE));

		// The share chooser was already taken by the chooser helper, so the next started intent is
		// the rate one.
		shadowOf(activity).clickMenuItem(R.id.menu_rateapp);
		Intent rate = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals(STORE, rate.getDataString());
	}

	@Test
	public void shareButtonVibratesAndSharesThePackage() throws Exception {
		Activity activity = LaunchTest.launch().get();
		activity.findViewById(R.id.share).performClick();
		// The vibrator is fetched by its service name; 50 ms is the pulse the share button gives,
		// the same length the back key gives in ScanTest.
		assertEquals(50L, shadowOf((Vibrator) activity.getSystemService("vibrator")).getMilliseconds());
		String text = chooser(activity, activity.getString(R.string.app_name))
				.getStringExtra(Intent.EXTRA_TEXT);
		// The shared text is passed as the failure message so a mismatch shows what was sent.
		assertTrue(text, text.contains(activity.getPackageName()));
	}
}
