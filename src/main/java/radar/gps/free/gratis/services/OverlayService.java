/*
 * Runs as a background service that shows a small draggable floating icon over other apps while a
 * target package is in the foreground, and speaks radar alerts. A timer polls every PERIOD
 * milliseconds and posts add or remove steps to the main-thread handler. Attaching the icon also
 * starts location tracking, registers the alert receiver and starts the speech engine, and
 * removing undoes these. Location fixes and alert broadcasts both go through the shared
 * TrafficRadars instance to update the icon animation, or to play a sound and speak. Dragged
 * positions are smoothed, clamped to the screen and saved to shared preferences on destroy.
 */
package radar.gps.free.gratis.services;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import radar.gps.free.gratis.MainActivity;
import radar.gps.free.gratis.SplashScreenActivity;
import radar.gps.free.gratis.model.TrafficRadars;
import radar.gps.free.gratis.model.dao.Radar;
import radar.gps.free.gratis.preferences.AppConstants;
import radar.gps.free.gratis.preferences.SystemConfiguration;

import radares.moviles.fijos.gratis.R;

public class OverlayService extends Service {
	
	/**
	 * Time of the last ACTION_DOWN; an ACTION_UP more than POINTER_UP_THRESHOLD ms later is not
	 * treated as a tap.
	 */
	protected long lastDownTime;
	private View view;
	/**
	 * Icon window size in pixels, both VIEW_SIZE_DP scaled by density, e.g. 48 dp at density 3.0
	 * gives 144 px.
	 */
	private int height, width;
	private DisplayMetrics metrics;
	private WindowManager wm;
	/**
	 * True from addIt's attach steps until removeIt runs; it keeps the window from being added
	 * twice.
	 */
	private boolean isAttached;
	private Timer timer;
	private Handler handler;
	private SystemConfiguration conf;
	private SharedPreferences prefs;
	/**
	 * Selects which slot of fbCoords and fbMeanFilter is used; the timer always passes true to
	 * addIt.
	 */
	private boolean isFacebook;
	/**
	 * Saved window position per slot: [slot][0] is x and [slot][1] is y, in pixels from the
	 * top-left.
	 */
	private int[][] fbCoords = new int[2][2];
	/**
	 * The last FILTER_LENGTH drag positions per slot and axis, newest at index 0, averaged to
	 * smooth dragging.
	 */
	private float[][][] fbMeanFilter = new float[2][2][FILTER_LENGTH];
	private static final String KEY_X_FB = "facebook.plus.keyXFB";
	private static final String KEY_Y_FB = "facebook.plus.keyYFB";
	private static final String KEY_X_MSGR = "facebook.plus.keyXMessenger";
	private static final String KEY_Y_MSGR = "facebook.plus.keyYMessenger";
	private static final int FILTER_LENGTH = 50;
	private static final int INDEX_FACEBOOK = 0, INDEX_MESSENGER = 1;

	private ImageView child;
	
	private LocationManager locationManager;
	private LocationListener locationListener;
	private TrafficRadars tr;
	private static final String TAG = "TTS OverlayService";
	private TextToSpeech mTts;
	/**
	 * Set only by a successful onInit with a usable language; speak does nothing until it is true.
	 */
	private boolean isInit;
	private BroadcastReceiver uiUpdaterReceiver;
	private IntentFilter uiUpdaterFilter;
	
	private static final float VIEW_SIZE_DP = 48; 
	private static final long PERIOD = 500;
	/**
	 * Longest press in ms for which a release over the icon still opens the app.
	 */
	private static final long POINTER_UP_THRESHOLD = 500;

	/**
	 * Static flag read by the timer; while it is true the service neither adds nor removes the
	 * icon.
	 */
	public static boolean appOnForeground = false;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * Shuts the engine down and clears isInit, so speak refuses to use it until a new engine
	 * reports ready.
	 */
	private void stopTTS() {
		if (mTts != null) {
			mTts.stop();
			mTts.shutdown();
			mTts = null;
			isInit = false;
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling first stops the timer from posting further add or remove steps while the
		// service tears down.
		if (timer != null) timer.cancel();
		removeIt();
		// The dragged positions are kept for the next start.
		prefs.edit().putInt(KEY_X_FB, fbCoords[INDEX_FACEBOOK][0]).putInt(KEY_Y_FB, fbCoords[INDEX_FACEBOOK][1])
				.putInt(KEY_X_MSGR, fbCoords[INDEX_MESSENGER][0]).putInt(KEY_Y_MSGR, fbCoords[INDEX_MESSENGER][1]).commit();
		stopTTS();
		// Clears drawable callbacks and empties the inflated layout so its views can be released.
		unbindDrawables(view);
		conf = null;
		handler = null;
		view = null;
		child = null;
		System.gc();
	}
	
	/**
	 * Creates a new engine asynchronously; onInit picks the configured language, or US English if
	 * that one is unavailable, and sets isInit. Every finished or failed utterance shuts the
	 * engine down and builds a fresh one, so the next alert runs on a new instance.
	 */
	@SuppressWarnings("deprecation")
	private void startTTS() {
		try {
			mTts = new TextToSpeech(this,
					new TextToSpeech.OnInitListener() {
						@SuppressLint("NewApi")
						@Override
						public void onInit(int status) {
							if (status == TextToSpeech.SUCCESS) {
								int result;
								Locale l = new Locale(conf.getLanguage());
								// isLanguageAvailable returns a negative code when the locale
								// cannot be used, so any value of zero or more means it can be
								// set.
								if (mTts.isLanguageAvailable(l) >= 0) 
									result = mTts.setLanguage(l);	
								else
									result = mTts.setLanguage(Locale.US);
								if (result == TextToSpeech.LANG_MISSING_DATA
										|| result == TextToSpeech.LANG_NOT_SUPPORTED) {
									Log.v(TAG,"Language is not available");
									isInit = false;
								} else {
									isInit = true;
								}
								// UtteranceProgressListener exists from API 15; older releases
								// fall back to the completion listener.
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
									mTts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
										
										@Override
										public void onStart(String utteranceId) {
											
										}
										
										@Override
										public void onError(String utteranceId) {
											Log.e(TAG, "Utterance error, id: " + utteranceId);
											stopTTS();
											startTTS();
										}
										
										@Override
										public void onDone(String utteranceId) {
											stopTTS();
											startTTS();
										}
									});
								else
									mTts.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
										@Override
										public void onUtteranceCompleted(
												String utteranceId) {
											stopTTS();
											startTTS();
										}
									});
							} else {
								Log.v(TAG, "Could not initialize TextToSpeech.");
							}
						}
					});
		} catch (Exception e) {
			Log.e(TAG, "Error initializing text to speech engine: " + e.toString());
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The receiver is registered only while the icon is attached; see addIt and removeIt.
		uiUpdaterFilter = new IntentFilter(AppConstants.ACTION_ALERT_CHANGE);
		uiUpdaterReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				// Alert broadcasts must carry extras with the radar id; without extras
				// getExtras returns null and this throws.
				int radarId = intent.getExtras().getInt(AppConstants.PARAM_RADAR_ID);
				// A null result, or a radar the configuration does not alert on, is ignored.
				Radar r = tr.getRadarInRangeById(radarId);
				if (r != null && conf.alertOnRadar(r)) {
					tr.playAlertSound(r);
					speak(r, true);
				}
			}
		};
		
		locationManager = (LocationManager) this
				.getSystemService(Context.LOCATION_SERVICE);

		conf = SystemConfiguration.getInstance(this);
		tr = TrafficRadars.getInstance(this);
		// Created on the main thread, so the runnables the timer posts here run on the UI thread,
		// where window changes are made.
		handler = new Handler();
		view = View.inflate(this, R.layout.layout_overlay, null);
		child = (ImageView) view.findViewById(R.id.img_overlay);
		// A short tap inside the image opens the splash screen, and move events drag the window.
		// Returning true for the other events keeps the rest of the gesture coming to this
		// listener.
		view.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				try {
					if (action == MotionEvent.ACTION_DOWN) {
						lastDownTime = System.currentTimeMillis();
					} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
						
						float x = event.getX();
						float y = event.getY();
						// getX and getY are relative to the overlay root, the same frame as the
						// child's bounds, so this tests whether the release landed on the image.
						if (x > child.getLeft() && x < child.getRight()
								&& y > child.getTop() && y < child.getBottom()) {
							if (System.currentTimeMillis() - lastDownTime > POINTER_UP_THRESHOLD) return false; //held too long to be a click
							Intent intent = new Intent(getBaseContext(),
									SplashScreenActivity.class);
							// Starting an activity from a service needs FLAG_ACTIVITY_NEW_TASK;
							// NO_HISTORY keeps the splash screen off the back stack.
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
									.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
							startActivity(intent);
							return false;
						}
					} else if (action == MotionEvent.ACTION_MOVE) {
						int index = getIndex();
						// Drag-and-drop
						float x = event.getRawX();
						float y = event.getRawY();
						
						// Raw screen coordinates are shifted by half the view size so the icon
						// centres under the finger.
						x -= (view.getWidth() / 2);
						y -= (view.getHeight() / 2);
						
						// Moves the history one place toward the end, dropping the oldest sample,
						// before the new one goes in at index 0.
						for (int i=FILTER_LENGTH-1;i>0;i--) {
							fbMeanFilter[index][0][i] = fbMeanFilter[index][0][i-1];
							fbMeanFilter[index][1][i] = fbMeanFilter[index][1][i-1];
						}
						fbMeanFilter[index][0][0] = x;
						fbMeanFilter[index][1][0] = y;
						
						// Moving average over the window: with every slot at 100 and a new sample
						// of 150, the mean is 49*100/50 + 150/50 = 101, so the icon trails the
						// finger smoothly.
						float xx = 0, yy = 0;
						for (int i=0;i<FILTER_LENGTH;i++) {
							xx += fbMeanFilter[index][0][i] / FILTER_LENGTH;
							yy += fbMeanFilter[index][1][i] / FILTER_LENGTH;
						}
						
						fbCoords[index][0] = (int) xx; 
						fbCoords[index][1] = (int) yy; 
						
						// Clamps so the window stays fully on screen: a 1080 px width and a 144 px
						// view give x between 0 and 936.
						fbCoords[index][0] = Math.min(fbCoords[index][0], metrics.widthPixels - view.getWidth());
						fbCoords[index][1] = Math.min(fbCoords[index][1], metrics.heightPixels - view.getHeight());
						fbCoords[index][0] = Math.max(0, fbCoords[index][0]);
						fbCoords[index][1] = Math.max(0, fbCoords[index][1]);
						
						WindowManager.LayoutParams params = (WindowManager.LayoutParams) view
								.getLayoutParams();
						params.x = fbCoords[index][0];
						params.y = fbCoords[index][1];
						wm.updateViewLayout(view, params);
					}
				} catch (Exception e) {
					Log.e("Overlay Service", e.toString());
					e.printStackTrace();
				}
				return true;
			}
		});
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		metrics = getResources().getDisplayMetrics();
		height = (int) (VIEW_SIZE_DP * metrics.density);
		width  = (int) (VIEW_SIZE_DP * metrics.density);
		wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		// Until a position has been saved, the defaults are fractions of the screen, e.g. 0.6062
		// of a 1080 px width gives x 654.
		fbCoords[INDEX_FACEBOOK][0] = prefs.getInt(KEY_X_FB, (int) (0.6062 * metrics.widthPixels));
		fbCoords[INDEX_FACEBOOK][1]  = prefs.getInt(KEY_Y_FB, (int) (10 * metrics.density));
		
		fbCoords[INDEX_MESSENGER][0] = prefs.getInt(KEY_X_MSGR, (int) (0.1875 * metrics.widthPixels));
		fbCoords[INDEX_MESSENGER][1] = prefs.getInt(KEY_Y_MSGR, (int) (0.8825 * metrics.heightPixels));
		
		// Seeding every history slot with the start position keeps the first drag from averaging
		// against zeros and jumping toward the corner.
		for (int n=0;n<2;n++) {
			for (int i=0;i<FILTER_LENGTH;i++) {
				fbMeanFilter[n][0][i] = fbCoords[n][0];
				fbMeanFilter[n][1][i] = fbCoords[n][1];
			}
		}
		
		// Runs on the timer thread every PERIOD ms; it only decides, and posts the actual window
		// change to the front of the handler's queue.
		TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {
				if (!appOnForeground && conf.isShowMapIcon()) {	
					if (isInForeground(
							getBaseContext(),
							AppConstants.TARGET_PACKAGE)) {
						try {
							handler.postAtFrontOfQueue(new Runnable() {
								@Override
								public void run() {
									addIt(height, true);
								}
							});
						} catch (Exception e) {
							Log.e(TAG, e.getMessage());
						}
					} else {
						try {
							handler.postAtFrontOfQueue(new Runnable() {
								@Override
								public void run() {
									removeIt();
								}
							});
						} catch (Exception e) {
							Log.e(TAG, e.getMessage());
						}
					}
				}
			}
		};
		timer = new Timer();
		// The first run starts at once, with no delay.
		timer.schedule(timerTask, 0, PERIOD);
	}
	
	protected int getIndex() {
		return isFacebook ? INDEX_FACEBOOK : INDEX_MESSENGER;
	}

	/**
	 * Attaches the icon if it is not already shown; switching slots detaches first, so the window
	 * is re-added at the other slot's position. The steps run in order: icon state from the
	 * closest radar, location tracking, receiver registration, adding the window, then starting
	 * speech. isAttached is set after the try block, so it becomes true even if a step throws.
	 */
	@SuppressLint({ "InlinedApi", "RtlHardcoded" })
	private void addIt(int height, boolean isFb) {
		if (isFacebook != isFb) removeIt();
		isFacebook = isFb;
		if (!isAttached) {
			try {
				int index = isFb ? INDEX_FACEBOOK : INDEX_MESSENGER;
				int x = fbCoords[index][0];
				int y = fbCoords[index][1];
				
				// TYPE_SYSTEM_ALERT draws over other apps; the flags let touches outside the
				// window pass to the app below and keep the window from taking key focus.
				WindowManager.LayoutParams params = new WindowManager.LayoutParams(
						width, 
						height, 
						x, y,
						WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
						WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
	                	| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
	                	| WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                	PixelFormat.TRANSLUCENT
                );
				// START is used where it is available, and LEFT before API 14; x and y then count
				// from the top-left.
				params.gravity = Gravity.TOP | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? Gravity.START : Gravity.LEFT);
				
				updateRadarStatus(tr.getClosestRadarInRange());
				startTracking();
				
				this.registerReceiver(uiUpdaterReceiver, uiUpdaterFilter);
				wm.addView(view, params);
				startTTS();
			} catch (Exception e) {
				e.printStackTrace();
			}
			isAttached = true;
		}
	}
	
	/**
	 * Detaches the window, stops location updates and clears TrafficRadars notifications only when
	 * attached, but always stops speech; the timer calls this every period while the target is not
	 * in the foreground.
	 */
	private void removeIt() {
		if (isAttached) {
			try {
				// Errors are swallowed so a view or receiver that was never added does not stop
				// the cleanup below. The receiver goes first, as it is registered whenever adding
				// the view was tried.
				this.unregisterReceiver(uiUpdaterReceiver);
				wm.removeViewImmediate(view);
			} catch (Exception e) {
			}
			isAttached = false;
			if (locationListener != null) locationManager.removeUpdates(locationListener);
			tr.cancelAllNotifications();
		}
		stopTTS();
	}
	
	/**
	 * Looks in the running process list for a process whose name equals packageName and that has
	 * foreground importance; a null list gives false.
	 */
	private static boolean isInForeground(Context c, String packageName) {
		ActivityManager am = (ActivityManager) c
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
		// True when a running process of that name has foreground importance.
		boolean ret = false;
		for (int i = 0; list != null && i < list.size(); i++) {
			// OR-accumulates over all entries, so a single match anywhere is enough.
			ret |= list.get(i).importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
					&& list.get(i).processName.equals(packageName);
		}
		return ret;
	}
	
	/**
	 * Recursively detaches background drawables from their views and empties every ViewGroup.
	 * AdapterView is skipped because it does not support removeAllViews.
	 */
	private void unbindDrawables(View view) {
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			((ViewGroup) view).removeAllViews();
		}
	}
	
	/**
	 * Registers a listener on the provider that TrafficRadars reports as best, or shows a toast
	 * when there is none. Each fix is stored in TrafficRadars, and the icon is then refreshed from
	 * the closest radar in range.
	 */
	private void startTracking() {
		Log.e("elKasa", "Started tracking");
		String best = tr.getBestAvailableLocationProvider();
		if (best != null) {
			this.locationListener = new LocationListener() {
				
				@Override
				public void onStatusChanged(String provider, int status, Bundle extras) {
					Log.e("elKsa", "onStatusChanged: " + status);
				}
				
				@Override
				public void onProviderEnabled(String provider) {
					// Enabling or disabling a provider can change which one is best, so tracking
					// is rebuilt.
					restartLocationUpdates();
				}
				
				@Override
				public void onProviderDisabled(String provider) {
					restartLocationUpdates();
				}
				
				@Override
				public void onLocationChanged(Location location) {
					Log.e("elKsa", "onLocationChanged Lat: " + location.getLatitude() + " - Lon: " + location.getLongitude());
					tr.setCurrentLocation(location);
					updateRadarStatus(tr.getClosestRadarInRange());
				}
			};
			locationManager.requestLocationUpdates(best, AppConstants.UPDATES_MIN_TIME_INTERVAL,
					AppConstants.UPDATES_MIN_DISTANCE_INTERVAL, this.locationListener);
		} else {
			Toast.makeText(this, R.string.error_no_location_provider, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Drops the old listener and all in-range radar state, resets the icon to the default image,
	 * then starts tracking again with whichever provider is now best.
	 */
	private void restartLocationUpdates() {
		locationManager.removeUpdates(locationListener);
		tr.cancelAllNotifications();
		tr.removeAllRadarsinRange();
		updateRadarStatus(null);
		startTracking();
	}
	
	/**
	 * Shows the radar's animated icon, or the default image when r is null. The radar's resource
	 * must be an animation drawable, since the background is cast and started.
	 */
	private void updateRadarStatus(Radar r) {
		if (r != null) {
			Log.e("elKsa", "Updating radar status speed: " + r.getSpeed());
			child = (ImageView) view.findViewById(R.id.img_overlay);
			child.setBackgroundResource(r.getIconAnimResource());
			AnimationDrawable frameAnimation = (AnimationDrawable) child.getBackground();
			frameAnimation.start();
		} else {
			// The default image is set, but no animation is started for it.
			child.setBackgroundResource(R.drawable.img_anim_3);
		}
	}

	@SuppressLint("NewApi")
	private void speak(Radar r, boolean approaching) {
		Toast.makeText(getApplicationContext(), "Speak", Toast.LENGTH_SHORT).show();
		if (isInit && mTts != null) {
			String textToSpeech = tr.getTextToSpeech(this, r, approaching);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				// From API 21 the four-argument speak takes an utterance id, drawn from the shared
				// counter in MainActivity, which is incremented for each alert.
				MainActivity.utteranceId++;
				mTts.speak(textToSpeech, TextToSpeech.QUEUE_FLUSH, null, String.valueOf(MainActivity.utteranceId));
			} else {
				mTts.speak(textToSpeech, TextToSpeech.QUEUE_FLUSH, null);
			}
			Toast.makeText(this, textToSpeech, Toast.LENGTH_LONG).show();
		} else {
			Log.e(TAG, "Text To Speech engine is not initialized");
		}
	}
}
