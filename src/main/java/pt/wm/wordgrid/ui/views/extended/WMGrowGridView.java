/*
 * Replaces GridView's own height with the height of every row, so the grid shows all its items
 * without scrolling and can sit inside a scroll view. rowHeight must be set to the item height.
 */
package pt.wm.wordgrid.ui.views.extended;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * GridView that is as tall as all its rows, so it can sit inside a scroll view. rowHeight must be
 * set to the item height before the adapter.
 */
public class WMGrowGridView extends GridView {

	public int rowHeight = 0;

	public WMGrowGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// The column count is known only after the measure above.
		int count = getAdapter() == null ? 0 : getAdapter().getCount();
		// Keeps the division below from using 0 or a negative column count.
		int columns = Math.max(1, getNumColumns());
		// Rounds up. Example: 10 items in 3 columns give 4 rows, and the height is padding plus 4
		// × rowHeight plus 3 × the vertical spacing.
		int rows = (count + columns - 1) / columns;
		setMeasuredDimension(getMeasuredWidth(), getPaddingTop() + getPaddingBottom() + rows * rowHeight + Math.max(0, rows - 1) * getVerticalSpacing());
	}
}
