/*
 * Shakes a view sideways: one pass moves translationX to +d, -d, +d and back to 0 in sequence. The
 * pass restarts until numOfShakes passes have run, and then the listener is told. Before starting,
 * clipping is turned off up the parent chain so the moved view is not cut off. Setters return this
 * for chaining.
 */
package pt.wm.wordgrid.ui.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;

public class ShakeAnimation extends Animation
{
	/**
	 * Offset in pixels applied to translationX; it is fixed at 20 and has no setter.
	 */
	float shakeDistance;
	int numOfShakes;
	TimeInterpolator interpolator;
	long duration;
	AnimationListener listener;

	int shakeCount = 0;

	public ShakeAnimation(View view)
	{
		this.view = view;
		this.shakeDistance = 20;
		this.numOfShakes = 2;
		this.interpolator = new AccelerateDecelerateInterpolator();
		this.duration = 500;
		this.listener = null;
	}

	public void animate()
	{
		shakeCount = 0;

		// Each of the four steps runs duration / numOfShakes / 2 ms, using integer division. With
		// the defaults, 500 / 2 / 2 gives 125 ms per step, so one pass takes 500 ms and both
		// passes take 1000 ms. numOfShakes must be at least 1, because zero throws in this
		// division.
		long singleAnimDuration = duration / numOfShakes / 2;

		// Small durations round down to 0, for example 3 / 2 / 2, so the step time is clamped to 1
		// ms.
		if (singleAnimDuration == 0)
		{
			singleAnimDuration = 1;
		}

		ObjectAnimator anim0 = ObjectAnimator.ofFloat(view, View.TRANSLATION_X, shakeDistance);
		ObjectAnimator anim1 = ObjectAnimator.ofFloat(view, View.TRANSLATION_X, -shakeDistance);
		ObjectAnimator anim2 = ObjectAnimator.ofFloat(view, View.TRANSLATION_X, shakeDistance);
		ObjectAnimator anim3 = ObjectAnimator.ofFloat(view, View.TRANSLATION_X, 0);

		final AnimatorSet shakeAnimation = new AnimatorSet();
		shakeAnimation.playSequentially(anim0, anim1, anim2, anim3);
		shakeAnimation.setInterpolator(interpolator);
		// On an AnimatorSet this sets the duration of each child, not the total.
		shakeAnimation.setDuration(singleAnimDuration);

		// Let the shake draw outside the bounds of every ancestor
		ViewGroup viewGroup = (ViewGroup) view.getParent();
		// The view must sit in an attached hierarchy whose parents are all ViewGroups, since each
		// parent up to the root is cast.
		ViewGroup rootViewGroup = (ViewGroup) view.getRootView();
		while (!viewGroup.equals(rootViewGroup))
		{
			viewGroup.setClipChildren(false);
			viewGroup = (ViewGroup) viewGroup.getParent();
		}
		// The loop stops at the root without touching it, so the root is handled here.
		rootViewGroup.setClipChildren(false);

		shakeAnimation.addListener(new AnimatorListenerAdapter()
		{
			@Override
			public void onAnimationEnd(Animator animation)
			{
				// Restarts the same set until numOfShakes passes have ended. The count lives on
				// this instance and starts again at each animate().
				shakeCount++;
				if (shakeCount == numOfShakes)
				{
					if (getListener() != null)
						getListener().onAnimationEnd(ShakeAnimation.this);
				}
				else
				{
					shakeAnimation.start();
				}
			}
		});
		shakeAnimation.start();
	}

	public ShakeAnimation setNumOfShakes(int numOfShakes)
	{
		this.numOfShakes = numOfShakes;
		return this;
	}

	public ShakeAnimation setInterpolator(TimeInterpolator interpolator)
	{
		this.interpolator = interpolator;
		return this;
	}

	public ShakeAnimation setDuration(long duration)
	{
		this.duration = duration;
		return this;
	}

	public AnimationListener getListener()
	{
		return listener;
	}

	public ShakeAnimation setListener(AnimationListener listener)
	{
		this.listener = listener;
		return this;
	}
}
