/*
 * Pops a view in by scaling it from zero to full size on both axes at once, making it visible
 * first. The defaults are 500 ms with accelerate-decelerate easing. Setters return this for
 * chaining, and the listener, if one is set, is told of the end.
 */
package pt.wm.wordgrid.ui.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

public class ScaleInAnimation extends Animation
{
	TimeInterpolator interpolator;
	long duration;
	AnimationListener listener;

	public ScaleInAnimation(View view)
	{
		this.view = view;
		this.interpolator = new AccelerateDecelerateInterpolator();
		this.duration = 500;
		this.listener = null;
	}

	public void animate()
	{
		getAnimatorSet().start();
	}

	public AnimatorSet getAnimatorSet()
	{
		// The reset and the show happen when the set is built, not when it starts, so a set that
		// is built but never started leaves the view visible at scale zero.
		view.setScaleX(0);
		view.setScaleY(0);
		view.setVisibility(View.VISIBLE);

		ObjectAnimator scaleAnimationX = ObjectAnimator.ofFloat(view, View.SCALE_X, 1);
		ObjectAnimator scaleAnimationY = ObjectAnimator.ofFloat(view, View.SCALE_Y, 1);

		AnimatorSet animSet = new AnimatorSet();
		animSet.playTogether(scaleAnimationX, scaleAnimationY);
		animSet.setInterpolator(interpolator);
		animSet.setDuration(duration);
		animSet.addListener(new AnimatorListenerAdapter()
		{
			@Override
			public void onAnimationEnd(Animator animation)
			{
				// The listener is read when the set ends, so one set after getAnimatorSet still
				// gets called; interpolator and duration are read when the set is built.
				if (getListener() != null)
					getListener().onAnimationEnd(ScaleInAnimation.this);
			}
		});

		return animSet;
	}

	public ScaleInAnimation setInterpolator(TimeInterpolator interpolator)
	{
		this.interpolator = interpolator;
		return this;
	}

	public ScaleInAnimation setDuration(long duration)
	{
		this.duration = duration;
		return this;
	}

	public AnimationListener getListener()
	{
		return listener;
	}

	public ScaleInAnimation setListener(AnimationListener listener)
	{
		this.listener = listener;
		return this;
	}
}
