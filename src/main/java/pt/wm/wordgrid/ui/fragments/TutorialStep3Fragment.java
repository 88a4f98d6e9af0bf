/*
 * Reuses step 2's layout, continue button and click handling; only the sentence returned by
 * getSentence differs.
 */
package pt.wm.wordgrid.ui.fragments;

import pt.wm.wordgrid.R;

/**
 * Third tutorial step: the power-ups and the coins they cost.
 */
public class TutorialStep3Fragment extends TutorialStep2Fragment {

    public TutorialStep3Fragment() {
    }

    @Override
    protected int getSentence() {
        // Called from the inherited onCreateView, so step 3's sentence appears on the step 2
        // layout.
        return R.string.tutorialPowerUps;
    }

    /**
     * Get the identification tag of this fragment.
     *
     * @return Identification <code>String</code> of this fragment.
     */
    public static String getNameTag() {
        // Hides TutorialStep2Fragment.getNameTag, giving this step its own tag.
        return "tutorial_step_3_fragment";
    }
}
