/*
 * Runs end-to-end checks of app startup, stored preferences and the sound toggle under
 * Robolectric. The first test follows the launcher intent through the splash to Home and checks
 * the one-time database copy and the points shown. The second checks that a saved value is not
 * kept as plain text and still reads back after a new App is built with no key in memory. The
 * third checks that the sounds button toggles the setting and its icon, and plays the click only
 * while sound is on.
 */
package pt.wm.wordgrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import pt.wm.security.WMSecurityManager;
import pt.wm.wordgrid.classes.App;
import pt.wm.wordgrid.objects.Stats;
import pt.wm.wordgrid.utils.MediaUtils;
import pt.wm.wordgrid.utils.PreferencesManager;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {

    @Test
    @SuppressWarnings("unchecked")
    public void launcherStartsSplashWhichOpensHome() throws Exception {
        // As in a new process, the stats come from the (empty) preferences.
        Stats.mainStats = Stats.loadFromPrefs(false);
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull(launch);
        // The launcher class is read from the manifest, not named, so the test follows whatever
        // activity the app declares first.
        Class<? extends Activity> first = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity splash = Robolectric.buildActivity(first, launch).setup().get();

        // The splash loads on a worker thread (the first start copies the dictionaries), then
        // starts Home from the main thread.
        Intent next = null;
        long deadline = System.currentTimeMillis() + 180000;
        // Polls every 50 ms for up to 180 seconds. Each pass runs the main looper, where the
        // splash starts Home after its worker finishes.
        while (next == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(splash).getNextStartedActivity();
        }
        assertNotNull("the splash started nothing", next);
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        // The splash must finish itself, so Back from Home does not return to it.
        assertTrue(splash.isFinishing());
        // The rules database is recorded under the key it is checked with, so it is copied once.
        assertEquals(3, (int) PreferencesManager.getSavedValue("preferences_db_rules_version", 0));

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        // Fresh stats show zero points on Home.
        assertEquals("0 " + App.getLocalizedString(R.string.points),
                ((TextView) home.findViewById(R.id.pointsTextView)).getText().toString());
    }

    @Test
    public void savedValueReadsBackAfterTheAppIsMadeAnew() {
        PreferencesManager.saveValue("preferences_user_name", "Ana");
        String stored = RuntimeEnvironment.getApplication()
                .getSharedPreferences("wm_word_grid_user_prefs", Context.MODE_PRIVATE)
                .getString("preferences_user_name", null);
        assertNotNull(stored);
        // The stored text must not contain the plain value, so the test can tell stored data from
        // the original.
        assertFalse(stored.contains("Ana"));

        // A new process starts with no key and a new App.
        WMSecurityManager.setSecurityKey(null);
        App fresh = new App();
        // attach is the framework's hidden Application method, reached by reflection to give the
        // new App a base context before onCreate.
        ReflectionHelpers.callInstanceMethod(Application.class, fresh, "attach",
                ClassParameter.from(Context.class, RuntimeEnvironment.getApplication().getBaseContext()));
        fresh.onCreate();

        assertEquals("Ana", PreferencesManager.getSavedValue("preferences_user_name", ""));
    }

    @Test
    public void soundsButtonTurnsSoundOffAndOnAndItsClickPlaysOnlyWhenOn() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        View soundsButton = settings.findViewById(R.id.soundsButtonContainerLinearLayout);
        ImageView icon = settings.findViewById(R.id.soundsButtonIconImageView);
        SoundPool pool = ReflectionHelpers.getStaticField(MediaUtils.class, "soundPool");
        // The played list is cleared so that only this test's clicks are checked.
        shadowOf(pool).clearPlayed();

        soundsButton.performClick();
        // The click plays before the sound turns off, so the first tap is heard.
        assertTrue("the click is heard while sound is on", shadowOf(pool).wasResourcePlayed(R.raw.lettertouch2));
        assertFalse(PreferencesManager.canPlaySound());
        assertEquals(R.drawable.icn_sound_off, shadowOf(icon.getDrawable()).getCreatedFromResId());

        shadowOf(pool).clearPlayed();
        soundsButton.performClick();
        // After the first tap the sound is off, so the tap that turns it back on is silent.
        assertFalse("no click while sound is off", shadowOf(pool).wasResourcePlayed(R.raw.lettertouch2));
        assertTrue(PreferencesManager.canPlaySound());
        assertEquals(R.drawable.icn_sound_on, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }
}
