/*
 * Runs start-up: it prepares the database and the radar store, applies the app language, adds a
 * home-screen shortcut if one is missing, and then decides when to open MainActivity. With
 * automatic updates on, a background check runs first. Any updates found are offered in a
 * multi-choice dialog, and the chosen ones are downloaded before moving on. If there are no
 * updates the screen waits the splash timeout, while an error, a cancel or an empty choice moves
 * on at once. Every path ends in launchMainActivity, and an overlay service runs only while this
 * screen is paused.
 */
package radar.gps.free.gratis;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.io.IOException;
import java.util.ArrayList;

import radar.gps.free.gratis.dialogs.UpdateListDialogFragment;
import radar.gps.free.gratis.events.OnCancelDialogListener;
import radar.gps.free.gratis.model.DBUtils;
import radar.gps.free.gratis.model.TrafficRadars;
import radar.gps.free.gratis.model.UpdateItem;
import radar.gps.free.gratis.moreapps.BaseCustomLoaderTask;
import radar.gps.free.gratis.preferences.AppConstants;
import radar.gps.free.gratis.preferences.SystemConfiguration;
import radar.gps.free.gratis.remote.CountryDataLoaderTask;
import radar.gps.free.gratis.remote.UpdateDownloaderTask;
import radar.gps.free.gratis.services.OverlayService;

import radares.moviles.fijos.gratis.R;

public class SplashScreenActivity extends SherlockFragmentActivity {
	
	private final String TAG = "SplashScreenActivity";
	
	private UpdateDownloaderTask taskDownloadUpdates;
	private CountryDataLoaderTask taskCountryDataLoader;
	
	private SystemConfiguration conf;
	private static final String TAG_TASK_CHECK_UPDATE = "task_check_update";
	private static final String TAG_TASK_PERFORM_UPDATE = "task_perform_update";
	private DBUtils helper;
	private TrafficRadars tr;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Config data
		conf = SystemConfiguration.getInstance(this);

		// Data base configuration
		helper = new DBUtils(this);
		try {
			// The database is set up before TrafficRadars is obtained; tr is used later, when the
			// main screen is launched.
			helper.setupDatabase();
			tr = TrafficRadars.getInstance(this);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Change application language:
		conf.changeApplicationLanguage();
		
		setContentView(R.layout.activity_splash);		
		
		// Checked on every start so the shortcut is added only once.
		if(!SystemConfiguration.isHomeScreenShortcutInstalled(this))
			SystemConfiguration.addShortcut(this);

		if (this.conf.isUpdateAuto()) {
			taskDownloadUpdates = new UpdateDownloaderTask(this);
			taskDownloadUpdates.setShowDialog(false);
			taskDownloadUpdates
					.setOnOperationPerformedListener(new BaseCustomLoaderTask.OnOperationPerformedListener<ArrayList<UpdateItem>>() {

						@Override
						public void onOperationPerformed(ArrayList<UpdateItem> result) {
							Log.e("SplashDebug", "Executed task successfully");
							// With updates available the user picks countries first; with none the
							// splash stays up for the splash timeout before moving on.
							if (result.size() > 0) {
								UpdateListDialogFragment dialog = new UpdateListDialogFragment();
								dialog.setAvailableUpdates(result);
								dialog.setOnUpdatesSelectedListener(new UpdateListDialogFragment.OnUpdatesSelectedListener() {
									
									@Override
									public void onUpdatesSelectedListener(
											ArrayList<UpdateItem> updates) {										
										// An empty selection, as when the user unticks every
										// country, skips downloading and opens the main screen at
										// once.
										if (updates.size() > 0) {											
											taskCountryDataLoader = new CountryDataLoaderTask(SplashScreenActivity.this);
											taskCountryDataLoader.setDialogMessage(R.string.async_downloading_updates);
											// Success and failure both continue to the main screen
											// with no delay; a failure also shows its message.
											taskCountryDataLoader.setOnOperationPerformedListener(new BaseCustomLoaderTask.OnOperationPerformedListener<Void>() {

												@Override
												public void onOperationPerformed(Void result) {
													launchMainActivity(0);
												}
											});
											taskCountryDataLoader.setOnLoaderErrorListener(new BaseCustomLoaderTask.OnLoaderErrorListener() {
												
												@Override
												public void onLoaderError(String message) {
													Toast.makeText(SplashScreenActivity.this, message, Toast.LENGTH_SHORT).show();
													launchMainActivity(0);
												}
											});
											// execute takes UpdateItem varargs, so the chosen list
											// is copied into an array of the same size and order;
											// for example, two picked countries give a two-element
											// array.
											UpdateItem[] items = new UpdateItem[updates.size()];
											for(int i=0; i<updates.size(); i++)
												items[i] = updates.get(i);
											taskCountryDataLoader.execute(items);
										} else {
											launchMainActivity(0);
										}
									}
								});
								dialog.setOnCancelDialogListener(new OnCancelDialogListener() {
									
									@Override
									public void onCancelDialog() {
										launchMainActivity(0);	
									}
								});
								dialog.show(getSupportFragmentManager(), UpdateListDialogFragment.class.getName());	
							} else {
								launchMainActivity(AppConstants.SPLASH_TIMEOUT);
							}

						}
					});
			// A failed update check is only logged, and start-up continues without the splash
			// delay.
			taskDownloadUpdates.setOnLoaderErrorListener(new BaseCustomLoaderTask.OnLoaderErrorListener(){

				@Override
				public void onLoaderError(String message) {
					Log.e(TAG, message);
					launchMainActivity(0);
				}
				
			});
			
			taskDownloadUpdates.execute(new Void[] { null });
			Log.e("SplashDebug", "Task execution requested");
		} else {
			// Without automatic updates, the splash simply stays up for the timeout.
			launchMainActivity(AppConstants.SPLASH_TIMEOUT);
		}
	}
	
	@Override
	protected void onPause() {
		// Started here and stopped in onResume, so the service runs only while this screen is not
		// in front.
		startService(new Intent(this, OverlayService.class));
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		MyApplication.getInstance().cancelpendingRequests(TAG_TASK_CHECK_UPDATE);
		MyApplication.getInstance().cancelpendingRequests(TAG_TASK_PERFORM_UPDATE);
		if(taskDownloadUpdates!=null)
			taskDownloadUpdates.cancel(true);
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();		
		stopService(new Intent(this, OverlayService.class));
		
		// A one-shot flag kept in the configuration; it is cleared before finishing so that a
		// later resume does not finish the screen again.
		if(this.conf.isCloseMain()){
			this.conf.setCloseMain(false);
			finish();
		}
	}
	
	/**
	 * timeout is in milliseconds, and new Handler() binds to the looper of the calling thread.
	 * Even 0 posts the work to a later pass of that loop rather than running it inline. Radars are
	 * loaded just before MainActivity starts, and the splash itself is not finished here.
	 */
	private void launchMainActivity(long timeout){
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				// Load radars
				tr.loadRadars();
				startActivity(new Intent(SplashScreenActivity.this, MainActivity.class));				
			}
		}, timeout);
	}

}
