/*
 * Fetches the list of country updates in the background and returns only those
 * SystemConfiguration.getAvailableUpdates keeps, as the task's result.
 */
package radar.gps.free.gratis.remote;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

import radar.gps.free.gratis.model.UpdateItem;
import radar.gps.free.gratis.moreapps.BaseCustomLoaderTask;
import radar.gps.free.gratis.preferences.SystemConfiguration;

/**
 * Task that downloads data from the Remote server
 */
public class UpdateDownloaderTask extends
	BaseCustomLoaderTask<Void, String, ArrayList<UpdateItem>> {

    public UpdateDownloaderTask(Context context) {
	super(context);
    }

    @Override
    protected void onPreExecute() {
	super.onPreExecute();
    }

    @Override
    protected ArrayList<UpdateItem> doInBackgroundCustom(Void... params)
	    throws Exception {
	UpdateLoader ul = UpdateLoader.getInstance();
	ArrayList<UpdateItem> updateItems = ul.downloadUpdates();
	SystemConfiguration conf = SystemConfiguration
		.getInstance(context);
	// Filtering happens on the background thread, so the result delivered to the caller is already
	// reduced to the updates still available.
	ArrayList<UpdateItem> availableUpdates = conf
		.getAvailableUpdates(updateItems);
	Log.e("RadarDebug", "Finished doInBackgroundCustom");
	return availableUpdates;
    }

}
