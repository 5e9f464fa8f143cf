/*
 * Fetches a JSON list of app page links, reads each page for an app's name, icon and description,
 * and merges the results with a list kept on disk, reporting progress through a MoreAppsListener.
 * requestMoreApps runs the work as an AsyncTask. onPreExecute hands over the saved list from
 * getCachedList. doInBackground waits for a network, then calls getMoreApps (download, plus a copy
 * of the JSON in shared preferences), then loadMoreApps, which calls getAppDetails once per entry.
 * It adds the new apps and writes the whole list back to the same file, and onPostExecute delivers
 * the result. closeQuietly ends every stream in a finally block.
 */
package k.gcm.lib;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import k.gcm.lib.adapter.MoreAppsAdapter;
import k.gcm.lib.model.MoreAppsModel;

import org.json.JSONArray;
import org.json.JSONObject;

public class Utils
{
    /**
     * Fetched once per network attempt by getMoreApps.
     */
    private static String URL_MORE_APPS        = "https://downloads.example/s/appwall.json?dl=1";

    /**
     * Read by getCachedList and overwritten after each successful fetch, as a Java-serialized
     * ArrayList of MoreAppsModel.
     */
    private static final String FILE_MORE_APPS_SERIAL = "k.gcm.lib.moreApps.ser";

    /**
     * Key under which getMoreApps stores the last downloaded JSON, re-serialized through
     * JSONObject.toString.
     */
    private static final String KEY_JSON_APPWALL        = "k.gcm.lib.KEY_JSON_APPWALL";

    public static MoreAppsAdapter getDefaultAdapter(final Context context, ArrayList<MoreAppsModel> data)
    {
        // Passes 0 as the drawable resource.
        return getDefaultAdapter(context, data, 0);
    }

    public static MoreAppsAdapter getDefaultAdapter(final Context context, ArrayList<MoreAppsModel> data, int defaultDrawableRes)
    {
        return new MoreAppsAdapter(context, data, defaultDrawableRes);
    }

    /**
     * onMoreApps fires on the UI thread, with cached=true for the saved list and cached=false
     * after a successful fetch. onRefresh fires once for each newly added app. onError is called
     * from inside doInBackground, so it runs on the worker thread, and each exit path calls it at
     * most once.
     */
    public static interface MoreAppsListener
    {
        public void onRefresh(ArrayList<MoreAppsModel> data);
        public void onMoreApps(boolean cached, ArrayList<MoreAppsModel> apps);
        public void onError();
    }

    /**
     * Request more apps information from a server (see URL_MORE_APPS)
     * @param activity the activity to access to app's information
     * @param listener optional: a listener to access the list of apps or reported errors
     * @return the AsyncTask to check more apps information
     */
    public static AsyncTask requestMoreApps(final Activity activity, final MoreAppsListener listener)
    {
        // The Integer result is 1 after a successful fetch and null on every early exit, which is
        // how onPostExecute tells them apart.
        AsyncTask<Void, ArrayList<MoreAppsModel>, Integer> task = new AsyncTask<Void, ArrayList<MoreAppsModel>, Integer>()
        {
            // AsyncTask runs onPreExecute, doInBackground and onPostExecute in that order, so each
            // sees the list the step before left.
            private ArrayList<MoreAppsModel> list = null;

            @Override
            protected void onPreExecute()
            {
                // Cached entries are delivered first, with cached=true, and the fetched apps are
                // merged into a copy of this list so the cache is never dropped.
                list = Utils.getCachedList(activity);
                if(list != null && listener != null)
                    listener.onMoreApps(true, list);
            }

            @Override
            protected Integer doInBackground(Void... params)
            {
                // Retries are used up only while there is no network. Each wait is 10000 ms, so
                // six waits give about 60 s before onError fires.
                int autoRetries = 6;

                while(autoRetries > 0)
                {
                    ConnectivityManager manager = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
                    // Checked on every pass so the task stops quietly, with no callback, once the
                    // activity is finishing.
                    if(activity.isFinishing())
                        return null;
                    if(manager.getActiveNetworkInfo() == null)
                        SystemClock.sleep(10000);
                    else
                    {
                        JSONObject obj = getMoreApps(activity);
                        if(obj != null)
                        {
                            ArrayList<MoreAppsModel> loadedList = loadMoreApps(obj);
                            // loadMoreApps returns a list on every path, so an empty result still
                            // counts as success: the cache is rewritten and 1 is returned.
                            if(loadedList != null)
                            {
                                // The worker adds to its own copy, so a list handed to the
                                // listener is never changed from this thread.
                                list = list == null ? new ArrayList<MoreAppsModel>() : new ArrayList<MoreAppsModel>(list);

                                for(int i = 0; i < loadedList.size(); i++)
                                {
                                    MoreAppsModel curr = loadedList.get(i);
                                    // Relies on MoreAppsModel.equals to skip apps already in the
                                    // cache. Each new app triggers one onRefresh, with a copy.
                                    if(!list.contains(curr))
                                    {
                                        list.add(curr);
                                        publishProgress(new ArrayList<MoreAppsModel>(list));
                                    }
                                }

                                // Write failures are ignored, so the listener still gets the
                                // merged list even when the file could not be saved.
                                FileOutputStream fos = null;
                                try
                                {
                                    fos = new FileOutputStream(new File(activity.getFilesDir(), FILE_MORE_APPS_SERIAL));
                                    ObjectOutputStream oos = new ObjectOutputStream(fos);
                                    oos.writeObject(list);
                                    oos.flush();
                                    // Closing the object stream also closes fos, so the
                                    // closeQuietly call in finally only matters when an exception
                                    // skipped this line.
                                    oos.close();
                                }
                                catch(FileNotFoundException e){}
                                catch(IOException e){}
                                finally
                                {
                                    closeQuietly(fos);
                                }

                                // Any positive value makes onPostExecute deliver the list.
                                return 1;
                            }
                            if(!activity.isFinishing() && listener != null)
                                listener.onError();
                        }
                        else if(!activity.isFinishing() && listener != null)
                            listener.onError();
                        // A failed fetch is not retried, and onError has fired once already.
                        return null;
                    }
                    --autoRetries;
                }
                if(!activity.isFinishing() && listener != null)
                    listener.onError();
                return null;
            }

            @Override
            protected void onProgressUpdate(ArrayList<MoreAppsModel>... values)
            {
                // values[0] is the copy made for publishProgress, so the listener may keep it.
                if(!activity.isFinishing() && listener != null)
                    listener.onRefresh(values[0]);
            }

            @Override
            protected void onPostExecute(Integer result)
            {
                // Not reached after an early return, because result is null there.
                if(result != null && result > 0 && list != null && listener != null && !activity.isFinishing())
                    listener.onMoreApps(false, list);
            }
        };
        task.execute();
        return task;
    }

    @SuppressWarnings("unchecked")
    private static ArrayList<MoreAppsModel> getCachedList(final Context context)
    {
        ArrayList<MoreAppsModel> list = null;
        FileInputStream fis = null;
        try
        {
            fis = new FileInputStream(new File(context.getFilesDir(), FILE_MORE_APPS_SERIAL));
            ObjectInputStream dis = new ObjectInputStream(fis);
            // On any failure, such as no file on first run or a class that no longer matches the
            // stored data, the catch leaves list null, and onPreExecute treats that as having no
            // cache.
            list = (ArrayList<MoreAppsModel>)dis.readObject();
            dis.close();
        }
        catch(Exception e){}
        finally
        {
            closeQuietly(fis);
        }
        return list;
    }

    private static JSONObject getMoreApps(Activity activity)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
        InputStream is = null;
        try
        {
            URLConnection conn = new URL(URL_MORE_APPS).openConnection();
            conn.addRequestProperty("Accept", "application/json");
            conn.connect();

            is = conn.getInputStream();
            // Reads the body line by line and adds a newline after each line, so JSON that spans
            // several lines still parses.
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null)
                sb.append(line + "\n");
            is.close();

            JSONObject ret = new JSONObject(sb.toString());
            // commit writes synchronously, which is acceptable here because this runs on the
            // worker thread.
            settings.edit().putString(KEY_JSON_APPWALL, ret.toString()).commit();
            return ret;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return null;
        }
        finally
        {
            closeQuietly(is);
        }
    }

    private static ArrayList<MoreAppsModel> loadMoreApps(JSONObject moreApps)
    {
        ArrayList<MoreAppsModel> ret = new ArrayList<MoreAppsModel>();
        try
        {
            // Expects {"menus":[{"atributos":[{"valor":"<page url>"},...]},...]} and reads only
            // the first menu. A missing key throws and ends the loop, and the apps parsed so far
            // are still returned.
            JSONObject menu1 = moreApps.getJSONArray("menus").getJSONObject(0);
            JSONArray atributos = menu1.getJSONArray("atributos");
            for(int i = 0; i < atributos.length(); i++)
            {
                String curr = atributos.getJSONObject(i).getString("valor");
                MoreAppsModel app = getAppDetails(curr);
                // A page that fails gives null and is skipped, so one bad page does not stop the
                // rest.
                if(app != null)
                    ret.add(app);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return ret;
    }

    private static MoreAppsModel getAppDetails(String url)
    {
        InputStream is = null;
        try
        {
            StringBuilder sb = new StringBuilder();
            is = new URL(url).openStream();
            // Characters, not bytes, so one that spans two reads is decoded whole.
            InputStreamReader reader = new InputStreamReader(is);
            char chunk[] = new char[8192];
            int cnt = 0;
            while ((cnt = reader.read(chunk)) >= 0)
                sb.append(chunk, 0, cnt);
            is.close();

            String pageData = sb.toString();

            // Each field is the text between a fixed HTML marker and the next delimiter. The
            // offsets equal the marker lengths: 30 characters for the image and description
            // markers, and 50 for the title marker.
            int open = pageData.indexOf("<img class=\"cover-image\" src=\"");
            int close = pageData.indexOf("\"", open + 31);
            String icon = sb.substring(open + 30, close);

            open = pageData.indexOf("<div class=\"document-title\" itemprop=\"name\"> <div>");
            close = pageData.indexOf("</div>", open + 1);
            String name = sb.substring(open + 50, close);

            open = pageData.indexOf("<div class=\"id-app-orig-desc\">");
            close = pageData.indexOf("</div>", open + 1);
            // desc keeps any markup that appears before the first closing div after the marker.
            String desc = sb.substring(open + 30, close);

            Log.d("", name + " | " + icon);

            return new MoreAppsModel(name, url, desc, icon);
        }

        catch(Exception e)
        {
            e.printStackTrace();
            return null;
        }
        finally
        {
            closeQuietly(is);
        }
    }

    /**
     * Accepts null and ignores IOException, so it is harmless on a stream that was already closed
     * or never opened.
     */
    private static void closeQuietly(Closeable stream)
    {
        try
        {
            if(stream != null)
                stream.close();
        }
        catch(IOException e){}
    }
}
