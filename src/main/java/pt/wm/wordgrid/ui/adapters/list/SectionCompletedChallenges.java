/*
 * Header labeled with the challengesCompleted string; it passes 2 to Section and is colored with
 * redHeader.
 */
package pt.wm.wordgrid.ui.adapters.list;

import pt.wm.wordgrid.R;
import pt.wm.wordgrid.classes.App;

public class SectionCompletedChallenges extends Section
{
    public SectionCompletedChallenges () { super(2); }
    public String getText() { return App.getLocalizedString(R.string.challengesCompleted); }
    public int getBackgroundColor() { return App.getContext().getResources().getColor(R.color.redHeader); }
}
