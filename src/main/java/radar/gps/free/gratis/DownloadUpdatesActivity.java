/*
 * Lets the user pick which country data updates to download. onCreate starts an
 * UpdateDownloaderTask, and its result fills availableUpdates. Those country names become
 * strUpdates and are shown as a multiple-choice list. When OK is pressed, getSelectedItems maps
 * the checked rows back to UpdateItems by position, and those are passed to a
 * CountryDataLoaderTask. After the download, the list is rebuilt from the configuration. Row i
 * always comes from availableUpdates index i, because strUpdates is built from that list in order
 * each time.
 */
package radar.gps.free.gratis;

import android.os.Bundle;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListActivity;

import java.util.ArrayList;

import radar.gps.free.gratis.model.UpdateItem;
import radar.gps.free.gratis.moreapps.BaseCustomLoaderTask;
import radar.gps.free.gratis.preferences.SystemConfiguration;
import radar.gps.free.gratis.remote.CountryDataLoaderTask;
import radar.gps.free.gratis.remote.UpdateDownloaderTask;
import radar.gps.free.gratis.utils.ui.HapticTouchListener;

import radares.moviles.fijos.gratis.R;

public class DownloadUpdatesActivity extends SherlockListActivity {
	
	// Text Log
	private final String TAG = "DownloadUpdatesActivity";
	
	/**
	 * A new loader is created on each OK press.
	 */
	private CountryDataLoaderTask taskCountryDataLoader;
	private UpdateDownloaderTask taskDownloadUpdates;
	private SystemConfiguration conf;
	/**
	 * Parallel to strUpdates: index i here is row i of the list.
	 */
	private ArrayList<UpdateItem> availableUpdates;
	private String[] strUpdates;	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		this.conf = SystemConfiguration.getInstance(this);		
		// Runs before setContentView, so the layout is inflated after this call.
		this.conf.changeApplicationLanguage();
		
		setContentView(R.layout.activity_update_list);
			
		Button btnOk = (Button) findViewById(R.id.btn_download_ok);
		btnOk.setHapticFeedbackEnabled(true);
		btnOk.setOnTouchListener(new HapticTouchListener(HapticFeedbackConstants.KEYBOARD_TAP));
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				ArrayList<UpdateItem> selectedUpdates = getSelectedItems();
				// With no checked rows, only a toast is shown and no task starts.
				if (selectedUpdates.size() > 0) {
					taskCountryDataLoader = new CountryDataLoaderTask(DownloadUpdatesActivity.this);
					taskCountryDataLoader.setDialogMessage(R.string.async_downloading_updates);
					taskCountryDataLoader.setOnOperationPerformedListener(new BaseCustomLoaderTask.OnOperationPerformedListener<Void>() {						
						@Override
						public void onOperationPerformed(Void result) {
							Toast.makeText(DownloadUpdatesActivity.this, R.string.txt_data_updated_successfully, Toast.LENGTH_SHORT).show();
							// The list is rebuilt and strUpdates recomputed before the adapter is
							// replaced, so positions and indexes stay aligned.
							availableUpdates = conf.getAvailableUpdates(availableUpdates);
							strUpdates = getAvailableCountriesUpdates();
							loadUpdatesList();
						}
					});
					taskCountryDataLoader.setOnLoaderErrorListener(new BaseCustomLoaderTask.OnLoaderErrorListener() {						
						@Override
						public void onLoaderError(String errorMsg) {
							Toast.makeText(DownloadUpdatesActivity.this, errorMsg, Toast.LENGTH_SHORT).show();							
						}
					});
					// Copies the items into an array because execute takes varargs.
					UpdateItem[] items = new UpdateItem[selectedUpdates.size()];
					for (int i=0; i < selectedUpdates.size(); i++)
						items[i] = selectedUpdates.get(i);
					taskCountryDataLoader.execute(items);
				}
				else 
					Toast.makeText(DownloadUpdatesActivity.this, R.string.error_no_update_selected, Toast.LENGTH_SHORT).show();
			}
		});
		
		Button btnCancel = (Button) findViewById(R.id.btn_download_cancel);
		btnCancel.setHapticFeedbackEnabled(true);
		btnCancel.setOnTouchListener(new HapticTouchListener(HapticFeedbackConstants.KEYBOARD_TAP));
		btnCancel.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		/**** Find available updates ****/
		this.taskDownloadUpdates = new UpdateDownloaderTask(this);		
		this.taskDownloadUpdates.setDialogMessage(R.string.async_checking_updates);
		this.taskDownloadUpdates.setOnOperationPerformedListener(new BaseCustomLoaderTask.OnOperationPerformedListener<ArrayList<UpdateItem>>() {
			@Override
			public void onOperationPerformed(ArrayList<UpdateItem> result) {
				DownloadUpdatesActivity.this.availableUpdates = result;
				// With no updates, no adapter is set, and getSelectedItems then returns an empty
				// list.
				if (DownloadUpdatesActivity.this.availableUpdates.size() > 0) {
					strUpdates = getAvailableCountriesUpdates();
					loadUpdatesList();
				}								
			}
		});
		this.taskDownloadUpdates.setOnLoaderErrorListener(new BaseCustomLoaderTask.OnLoaderErrorListener() {			
			@Override
			public void onLoaderError(String errorMsg) {
				Log.e(TAG, errorMsg);
				Toast.makeText(DownloadUpdatesActivity.this, R.string.error_update_check, Toast.LENGTH_SHORT).show();				
			}
		});
		// The task takes no real input, so one null Void is passed.
		this.taskDownloadUpdates.execute(new Void[] {null});
	}	
		
	/**
	 * Replaces any earlier adapter with rows built from the current strUpdates.
	 */
	private void loadUpdatesList() {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, strUpdates);
		setListAdapter(adapter);
		// Multiple choice mode is what makes getCheckedItemPositions return a non-null array.
		getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		getListView().setItemsCanFocus(false);				
	}
	
	private String[] getAvailableCountriesUpdates() {
		String[] result = new String[availableUpdates.size()];
		for (int i=0; i < availableUpdates.size(); i++)
			result[i] = availableUpdates.get(i).getCountry();
		return result;
	}
	
	private ArrayList<UpdateItem> getSelectedItems() {
		ArrayList<UpdateItem> result = new ArrayList<UpdateItem>();
		SparseBooleanArray checked = getListView().getCheckedItemPositions();
		// No list loaded yet (no updates found): nothing can be selected
		if (checked == null || getListView().getAdapter() == null)
			return result;
		// The adapter count equals availableUpdates.size(), since both come from the same list.
		for (int i=0; i < getListView().getAdapter().getCount(); i++) {
			// Positions the user never touched read as false.
			if (checked.get(i))
				result.add(availableUpdates.get(i));
		}		
		return result;
	}
}
