/*
 * Launch screen that runs one-time app setup off the main thread and then leaves for the home
 * screen. onResume starts the setup task once, onPostExecute finishes setup on the main thread and
 * opens the next screens, and onDestroy cancels the task if the screen goes away first.
 */
package pt.wm.wordgrid;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.parse.ParseUser;

import pt.wm.wordgrid.classes.App;
import pt.wm.wordgrid.classes.SuperActivity;
import pt.wm.wordgrid.utils.GameManager;
import pt.wm.wordgrid.utils.MediaUtils;
import pt.wm.wordgrid.utils.ParseNotificationReceiver;
import pt.wm.wordgrid.utils.PreferencesManager;

public class SplashActivity extends SuperActivity {
    /**
     * Holds the setup task while it runs, and becomes null once it completes or is cancelled.
     */
    private AsyncTask<Void, Void, Void> _loadTask;

    /**
     * Ensures the setup task starts only on the first onResume, even if the activity resumes
     * again.
     */
    private boolean _didSetTimeOut = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash_screen);

        // Clears any shown notifications as soon as the app is opened.
        ParseNotificationReceiver.cancelAllNotifications(this);

        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN) {
            // The gradient is hidden on API 16.
            findViewById(R.id.gradientImageView).setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!_didSetTimeOut) {
            _didSetTimeOut = true;
            _loadTask = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {

                    // Runs the app-wide and media initialisation on a pool thread, keeping the UI
                    // responsive during loading.
                    App.doInit();
                    MediaUtils.init();

                    return null;
                }

                // Runs on the main thread after loading finishes. It initialises analytics and
                // ads, drops a stored login that has no current Parse user, and opens the home
                // screen. When launched from a notification with a login, it also sets the
                // multiplayer game type and opens the multiplayer screen on top. The splash screen
                // then finishes.
                @Override
                protected void onPostExecute(Void result) {
                    _loadTask = null;

                    // Init Analytics.
                    App.initAnalytics(SplashActivity.this);
                    App.initAdNetworks(SplashActivity.this);

                    if (PreferencesManager.hasLogin() && ParseUser.getCurrentUser() == null) {
                        PreferencesManager.logout(false);
                    }

                    SplashActivity.this.startActivity(new Intent(SplashActivity.this, HomeActivity.class));

                    if (getIntent() != null && getIntent().getExtras() != null) {
                        if (getIntent().getExtras().getBoolean("isNotification", false)) {
                            if (PreferencesManager.hasLogin()) {
                                GameManager.gameType = GameManager.GameType.MULTIPLAYER;
                                SplashActivity.this.startActivity(new Intent(SplashActivity.this, MultiplayerActivity.class));
                            }
                        }
                    }
                    SplashActivity.this.finish();
                }
            };
            _loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

    }

    /**
     * Cancels a still-running setup task so that its completion step never runs for a destroyed
     * activity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (_loadTask != null) {
            _loadTask.cancel(true);
            _loadTask = null;
        }
    }

    /**
     * The empty body ignores back presses while setup is running.
     */
    @Override
    public void onBackPressed() {

    }
}
