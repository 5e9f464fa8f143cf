/*
 * Downloads radar data for each requested country in the background through BaseCustomLoaderTask.
 * For each UpdateItem it reports progress, downloads and parses that country's data against the
 * current radar types, passes the radars to TrafficRadars.updateRadars and records the item in
 * SystemConfiguration.
 */
package radar.gps.free.gratis.remote;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import radar.gps.free.gratis.model.TrafficRadars;
import radar.gps.free.gratis.model.UpdateItem;
import radar.gps.free.gratis.model.dao.Radar;
import radar.gps.free.gratis.model.dao.TypeRadar;
import radar.gps.free.gratis.moreapps.BaseCustomLoaderTask;
import radar.gps.free.gratis.preferences.SystemConfiguration;

import radares.moviles.fijos.gratis.R;

/**
 * Implementation for the {@link BaseCustomLoaderTask} that downloads the
 * radar information from the remote server
 */
public class CountryDataLoaderTask extends
	BaseCustomLoaderTask<UpdateItem, UpdateItem, Void> {

    public CountryDataLoaderTask(Context context) {
	super(context);
    }

    @Override
    protected Void doInBackgroundCustom(UpdateItem... params) throws Exception {
	SystemConfiguration conf = SystemConfiguration.getInstance(context);
	TrafficRadars tr = TrafficRadars.getInstance(context);
	UpdateLoader ul = UpdateLoader.getInstance();
	for (UpdateItem ui : params) {
	    // Radar types are read again for each item, inside the loop.
	    List<TypeRadar> radarTypes = tr.getRadarTypes();
	    // Published before the download so the dialog names the country being fetched.
	    publishProgress(ui);
	    ArrayList<Radar> radars = ul.downloadCountryData(ui.getUrl(),
		    radarTypes);
	    tr.updateRadars(radars, ui.getCountryCode());
	    // Saved only after updateRadars; if a download throws, that item's metadata is not saved,
	    // while earlier items stay saved.
	    conf.saveCountryMetadata(ui);
	}
	return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.os.AsyncTask#onProgressUpdate(Progress[])
     */
    @Override
    protected void onProgressUpdate(UpdateItem... values) {
	// publishProgress sends one item per call, so only values[0] is read.
	progressDialog.setMessage(String.format(
		context.getString(R.string.async_downloading_country),
		values[0].getCountry()));
    }
}
