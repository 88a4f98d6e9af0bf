/*
 * Shows a countdown as a dark overlay that grows down from the top of the layout.
 * startProgressAnimation sets the duration, the end callback and a copy of the icon. It then posts
 * the _tick runnable, which reposts itself every TICK_TIME ms and subtracts the real time elapsed
 * from _remaining. pause and resume stop and restart that chain, and neither of them counts the
 * time spent paused. Each tick invalidates the view, and dispatchDraw turns _remaining into the
 * overlay height.
 */
package pt.wm.wordgrid.ui.views.game;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * A power-up button that, once used, drains over the power-up's time: the consumed part is dimmed
 * and the icon shows, over the button's own image, in the part still left. The Runnable runs once
 * when it is empty. The time is counted on the clock, not by an animator, so it lasts the same
 * with animations turned off.
 */
public class ProgressLinearLayout extends LinearLayout
{
    /**
     * The tick period in milliseconds sets only how often the view redraws. Accuracy does not
     * depend on it, because each tick measures the elapsed time itself.
     */
    private static final long TICK_TIME = 50;

    long _duration;
    long _remaining;
    long _lastTick;
    boolean _isRunning = false;
    boolean _isPaused = false;
    Runnable _onEnd;
    Drawable _icon;
    View _iconView;
    Paint _consumedPaint = new Paint();

    final Runnable _tick = new Runnable()
    {
        @Override
        public void run()
        {
            long now = SystemClock.uptimeMillis();
            // The tick subtracts the measured time since the last tick, not TICK_TIME, so late or
            // delayed ticks do not make the countdown drift.
            _remaining -= now - _lastTick;
            _lastTick = now;
            invalidate();

            if (_remaining > 0)
            {
                postDelayed(this, TICK_TIME);
                return;
            }

            // Clearing the flag before onEnd runs stops dispatchDraw from drawing the overlay. It
            // also makes later pause and resume calls do nothing, so onEnd runs only once per
            // start.
            _isRunning = false;

            if (_onEnd != null)
            {
                _onEnd.run();
            }
        }
    };

    public ProgressLinearLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        _consumedPaint.setColor(Color.argb(128, 0, 0, 0));
    }

    public void startProgressAnimation(long duration, Drawable icon, Runnable onEnd)
    {
        // A copy, so setting its bounds leaves the button's own image where it is.
        _icon = icon == null ? null : icon.getConstantState().newDrawable().mutate();
        // The copy is drawn over the button's own image, clear of its label.
        for (int i = 0; i < getChildCount(); i++)
        {
            // The matching ImageView is found by drawable identity with the icon passed in. If no
            // child shows that exact instance, _iconView stays as it was and the icon is not
            // drawn.
            if (getChildAt(i) instanceof ImageView && ((ImageView) getChildAt(i)).getDrawable() == icon)
            {
                _iconView = getChildAt(i);
            }
        }
        // _remaining starts equal to _duration, so at the start the overlay has zero height.
        _duration = duration;
        _remaining = duration;
        _onEnd = onEnd;
        _isRunning = true;
        _isPaused = false;
        // _lastTick must be set before the first tick is posted, so that tick subtracts only the
        // time since this call.
        _lastTick = SystemClock.uptimeMillis();

        postDelayed(_tick, TICK_TIME);
    }

    public void pause()
    {
        if (_isRunning && !_isPaused)
        {
            _isPaused = true;
            removeCallbacks(_tick);
            // The time since the last tick is charged here, before pausing. Otherwise it would be
            // lost, because resume resets _lastTick.
            _remaining -= SystemClock.uptimeMillis() - _lastTick;
        }
    }

    public void resume()
    {
        if (_isRunning && _isPaused)
        {
            _isPaused = false;
            // Resetting _lastTick to now means the time spent paused is never subtracted.
            _lastTick = SystemClock.uptimeMillis();
            postDelayed(_tick, TICK_TIME);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        super.dispatchDraw(canvas);

        if (!_isRunning)
        {
            return;
        }

        // This is the consumed share of the height. For example, with a height of 100, _duration
        // 10000 and _remaining 2500, top is 100 × (1 − 0.25) = 75. The dark rectangle covers rows
        // 0 to 75. Math.max keeps top at the full height when the last tick overshoots below zero.
        float top = getHeight() * (1f - Math.max(0, _remaining) / (float) _duration);
        canvas.drawRect(0, 0, getWidth(), top, _consumedPaint);

        if (_icon != null && _iconView != null)
        {
            canvas.save();
            // The clip limits the icon to the area below top, so the icon shrinks from above as
            // time runs out.
            canvas.clipRect(0, top, getWidth(), getHeight());
            // Bounds are set on every draw, so the icon follows the image view if the layout moves
            // it.
            _icon.setBounds(_iconView.getLeft(), _iconView.getTop(), _iconView.getRight(), _iconView.getBottom());
            _icon.draw(canvas);
            canvas.restore();
        }
    }
}
