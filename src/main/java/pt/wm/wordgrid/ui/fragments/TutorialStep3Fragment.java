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
 * Third tutorial step: the power-ups and the coins they cost.
 */
public class TutorialStep3Fragment extends SuperFragment implements View.OnClickListener {

    public TutorialStep3Fragment() {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater lf, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = lf.inflate(R.layout.fragment_tutorial_3, container, false);

        ((TextView) rootView.findViewById(R.id.tutorialSentence)).setText(App.getLocalizedString(R.string.tutorialPowerUps));
        ((TextView) rootView.findViewById(R.id.continueButton)).setText(App.getLocalizedString(R.string.continueToGame));
        rootView.findViewById(R.id.continueButton).setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onClick(View view) {
        if (view != null && view.getId() == R.id.continueButton) {
            getBaseActivity().goToNextStep();
        }
    }

    /**
     * Get the identification tag of this fragment.
     *
     * @return Identification <code>String</code> of this fragment.
     */
    public static String getNameTag() {
        return "tutorial_step_3_fragment";
    }
}
