package pt.wm.wordgrid.ui.views.game;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;

/**
 * A power-up button that, once used, drains over the power-up's time: the consumed part is dimmed
 * and the icon shows in the part still left. The Runnable runs once when it is empty.
 */
public class ProgressLinearLayout extends LinearLayout
{
    ValueAnimator _animator;
    Drawable _icon;
    Paint _consumedPaint = new Paint();

    public ProgressLinearLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        _consumedPaint.setColor(Color.argb(128, 0, 0, 0));
    }

    public void startProgressAnimation(long duration, Drawable icon, final Runnable onEnd)
    {
        // A copy, so setting its bounds leaves the button's own image where it is.
        _icon = icon == null ? null : icon.getConstantState().newDrawable().mutate();

        _animator = ValueAnimator.ofFloat(1f, 0f);
        _animator.setDuration(duration);
        _animator.setInterpolator(new LinearInterpolator());
        _animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                invalidate();
            }
        });
        _animator.addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                _animator = null;
                invalidate();

                if (onEnd != null)
                {
                    onEnd.run();
                }
            }
        });
        _animator.start();
    }

    public void pause()
    {
        if (_animator != null)
        {
            _animator.pause();
        }
    }

    public void resume()
    {
        if (_animator != null)
        {
            _animator.resume();
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        super.dispatchDraw(canvas);

        if (_animator == null)
        {
            return;
        }

        float top = getHeight() * (1f - (Float) _animator.getAnimatedValue());
        canvas.drawRect(0, 0, getWidth(), top, _consumedPaint);

        if (_icon != null)
        {
            int size = Math.min(getWidth(), getHeight()) / 2;
            int left = (getWidth() - size) / 2;
            int iconTop = (getHeight() - size) / 2;

            canvas.save();
            canvas.clipRect(0, top, getWidth(), getHeight());
            _icon.setBounds(left, iconTop, left + size, iconTop + size);
            _icon.draw(canvas);
            canvas.restore();
        }
    }
}
