/*
 * Shows praise that matches a word's length with two chained animations. The text first pops from
 * scale 0 to 1 with an overshoot over 300 ms. It then rises by topInWindow, ending at the top of
 * the window, while fading out over 700 ms.
 */
package pt.wm.wordgrid.ui.views.game;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.TextView;

import pt.wm.wordgrid.R;
import pt.wm.wordgrid.classes.App;

/**
 * Praise for a long word: it pops in, then rises towards the top of the window and fades out.
 */
public class CongratulationsTextView extends TextView
{
    public CongratulationsTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * topInWindow is this view's top in the window, the distance it rises. Four letters give the
     * first praise, seven or more the last.
     */
    public void start(int topInWindow, int wordLength)
    {
        int[] praises = new int[] { R.string.celebrationGood, R.string.celebrationGreat, R.string.celebrationExcellent, R.string.celebrationAmazing };
        // Example: 4 letters give index 0 (Good), 5 give Great, 6 give Excellent, and 9 is clamped
        // to 7 for Amazing. wordLength must be at least 4; 3 gives index -1 and throws
        // ArrayIndexOutOfBoundsException.
        setText(App.getLocalizedString(praises[Math.min(wordLength, 7) - 4]));

        // Cancelling the running animation and resetting alpha, translation and scale lets a new
        // word restart the effect from the beginning, even in the middle of the previous one.
        animate().cancel();
        setVisibility(View.VISIBLE);
        setAlpha(1f);
        setTranslationY(0);
        setScaleX(0);
        setScaleY(0);

        animate().scaleX(1).scaleY(1).setInterpolator(new OvershootInterpolator()).setDuration(300).withEndAction(new Runnable()
        {
            @Override
            public void run()
            {
                // Runs only after the pop-in ends. translationY goes to -topInWindow, which lifts
                // the view by its full distance from the window's top.
                animate().translationY(-topInWindow).alpha(0).setInterpolator(new AccelerateInterpolator()).setDuration(700).start();
            }
        }).start();
    }
}
