/*
 * Starts OverlayService on any broadcast it receives, but only when the configuration says the map
 * icon should be shown; otherwise it does nothing.
 */
package radar.gps.free.gratis.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import radar.gps.free.gratis.preferences.SystemConfiguration;

public class BootReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (SystemConfiguration.getInstance(context).isShowMapIcon())
			context.startService(new Intent(context, OverlayService.class));
	}
	
}
