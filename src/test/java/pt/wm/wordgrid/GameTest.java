/*
 * Robolectric tests that play single-player games on a fixed 4×4 board and check scoring, letter
 * and word bonuses, power-ups, pausing, and the final screen. `startGame` puts the board and the
 * chosen power-ups into `GameManager` statics and runs the `GameActivity` until input is enabled.
 * `drag` then sends touch events to the window root across cell centres. `letters` and `points`
 * recompute the expected score from the bonuses the activity assigned to each cell, so the tests
 * do not depend on where the bonuses land. To end a game, a test moves the saved start time back
 * by the full game length, and `finalScreen` picks up the activity that follows.
 */
package pt.wm.wordgrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.LocalServer;
import com.parse.ParseUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;

import pt.wm.wordgrid.classes.App;
import pt.wm.wordgrid.game.WordFinder;
import pt.wm.wordgrid.objects.Game;
import pt.wm.wordgrid.objects.Stats;
import pt.wm.wordgrid.ui.dialogs.GetCoinsDialog;
import pt.wm.wordgrid.ui.views.game.ItemGridLetter;
import pt.wm.wordgrid.utils.CoinsManager;
import pt.wm.wordgrid.utils.GameManager;
import pt.wm.wordgrid.utils.PreferencesManager;
import pt.wm.wordgrid.utils.Utils;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class GameTest {
    // Cells are numbered row * 4 + col.
    static final String[] BOARD = { "CATS", "ORED", "DOGS", "MANE" };
    /**
     * Each array is a path of adjacent cells; CORE turns down from C (0) to O (4) and then runs
     * along row 1, and RED shares cells 5 and 6 with CORE.
     */
    static final int[] CATS = { 0, 1, 2, 3 }, CORE = { 0, 4, 5, 6 }, RED = { 5, 6, 7 }, DOGS = { 8, 9, 10, 11 }, MANE = { 12, 13, 14, 15 };
    static final int[][] WORDS = { CATS, CORE, RED, DOGS, MANE }; // together they cover every cell
    static final int[] NOT_A_WORD = { 12, 8, 4 }; // MDO

    /**
     * Set by `startGame`; every helper below reads the board and views from it.
     */
    GameActivity game;

    @Before
    public void english() {
        // English is set before each test because words are checked against the "en" dictionary
        // and scored with English letter values.
        PreferencesManager.setLanguage("en_US");
    }

    /** A game on BOARD, as ChoosePowerUpsActivity hands it on, run until the clock starts. */
    void startGame(boolean moreTime, boolean doublePoints, boolean hints) throws Exception {
        // A bare `Game` with only the language and letters filled in, placed in `GameManager`
        // where the activity reads it on creation.
        Game g = new Game();
        g.language = "en";
        for (int i = 0; i < 4; i++)
            g.board[i] = BOARD[i].toCharArray();
        GameManager.gameType = GameManager.GameType.NORMAL;
        GameManager.game = g;
        GameManager.selectedMoreTime = moreTime;
        GameManager.selectedDoublePoints = doublePoints;
        GameManager.selectedRevealWords = hints;

        game = Robolectric.buildActivity(GameActivity.class).setup().get();
        // "Ready" stays for 2 s of wall time, then the letters' intro runs.
        for (int i = 0; i < 400 && !game._isInteractionEnabled; i++)
            run(50);
        // Each round sleeps and idles 50 ms, so the start may take at most 400 × 50 ms = 20 s.
        assertTrue("the game did not start", game._isInteractionEnabled);
        // One child view per letter; the cell helpers below index into these 16 children.
        assertEquals(16, game._gridView.getChildCount());
    }

    void run(long ms) throws InterruptedException {
        // Real time passes first for the parts of the game that read the wall clock, then the
        // looper clock is moved on by the same amount.
        Thread.sleep(ms);
        idle(ms);
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    ItemGridLetter cell(int i) {
        return (ItemGridLetter) game._gridView.getChildAt(i);
    }

    void drag(int... cells) {
        drag(game, game._gridView, cells);
    }

    /** A finger put down on the first cell, moved through the others and lifted, on the window root. */
    static void drag(Activity activity, ViewGroup board, int... cells) {
        // Events go to the decor view so the activity's own touch routing decides which cell is
        // under the finger.
        View root = activity.getWindow().getDecorView();
        long down = SystemClock.uptimeMillis();
        // Runs cells.length + 1 times: drag(0, 1, 2) sends DOWN on 0, MOVE on 1, MOVE on 2, and UP
        // on 2 again.
        for (int i = 0; i <= cells.length; i++) {
            int[] at = new int[2];
            View c = board.getChildAt(cells[Math.min(i, cells.length - 1)]);
            c.getLocationInWindow(at);
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == cells.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Event times step 40 ms apart from the same down time, at the centre of each cell in
            // window coordinates.
            MotionEvent e = MotionEvent.obtain(down, down + 40L * i, action, at[0] + c.getWidth() / 2f, at[1] + c.getHeight() / 2f, 0);
            root.dispatchTouchEvent(e);
            // Recycled because `MotionEvent.obtain` takes events from a shared pool.
            e.recycle();
        }
    }

    String word(int... cells) {
        String w = "";
        for (int c : cells)
            w += BOARD[c / 4].charAt(c % 4);
        return w;
    }

    /** Letter scores, letter bonuses included, summed. */
    int letters(int... cells) {
        int sum = 0;
        for (int c : cells) {
            ItemGridLetter.WordType type = cell(c).getWordType();
            // A cell's letter value is doubled on DOUBLE_LETTER and tripled on TRIPLE_LETTER;
            // other cells count once.
            sum += WordFinder.getScoreForLetter(word(c), "en") * (type == ItemGridLetter.WordType.DOUBLE_LETTER ? 2 : type == ItemGridLetter.WordType.TRIPLE_LETTER ? 3 : 1);
        }
        return sum;
    }

    /** letters() times the word bonuses on the path. */
    int points(int... cells) {
        int multiplier = 1;
        for (int c : cells) {
            ItemGridLetter.WordType type = cell(c).getWordType();
            // Word bonuses multiply together: two DOUBLE_WORD cells on one path give ×4, and a
            // DOUBLE_WORD with a TRIPLE_WORD gives ×6.
            multiplier *= type == ItemGridLetter.WordType.DOUBLE_WORD ? 2 : type == ItemGridLetter.WordType.TRIPLE_WORD ? 3 : 1;
        }
        return letters(cells) * multiplier;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    int wordColor() {
        // The text colour of the current-word label is how the tests tell a new word from a repeat
        // or a non-word.
        return ((TextView) game.findViewById(R.id.tempWordTextView)).getCurrentTextColor();
    }

    long startTime() {
        return PreferencesManager.getSavedValue("preferences_game_start_time", 0L);
    }

    FinalScreenActivity finalScreen() {
        Intent next = null;
        // Polls up to 100 × 100 ms of looper time for the game to start its successor.
        for (int i = 0; i < 100 && next == null; i++) {
            idle(100);
            next = shadowOf(game).getNextStartedActivity();
        }
        assertNotNull("the final screen was not started", next);
        assertEquals(FinalScreenActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(game.isFinishing());
        // Built from the game's own intent so the final screen gets the results the game passed to
        // it.
        return Robolectric.buildActivity(FinalScreenActivity.class, next).setup().get();
    }

    @Test
    public void wordsDraggedOnTheBoardAreScoredAndListedOnTheFinalScreen() throws Exception {
        startGame(false, false, false);
        // Read after the start, so only this game's change is compared below.
        long totalPoints = Stats.mainStats.totalPoints, totalGames = Stats.mainStats.totalGames;

        // Computed before the drags, from the bonuses the activity placed on each cell.
        int score = points(CATS) + points(DOGS);
        drag(CATS);
        assertEquals(game.getColor(R.color.correctWordColor), wordColor());
        drag(DOGS);
        assertEquals(Utils.normalizeScoreForDisplay(score), text(game, R.id.pointsValueTextView));

        // The time runs out.
        PreferencesManager.saveValue("preferences_game_start_time", System.currentTimeMillis() - GameActivity.TOTAL_GAME_TIME);
        FinalScreenActivity done = finalScreen();
        // A game that runs out of time is not counted as a quit.
        assertFalse(FinalScreenActivity.didQuit);
        // Lets the final screen lay out its list so the rows can be read below.
        idle(100);

        assertEquals(App.getLocalizedString(R.string.finalScreenTimeUp), text(done, R.id.titleTextView));
        assertEquals(Utils.normalizeScoreForDisplay(score), text(done, R.id.pointsValueTextView));
        assertEquals("2", text(done, R.id.wordsFoundValueTextView));
        ListView list = done.findViewById(R.id.wordsFoundListView);
        ArrayList<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            shown.add(((TextView) list.getChildAt(i).findViewById(R.id.wordTextView)).getText().toString());
        // Only the two words dragged are listed, each once.
        assertTrue(shown.toString(), shown.contains("CATS") && shown.contains("DOGS") && shown.size() == 2);

        assertEquals(totalPoints + score, Stats.mainStats.totalPoints);
        assertEquals(totalGames + 1, Stats.mainStats.totalGames);
    }

    @Test
    public void aGameEndedLoggedInToAnAccountWithoutStatsKeepsThemOnTheDevice() throws Exception {
        LocalServer.reset();
        // An account whose stats are null, so merging the finished game into the account's stats
        // cannot succeed.
        ParseUser user = LocalServer.signUpUser();
        user.put("stats", null);
        LocalServer.setCurrentUser(user);
        PreferencesManager.login("0", "User#1");
        startGame(false, false, false);
        // `tempStats` is read alongside `mainStats` because the game is expected to be added to
        // both.
        long totalPoints = Stats.mainStats.totalPoints, pending = Stats.tempStats.totalPoints;

        drag(CATS);
        PreferencesManager.saveValue("preferences_game_start_time", System.currentTimeMillis() - GameActivity.TOTAL_GAME_TIME);
        finalScreen();
        // The merge failed, so the game stays shown and waits in the delta for a later one.
        assertEquals(totalPoints + points(CATS), Stats.mainStats.totalPoints);
        assertEquals(pending + points(CATS), Stats.tempStats.totalPoints);
    }

    @Test
    public void wordBonusesMultiplyDoublePointsDoublesAndRepeatsOrNonWordsScoreNothing() throws Exception {
        // Double points is chosen but not yet tapped, so the first words score without it.
        startGame(false, true, false);

        // The one word bonus on the board, and a word through it.
        int bonus = -1;
        // Keeps the last cell carrying a word bonus.
        for (int i = 0; i < 16; i++) {
            ItemGridLetter.WordType t = cell(i).getWordType();
            if (t == ItemGridLetter.WordType.DOUBLE_WORD || t == ItemGridLetter.WordType.TRIPLE_WORD)
                bonus = i;
        }
        int[] first = null, second = null;
        // first is the earliest word through the bonus cell; second is the earliest word not taken
        // as first, which may or may not pass through the bonus, and `points` covers either case.
        for (int[] w : WORDS) {
            boolean through = false;
            for (int c : w)
                through |= c == bonus;
            if (through && first == null)
                first = w;
            else if (second == null)
                second = w;
        }
        int factor = cell(bonus).getWordType() == ItemGridLetter.WordType.TRIPLE_WORD ? 3 : 2;
        int plain = letters(first);
        drag(first);
        // For example, letters worth 6 under a TRIPLE_WORD score 18.
        assertEquals(plain * factor, game._currentScore);

        // Already found: no points.
        drag(first);
        // A repeat is shown in the "existing" colour and adds nothing to the score.
        assertEquals(game.getColor(R.color.existingWordColor), wordColor());
        assertEquals(plain * factor, game._currentScore);

        drag(NOT_A_WORD);
        assertEquals(game.getColor(R.color.wrongWordColor), wordColor());
        assertEquals(plain * factor, game._currentScore);
        // A non-word is shown in the "wrong" colour and is not recorded.
        assertFalse(game._game.foundWords.contains(word(NOT_A_WORD)));

        // Tapping the power-up now doubles everything scored after this point.
        game.findViewById(R.id.doublePointsButtonContainerLinearLayout).performClick();
        drag(second);
        assertEquals(plain * factor + 2 * points(second), game._currentScore);
        // Only the two distinct words count; the repeat and the non-word were not added.
        assertEquals(2, game._game.foundWords.size());
    }

    @Test
    public void powerUpsWorkOnceHoldWhilePausedAndFireByThemselvesAtTwentySeconds() throws Exception {
        // Double points and hints are chosen; more time is not.
        startGame(false, true, true);

        // Not chosen before the game: does nothing.
        View moreTime = game.findViewById(R.id.moreTimeButtonContainerLinearLayout);
        assertFalse(moreTime.isEnabled());
        moreTime.performClick();
        // The total game time stays at its base value, so no time was added.
        assertEquals(GameActivity.TOTAL_GAME_TIME, game._currentTotalGameTime);

        View doublePoints = game.findViewById(R.id.doublePointsButtonContainerLinearLayout);
        doublePoints.performClick();
        assertTrue(game._doublePointsActive);
        assertFalse(doublePoints.isEnabled());
        // The game's own flag is cleared, so the power-up cannot be used a second time.
        assertFalse(game._game.hasDoublePointsPowerUp);

        // Paused, its 20 s do not run.
        game.findViewById(R.id.timerContainerLinearLayout).performClick();
        idle(GameActivity.POWER_UP_TIME + 5000);
        assertTrue(game._doublePointsActive);
        ShadowDialog.getLatestDialog().findViewById(R.id.resumeButtonContainerLinearLayout).performClick();
        // After the resume, POWER_UP_TIME plus a margin of looper time is enough for double points
        // to run out.
        idle(GameActivity.POWER_UP_TIME + 500);
        assertFalse(game._doublePointsActive);

        // With 15 s left the hint, still held, shows an unfound word on the board by itself.
        assertFalse(game._revealPowerUpActive);
        // Moving the start back to leave 15 s puts the clock past the point where the held hint
        // fires on its own.
        PreferencesManager.saveValue("preferences_game_start_time", System.currentTimeMillis() - GameActivity.TOTAL_GAME_TIME + 15000);
        idle(200);
        assertTrue(game._revealPowerUpActive);
        assertFalse(game._game.hasHintsPowerUp);
        String hint = text(game, R.id.tempWordTextView);
        assertFalse(game._game.foundWords.contains(hint));
        // Each cell on the hinted word's path must be highlighted.
        int[] path = WordFinder.getPositionsForWord(hint, game._game.board);
        for (int c : path)
            assertTrue(cell(c).isSelected());

        // Forming the hinted word scores it and moves the hint on.
        drag(path);
        // Gives the game time to record the word and show the next hint.
        idle(300);
        assertTrue(game._game.foundWords.contains(hint));
        assertFalse(hint.equals(text(game, R.id.tempWordTextView)));
    }

    @Test
    public void powerUpsPickedFromHomesPlayHoldCoinsBackUntilTheGameStarts() {
        // The first-run flag is set false and the balance is set to 7, so the costs below can be
        // read as exact numbers.
        PreferencesManager.saveValue("preferences_general_first_run_2", false);
        PreferencesManager.saveValue("preferences_coin_manager_coins", 7);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.playButtonContainerLinearLayout).performClick();
        ChoosePowerUpsActivity choose = Robolectric.buildActivity(ChoosePowerUpsActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();

        choose.findViewById(R.id.moreTimeContainer).performClick();
        // The label drops to 2 while the stored balance stays at 7: the 5-coin cost is only held
        // at this point.
        assertEquals("2", text(choose, R.id.coinsValueTextView));
        assertEquals(7, CoinsManager.getCoins());
        // 2 coins left after the hold: too few for another.
        choose.findViewById(R.id.hintsContainer).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof GetCoinsDialog);
        assertFalse(GameManager.selectedRevealWords);

        choose.findViewById(R.id.playButtonContainerLinearLayout).performClick();
        // Pressing play charges the held cost, taking 7 down to 2, and starts the game with more
        // time selected.
        assertEquals(2, CoinsManager.getCoins());
        assertEquals(GameActivity.class.getName(), shadowOf(choose).getNextStartedActivity().getComponent().getClassName());
        assertTrue(GameManager.selectedMoreTime);
    }

    @Test
    public void pauseStopsTheClockAndQuittingEndsTheGame() throws Exception {
        startGame(false, false, false);
        long totalGames = Stats.mainStats.totalGames;

        // Tapping the timer is what opens the pause dialog.
        game.findViewById(R.id.timerContainerLinearLayout).performClick();
        Dialog pause = ShadowDialog.getLatestDialog();
        assertTrue(pause.isShowing());
        assertEquals(App.getLocalizedString(R.string.quit), ((TextView) pause.findViewById(R.id.quitButtonTextView)).getText().toString());
        // Saved so the shift of the start time after the resume can be measured.
        long started = startTime();
        // Touches do nothing while paused.
        drag(MANE);
        assertEquals(0, game._game.foundWords.size());
        // Real and looper time both pass while paused, so the start time has something to move by.
        run(300);
        pause.findViewById(R.id.resumeButtonContainerLinearLayout).performClick();
        assertTrue(game._isInteractionEnabled);
        // The pause is not counted: the start moves forward by its length.
        assertTrue(startTime() - started >= 300);

        drag(MANE);
        game.findViewById(R.id.timerContainerLinearLayout).performClick();
        // The end-game button in the pause dialog quits; unlike a time-up, this sets `didQuit`.
        ShadowDialog.getLatestDialog().findViewById(R.id.endGameButtonContainerLinearLayout).performClick();

        FinalScreenActivity done = finalScreen();
        assertTrue(FinalScreenActivity.didQuit);
        assertEquals(App.getLocalizedString(R.string.finalScreenGameOver), text(done, R.id.titleTextView));
        // MANE was found after the resume, so it is the only word scored.
        assertEquals(Utils.normalizeScoreForDisplay(points(MANE)), text(done, R.id.pointsValueTextView));
        assertEquals(totalGames + 1, Stats.mainStats.totalGames);
    }
}
