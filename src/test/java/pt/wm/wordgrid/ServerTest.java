/*
 * Robolectric tests that drive the app's screens against LocalServer, an in-process Parse backend,
 * and check three flows: anonymous login from Home, the paged ranking with the player's own row,
 * and word submission. The shared state lives in statics: Stats.mainStats and Stats.tempStats, the
 * PreferencesManager login and LocalServer's current user. setUp resets all of them so one test
 * cannot leak into the next. Network work runs on background threads, so the tests poll with
 * waitUntil, which keeps idling the main looper so that callbacks posted back to it run.
 */
package pt.wm.wordgrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.LocalServer;
import com.parse.ParseInstallation;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import pt.wm.wordgrid.classes.App;
import pt.wm.wordgrid.objects.RankingExpand;
import pt.wm.wordgrid.objects.Stats;
import pt.wm.wordgrid.objects.User;
import pt.wm.wordgrid.utils.PreferencesManager;

@RunWith(RobolectricTestRunner.class)
public class ServerTest {

    @Before
    public void setUp() {
        // Each test signs up its users on a fresh server, and the expected name User#1 and the
        // rank 13 both depend on that.
        LocalServer.reset();
        // Both stats objects are static and are rebuilt before every test, because the tests
        // assert exact values such as wordsSentToServer.
        Stats.mainStats = Stats.initFromJSONString("");
        Stats.tempStats = Stats.initFromJSONString("");
    }

    /** Idles the main looper until done holds, while AsyncTasks run on their own threads. */
    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // This allows at most 1000 rounds of 10 ms each, about ten seconds. The assert after the
        // loop fails the test when done never holds, so a missing result fails the test instead of
        // hanging it.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            // Idling runs the main-thread work that the background threads have posted, such as
            // result callbacks, and those callbacks are what eventually make done true.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private static String dialogMessage() {
        // Returns null while no dialog has been shown or the latest one has no message view;
        // callers compare with expected.equals(dialogMessage()), so null simply reads as not yet.
        Dialog d = ShadowDialog.getLatestDialog();
        TextView t = d == null ? null : d.findViewById(R.id.popupMessageTextView);
        return t == null ? null : t.getText().toString();
    }

    /**
     * Signs up a server user with the given name and points, makes it current in both Parse and
     * PreferencesManager, and copies the points into mainStats so local and server stats agree. It
     * assumes signUpUser gives the user a stats object.
     */
    private static ParseUser logIn(String name, long points) {
        ParseUser user = LocalServer.signUpUser();
        user.put("name", name);
        user.getParseObject("stats").put("totalPoints", points);
        LocalServer.setCurrentUser(user);
        PreferencesManager.login("0", name);
        Stats.mainStats.totalPoints = points;
        return user;
    }

    @Test
    public void anonymousLogInFromHomeMergesLocalStats() throws Exception {
        // These points were earned before any login; the test expects them to move into the new
        // server user's stats and tempStats to be cleared.
        Stats.tempStats.totalPoints = 40;
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.multiplayerButtonContainerLinearLayout).performClick();
        // Presses the second button of the dialog that the multiplayer button opened; the test
        // then waits for the anonymous-login flag that this choice sets.
        ShadowDialog.getLatestDialog().findViewById(R.id.secondButtonContainerLinearLayout).performClick();
        waitUntil(() -> PreferencesManager.hasAnonymousLogin());

        ParseUser user = ParseUser.getCurrentUser();
        // The user is named User#1 because it is the first sign-up since the server was reset.
        assertEquals("User#1", user.getString("name"));
        assertEquals(40, user.getParseObject("stats").getLong("totalPoints"));
        assertEquals(40, Stats.mainStats.totalPoints);
        assertEquals(0, Stats.tempStats.totalPoints);
        // The push installation must carry the new user's object id as playerID.
        assertEquals(user.getObjectId(), ParseInstallation.getCurrentInstallation().getString("playerID"));
        // Once the login is done, Home moves on to MultiplayerActivity.
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(MultiplayerActivity.class.getName(), next.getComponent().getClassName());
    }

    /** The names of the rows shown in bold, the player's own. */
    private static ArrayList<String> boldRows(ListView list) {
        // Only rows that hold a User are checked, so the expand row is skipped. Passing a null
        // convertView makes the adapter inflate a fresh row for each index.
        ArrayList<String> bold = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof User) {
                TextView name = list.getAdapter().getView(i, null, list).findViewById(R.id.rankingNameTextView);
                if (name.getTypeface() != null && name.getTypeface().getStyle() == Typeface.BOLD)
                    bold.add(name.getText().toString());
            }
        }
        return bold;
    }

    @Test
    public void rankingShowsPageWithOwnPositionAndLoadsMore() throws Exception {
        // Creates twelve players, P1 to P12, with 100 to 1200 points.
        for (int i = 1; i <= 12; i++) {
            ParseUser u = LocalServer.signUpUser();
            u.put("name", "P" + i);
            u.getParseObject("stats").put("totalPoints", 100L * i);
        }
        // Ties with P1, who was there first.
        logIn("Me", 100);
        RankingActivity activity = Robolectric.buildActivity(RankingActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.rankingListView);
        // The adapter is set only when the ranking fetch finishes, so a non-null adapter means the
        // first page has arrived.
        waitUntil(() -> list.getAdapter() != null);

        // Ten players by points, the expand row, then the user's own row at rank 13.
        ListAdapter adapter = list.getAdapter();
        // The first page holds the ten highest scorers, then the expand row, then the player's own
        // row: 10 + 1 + 1 = 12.
        assertEquals(12, adapter.getCount());
        assertEquals("P12", ((User) adapter.getItem(0)).getName());
        assertTrue(adapter.getItem(10) instanceof RankingExpand);
        assertEquals("Me", ((User) adapter.getItem(11)).getName());
        // P2 to P12, eleven players, have more points than Me, and P1 ties with Me but ranks
        // first. That puts twelve players ahead, so Me is at position 13.
        assertEquals(13, ((User) adapter.getItem(11)).position);
        assertEquals(Arrays.asList("Me"), boldRows(list));

        // Clicking the expand row loads the next page. The activity then installs a new adapter,
        // which is why the wait compares adapter identity.
        adapter.getView(10, null, list).performClick();
        waitUntil(() -> list.getAdapter() != adapter);
        // The count grows from 12 to 13: the ten rows from before, then P2, P1 and Me shown once,
        // with no expand row left.
        assertEquals(13, list.getAdapter().getCount());
        assertEquals("P1", ((User) list.getAdapter().getItem(11)).getName());
        assertEquals("Me", ((User) list.getAdapter().getItem(12)).getName());
        // Paging must not bold any other row; Me stays the only bold name.
        assertEquals(Arrays.asList("Me"), boldRows(list));
    }

    /**
     * Types the word and presses play, then returns the activity so a call can be chained.
     */
    private WordFactoryActivity send(WordFactoryActivity activity, String word) {
        ((EditText) activity.findViewById(R.id.newWordEditText)).setText(word);
        activity.findViewById(R.id.playButtonContainerLinearLayout).performClick();
        return activity;
    }

    @Test
    public void wordSentTwiceIsRefusedTheSecondTime() throws Exception {
        logIn("Me", 0);
        WordFactoryActivity activity = Robolectric.buildActivity(WordFactoryActivity.class).setup().get();
        String sent = App.getLocalizedString(R.string.wordSentSuccess);
        String exists = App.getLocalizedString(R.string.errorAddWordAlreadyExists);

        send(activity, "CASA");
        waitUntil(() -> sent.equals(dialogMessage()));
        // A successful send raises the sent counter by exactly one.
        assertEquals(1, Stats.mainStats.wordsSentToServer);

        // The same word is refused the second time, and the counter stays at one.
        send(activity, "CASA");
        waitUntil(() -> exists.equals(dialogMessage()));
        assertEquals(1, Stats.mainStats.wordsSentToServer);
    }

    @Test
    public void wordOfElevenLettersIsRefused() throws Exception {
        logIn("Me", 0);
        // An eleven-letter word is refused before anything is sent. The refusal dialog needs only
        // one idle of the looper, not waitUntil.
        WordFactoryActivity activity = send(Robolectric.buildActivity(WordFactoryActivity.class).setup().get(), "ABCDEFGHIJK");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(App.getLocalizedString(R.string.errorAddWordLength), dialogMessage());
        assertEquals(0, Stats.mainStats.wordsSentToServer);
    }

    @Test
    public void sendingWithoutConnectionSaysSo() throws Exception {
        logIn("Me", 0);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means no connection, so the send is refused before any request and
        // the counter stays at 0.
        shadowOf(cm).setActiveNetworkInfo(null);
        send(Robolectric.buildActivity(WordFactoryActivity.class).setup().get(), "CASA");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(App.getLocalizedString(R.string.errorNeedConnection), dialogMessage());
        assertEquals(0, Stats.mainStats.wordsSentToServer);
    }
}
