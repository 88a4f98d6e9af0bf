/*
 * Robolectric tests that walk through the tutorial. One checks that the three steps show in order,
 * with step 1 asking for target words to be traced on a practice board, and then that the screen
 * closes. The other destroys the screen before the board has loaded. run couples real sleeping, so
 * that background threads advance, with moving the main looper's clock forward, so that delayed
 * posts fire. The fixed 360x640 dp screen is what the layout check at the end of step 1 relies on.
 */
package pt.wm.wordgrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import pt.wm.wordgrid.classes.App;
import pt.wm.wordgrid.game.WordFinder;
import pt.wm.wordgrid.ui.views.game.ItemGridLetter;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class TutorialTest {

    /**
     * The sleep lets background loading make progress, and idleFor then runs the main-thread tasks
     * due within the same ms on the paused looper clock.
     */
    private static void run(long ms) throws InterruptedException {
        Thread.sleep(ms);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void showsTheThreeStepsInTurnThenCloses() throws InterruptedException {
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();

        for (int step = 1; step <= 3; step++) {
            // Each step gets a second for its transition and its delayed posts before the label is
            // read.
            run(1000);
            assertEquals(step + "/3", ((TextView) tutorial.findViewById(R.id.stepLabelTextView)).getText().toString());
            Fragment fragment = tutorial.getFragmentManager().findFragmentById(R.id.tutorialFragmentContainerFrameLayout);
            // Each step's fragment is tagged with its step number.
            assertEquals("tutorial_step_" + step + "_fragment", fragment.getTag());
            if (step == 1) {
                traceTheTargetWords(tutorial, fragment);
            } else {
                assertEquals(App.getLocalizedString(step == 2 ? R.string.tutorialBonusLetters : R.string.tutorialPowerUps),
                        ((TextView) fragment.getView().findViewById(R.id.tutorialSentence)).getText().toString());
            }
            // Continue moves on to the next step; after the third it finishes the activity.
            fragment.getView().findViewById(R.id.continueButton).performClick();
        }

        assertTrue(tutorial.isFinishing());
    }

    @Test
    public void leavingBeforeThePracticeBoardIsReadyEndsQuietly() throws InterruptedException {
        // Runs the whole lifecycle at once, before the practice board is ready. The test passes as
        // long as the background load ending afterwards throws nothing.
        Robolectric.buildActivity(TutorialActivity.class).setup().pause().stop().destroy();
        // The board's background load ends after the screen has gone.
        run(1000);
    }

    /**
     * Step 1: each target word shown above the practice board is traced on it until Continue
     * shows; first the next target in the queue, which counts only once it is shown.
     */
    private static void traceTheTargetWords(TutorialActivity tutorial, Fragment fragment) throws InterruptedException {
        // The step's views are looked up in the fragment's own view.
        View step = fragment.getView();
        GridView board = step.findViewById(R.id.gameBoardGridView);
        TextView target = step.findViewById(R.id.tempWordTextView);
        View continueButton = step.findViewById(R.id.continueButton);
        // Continue stays hidden until the targets have been traced.
        assertEquals(View.GONE, continueButton.getVisibility());
        // words counts the targets traced so far. The assert below allows at most five rounds
        // before Continue must show.
        for (int words = 0; continueButton.getVisibility() != View.VISIBLE; words++) {
            // The board loads in the background; the target shows once touches count.
            for (int wait = 0; target.length() == 0 && wait < 300; wait++)
                run(100);
            // The test fails if the target is still blank after 300 waits of 100 ms, about thirty
            // seconds, or if a sixth round is needed.
            assertTrue("target " + words + ": " + target.getText(), target.length() > 0 && words < 5);
            // The cells are read row-major into a 4x4 grid, so child i lands at row i/4 and column
            // i%4, the layout that getPositionsForWord expects.
            char[][] letters = new char[4][4];
            for (int i = 0; i < 16; i++)
                letters[i / 4][i % 4] = ((ItemGridLetter) board.getChildAt(i)).getCharacter().charAt(0);
            if (words == 0) {
                // Element 1 of the private queue _wordsToFind is the word after the one on screen.
                // Tracing it first checks that a word counts only once it is shown.
                Object next = ReflectionHelpers.<List<?>>getField(fragment, "_wordsToFind").get(1);
                // GameTest.drag touches the board through the given cell indices in order.
                GameTest.drag(tutorial, board, WordFinder.getPositionsForWord(ReflectionHelpers.getField(next, "word"), letters));
                run(300);
            }
            GameTest.drag(tutorial, board, WordFinder.getPositionsForWord(target.getText().toString(), letters));
            run(300);
        }

        // All four rows stay on the board, clear of Continue.
        assertEquals(16, board.getChildCount());
        Rect visible = new Rect(), button = new Rect(), cell = new Rect();
        board.getGlobalVisibleRect(visible);
        continueButton.getGlobalVisibleRect(button);
        for (int i = 0; i < 16; i++) {
            View c = board.getChildAt(i);
            int[] at = new int[2];
            c.getLocationInWindow(at);
            // Builds each cell's rectangle in window coordinates; it has to lie inside the board's
            // visible rectangle and must not overlap the Continue button.
            cell.set(at[0], at[1], at[0] + c.getWidth(), at[1] + c.getHeight());
            assertTrue("letter " + i + " " + cell + " outside " + visible, visible.contains(cell) && !Rect.intersects(cell, button));
        }
    }
}
