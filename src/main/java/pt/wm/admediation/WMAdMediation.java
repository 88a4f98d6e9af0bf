/*
 * Keeps a process-wide list of reward-video network names, ordered by position, loaded from a
 * cached JSON file, and refreshes that file from a remote endpoint on a day-based interval. init
 * reads the last-update time from default shared preferences and parses the cached file once. sync
 * calls init if needed, then, when the interval has passed, downloads in a background task,
 * overwrites the cache file and stores the new time. A download changes only the file: the
 * in-memory list is set by _loadNetworks, which the shown code runs only from inside init.
 */
package pt.wm.admediation;

import android.content.Context;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

import pt.wm.admediation.utils.WMAMFileManager;

public class WMAdMediation {

    /**
     * Set only after init has done its work, so that work runs at most once while this stays true.
     */
    private static boolean _isInited;
    private static int _appId = 1;

    private static int _updatedEveryXdays = 1;
    /**
     * Epoch milliseconds of the last successful download, or 0 if none, so the first sync always
     * downloads because 0 plus any days is a 1970 time.
     */
    private static long _lastUpdateTimestamp;

    private static ArrayList<String> _rewardVideosNetworksArray = new ArrayList<>();

    public static void init(final Context context) {
        if (!_isInited) {
            WMAMFileManager.packageName = context.getPackageName();
            // The same key is written in sync after a download, and that value becomes the
            // interval base next time init runs.
            _lastUpdateTimestamp = PreferenceManager.getDefaultSharedPreferences(context).getLong("wmMediationLastUpdateDay", 0);
            // fileExists may first copy a bundled asset into place, so a fresh install can load
            // networks before any download.
            if (WMAMFileManager.fileExists(context, WMAMFileManager.getJSONFilePath(context))) {
                JSONObject json = WMAMFileManager.readJSONFromFile(WMAMFileManager.getJSONFilePath(context));
                _loadNetworks(json);
            }
            _isInited = true;
        }
    }

    public static void sync(final Context context) {
        if (!_isInited) {
            WMAdMediation.init(context);
        }
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(_lastUpdateTimestamp);
        // Example: last update at 10:00 on some day with the default of 1 day gives a due time of
        // 10:00 the next day, and any sync before that does nothing.
        cal.add(Calendar.DATE, _updatedEveryXdays);
        if (System.currentTimeMillis() >= cal.getTimeInMillis()) {
            // The network call runs off the calling thread; context is captured for the file path
            // and preferences.
            new AsyncTask<String, Integer, String>() {
                @Override
                protected String doInBackground(String... strings) {
                    String input = "app=" + _appId + "&key=YOUR_API_KEY";
                    final String sUrl = "https://www.mediation.example/wm/api/web/v1/mediations/search?" + input;
                    JSONObject jsonObject;
                    try {
                        jsonObject = WMAMFileManager.downloadJSONFile(sUrl);
                        // A null result (offline, "[]" body or any failure) leaves the timestamp
                        // unchanged, so the next sync tries again.
                        if (jsonObject != null) {
                            WMAMFileManager.writeJSONToFile(WMAMFileManager.getJSONFilePath(context), jsonObject.toString());
                            PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("wmMediationLastUpdateDay", System.currentTimeMillis()).commit();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }


    public static void setUpdateEveryXDays(int days) {
        _updatedEveryXdays = days;
    }

    public static void setAppId(int appId) {
        _appId = appId;
    }

    /**
     * Expects arrays "fullScreen" and "rewardVideo" of objects with an int "position" and a string
     * "name"; a missing key or wrong type throws, is caught, and leaves the previous list in place
     * because the field is assigned last.
     */
    private static void _loadNetworks(JSONObject json) {
        if (json == null) {
            return;
        }
        try {
            // Full Screen
            SparseArray<String> fullScreenOrder = new SparseArray<>();
            JSONArray fullScreen = json.getJSONArray("fullScreen");
            for (int i = 0; i < fullScreen.length(); i++) {
                JSONObject item = fullScreen.getJSONObject(i);
                int position = item.getInt("position");
                String name = item.getString("name");
                // append with a key lower than an existing one falls back to sorted insertion, and
                // a repeated position replaces the earlier name; e.g. positions 2 "B" then 1 "A"
                // read back as ["A", "B"].
                fullScreenOrder.append(position, name);
            }
            // Reward Video
            SparseArray<String> rewardVideoOrder = new SparseArray<>();
            JSONArray rewardVideo = json.getJSONArray("rewardVideo");
            for (int i = 0; i < rewardVideo.length(); i++) {
                JSONObject item = rewardVideo.getJSONObject(i);
                int position = item.getInt("position");
                String name = item.getString("name");
                rewardVideoOrder.append(position, name);
            }
            // Assign to arrays
            ArrayList<String> fullScreensNetworks = new ArrayList<>();
            for (int i = 0; i < fullScreenOrder.size(); i++) {
                int pos = fullScreenOrder.keyAt(i);
                String item = fullScreenOrder.get(pos);
                fullScreensNetworks.add(item);
            }
            ArrayList<String> rewardVideosNetworks = new ArrayList<>();
            for (int i = 0; i < rewardVideoOrder.size(); i++) {
                int pos = rewardVideoOrder.keyAt(i);
                String item = rewardVideoOrder.get(pos);
                rewardVideosNetworks.add(item);
            }
            _rewardVideosNetworksArray = rewardVideosNetworks;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the stored list itself, not a copy, and it stays empty until a file with
     * reward-video entries has loaded.
     */
    public static ArrayList<String> getRewardVideosNetworks() {
        return _rewardVideosNetworksArray;
    }

}
