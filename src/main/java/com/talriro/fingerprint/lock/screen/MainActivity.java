/*
 * Shows a lock screen with a clock, a date and a touch area where a held finger drives a scanning
 * bar up and down while a tick sound plays and the lock icon fades. The touch listener, the
 * animation listeners built by translating() and the scan-count dialog share round, maxRounds and
 * touched. Lifting the finger during the last upward pass finishes the activity; holding past it
 * shows a denial, and lifting earlier resets the screen. A background thread posts to clockHandler
 * once a second from onResume until onPause or the next onResume interrupts it. The "fingerprint"
 * preferences hold the background index, scan count, lock flag and launch count.
 */
package com.talriro.fingerprint.lock.screen;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class MainActivity extends Activity {

	private static final String APPURL = "https://play.google.com/store/apps/details?id=com.talriro.fingerprint.lock.screen";

	private MediaPlayer dotMP;
	private MediaPlayer deniedMP;
	private ImageView lock;
	private TextView date;
	private TextView clock;
	private TextView scan;
	private FrameLayout scannerView;
	private RelativeLayout touchableView;
	private ImageView imageButtonMenu;
	private Vibrator vibrator;
	/**
	 * Indexed directly by Calendar.MONTH, which runs from 0 for January to 11 for December.
	 */
	private String[] months = { "January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December" };
	/**
	 * Background index read in onResume and written back in onPause under a different key,
	 * "CATEGORY".
	 */
	private int selectedResult;
	private SharedPreferences appSharedPrefs;
	/**
	 * Default of 3 passes, used only until onResume loads the "max" preference, which it also
	 * falls back to.
	 */
	private int maxRounds = 3;
	/**
	 * True while a finger is down. The upward pass's end handler reads it to decide whether
	 * scanning continues.
	 */
	boolean touched = false;
	/**
	 * Completed upward passes in the current touch. translating() resets it to 0, each upward pass
	 * start adds 1, and a denial sets it back to 0.
	 */
	private int round = 0;
	/**
	 * Registered in onCreate only when "lock" is set. onDestroy unregisters it either way.
	 */
	private Unlocker mReceiver = new Unlocker();
	private int launchCounter;
	private Thread timer;
	/**
	 * Loop condition for the ticker. Within this class it is only ever set to true, so the thread
	 * actually stops through interruption.
	 */
	private static boolean runIt = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		this.vibrator = ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE));
		this.appSharedPrefs = getSharedPreferences("fingerprint", Context.MODE_PRIVATE);
		
		// The lock flag is read once here, so changing it takes effect only for activities created
		// afterwards.
		if (this.appSharedPrefs.getBoolean("lock", false)) {
            System.out.println("REGISTERING RECEIVER...");
            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_USER_PRESENT);
            try {
                this.registerReceiver(mReceiver, filter);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } 

		this.scannerView = ((FrameLayout) findViewById(R.id.scanner));
		this.touchableView = ((RelativeLayout) findViewById(R.id.touchableView));

		this.touchableView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Other actions fall through but still return true, so this view keeps receiving
				// the gesture.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					MainActivity.this.touched = true;
					MainActivity.this.scan.setTextColor(Color.WHITE);
					MainActivity.this.scan.setText("Verifying Identity...");
					MainActivity.this.scannerView.setVisibility(View.VISIBLE);
					MainActivity.this.scannerView.startAnimation(MainActivity.this.translating());
					MainActivity.this.lock.startAnimation(MainActivity.this.fading());
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					MainActivity.this.touched = false;
					if (MainActivity.this.round == MainActivity.this.maxRounds) {
						MainActivity.this.scan.setText("Unlocked");
						MainActivity.this.scannerView.setVisibility(View.INVISIBLE);
						MainActivity.this.scannerView.clearAnimation();
						MainActivity.this.finish();
					} else {
						MainActivity.this.scan.setTextColor(Color.WHITE);
						MainActivity.this.scan.setText("Place your finger to unlock");
						MainActivity.this.scannerView.clearAnimation();
						MainActivity.this.scannerView.setVisibility(View.INVISIBLE);
						MainActivity.this.lock.clearAnimation();
					}
				}
				return true;
			}
		});
		
		this.clock = ((TextView) findViewById(R.id.textViewHour));
		
		this.scan = ((TextView) findViewById(R.id.textView3));
		this.scan.setTextColor(Color.WHITE);
		this.scan.setText("Place your finger to unlock");
		this.lock = ((ImageView) findViewById(R.id.imageView1));
		this.date = ((TextView) findViewById(R.id.textView2));
		
		this.imageButtonMenu = ((ImageView) findViewById(R.id.imageButtonMenu));
		this.imageButtonMenu.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				MainActivity.this.openOptionsMenu();
			}
		});
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		
		// Counts every onCreate, and the increment is written back at once with commit, which
		// blocks until stored.
		this.launchCounter = (appSharedPrefs.getInt("launchCounter", 0) + 1);

		appSharedPrefs.edit().putInt("launchCounter", launchCounter).commit();
	}

	/**
	 * Formats the full weekday name in the default locale, for example "Monday". If formatting
	 * throws, it returns an empty string instead.
	 */
	public static String sayDayName(Date date) {
		String str = "";
		DateFormat formatterDay = new SimpleDateFormat("EEEE");
		try {
			str = formatterDay.format(date);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return str;
	}

	
	/**
	 * Saves the background index and stops the ticker before handing off to the superclass.
	 */
	protected void onPause() {
		SharedPreferences.Editor prefsEditor = this.appSharedPrefs.edit();
		prefsEditor.putInt("CATEGORY", this.selectedResult);
	    prefsEditor.commit();
	    // Stops the clock ticker; onResume starts a new one.
	    if (this.timer != null) {
	    	this.timer.interrupt();
	    }
	    
	    super.onPause();
	}

	
	protected void onResume() {
		super.onResume();
		// Reloads preferences on every resume so changes made in ThemesActivity or the scan dialog
		// are picked up.
		this.appSharedPrefs = getSharedPreferences("fingerprint", Context.MODE_PRIVATE);
		this.selectedResult = this.appSharedPrefs.getInt("SELECTED_BACKGROUND", 2);
		// The stored index must lie in 0–5, the positions of ThemesActivity.mImageIds. The default
		// of 2 selects the third background.
		findViewById(R.id.main_layout).setBackgroundResource(
				ThemesActivity.mImageIds[this.selectedResult]);
		this.maxRounds = this.appSharedPrefs.getInt("max", this.maxRounds);
		
		MainActivity.runIt = true;
		// Interrupting any live earlier ticker first ensures only one thread posts clock updates.
		if ((this.timer != null) && this.timer.isAlive()) {
			this.timer.interrupt();
		}
		// Ticks the clock once a second until interrupted by onPause or the next onResume
		this.timer = new Thread(new Runnable() {
			public void run() {
				while (MainActivity.runIt) {
					// clockHandler was created on the main thread, so the clock update runs there
					// rather than on this thread.
					MainActivity.this.clockHandler.sendEmptyMessage(0);
					try {
						Thread.sleep(1000L);
					} catch (InterruptedException e) {
						e.printStackTrace();
						return;
					}
				}
			}
		});
		this.timer.start();
	}

	public Handler clockHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Date date = new Date();
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);
			String minutes = calendar.get(Calendar.MINUTE) + "";
			int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
			int hours = hourOfDay;
			// Converts the 24-hour value to 12-hour form. For example, 0 becomes 12, 12 stays 12
			// and 15 becomes 3.
			hours = hours - 12 <= 0 ? hours : hours - 12;
			hours = hours == 0 ? 12 : hours;
			String hour = String.valueOf(hours);
			// Both parts are zero-padded, so 3:07 shows as "03:07".
			String hours_minutes = (hour.length() == 1 ? "0" + hour : hour)
					+ ":" + (minutes.length() > 1 ? minutes : "0" + minutes);
			MainActivity.this.clock.setText(hours_minutes);
			((TextView) MainActivity.this.findViewById(R.id.textView4))
					.setText(hourOfDay - 12 < 0 ? "AM" : "PM");
			int month = calendar.get(Calendar.MONTH);
			int day = calendar.get(Calendar.DAY_OF_MONTH);
			// Produces text such as "Monday, March 5". The day of the month is not padded.
			MainActivity.this.date.setText(MainActivity.sayDayName(date) + ", "
					+ MainActivity.this.months[month] + " " + day);
		}
	};
	

	
	protected void onDestroy() {
		super.onDestroy();
		// Frees the scan sounds' native players.
		if (this.dotMP != null) {
			this.dotMP.release();
		}
		// The players are created lazily on the first scan or denial, so either may still be null
		// here.
		if (this.deniedMP != null) {
			this.deniedMP.release();
		}
		
		System.out.println("UNREGISTERING RECEIVER...");
        try {
            this.unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException e) {
            System.out.println("Receiver is already unregistered!");
        }
	}
	

	
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_backgrounds:
			startActivity(new Intent(this, ThemesActivity.class));
			return true;
		case R.id.menu_nrofscans:
			final Dialog dialog = new Dialog(this);
			dialog.setContentView(R.layout.round_setter);
			dialog.setTitle("Max scans (" + this.maxRounds + ")");
			final SeekBar seekBar = (SeekBar) dialog
					.findViewById(R.id.seekBar1);
			// The bar is zero-based, so progress 0 means one scan. With maxRounds 3 the bar starts
			// at 2.
			seekBar.setProgress(this.maxRounds - 1);
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				// Each change is stored at once and applied to maxRounds, so the next touch uses
				// it without waiting for onResume.
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					SharedPreferences.Editor prefsEditor = MainActivity.this.appSharedPrefs
							.edit();
					prefsEditor.putInt("max", progress + 1);
					prefsEditor.commit();

					MainActivity.this.maxRounds = (progress + 1);
					dialog.setTitle("Max scans (" + MainActivity.this.maxRounds
							+ ")");
				}
			});
			dialog.show();
			return true;
		case R.id.menu_shareapp:
			Intent intent1 = new Intent(Intent.ACTION_SEND);
			intent1.setType("text/plain");
			intent1.putExtra(Intent.EXTRA_SUBJECT,
					"Fingerprint Lock Screen");
			intent1.putExtra(
					Intent.EXTRA_TEXT,
					"Hey, check out this cool app: " + APPURL);
			startActivity(Intent.createChooser(intent1, "Share via"));
			return true;
		case R.id.menu_rateapp:
			Intent browserIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(APPURL));
			startActivity(browserIntent);

			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed here, and onBackPressed only vibrates, so back never leaves this screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onBackPressed();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	
	public void onBackPressed() {
		vibrate();
	}

	
	protected void vibrate() {
		this.vibrator.vibrate(50L);
	}

	/**
	 * Builds a downward and an upward pass, 500 ms each, that chain through their listeners, and
	 * returns the downward one to start. Trace with maxRounds 3: round climbs 1, 2, 3 at each
	 * upward start. When the third downward pass ends (round 2), the clock turns gray, and the
	 * final upward pass sets round to 3. Lifting within that last half second unlocks; still
	 * holding when it ends denies.
	 */
	private Animation translating() {
		this.round = 0;
		float density = getResources().getDisplayMetrics().density;
		// Converts 180 dp to pixels, with +0.5 as a rounding offset. At density 2.0 this gives
		// 360.5.
		float scanDistance = density * 180.0F + 0.5F;

		// X stays put while Y moves from the top to scanDistance pixels.
		final Animation trans_down = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0F,
				Animation.RELATIVE_TO_PARENT, 0.0F,
				Animation.RELATIVE_TO_PARENT, 0.0F, Animation.ABSOLUTE, scanDistance);
		try {
			trans_down.setDuration(500L);

			final Animation trans_up = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0F,
					Animation.RELATIVE_TO_PARENT, 0.0F,
					Animation.ABSOLUTE, scanDistance, Animation.RELATIVE_TO_PARENT, 0.0F);
			trans_up.setDuration(500L);

			trans_down.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {
					try {
						// A single player is created on first use and restarted at the start of
						// every pass. MediaPlayer.create returns null on failure, and the
						// resulting exception is caught here.
						if(dotMP == null) {
							dotMP = MediaPlayer.create(MainActivity.this, R.raw.dot);
						}
						dotMP.start();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				public void onAnimationRepeat(Animation animation) {
				}

				public void onAnimationEnd(Animation animation) {
					// Turning the clock gray marks the start of the final upward pass, the only
					// window in which lifting unlocks.
					if (MainActivity.this.round == MainActivity.this.maxRounds - 1) {
						MainActivity.this.clock.setTextColor(MainActivity.this
								.getResources().getColor(
										android.R.color.darker_gray));
					}
					MainActivity.this.scannerView
							.startAnimation(trans_up);
				}
			});
			trans_up.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {
					MainActivity.this.round += 1;
					try {
						if(dotMP == null) {
							dotMP = MediaPlayer.create(MainActivity.this, R.raw.dot);
						}
						dotMP.start();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				public void onAnimationRepeat(Animation animation) {
				}

				public void onAnimationEnd(Animation animation) {
					// If the finger is already up, no further pass starts and the chain stops
					// here.
					if (MainActivity.this.touched) {
						if (MainActivity.this.round < MainActivity.this.maxRounds) {
							MainActivity.this.scannerView.startAnimation(trans_down);
						} else {
							MainActivity.this.round = 0;
							MainActivity.this.scan.setTextColor(Color.RED);
							MainActivity.this.scan.setText("Access denied");
							try {
								if(deniedMP == null) {
									deniedMP = MediaPlayer.create(MainActivity.this, R.raw.denied);
								}
								deniedMP.start();
							} catch (Exception e) {
								e.printStackTrace();
							} finally {
								// This runs even if the denial sound fails, so the scanner hides,
								// the fade stops and the clock returns to white.
								MainActivity.this.scannerView.setVisibility(View.INVISIBLE);
								MainActivity.this.lock.clearAnimation();
								MainActivity.this.clock.setTextColor(MainActivity.this
										.getResources().getColor(
												android.R.color.white));
							}
						}
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}

		return trans_down;
	}

	private Animation fading() {
		// Fades the lock icon from full to 10% opacity over one second, and setRepeatCount makes
		// it play maxRounds + 1 times in total.
		Animation anim = new AlphaAnimation(1.0F, 0.1F);
		anim.setDuration(1000L);
		anim.setRepeatCount(this.maxRounds);

		return anim;
	}
	
	/**
	 * This vibrates once here and again inside shareApp, so a tap gives two 50 ms pulses.
	 */
	public void shareClick(View v) {
		vibrate();
		shareApp();
	}
	
	private void shareApp() {
		vibrate();
		
		try {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_SUBJECT,
					this.getResources().getString(R.string.app_name));
			// Builds the store link from the running package name rather than APPURL. A failure to
			// start the chooser is caught and only printed.
			intent.putExtra(
					Intent.EXTRA_TEXT,
					"Hey, check out this cool app: "
							+ "https://market.android.com/details?id="
							+ this.getApplicationContext().getPackageName());
			startActivity(Intent.createChooser(intent, "Share via"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
