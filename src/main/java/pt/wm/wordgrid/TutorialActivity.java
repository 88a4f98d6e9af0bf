/*
 * Runs a three-step tutorial. onCreate clears the first-run flag, sets the title and the close
 * listener, and then calls goToNextStep to show step 1. Each call to goToNextStep moves one step
 * forward and shows that step's fragment in the container, with a step label such as "2/3". A call
 * made after step 3 finishes the activity.
 */
package pt.wm.wordgrid;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import pt.wm.wordgrid.classes.App;
import pt.wm.wordgrid.classes.SuperActivity;
import pt.wm.wordgrid.ui.fragments.SuperFragment;
import pt.wm.wordgrid.ui.fragments.TutorialStep1Fragment;
import pt.wm.wordgrid.ui.fragments.TutorialStep2Fragment;
import pt.wm.wordgrid.ui.fragments.TutorialStep3Fragment;
import pt.wm.wordgrid.utils.PreferencesManager;

public class TutorialActivity extends SuperActivity {

    // --
    // -- LIFECYCLE
    // --

    int _currentStep = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        // Remove first run flag
        if (PreferencesManager.getSavedValue("preferences_general_first_run_2", true)) {
            // Writes false only while the flag is still true, so later launches skip the write.
            PreferencesManager.saveValue("preferences_general_first_run_2", false);
        }

        buildUI();
        setListeners();

        // Go to first step
        goToNextStep();
    }

    private void buildUI() {

        ((TextView) findViewById(R.id.titleTextView)).setText(App.getLocalizedString(R.string.howToPlay));
    }


    // --
    // -- INTERFACE
    // --

    @Override
    public void onClick(View v) {
        if (v == null) return;

        if (v.getId() == R.id.closeImageView) {
            doButtonClose();
        }
    }

    /**
     * Increments first and then decides. With _currentStep 0 the call shows step 1, 1 shows step
     * 2, 2 shows step 3, and 3 becomes 4 and finishes the activity without building a fragment.
     */
    public void goToNextStep() {

        _currentStep++;

        if (_currentStep > 3) {
            finish();
            return;
        }


        SuperFragment fragment = null;
        String name = null;

        switch (_currentStep) {
            case 1:
                fragment = new TutorialStep1Fragment();
                name = TutorialStep1Fragment.getNameTag();
                break;
            case 2:
                fragment = new TutorialStep2Fragment();
                name = TutorialStep2Fragment.getNameTag();
                break;
            case 3:
                fragment = new TutorialStep3Fragment();
                name = TutorialStep3Fragment.getNameTag();
                break;
        }

        ((TextView) findViewById(R.id.stepLabelTextView)).setText(String.valueOf(_currentStep) + "/3");

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // The container is empty for step 1, so that fragment is added. Steps 2 and 3 replace the
        // current fragment and slide in from the right.
        if (_currentStep == 1) {
            transaction.add(R.id.tutorialFragmentContainerFrameLayout, fragment, name);
        }
        else {
            transaction.setCustomAnimations(R.anim.fragment_slide_in_right, R.anim.fragment_slide_out_left);
            transaction.replace(R.id.tutorialFragmentContainerFrameLayout, fragment, name);
        }
        transaction.commit();
    }


    // --
    // -- CLASS
    // --

    private void setListeners() {

        findViewById(R.id.closeImageView).setOnClickListener(this);
    }


    // --
    // -- AUXILIARY
    // --

    private void doButtonClose() {
        // Closing skips the remaining steps. The first-run flag was already cleared in onCreate.
        finish();
    }


    /**
     * Only delegates to the superclass.
     */
    @Override
    public void finish() {
        super.finish();
    }
}
