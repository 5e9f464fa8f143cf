/*
 * Runs the main radar screen. It tracks location through LocationManager and asks the shared
 * TrafficRadars model for the closest radar in range, then shows status, distance, current speed
 * and the radar's limit. Alerts arrive as ACTION_ALERT_CHANGE broadcasts carrying a radar id. The
 * receiver plays a sound and passes the radar to a text-to-speech engine, which is built only
 * after the voice-data check reports back in onActivityResult. The exit, map and settings actions
 * first show an interstitial ad when one is loaded, and store the requested action so the ad's
 * close callback can carry it out. onResume starts tracking, registers the receiver and stops
 * OverlayService, and onPause undoes these and starts the service.
 */
package radar.gps.free.gratis;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeech.OnInitListener;
import android.speech.tts.TextToSpeech.OnUtteranceCompletedListener;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Locale;

import k.gcm.lib.ServerUtilities;

import radar.gps.free.gratis.dialogs.InfoDialogFragment;
import radar.gps.free.gratis.events.OnCancelDialogListener;
import radar.gps.free.gratis.model.TrafficRadars;
import radar.gps.free.gratis.model.dao.Radar;
import radar.gps.free.gratis.preferences.AppConstants;
import radar.gps.free.gratis.preferences.Preferences;
import radar.gps.free.gratis.preferences.SystemConfiguration;
import radar.gps.free.gratis.services.OverlayService;
import radar.gps.free.gratis.utils.ui.HapticTouchListener;
import radar.gps.free.gratis.utils.ui.Utils;

import radares.moviles.fijos.gratis.R;

public class MainActivity extends SherlockFragmentActivity {

	/**
	 * Fragment-manager tag for the dialog shown when GPS is not the best available provider.
	 */
	private static final String TAG_GPS_TURNED_OFF = "gps_turned_off";
	
	/**
	 * Shared radar model that holds the current location, the current speed and the radars in
	 * range; it is cleared in onDestroy and in restartLocationUpdates.
	 */
	private TrafficRadars tr;
	
	private ImageView imgRadarStatus;
	private TextView txtRadarStatus;
	private TextView txtRadarDistance;
	private TextView txtCurrentSpeed;
	private TextView txtRadarSpeed;
	
	private AdView adView;
	
	private SystemConfiguration conf;
	
	private TextToSpeech tts;
	/**
	 * Set true only in onInit after a successful start and cleared by shutdownTextToSpeech; speak
	 * needs it and a non-null tts before it talks.
	 */
	private boolean ttsIsInit;
	private static final String TAG = "MainActivity";
	
	/**
	 * Static counter used as the utterance id on Lollipop and newer. It is incremented before each
	 * use, so the first id is 2, and being static it keeps counting across instances of this
	 * activity.
	 */
	public static int utteranceId = 1;

	private IntentFilter uiUpdaterFilter;
	private BroadcastReceiver uiUpdaterReceiver;

	private LocationManager locationManager;
	/**
	 * Replaced on each startTracking that finds a provider; it stays null if none was ever found,
	 * which is why onPause checks it.
	 */
	private LocationListener locationListener;
	
	private InterstitialAd interstitial;
	
	/**
	 * Holds one of the AppConstants.ACTION_INTERSTITIAL_* values. A button or the back key writes
	 * it just before displayInterstitial, and the interstitial's onAdClosed reads it.
	 */
	private int actionInterstitialClosed ;
	/**
	 * Radar whose voice alert came while the engine was not ready; onInit speaks it and
	 * shutdownTextToSpeech clears it.
	 */
	private Radar pendingRadarVoiceAlert;
	
	private ImageButton btnSound;
	private ImageButton btnMap;
	private ImageButton btnSettings;
	private ImageButton btnShare;
	private ImageButton btnClose;
	
	/**
	 * The map tip; it is set to null once its button chains to the settings tip.
	 */
	private ShowcaseView scw;
	
	// #####################################################################################################
	// ##################################### Activity life-cycle ###########################################
	// #####################################################################################################
	
	@Override	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);				
		
		// Set system configuration
		conf = SystemConfiguration.getInstance(this);
		// Runs before setContentView, so the layout is inflated after the language change.
		conf.changeApplicationLanguage();
		
		conf.setCloseMain(true);
		
		// Set view
		setContentView(R.layout.activity_main);
		
		// Get singleton instance
		tr = TrafficRadars.getInstance(this);
		
		// Hide action-bar
		getSupportActionBar().hide();
						
		// Get the location manager
	    locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		
		// Set components
		imgRadarStatus = (ImageView)findViewById(R.id.img_main_radar_status);
		
		// A long press on any footer button shows that button's content description as a toast,
		// and returning true consumes the press.
		OnLongClickListener imgButtonLongClickListener = new OnLongClickListener() {
			
			public boolean onLongClick(View v) {
				
				Toast.makeText(getApplicationContext(), v.getContentDescription(), Toast.LENGTH_SHORT).show();				
				return true;
			}
		};
		
		txtRadarStatus = (TextView) findViewById(R.id.txt_main_radar_status);	
		txtRadarDistance = (TextView) findViewById(R.id.txt_main_radar_distance);
		txtCurrentSpeed = (TextView) findViewById(R.id.txt_main_current_speed);
		txtRadarSpeed = (TextView) findViewById(R.id.txt_main_radar_speed);	
		
		// Close button
		btnClose = (ImageButton) findViewById(R.id.btn_footer_close);
		btnClose.setHapticFeedbackEnabled(true);
				
		// Every footer button gives the same keyboard-tap feedback on touch.
		btnClose.setOnTouchListener(new HapticTouchListener(HapticFeedbackConstants.KEYBOARD_TAP));
		btnClose.setOnLongClickListener(imgButtonLongClickListener);
		btnClose.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				// The exit action runs straight away when no interstitial is ready.
				actionInterstitialClosed = AppConstants.ACTION_INTERSTITIAL_EXIT;								
				// When displayInterstitial returns true the ad is on screen, and finish happens
				// later in onAdClosed.
				if (!displayInterstitial()){
					finish();	
				} 
			}
		});
		
		// Sound button
		btnSound = (ImageButton) findViewById(R.id.btn_footer_sound);
		btnSound.setHapticFeedbackEnabled(true);
				
		btnSound.setOnTouchListener(new HapticTouchListener(HapticFeedbackConstants.KEYBOARD_TAP));
		btnSound.setOnLongClickListener(imgButtonLongClickListener);
		btnSound.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				
				conf.toggleSound();				
				// The toast reads the state after the toggle, so it reports the new setting.
				Toast.makeText(MainActivity.this, conf.isSoundEnabled() ? R.string.txt_sound_enabled : R.string.txt_sound_disabled, Toast.LENGTH_SHORT).show();
				updateSoundButtonStatus();				
			}
		});
		
		// Sets the initial icon from the stored setting before any tap.
		updateSoundButtonStatus();
		
		// Map button
		btnMap = (ImageButton) findViewById(R.id.btn_footer_place);
		btnMap.setHapticFeedbackEnabled(true);
		
		btnMap.setOnTouchListener(new HapticTouchListener(HapticFeedbackConstants.KEYBOARD_TAP));
		btnMap.setOnLongClickListener(imgButtonLongClickListener);
		btnMap.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				actionInterstitialClosed = AppConstants.ACTION_INTERSTITIAL_MAPS;		
				// Without a loaded ad the map opens at once; otherwise onAdClosed opens it.
				if (!displayInterstitial()){
					startActivity(new Intent(MainActivity.this, GoogleMapActivity.class));
				} 
			}
		});
		
		// Settings button
		btnSettings = (ImageButton) findViewById(R.id.btn_footer_settings);
		btnSettings.setHapticFeedbackEnabled(true);
				
		btnSettings.setOnTouchListener(new HapticTouchListener(HapticFeedbackConstants.KEYBOARD_TAP));
		btnSettings.setOnLongClickListener(imgButtonLongClickListener);
		btnSettings.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				actionInterstitialClosed = AppConstants.ACTION_INTERSTITIAL_SETTINGS;								
				if (!displayInterstitial()){
					startActivity(new Intent(MainActivity.this, Preferences.class));	
				} 
			}
		});
		
		// Share button
		btnShare = (ImageButton) findViewById(R.id.btn_footer_share);
		btnShare.setHapticFeedbackEnabled(true);
				
		btnShare.setOnTouchListener(new HapticTouchListener(HapticFeedbackConstants.KEYBOARD_TAP));
		btnShare.setOnLongClickListener(imgButtonLongClickListener);
		btnShare.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				
				// Shares the market link as plain text through a chooser, so the user picks the
				// target app; this button never goes through the interstitial.
				String msg = SystemConfiguration.getInstance(MainActivity.this).getMarketLink();
				String subject = getString(R.string.txt_share_subject);
				
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
				
				startActivity(Intent.createChooser(shareIntent, getString(R.string.txt_share_with_title)));
			}
		});		
						
		// Setup GMA
		setupGMA();
		
		// Setup interstitials
		setupInterstitials();
		
		// Registration with GCM
		ServerUtilities.registerWithGCM(getApplicationContext());
		
		// The receiver is registered with this filter in onResume and unregistered in onPause, so
		// alerts update this screen only while it is in the foreground.
		uiUpdaterFilter = new IntentFilter(AppConstants.ACTION_ALERT_CHANGE);
		uiUpdaterReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				// getExtras() is null if the broadcast carries no extras. The sender must always
				// put the radar id.
				int radarId = intent.getExtras().getInt(AppConstants.PARAM_RADAR_ID);
				// If the lookup gives null, the broadcast is dropped with no sound and no speech.
				Radar radar = tr.getRadarInRangeById(radarId);
				
				if (radar != null) {									
					tr.playAlertSound(radar);					
					// If the engine is not ready yet, speak keeps this radar as the pending alert
					// for onInit.
					speak(radar, true);
				}
			}
		};
		
		// Best Location Provider
		if (!LocationManager.GPS_PROVIDER.equals(tr.getBestAvailableLocationProvider())) {
			InfoDialogFragment dialog = InfoDialogFragment.newInstance(getString(R.string.error_gps_turned_off_title),
					getString(R.string.error_gps_turned_off_message), android.R.drawable.ic_dialog_alert);
			dialog.setOnCancelDialogListner(new OnCancelDialogListener() {
				
				@Override
				public void onCancelDialog() {
					// Cancelling only shows a reminder toast; tracking still uses whatever
					// provider is available.
					Toast.makeText(MainActivity.this, R.string.error_gps_turned_off_still, Toast.LENGTH_LONG).show();					
				}
			});
			dialog.show(getSupportFragmentManager(), TAG_GPS_TURNED_OFF);
		}
		
		// Show tips
		ViewTarget target = new ViewTarget(R.id.btn_footer_place, this);
		
		// One set of layout params places the button of both tips at the top-left of the parent.
		final android.widget.RelativeLayout.LayoutParams lps = new android.widget.RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lps.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		lps.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		
		// Converts dp to pixels: at density 2.0 this gives 80 px top and 50 px left margins.
		// intValue truncates, so at density 1.5 the left margin of 37.5 becomes 37.
		int margin_top = Float.valueOf(40 * getResources().getDisplayMetrics().density).intValue();
		int margin_left = Float.valueOf(25 * getResources().getDisplayMetrics().density).intValue();
		lps.setMargins(margin_left, margin_top, margin_left, margin_top);
		
		// While a tip is on screen the settings, sound and map buttons are disabled; close and
		// share stay enabled.
		final OnShowcaseEventListener evenListener = new OnShowcaseEventListener() {
			
			@Override
			public void onShowcaseViewShow(ShowcaseView showcaseView) {
				
				btnSettings.setEnabled(false);
				btnSound.setEnabled(false);
				btnMap.setEnabled(false);
			}
			
			@Override
			public void onShowcaseViewHide(ShowcaseView showcaseView) {
				
				btnSettings.setEnabled(true);
				btnSound.setEnabled(true);
				btnMap.setEnabled(true);
			}
			
			@Override
			public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
				// Do nothing				
			}
		};
		
		// Tapping the map tip's button hides it and chains to the settings tip. The two tips use
		// separate singleShot ids, so each is shown only once.
		OnClickListener clickListener = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Hides and drops the map tip before building the settings tip, so only one tip is
				// on screen at a time.
				scw.hide();
				scw = null;
				
				ViewTarget target = new ViewTarget(R.id.btn_footer_settings, MainActivity.this);
				ShowcaseView scw_settings = new ShowcaseView.Builder(MainActivity.this)
				    .setTarget(target).setContentTitle(R.string.desc_settings)
					.setContentText(R.string.sv_txt_settings)
					.setStyle(R.style.ra_custom_showcase_theme_settings)
					.singleShot(AppConstants.SCV_ID_SETTINGS)
					.setShowcaseEventListener(evenListener)
					.hideOnTouchOutside()
					.build();				
				// The settings tip also closes on any tap outside it, while the map tip closes
				// through its button.
				scw_settings.setButtonPosition(lps);
			}
		};		
				
		scw = new ShowcaseView.Builder(this)
			    .setTarget(target).setContentTitle(R.string.desc_map)
			    .setContentText(R.string.sv_txt_map)
			    .setStyle(R.style.ra_custom_showcase_theme_map)
			    .singleShot(AppConstants.SCV_ID_MAP)
			    .setShowcaseEventListener(evenListener)
			    .setOnClickListener(clickListener)
			    .build();
		scw.setButtonPosition(lps);
	}
	
	/**
	 * Called at startup and after each toggle, so the icon always follows conf.
	 */
	private void updateSoundButtonStatus() {
		
		btnSound.setBackgroundResource(conf.isSoundEnabled() ?
				R.drawable.btn_sound_on : R.drawable.btn_sound_off);						
	}
	
	/**
	 * Fills the status area from the given radar. Null shows the no-radar status, not-available
	 * distance and limit, and the static image. The current-speed line is refreshed first in every
	 * case.
	 */
	private void updateRadarStatus(Radar radar) {
		
		// Stays 0 when there is no radar, and in that case it is not read.
		float distance = 0;
		
		// Speed
		updateSpeed(radar);
		
		// Radar status and distance
		if (radar != null){			
			distance = tr.distanceToRadar(radar);
		} 
		
		// Auxiliary strings
		String sStatus, sDistance, sSpeed;
		
		// Status string
		sStatus = radar != null ? getString(R.string.txt_main_radar_status_yes) : 
			getString(R.string.txt_main_radar_status_no);
		
		// Distance string
		sDistance = radar != null ? String.format(getString(R.string.txt_notif_format_distance_simple), tr.distanceToRadarString(distance)) : 
			getString(R.string.txt_not_available);
		
		// Set appropiate image
		if (radar != null) {
			
			imgRadarStatus.setBackgroundResource(radar.getImageAnimResource());
			// The cast needs the radar's image resource to be an animation drawable; start()
			// begins its frames.
			AnimationDrawable animation = (AnimationDrawable) imgRadarStatus.getBackground();			
			animation.start();			
		} else {
			imgRadarStatus.setBackgroundResource(R.drawable.img_anim_3);
		}
		
		// Radar speed string
		sSpeed = (radar != null) ? String.format(getString(R.string.txt_notif_format_speed), Float.toString(radar.getSpeed().intValue()))
		: getString(R.string.txt_not_available);
		
		// Set texts
		txtRadarStatus.setText(sStatus);
		txtRadarDistance.setText(sDistance);
		txtRadarSpeed.setText(sSpeed);
	}
	
	/**
	 * The banner stays GONE until onAdLoaded, so no empty space shows while it loads or if loading
	 * fails.
	 */
	private void setupGMA() {
		
		adView = new AdView(this);
	    adView.setAdSize(AdSize.SMART_BANNER);
	    
	    adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
	    
	    adView.setVisibility(View.GONE);
	    adView.setAdListener(new AdListener() {
	    	
	    	public void onAdLoaded() {
	    		
	    		adView.setVisibility(View.VISIBLE);
	    		super.onAdLoaded();
	    	}
	    });
	    
	    FrameLayout layout = (FrameLayout)findViewById(R.id.fr_admob);
	    // The banner is added at runtime into the fr_admob frame of the layout.
	    layout.addView(adView);
	    
	    AdRequest adRequest = new AdRequest.Builder().build();
	    adView.loadAd(adRequest);
	}
	
	private void setupInterstitials() {
		
		// Setup an InterstitialAd
		interstitial = new InterstitialAd(this);
		interstitial.setAdUnitId("ca-app-pub-0000000000000000/1111111111");
		
		// Register an AdListener to act when the ad is closed
		interstitial.setAdListener(new AdListener() {
			
			public void onAdClosed() {
				
				super.onAdClosed();						
				// The value was set by whichever footer button or the back key asked for this
				// interstitial, so the ad only delays that action: exit closes the screen, maps
				// opens the map, settings opens settings, and anything else also closes.
				switch(actionInterstitialClosed){
								
					case AppConstants.ACTION_INTERSTITIAL_EXIT: 
						finish();
						break;
					case AppConstants.ACTION_INTERSTITIAL_MAPS:						
						startActivity(new Intent(MainActivity.this, GoogleMapActivity.class));
						break;
					case AppConstants.ACTION_INTERSTITIAL_SETTINGS:
						startActivity(new Intent(MainActivity.this, Preferences.class));	
						break;
					default:
						finish();
						break;
				}
			}
	    });
	    
	    // Create ad request
	    AdRequest adRequestInter = new AdRequest.Builder().build();
	    
	    // Begin loading request
	    interstitial.loadAd(adRequestInter);
	}
	
	/**
	 * Returns true only when an ad was loaded and is now shown. Callers run their action at once
	 * on false, or leave it to onAdClosed on true.
	 */
	private boolean displayInterstitial() {
		
		if (interstitial.isLoaded()) {			
			
			interstitial.show();
			return true;
		} 
		
		return false;		
	}
	
	@Override
	public void onBackPressed() {
		
		// Back follows the same path as the close button; super.onBackPressed runs only when no ad
		// is shown.
		actionInterstitialClosed = AppConstants.ACTION_INTERSTITIAL_EXIT;
		if (!displayInterstitial()){
			super.onBackPressed();
		}					
	}
	
	@Override	
	protected void onDestroy() {
		
		// Pairs with pause in onPause and resume in onResume.
		if (adView != null){
			adView.destroy();
		}
				
		// Releases the engine and drops any pending alert, then clears the model's notifications
		// and in-range radars before the activity goes away.
		shutdownTextToSpeech();		
		
		tr.cancelAllNotifications();
		tr.removeAllRadarsinRange();		
		
		super.onDestroy();
	}
	
	@Override
	protected void onStop() {
		
		// Only silences current speech and keeps the engine. onStart then starts a new voice-data
		// check, whose result shuts the old engine down before it builds a new one.
		stopTextToSpeech();
		
		super.onStop();
	}
	
	@Override
	protected void onStart() {
		
		initTextToSpeech();
		
		super.onStart();
	}
	
	@Override
	protected void onPause() {
		
		if (adView != null){
			adView.pause();
		}
		
		if (locationListener != null) {
			locationManager.removeUpdates(locationListener);
		}
		// Pairs with registerReceiver in onResume.
		unregisterReceiver(uiUpdaterReceiver);
		
		// The overlay service is started when the screen is paused and stopped again in onResume.
		startService(new Intent(this, OverlayService.class));
		
		super.onPause();
	}
	
	/**
	 * Runs when a provider is enabled or disabled. It drops the old listener, clears notifications
	 * and in-range radars, resets the screen to the no-radar state, then picks the best provider
	 * again.
	 */
	private void restartLocationUpdates() {
		
		locationManager.removeUpdates(locationListener);
		
		tr.cancelAllNotifications();
		tr.removeAllRadarsinRange();
		
		updateRadarStatus(null);
		
		startTracking();
	}
	
	@Override
	protected void onResume() {
		
		if (adView != null){
			adView.resume();
		}
		
		// If the language has been changed on Settings screen
		// relaunch activity and update view
		if (conf.isPendingLanguageChange()) {
			
			conf.setPendingLanguageChange(false);
			
			// finish plus startActivity with no transition relaunches this screen so it is built
			// in the new language. The rest of onResume still runs on the finishing instance.
			setResult(RESULT_OK);
			finish();
			startActivity(new Intent(getApplicationContext(), MainActivity.class));
			overridePendingTransition(0, 0);
		}
		
		// Radar update
		updateRadarStatus(tr.getClosestRadarInRange());
		
		// Start tracking location changes
		startTracking();
					
		registerReceiver(uiUpdaterReceiver, uiUpdaterFilter);
		
		stopService(new Intent(this, OverlayService.class));
		
		super.onResume();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Result of the voice-data check started by initTextToSpeech.
		if (requestCode == AppConstants.TTS_DATA_CHECK) { 
		
			if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {   
				
	        	// The engine is built only after the voice-data check passes. onInit then marks it
	        	// ready, picks the language and plays any alert queued while it was starting. The
	        	// engine of an earlier check, after a stop and start, is shut down first.
	        	shutdownTextToSpeech();
	        	tts = new TextToSpeech(this, new OnInitListener() {
					
					@SuppressLint("NewApi")
					@Override
					public void onInit(int status) {
						
						// The tts != null check skips a callback that arrives after
						// shutdownTextToSpeech has cleared the field.
						if (status == TextToSpeech.SUCCESS && tts != null) {
							
							ttsIsInit = true;
							
							Locale locale = new Locale(conf.getLanguage());
				        	// isLanguageAvailable returns a negative code when the language is
				        	// missing or unsupported, and then the engine falls back to Locale.US.
				        	if (tts.isLanguageAvailable(locale) >= 0) {
				        		tts.setLanguage(locale);
				        	} else {
				        		tts.setLanguage(Locale.US);
				        	}
				        	
				        	// An alert that came while the engine was starting is spoken as soon
				        	// as it is ready.
				        	if (pendingRadarVoiceAlert != null) {
				        		
				        		speak(pendingRadarVoiceAlert, true);
				        	}
				        	
				        	// UtteranceProgressListener needs API 15; older devices use the
				        	// completed listener, which takes the same shutdown-and-recheck path.
				        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
				        		tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
				        			
				        			@Override
				        			public void onStart(String utteranceId) {
				        				// Do nothing				        					        				
				        			}
				        			
				        			// After each utterance, whether it fails or finishes, the
				        			// engine is shut down and a new voice-data check begins. Each
				        			// later alert is spoken only once that check passes and onInit
				        			// runs again.
				        			@Override
				        			public void onError(String utteranceId) {
				        				
				        				Log.e(TAG, "Utterance error, id: " + utteranceId);
				        				
				        				// Shutdown TTS engine
				        				shutdownTextToSpeech();
				        				
				        				// And restart it again!
				        				initTextToSpeech();
				        			}
				        			
				        			@Override
				        			public void onDone(String utteranceId) {
				        				
				        				// Shutdown TTS engine
				        				shutdownTextToSpeech();
				        				
				        				// And restart it again!
				        				initTextToSpeech();
				        			}
				        		});
				        	} else {
				        		tts.setOnUtteranceCompletedListener(new OnUtteranceCompletedListener() {
									
									@Override
									public void onUtteranceCompleted(String utteranceId) {
										
										// Shutdown TTS engine
				        				shutdownTextToSpeech();
				        				
				        				// And restart it again!
				        				initTextToSpeech();										
									}
								});
				        	}
						} else {
							Log.e(TAG, "TTS not initialized, code: " + status);
						}
					}
				});               
	        } else {                    
	        	// When voice data is missing, the installer opens and no engine is built, so speak
	        	// keeps storing alerts as pending.
	        	Intent installVoice = new Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);   
	            startActivity(installVoice);               
	        }
		}
	}
	
	// #####################################################################################################
	// ######################################### Location updates ##########################################
	// #####################################################################################################
	
	private void startTracking() {
		
		// When no provider is available, only a toast shows and no listener is registered.
		String provider = tr.getBestAvailableLocationProvider();
		
		if (provider != null) {
			
			locationListener = new LocationListener() {
				
				public void onStatusChanged(String provider, int status, Bundle extras) {
					// Do nothing					
				}
				
				public void onProviderEnabled(String provider) {
					restartLocationUpdates();
				}
				
				public void onProviderDisabled(String provider) {
					restartLocationUpdates();
				}
				
				public void onLocationChanged(Location location) {
					
					// Set current location
					tr.setCurrentLocation(location);
					
					// Get closest radar in range
					updateRadarStatus(tr.getClosestRadarInRange());				
				}
			};
				
			// Updates are limited by the minimum time and distance in AppConstants. Each fix
			// updates the model's location and then redraws the status.
			locationManager.requestLocationUpdates(provider, AppConstants.UPDATES_MIN_TIME_INTERVAL,
					AppConstants.UPDATES_MIN_DISTANCE_INTERVAL, locationListener);
			
		} else {
			Toast.makeText(this, R.string.error_no_location_provider, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Returns the speed in km/h, or -1 when the model has no location yet. The text is the same
	 * with or without a radar, and only the colour changes: against a limit of 80, a speed of 80.0
	 * km/h turns red.
	 */
	private float updateSpeed(Radar radar) {
		
		String strSpeed;
		float currentSpeed = -1;
		boolean warning = false;
		if (tr.getCurrentLocation() != null) {
			
			// Location.getSpeed is in metres per second, and Utils converts it for display and for
			// comparing with the limit.
			currentSpeed = Utils.getSpeedKmPH(tr.getCurrentLocation().getSpeed());
			tr.setCurrentSpeed(currentSpeed);
						
			String mySpeed = String.format(getString(R.string.txt_notif_format_speed), Float.toString(currentSpeed));								
			
			if (radar == null) {
				strSpeed = mySpeed;
			} else {						
				warning = currentSpeed >= radar.getSpeed().intValue();
				strSpeed = mySpeed;
			}				
		} else {
			strSpeed = getString(R.string.txt_not_available);
		}		
		
		txtCurrentSpeed.setText(strSpeed);				
		txtCurrentSpeed.setTextColor(
				warning ? Color.RED : getResources().getColor(android.R.color.primary_text_dark));
		
		return currentSpeed;
	}
	
	// #####################################################################################################
	// ######################################## Voice notifications ########################################
	// #####################################################################################################
	
	private void initTextToSpeech() {
	
		// The result comes back in onActivityResult with this request code.
		Intent intent = new Intent(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);   
        // Each call starts a separate check, so each call leads to its own onActivityResult that
        // replaces the engine.
        startActivityForResult(intent, AppConstants.TTS_DATA_CHECK);
	}
	
	private void stopTextToSpeech() {
		
		if (tts != null) {
			tts.stop();
		}
	}
	
	/**
	 * Does nothing when tts is null, so a pending alert survives if the engine was never built.
	 */
	private void shutdownTextToSpeech() {
		
		if (tts != null) {    	
			tts.shutdown();
			tts = null;
			ttsIsInit = false;
			
			pendingRadarVoiceAlert = null;
		}
	}
	
	/**
	 * Speaks the model's alert text with QUEUE_FLUSH, which cuts off any earlier alert, and also
	 * shows the same text as a long toast. When the engine is not ready, it logs and stores the
	 * radar as pending, replacing any earlier pending radar.
	 */
	@SuppressLint("NewApi")
	private void speak(Radar radar, boolean entering) {		
		
		if (ttsIsInit && tts != null) {
			
			String notifText = tr.getTextToSpeech(MainActivity.this, radar, entering);
			// The four-argument speak with an utterance id needs API 21; older versions use the
			// form with a null params map.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				
				utteranceId++;
				tts.speak(notifText, TextToSpeech.QUEUE_FLUSH, null, String.valueOf(utteranceId));	
			} else {				
				tts.speak(notifText, TextToSpeech.QUEUE_FLUSH, null);
			}
						
			Toast.makeText(MainActivity.this, notifText, Toast.LENGTH_LONG).show();
		} else {
			
			Log.e(TAG, "Error trying to speak, TTS engine is not initialized");
			pendingRadarVoiceAlert = radar;
		}
	}
}
