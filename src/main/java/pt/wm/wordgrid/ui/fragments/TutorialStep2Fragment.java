/*
 * Inflates the second tutorial layout and sets its sentence and continue button in the game
 * language. Tapping continue asks the host activity, through SuperFragment's getBaseActivity, to
 * go to the next step. Subclasses reuse the whole view and replace only getSentence.
 */
package pt.wm.wordgrid.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import pt.wm.wordgrid.R;
import pt.wm.wordgrid.classes.App;

/**
 * Second tutorial step: the letter points and the bonus letters that multiply a word's score.
 */
public class TutorialStep2Fragment extends SuperFragment implements View.OnClickListener {

    public TutorialStep2Fragment() {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater lf, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = lf.inflate(R.layout.fragment_tutorial_2, container, false);

        ((TextView) rootView.findViewById(R.id.tutorialSentence)).setText(App.getLocalizedString(getSentence()));
        ((TextView) rootView.findViewById(R.id.continueButton)).setText(App.getLocalizedString(R.string.continueToGame));
        // The fragment is the button's listener, so the tap arrives in onClick below.
        rootView.findViewById(R.id.continueButton).setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onClick(View view) {
        if (view != null && view.getId() == R.id.continueButton) {
            // Whatever comes next is up to the host's goToNextStep; the fragment does not know the
            // step order.
            getBaseActivity().goToNextStep();
        }
    }

    /**
     * The step's sentence; step 3 shows its own on the same layout.
     */
    protected int getSentence() {
        return R.string.tutorialBonusLetters;
    }

    /**
     * Get the identification tag of this fragment.
     *
     * @return Identification <code>String</code> of this fragment.
     */
    public static String getNameTag() {
        // Static methods are not overridden, so TutorialStep3Fragment declares its own getNameTag
        // that hides this one.
        return "tutorial_step_2_fragment";
    }
}
