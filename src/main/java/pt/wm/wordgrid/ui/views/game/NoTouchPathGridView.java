/*
 * Draws the word path for the letter board. The grid never consumes touches, so each touch falls
 * through to the views behind it. The owner passes the selected cells in order through
 * setPathViews. dispatchDraw first draws the child cells and then draws one straight segment
 * between each pair of consecutive cells, so the path sits on top of the letters.
 */
package pt.wm.wordgrid.ui.views.game;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

import java.util.ArrayList;

/**
 * The board. It takes no touches, so they reach the window root where the activity follows them,
 * and it draws the path through the selected cells over its children.
 */
public class NoTouchPathGridView extends GridView
{
    ArrayList<ItemGridLetter> _pathViews = new ArrayList<>();
    Paint _pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public NoTouchPathGridView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // The path is white at alpha 160, so the letters stay visible under it, and 12 dp wide.
        // With a density of 2 that is 24 px. Round caps make consecutive segments meet without
        // gaps.
        _pathPaint.setColor(Color.argb(160, 255, 255, 255));
        _pathPaint.setStrokeCap(Paint.Cap.ROUND);
        _pathPaint.setStrokeWidth(12 * getResources().getDisplayMetrics().density);
    }

    public void setPathViews(ArrayList<ItemGridLetter> pathViews)
    {
        // Taking a copy means later changes to the caller's list do not show until the next call.
        _pathViews = new ArrayList<>(pathViews);
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        return false;
    }

    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        super.dispatchDraw(canvas);

        // Starting at index 1 means an empty list or a single cell draws nothing.
        for (int i = 1; i < _pathViews.size(); i++)
        {
            ItemGridLetter from = _pathViews.get(i - 1);
            ItemGridLetter to = _pathViews.get(i);

            // The child's left and top are relative to this grid, so the centres are already in
            // the canvas coordinates used here.
            canvas.drawLine(from.getLeft() + from.getWidth() / 2f, from.getTop() + from.getHeight() / 2f,
                    to.getLeft() + to.getWidth() / 2f, to.getTop() + to.getHeight() / 2f, _pathPaint);
        }
    }
}
