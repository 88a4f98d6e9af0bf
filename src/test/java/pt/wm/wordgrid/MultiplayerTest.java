/*
 * Robolectric tests for two-player matches: random matches played in turns, the match list's three
 * sections, a refused challenge, a friend match whose history cannot be loaded, and a push
 * notification. Each test starts with `LocalServer` reset, fresh users Ann and Bob, and cleared
 * API caches. `open` waits for the activity the app itself starts and builds it from that intent.
 * `turn` uses it to walk a user from the match list through power-ups and the game to the final
 * screen, recording a found word with a chosen score before the time runs out. `waitUntil`
 * advances both real time and looper time, because list updates and saves finish on background
 * tasks.
 */
package pt.wm.wordgrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.parse.LocalServer;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import pt.wm.wordgrid.classes.App;
import pt.wm.wordgrid.objects.Game;
import pt.wm.wordgrid.objects.History;
import pt.wm.wordgrid.ui.adapters.MultiplayerListAdapter;
import pt.wm.wordgrid.ui.adapters.list.Section;
import pt.wm.wordgrid.utils.API;
import pt.wm.wordgrid.utils.CoinsManager;
import pt.wm.wordgrid.utils.GameManager;
import pt.wm.wordgrid.utils.ParseNotificationReceiver;
import pt.wm.wordgrid.utils.PreferencesManager;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class MultiplayerTest {
    ParseUser ann, bob;
    Intent started;

    @Before
    public void twoUsers() {
        LocalServer.reset();
        // Cleared so that history and the match-update flag from one test cannot carry into the
        // next.
        API.historyMap = null;
        API.shouldUpdateMatches = false;
        PreferencesManager.setLanguage("en_US");
        // The first-run flag is stored as false before any screen opens.
        PreferencesManager.saveValue("preferences_general_first_run_2", false);
        ann = user("Ann");
        bob = user("Bob");
        // As Home's Multiplayer button sets it.
        GameManager.gameType = GameManager.GameType.MULTIPLAYER;
    }

    static ParseUser user(String name) {
        ParseUser u = LocalServer.signUpUser();
        u.put("name", name);
        return u;
    }

    /** Runs the main looper, with wall time for the background tasks, until done holds. */
    static void waitUntil(BooleanSupplier done) {
        // Up to 1500 rounds of 20 ms real sleep plus 50 ms of looper time, about 30 s of wall
        // time, before failing.
        for (int i = 0; i < 1500; i++) {
            if (done.getAsBoolean())
                return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        fail("timed out");
    }

    <T extends Activity> T open(Class<T> screen) {
        waitUntil(() -> {
            // Each call takes the next queued intent off the queue, so intents for other screens
            // are dropped while waiting; this is stored in a field because the lambda cannot
            // assign a local.
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return started != null && started.getComponent().getClassName().equals(screen.getName());
        });
        // Built from the app's own intent so the screen receives the extras that its caller set.
        return Robolectric.buildActivity(screen, started).setup().get();
    }

    MultiplayerActivity list(ParseUser user) {
        LocalServer.setCurrentUser(user);
        MultiplayerActivity list = Robolectric.buildActivity(MultiplayerActivity.class).setup().get();
        // Returns only once the list has finished loading matches for this user.
        waitUntil(() -> !list._isUpdating);
        return list;
    }

    /** The user takes a random opponent from the list and ends the game with score points. */
    Game turn(ParseUser user, int score) {
        // The random-opponent button either joins a waiting match or creates one; the power-up
        // screen's play button then starts the game.
        list(user).findViewById(R.id.randomOpponentButtonContainerLinearLayout).performClick();
        open(ChoosePowerUpsActivity.class).findViewById(R.id.playButtonContainerLinearLayout).performClick();
        GameActivity game = open(GameActivity.class);
        waitUntil(() -> game._isInteractionEnabled);
        Game g = GameManager.game;
        // The found word and the score are written straight into the game, so no touches are
        // needed, before the forced time-up ends it.
        g.setFoundWord(g.words.get(0), score);
        g.score = score;
        // The time runs out.
        PreferencesManager.saveValue("preferences_game_start_time", System.currentTimeMillis() - GameActivity.TOTAL_GAME_TIME);
        // Waiting for the final screen makes sure the game ended and its result was saved before
        // the caller reads the match.
        open(FinalScreenActivity.class);
        return g;
    }

    static ParseObject match(ParseUser p1, ParseUser p2, String status) {
        // A match created directly on the server with the given players and status, skipping the
        // game screens.
        ParseObject m = ParseObject.create("Match");
        m.put("player1", p1);
        m.put("player2", p2);
        m.put("gameStatus", status);
        m.put("language", "en");
        m.saveEventually();
        return m;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void aRandomMatchIsPlayedByTwoUsersToTheWinner() {
        // Ann plays first and the match waits for a second player.
        Game first = turn(ann, 10);
        ParseObject match = first.match;
        assertEquals("waiting", match.getString("gameStatus"));
        assertEquals(10, match.getInt("player1Points"));
        // Section 1 of Ann's list, "their turn", holds the same match object.
        assertSame(match, list(ann)._games.get(1).get(0).match);

        // Bob's random turn joins Ann's waiting match as player 2 on the same board.
        Game second = turn(bob, 25);
        assertSame(match, second.match);
        assertFalse(second.amPlayer1);
        assertTrue(Arrays.deepEquals(first.board, second.board));
        assertEquals("finished", match.getString("gameStatus"));
        assertEquals(25, match.getInt("player2Points"));

        MultiplayerActivity list = list(ann);
        // Section 2, completed: Ann's 10 against Bob's 25 is shown as a loss.
        Game done = list._games.get(2).get(0);
        assertEquals(App.getLocalizedString(R.string.challengeLose), done.getGameStatus());
        list.onGameSelected(done);
        assertEquals(done.getGameStatus(), text(open(MultiplayerGameSummaryActivity.class), R.id.challengeStatusTextView));

        History history = done.getHistory();
        assertEquals(10, history.getMyTotalPoints());
        assertEquals(25, history.getOpponentTotalPoints());
        list.onHistorySelected(history);
        ChallengeSummaryActivity summary = open(ChallengeSummaryActivity.class);
        assertEquals("0", text(summary, R.id.playerOneWinsTextView));
        // The challenge summary counts Bob's one win and no wins for Ann.
        assertEquals("1", text(summary, R.id.playerTwoWinsTextView));
    }

    @Test
    public void aFriendMatchWhoseHistoryFailsToLoadNeitherStartsNorCharges() {
        // Set before the reset, so Cid no longer exists on the server when the screen loads.
        ChoosePowerUpsActivity.player2 = user("Cid");
        // The server no longer knows the two players, so their history cannot be fetched.
        LocalServer.reset();
        LocalServer.setCurrentUser(ann);
        ChoosePowerUpsActivity.gameType = ChoosePowerUpsActivity.GameType.Facebook;
        int coins = CoinsManager.getCoins();
        ChoosePowerUpsActivity screen = Robolectric.buildActivity(ChoosePowerUpsActivity.class).setup().get();
        // The screen shows a dialog once loading the history fails.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);

        // Choosing more time and pressing play must neither start a game nor take coins.
        screen.findViewById(R.id.moreTimeContainer).performClick();
        screen.findViewById(R.id.playButtonContainerLinearLayout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(coins, CoinsManager.getCoins());
    }

    @Test
    public void theListHasThreeSectionsAndARejectedChallengeLeavesYourTurn() {
        // For Bob: the in-progress match he is player 2 in goes to "your turn", the waiting match
        // he started goes to "their turn", and the finished one goes to completed.
        ParseObject challenge = match(ann, bob, "in_progress");
        match(bob, ann, "waiting");
        match(ann, bob, "finished");

        MultiplayerActivity list = list(bob);
        MultiplayerListAdapter adapter = (MultiplayerListAdapter) ((StickyListHeadersListView) list.findViewById(R.id.multiplayerGamesListView)).getAdapter();
        Object[] sections = adapter.getSections();
        assertEquals(App.getLocalizedString(R.string.yourTurn), ((Section) sections[0]).getText());
        assertEquals(App.getLocalizedString(R.string.theirTurn), ((Section) sections[1]).getText());
        assertEquals(App.getLocalizedString(R.string.challengesCompleted), ((Section) sections[2]).getText());
        // Each section is a padding row, its matches and a padding row.
        assertEquals(3, adapter.getPositionForSection(1));
        assertEquals(6, adapter.getPositionForSection(2));
        assertEquals(1, adapter.getSectionForPosition(4));

        list.onGameSelected(list._games.get(0).get(0));
        // Opening the challenge shows a dialog whose refuse button rejects it.
        ShadowDialog.getLatestDialog().findViewById(R.id.refuseButtonContainerLinearLayout).performClick();
        waitUntil(() -> list._games.get(0).isEmpty());
        assertEquals("rejected", challenge.getString("gameStatus"));
        // A freshly loaded list counts the rejected match among the completed ones next to the
        // finished match.
        assertEquals(2, list(bob)._games.get(2).size());
    }

    @Test
    public void aPushShowsANotificationThatOpensTheListAndCreditsCoins() {
        LocalServer.setCurrentUser(ann);
        // Coins stored on the server user are moved to the device when the push arrives.
        ann.put("coins", 7);
        int coins = CoinsManager.getCoins();
        Context context = RuntimeEnvironment.getApplication();

        // The payload is the JSON carried in the "com.parse.Data" extra; its title and alert
        // become the notification.
        new ParseNotificationReceiver().onReceive(context, new Intent().putExtra("com.parse.Data", "{\"alert\":\"Bob played\",\"title\":\"Your turn\"}"));

        Notification n = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("Your turn", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue(API.shouldUpdateMatches);
        assertEquals(coins + 7, CoinsManager.getCoins());
        // The 7 coins are added locally and the server field is set to 0, so they cannot be
        // credited twice.
        assertEquals(0, ann.getInt("coins"));

        // Set to NORMAL first so the change made by opening the notification can be observed.
        GameManager.gameType = GameManager.GameType.NORMAL;
        PreferencesManager.login("0", "Ann");
        // Tapping the notification launches the splash screen with the saved intent; the splash
        // screen then moves on to the match list and switches to multiplayer.
        Robolectric.buildActivity(SplashActivity.class, shadowOf(n.contentIntent).getSavedIntent()).setup();
        open(MultiplayerActivity.class);
        assertEquals(GameManager.GameType.MULTIPLAYER, GameManager.gameType);
    }
}
