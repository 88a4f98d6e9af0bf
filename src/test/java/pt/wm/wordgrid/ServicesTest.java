/*
 * Robolectric tests of app-wide services: the debug screen's word count for a typed board, the
 * crash library's wiring and restart, the backup request that saving a preference triggers, and
 * the order of networks read from the ad mediation file. The tests share nothing but the
 * application context, and each one builds what it needs.
 */
package pt.wm.wordgrid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.backup.BackupHelper;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.security.Permission;
import java.util.Arrays;
import java.util.Map;

import cat.ereza.customactivityoncrash.CustomActivityOnCrash;
import pt.wm.admediation.WMAdMediation;
import pt.wm.admediation.utils.WMAMFileManager;
import pt.wm.backup.WMBackupAgent;
import pt.wm.wordgrid.game.WordFinder;
import pt.wm.wordgrid.utils.PreferencesManager;

/** The debug and crash screens, the backup request and the ad mediation file. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    /**
     * This is the Robolectric application, which the manifest and the preferences are resolved
     * against.
     */
    final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void debugScreenCountsTheWordsOfATypedBoard() {
        // As `am start -n pt.wm.wordgrid/.DebugActivity` starts it.
        Intent start = new Intent().setClassName(app.getPackageName(), DebugActivity.class.getName());
        // A non-null result shows that the manifest declares DebugActivity and that an explicit
        // intent can reach it.
        assertNotNull(app.getPackageManager().resolveActivity(start, 0));
        DebugActivity debug = Robolectric.buildActivity(DebugActivity.class, start).setup().get();
        ((Spinner) debug.findViewById(7)).setSelection(1);
        // The last row has only three letters, so the board is one letter short of sixteen and the
        // screen reports an error instead of counting.
        String[] rows = { "cats", "ored", "dogs", "man" };
        for (int i = 0; i < 4; i++)
            ((EditText) debug.findViewById(i + 1)).setText(rows[i]);
        TextView result = debug.findViewById(6);

        debug.findViewById(5).performClick();
        assertEquals("Erro!! Falta chars", result.getText().toString());

        ((EditText) debug.findViewById(4)).setText("mane");
        // With all sixteen letters in place, the result must equal WordFinder's count for the same
        // board in capitals.
        debug.findViewById(5).performClick();
        int words = WordFinder.findWords(new char[][] { "CATS".toCharArray(), "ORED".toCharArray(), "DOGS".toCharArray(), "MANE".toCharArray() }, "en").size();
        // Requiring at least five words makes sure the board really yields words, so the equality
        // below compares a real count.
        assertTrue(words >= 5);
        assertEquals("Words: " + words, result.getText().toString());
    }

    @Test
    public void crashScreenRestartsIntoTheSplash() {
        // As App installs the crash library.
        assertEquals(CrashActivity.class, CustomActivityOnCrash.getConfig().getErrorActivityClass());
        assertEquals(SplashActivity.class, CustomActivityOnCrash.getConfig().getRestartActivityClass());
        CrashActivity crash = Robolectric.buildActivity(CrashActivity.class, new Intent(app, CrashActivity.class)).setup().get();

        // The library ends the process after the restart; here the exit is refused instead.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            crash.findViewById(R.id.mainButtonContainerLinearLayout).performClick();
            // If the click returns normally, the library never tried to exit, and the test fails.
            fail("the process was not ended");
        } catch (SecurityException ended) {
        } finally {
            // The manager is removed in finally, so exits behave normally again whatever happened
            // in the try block.
            System.setSecurityManager(null);
        }

        // Before exiting, the crash screen finishes itself and starts the splash.
        assertTrue(crash.isFinishing());
        assertEquals(SplashActivity.class.getName(), shadowOf(crash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void savingAPreferenceAsksForABackupOfThePreferencesFile() {
        BackupManager backup = new BackupManager(app);
        // The count is read both before and after the save, so only the dataChanged call caused by
        // saveValue is measured.
        int asked = shadowOf(backup).getDataChangedCount();
        PreferencesManager.saveValue("preferences_user_name", "Ana");
        assertEquals(asked + 1, shadowOf(backup).getDataChangedCount());

        // The agent's one helper backs up the preferences file that holds the value.
        WMBackupAgent agent = Robolectric.buildBackupAgent(WMBackupAgent.class).create().get();
        // The agent's helpers are read by reflection from the platform dispatcher's private
        // mHelpers map.
        Map<String, BackupHelper> helpers = ReflectionHelpers.getField(agent.getDispatcher(), "mHelpers");
        assertEquals(1, helpers.size());
        // mPrefGroups is the helper's list of preference files to back up; there must be exactly
        // one.
        String[] files = ReflectionHelpers.getField(helpers.values().iterator().next(), "mPrefGroups");
        assertArrayEquals(new String[] { "wm_word_grid_user_prefs" }, files);
        // That file is the one the saved key was written to.
        assertTrue(app.getSharedPreferences(files[0], Context.MODE_PRIVATE).contains("preferences_user_name"));
    }

    @Test
    public void mediationFileListsTheRewardNetworksInPositionOrder() {
        // The file is written before init so that init reads it. The reward list is out of
        // position order and sits beside a separate fullScreen list.
        WMAMFileManager.writeJSONToFile(WMAMFileManager.getJSONFilePath(app), "{\"fullScreen\":[{\"position\":1,\"name\":\"A\"}],"
                + "\"rewardVideo\":[{\"position\":2,\"name\":\"B\"},{\"position\":3,\"name\":\"C\"},{\"position\":1,\"name\":\"A\"}]}");
        WMAdMediation.init(app);
        // Sorting by position, 1, 2 and 3 give A, B and C.
        assertEquals(Arrays.asList("A", "B", "C"), WMAdMediation.getRewardVideosNetworks());
    }
}
