/*
 * Header labeled with the yourTurn string; it passes 0 to Section and is colored with greenHeader.
 */
package pt.wm.wordgrid.ui.adapters.list;

import pt.wm.wordgrid.R;
import pt.wm.wordgrid.classes.App;

public class SectionYourTurn extends Section
{
    public SectionYourTurn () { super(0); }
    public String getText() { return App.getLocalizedString(R.string.yourTurn); }
    public int getBackgroundColor() { return App.getContext().getResources().getColor(R.color.greenHeader); }
}
