package radar.gps.free.gratis;

import android.location.Location;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;

import radar.gps.free.gratis.model.TrafficRadars;
import radar.gps.free.gratis.model.dao.Radar;
import radar.gps.free.gratis.preferences.SystemConfiguration;

import radares.moviles.fijos.gratis.R;

/**
 * Shows the radars of the selected country on a map, centred on the current location when one is
 * known.
 */
public class GoogleMapActivity extends SherlockFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before setContentView, so the layout and the strings below come out in the
		// configured language.
		SystemConfiguration.getInstance(this).changeApplicationLanguage();
		setContentView(R.layout.activity_map);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		GoogleMap map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		TrafficRadars tr = TrafficRadars.getInstance(this);
		List<Radar> radars = tr.getRadars();
		// A null list means no radars are loaded; the map then shows no markers.
		if (radars != null) {
			for (Radar radar : radars) {
				// The limit goes in as a String from Integer.toString, so the format's placeholder
				// must take text; a %d there would throw.
				map.addMarker(new MarkerOptions()
						.position(radar.getPosition())
						.icon(BitmapDescriptorFactory.fromResource(radar.getIconResource()))
						.title(getString(radar.getTypeResource()))
						.snippet(String.format(getString(R.string.txt_notif_format_speed), Integer.toString(radar.getSpeed()))));
			}
		}

		Location location = tr.getCurrentLocation();
		// With no known location the camera keeps the map's starting position; otherwise it uses
		// zoom level 14.
		if (location != null) {
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 14));
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		// The Up arrow acts like Back and returns to the screen that opened the map.
		case android.R.id.home:
			onBackPressed();
			break;

		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}
}
