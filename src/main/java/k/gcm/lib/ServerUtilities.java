package k.gcm.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * Registers the device with GCM once, and keeps the registration id in the default preferences.
 */
public class ServerUtilities
{
    private static final String TAG = "ServerUtilities";

    private static final String SENDER_ID = "000000000000";

    private static final String KEY_REGISTRATION_ID = "k.gcm.lib.KEY_REGISTRATION_ID";

    /**
     * Asks for a registration id off the main thread, only when none is kept yet.
     */
    public static void registerWithGCM(final Context context)
    {
        // A kept id that is not empty ends the call here. Nothing in this class clears it, so
        // registration is asked for only while no id is kept.
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        if(settings.getString(KEY_REGISTRATION_ID, "").length() > 0)
            return;

        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params)
            {
                try
                {
                    String registrationId = GoogleCloudMessaging.getInstance(context).register(SENDER_ID);
                    // commit writes synchronously, which is fine on this background thread; later
                    // calls then find the id and return early.
                    settings.edit().putString(KEY_REGISTRATION_ID, registrationId).commit();
                }
                catch(IOException e)
                {
                    // A failed registration is only logged and nothing is kept, so the next call
                    // tries again.
                    Log.e(TAG, e.toString());
                }
                return null;
            }
        }.execute();
    }
}
