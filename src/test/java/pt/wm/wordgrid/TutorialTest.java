package pt.wm.wordgrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pt.wm.wordgrid.classes.App;

@RunWith(RobolectricTestRunner.class)
public class TutorialTest {

    @Test
    public void showsTheThreeStepsInTurnThenCloses() throws InterruptedException {
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();

        for (int step = 1; step <= 3; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(step + "/3", ((TextView) tutorial.findViewById(R.id.stepLabelTextView)).getText().toString());
            Fragment fragment = tutorial.getFragmentManager().findFragmentById(R.id.tutorialFragmentContainerFrameLayout);
            assertEquals("tutorial_step_" + step + "_fragment", fragment.getTag());
            if (step > 1) {
                assertEquals(App.getLocalizedString(step == 2 ? R.string.tutorialBonusLetters : R.string.tutorialPowerUps),
                        ((TextView) fragment.getView().findViewById(R.id.tutorialSentence)).getText().toString());
            }
            // Step 1 goes on only once its practice board, loaded in the background, is on screen.
            GridView board = fragment.getView().findViewById(R.id.gameBoardGridView);
            for (int wait = 0; step == 1 && board.getAdapter() == null && wait < 300; wait++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            assertTrue(step > 1 || board.getAdapter() != null);
            fragment.getView().findViewById(R.id.continueButton).performClick();
        }

        assertTrue(tutorial.isFinishing());
    }
}
