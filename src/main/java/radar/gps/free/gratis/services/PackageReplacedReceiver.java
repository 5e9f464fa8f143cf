/*
 * Starts OverlayService when a broadcast arrives, but only if the show-map-icon setting is on; the
 * service's own timer then decides when the icon appears.
 */
package radar.gps.free.gratis.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import radar.gps.free.gratis.preferences.SystemConfiguration;

public class PackageReplacedReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (SystemConfiguration.getInstance(context).isShowMapIcon())
			context.startService(new Intent(context, OverlayService.class));
	}
	
}
