/*
 * Header labeled with the theirTurn string; it passes 1 to Section and is colored with
 * orangeHeader.
 */
package pt.wm.wordgrid.ui.adapters.list;

import pt.wm.wordgrid.R;
import pt.wm.wordgrid.classes.App;

public class SectionTheirTurn extends Section
{
    public SectionTheirTurn () { super(1); }
    public String getText() { return App.getLocalizedString(R.string.theirTurn); }
    public int getBackgroundColor() { return App.getContext().getResources().getColor(R.color.orangeHeader); }
}
