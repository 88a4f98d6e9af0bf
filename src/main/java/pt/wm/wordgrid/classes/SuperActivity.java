/*
 * Gives every screen the same lifecycle work. A preferences listener is registered in onCreate and
 * removed in onDestroy. A static counter of started screens keeps "preferences_app_state" at
 * "open" or "closed". isResumed is kept up to date, each resumed screen is logged to analytics,
 * and activity results are forwarded to FacebookManager. Subclasses override onClick, updateCoins,
 * refreshView and updateLoginStatus, whose base versions do nothing.
 */
package pt.wm.wordgrid.classes;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import com.walkme.wmanalytics.WMAnalyticsManager;

import pt.wm.wordgrid.utils.FacebookManager;
import pt.wm.wordgrid.utils.PreferencesManager;

/**
 * Base of every screen but the crash screen.
 */
public class SuperActivity extends Activity implements View.OnClickListener {
    /**
     * Screens of the app between onStart and onStop. The app state is "open" while any is, so
     * sounds play only then.
     */
    private static int _startedScreens = 0;

    /**
     * True only between onResume and onPause.
     */
    public boolean isResumed = false;

    // Kept in a field: the preferences hold their listeners only weakly.
    private final SharedPreferences.OnSharedPreferenceChangeListener _sessionListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Only this key calls updateLoginStatus; changes to any other preference are ignored.
            if ("FB_EVENT_SESSION_STATE_CHANGED".equals(key)) {
                updateLoginStatus();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PreferencesManager.registerOnSharedPreferenceChangeListener(_sessionListener);
    }

    @Override
    protected void onStart() {
        super.onStart();
        _startedScreens++;
        // Written on every start, also when other screens are already started.
        PreferencesManager.saveValue("preferences_app_state", "open");
    }

    @Override
    public void onResume() {
        super.onResume();
        isResumed = true;
        // The screen is logged under the class's simple name, such as "FinalScreenActivity".
        WMAnalyticsManager.Companion.logScreen(getClass().getSimpleName());
    }

    @Override
    public void onPause() {
        super.onPause();
        isResumed = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The next screen starts before this one stops, so the count only reaches 0 when the app
        // leaves the front.
        if (--_startedScreens == 0) {
            PreferencesManager.saveValue("preferences_app_state", "closed");
        }
    }

    @Override
    public void onDestroy() {
        // Unregistered before super.onDestroy, matching the registration that follows
        // super.onCreate.
        PreferencesManager.unregisterOnSharedPreferenceChangeListener(_sessionListener);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every screen passes its results to FacebookManager, so a Facebook flow started from any
        // screen gets its answer.
        FacebookManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {

    }

    protected void updateCoins() {

    }

    public void refreshView() {

    }

    public void updateLoginStatus() {

    }
}
