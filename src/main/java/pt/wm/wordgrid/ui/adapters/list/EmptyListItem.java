/*
 * A list entry with a section number that renders as one blank, transparent view that takes no
 * clicks or focus.
 */
package pt.wm.wordgrid.ui.adapters.list;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.AbsListView;

public class EmptyListItem implements MultiPlayerListItem
{
    View view;
    int section = 0;

    public void setSection(int section) { this.section = section; }
    @Override
    public int getSection() { return section; }

    /**
     * Creates the view on the first call only; later calls return that same view and ignore the
     * context and layout params they pass.
     */
    public View getEmptyView(Context context, AbsListView.LayoutParams layoutParams) {
        if (view == null) {
            view = new View(context);
            view.setLayoutParams(layoutParams);
            view.setBackgroundColor(Color.TRANSPARENT);
            view.setClickable(false);
            view.setFocusable(false);
            view.setFocusableInTouchMode(false);
        }
        return view;
    }
}
