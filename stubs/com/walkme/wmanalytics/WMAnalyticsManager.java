// Stands in for the WalkMe analytics SDK's WMAnalyticsManager: writes what it is given to the log.
package com.walkme.wmanalytics;

import android.app.Activity;
import android.util.Log;

import java.util.Map;

public class WMAnalyticsManager {
    public static final Companion Companion = new Companion();

    public static final class Companion {
        private static final String TAG = "WMAnalytics";

        public void init(Activity activity) {
            Log.d(TAG, "init");
        }

        public void logScreen(String screen) {
            Log.d(TAG, "screen " + screen);
        }

        public void logLogInWithMethod(String method, boolean success, Map<String, String> extra) {
            Log.d(TAG, "login " + method + " " + success + " " + extra);
        }

        public void logLogOutWithMethod(String method, boolean success, Map<String, String> extra) {
            Log.d(TAG, "logout " + method + " " + success + " " + extra);
        }

        public void logInviteWithMethod(String method, Map<String, String> extra) {
            Log.d(TAG, "invite " + method + " " + extra);
        }

        public void logPurchaseWithPrice(long priceMicros, String currency, boolean success, String title, String type, String sku, Map<String, String> extra) {
            Log.d(TAG, "purchase " + sku + " " + title + " " + type + " " + priceMicros + " " + currency + " " + success + " " + extra);
        }

        public void sendEvent(String category, String action, String label) {
            Log.d(TAG, "event " + category + " " + action + " " + label);
        }

        public void logLevelStart(String level, String from, Map<String, String> extra) {
            Log.d(TAG, "level start " + level + " " + from + " " + extra);
        }
    }
}
