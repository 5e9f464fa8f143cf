// Stand-in for Google Mobile Ads' AdView: an empty view where no ad ever loads, so its listener is never called.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

	public AdView(Context context) {
		super(context);
	}

	public void setAdSize(AdSize adSize) {
	}

	/**
	 * This can be called again here; Google Mobile Ads throws if the ad unit id is set twice.
	 */
	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener adListener) {
	}

	public void loadAd(AdRequest adRequest) {
		// No ad ever loads: the listener is never called.
	}

	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
	}
}
