/*
 * Shows a list of other apps that fills in one entry at a time while a background loader fetches
 * it, with a banner ad underneath. onCreate builds an empty backing list and a map from adapter
 * keys to row view ids, binds the adapter, starts the loader and then sets up the ad. The loader
 * reads the app list, reads store data for each entry and publishes it, and each published entry
 * is appended to the same list the adapter was built on. The title-bar spinner shows while loading
 * and is hidden on success or error, and onDestroy cancels the loader and destroys the ad view.
 */
package radar.gps.free.gratis;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.HashMap;
import java.util.LinkedList;

import k.gcm.lib.model.MoreAppsModel;

import radar.gps.free.gratis.moreapps.BaseCustomLoaderTask;
import radar.gps.free.gratis.moreapps.MoreAppsAdapter;
import radar.gps.free.gratis.moreapps.RemoteAppLoader;
import radar.gps.free.gratis.preferences.AppConstants;
import radar.gps.free.gratis.preferences.SystemConfiguration;

import radares.moviles.fijos.gratis.R;

public class MoreAppsActivity extends SherlockFragmentActivity{
	private MoreAppsLoaderTask taskMoreAppsLoader;
	private ListView lvMoreApps;
	private MoreAppsAdapter adapter;
	private LinkedList<MoreAppsModel> data;
	private HashMap<String, Integer> viewIds;
	private SystemConfiguration config;
	
	private AdView adView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, which is why this call comes
		// first; it enables the title-bar spinner the loader turns on and off.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_more_apps);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		config = SystemConfiguration.getInstance(this);
		config.changeApplicationLanguage();
		
		data = new LinkedList<MoreAppsModel>();
		// Tells the adapter which view in each view_more_apps row receives the title, the
		// description and the icon.
		viewIds = new HashMap<String, Integer>();
		viewIds.put(MoreAppsAdapter.KEY_TITLE, R.id.tvTitle);
		viewIds.put(MoreAppsAdapter.KEY_DESCRIPTION, R.id.tvDescription);
		viewIds.put(MoreAppsAdapter.KEY_ICON, R.id.ivIcon);
		
		lvMoreApps = (ListView) findViewById(R.id.lv_apps);
		// Must run after data, viewIds and lvMoreApps are set, because the adapter is built from
		// all three.
		initAdapter();
		
		taskMoreAppsLoader = new MoreAppsLoaderTask(this);
		taskMoreAppsLoader.setShowDialog(false);
		// Only hides the spinner; the result list is ignored because every entry has already been
		// added through onProgressUpdate.
		taskMoreAppsLoader.setOnOperationPerformedListener(new BaseCustomLoaderTask.OnOperationPerformedListener<LinkedList<MoreAppsModel>>() {
			@Override
			public void onOperationPerformed(LinkedList<MoreAppsModel> result) {
				// change progress bar state
				setSupportProgressBarIndeterminateVisibility(false);						
			}
		});
		taskMoreAppsLoader.setOnLoaderErrorListener(new BaseCustomLoaderTask.OnLoaderErrorListener() {			
			@Override
			public void onLoaderError(String message) {
				setSupportProgressBarIndeterminateVisibility(false);
				Toast.makeText(MoreAppsActivity.this, message, Toast.LENGTH_SHORT).show();				
			}
		});
		taskMoreAppsLoader.execute(new Void[]{null});
		
		// Runs after setContentView so that the fr_admob container can be found.
		setupGMA();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;

		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}
	
	private void setupGMA(){
		adView = new AdView(this);
		adView.setAdSize(AdSize.SMART_BANNER);
		adView.setAdUnitId(AppConstants.ID_BANNERS);
		// Stays hidden until an ad actually loads, so a failed or empty request leaves no blank
		// space in fr_admob.
		adView.setVisibility(View.GONE);
		adView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				adView.setVisibility(View.VISIBLE);
				super.onAdLoaded();
			}
			
		});
		FrameLayout layout = (FrameLayout) findViewById(R.id.fr_admob);
		layout.addView(adView);
		AdRequest adRequest = new AdRequest.Builder().build();	
		adView.loadAd(adRequest);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Asks the loader to stop and releases the ad view when the screen is destroyed.
		if(taskMoreAppsLoader!=null)
			taskMoreAppsLoader.cancel(true);
		if(adView!=null)
			adView.destroy();
	}	
	
	private void initAdapter() {
		adapter = new MoreAppsAdapter(this, R.layout.view_more_apps, data, viewIds, R.drawable.ic_launcher);
		adapter.setColorTitle(getResources().getColor(android.R.color.primary_text_dark));
		adapter.setColorDescription(getResources().getColor(android.R.color.secondary_text_dark));
		adapter.setDefaultDrawableRes(R.drawable.ic_launcher);
		lvMoreApps.setAdapter(adapter);
	}

	private class MoreAppsLoaderTask extends BaseCustomLoaderTask<Void, MoreAppsModel, LinkedList<MoreAppsModel>>{

		public MoreAppsLoaderTask(Context context) {
			super(context);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// change progress bar state
			setSupportProgressBarIndeterminateVisibility(true);
		}

		@Override
		protected LinkedList<MoreAppsModel> doInBackgroundCustom(Void... params) throws Exception {
			RemoteAppLoader ral = RemoteAppLoader.getInstance();
			LinkedList<MoreAppsModel> result = ral.readJsonData();
			for(MoreAppsModel app : result){
				ral.readPlayStoreData(app);
				publishProgress(app);
			}
			return result;
		}

		@Override
		protected void onProgressUpdate(MoreAppsModel... values) {			
			// Appends to data, the list passed to the adapter in initAdapter, and then notifies
			// the adapter so the new row is drawn.
			data.add(values[0]);
			adapter.notifyDataSetChanged();
		}
	}
}
