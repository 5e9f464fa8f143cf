package radar.gps.free.gratis;

import android.app.Application;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Application singleton: sets up the image loader and holds the Volley request queue.
 */
public class MyApplication extends Application {

	private static MyApplication instance;
	private RequestQueue requestQueue;

	public static MyApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set first, so getInstance returns this object from here on; before onCreate it returns
		// null.
		instance = this;
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}

	/**
	 * Built on first use, not in onCreate. It uses the application context, so the queue is not
	 * tied to any activity.
	 */
	private RequestQueue getRequestQueue() {
		if (requestQueue == null) {
			requestQueue = Volley.newRequestQueue(getApplicationContext());
		}
		return requestQueue;
	}

	/**
	 * Cancels the queued requests that carry this tag.
	 */
	public void cancelpendingRequests(Object tag) {
		getRequestQueue().cancelAll(tag);
	}
}
