/*
 * Shows one achievement as a popup: its image, its description, the coin reward, and a grayscale
 * render when it is locked. For a new achievement, the reward shown includes addedCoins, and
 * playing the sound credits those coins once. An optional custom animation grows the content from
 * a given screen point and size to full size and, on cancel, shrinks it back before closing. It
 * can be requested before or after the layout is built. A click on the root view closes the
 * dialog.
 */
package pt.wm.wordgrid.ui.dialogs;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import pt.wm.wordgrid.R;
import pt.wm.wordgrid.objects.Achievement;
import pt.wm.wordgrid.utils.CoinsManager;
import pt.wm.wordgrid.utils.MediaUtils;
import pt.wm.wordgrid.utils.Utils;

public class AchievementDialog extends GeneralDialog
{
	Achievement _achievement;
	Uri _uriToDelete = null;
	/**
	 * _isNew comes from the share flag and drives the reward shown, the sound and the coin credit.
	 * _hasToAnimate defers building the custom animation until the layout exists.
	 * _hasCustomAnimation switches onStart and cancel over to that animation. _didAddCoins makes
	 * sure coins are credited only once.
	 */
	boolean _isNew = true, _hasToAnimate = false, _hasCustomAnimation = false, _didAddCoins = false;

	/**
	 * Start point and start scale of the custom animation, set by setCustomAnimation(x, y, width,
	 * height).
	 */
	float _originalX = 0;
	float _originalY = 0;
	float _initialScaleX = 0;
	float _initialScaleY = 0;

	View _background, _content;
	/**
	 * Built only on the custom animation path and null otherwise.
	 */
	protected AnimatorSet mModalInAnim, mModalOutAnim;

	public AchievementDialog(AchievementDialogDelegate delegate, Achievement achievement, boolean share, boolean takePicture,
	                         Context context)
	{
		super(delegate, context);
		_achievement = achievement;
		// Zero coins become 5 on the passed Achievement object itself, not on a copy.
		if (_achievement.coins == 0)
			_achievement.coins = 5;

		_isNew = share;
	}

	public AchievementDialog setCustomAnimation(float x, float y, int width, int height)
	{
		_originalX = x;
		_originalY = y;

		float widthScreen = Resources.getSystem().getDisplayMetrics().widthPixels;
		float heightScreen = Resources.getSystem().getDisplayMetrics().heightPixels;
		// The start scale is the given size over the screen size; for example, 270 px on a 1080 px
		// wide screen gives 0.25.
		_initialScaleX = width / widthScreen;
		_initialScaleY = height / heightScreen;

		// Before buildLayout has run, _content is null, so building the animation waits and
		// buildLayout finishes it.
		if (_content == null)
			_hasToAnimate = true;
		else
			setCustomAnimation();

		return this;
	}

	private void setCustomAnimation()
	{
		_hasCustomAnimation = true;

		float widthScreen = Resources.getSystem().getDisplayMetrics().widthPixels;
		float heightScreen = Resources.getSystem().getDisplayMetrics().heightPixels;

		// Translation is relative to the centre: the value runs from x to half the screen width,
		// and setX gets the value minus that half. On a 1080 px screen, x = 100 starts at -440 and
		// ends at 0; y works the same way.
		final float finalValueX = widthScreen / 2;
		final float finalValueY = heightScreen / 2;

		mModalInAnim = new AnimatorSet();

		ValueAnimator scaleValueAnimatorIn = ValueAnimator.ofFloat(_initialScaleX, 1);
		scaleValueAnimatorIn.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
		{
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator)
			{
				float value = (float) valueAnimator.getAnimatedValue();
				_content.setScaleX(value);
			}
		});
		ValueAnimator scaleValueAnimatorInY = ValueAnimator.ofFloat(_initialScaleY, 1);
		scaleValueAnimatorInY.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
		{
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator)
			{
				float value = (float) valueAnimator.getAnimatedValue();
				_content.setScaleY(value);
			}
		});

		// Content and background fade in together.
		ValueAnimator alphaValueAnimatorIn = ValueAnimator.ofFloat(0f, 1f);
		alphaValueAnimatorIn.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
		{
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator)
			{
				float value = (float) valueAnimator.getAnimatedValue();
				_content.setAlpha(value);
				_background.setAlpha(value);
			}
		});

		ValueAnimator translateXValueAnimatorIn = ValueAnimator.ofFloat(_originalX, finalValueX);
		translateXValueAnimatorIn.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
		{
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator)
			{
				float value = (float) valueAnimator.getAnimatedValue();
				_content.setX(value - finalValueX);
			}
		});

		ValueAnimator translateYValueAnimatorIn = ValueAnimator.ofFloat(_originalY, finalValueY);
		translateYValueAnimatorIn.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
		{
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator)
			{
				float value = (float) valueAnimator.getAnimatedValue();
				_content.setY(value - finalValueY);
			}
		});

		mModalInAnim.playTogether(alphaValueAnimatorIn, scaleValueAnimatorIn, scaleValueAnimatorInY, translateXValueAnimatorIn, translateYValueAnimatorIn);
		// The in-animation runs 600 ms, linear; the out-animation below runs 400 ms along the same
		// paths reversed.
		mModalInAnim.setDuration(600);
		mModalInAnim.setInterpolator(new LinearInterpolator());

		mModalOutAnim = new AnimatorSet();

		ValueAnimator translateXValueAnimatorOut = ValueAnimator.ofFloat(finalValueX, _originalX);
		translateXValueAnimatorOut.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
		{
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator)
			{
				float value = (float) valueAnimator.getAnimatedValue();
				_content.setX(value - finalValueX);
			}
		});

		ValueAnimator translateYValueAnimatorOut = ValueAnimator.ofFloat(finalValueY, _originalY);
		translateYValueAnimatorOut.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
		{
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator)
			{
				float value = (float) valueAnimator.getAnimatedValue();
				_content.setY(value - finalValueY);
			}
		});

		ValueAnimator scaleValueAnimatorOutX = ValueAnimator.ofFloat(1, _initialScaleX);
		scaleValueAnimatorOutX.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
		{
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator)
			{
				float value = (float) valueAnimator.getAnimatedValue();
				_content.setScaleX(value);
			}
		});

		ValueAnimator scaleValueAnimatorOutY = ValueAnimator.ofFloat(1, _initialScaleY);
		scaleValueAnimatorOutY.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
		{
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator)
			{
				float value = (float) valueAnimator.getAnimatedValue();
				_content.setScaleY(value);
			}
		});

		ValueAnimator alphaValueAnimatorOut = ValueAnimator.ofFloat(1f, 0f);
		alphaValueAnimatorOut.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
		{
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator)
			{
				float value = (float) valueAnimator.getAnimatedValue();
				_content.setAlpha(value);
				_background.setAlpha(value);

			}
		});

		mModalOutAnim.playTogether(scaleValueAnimatorOutX, scaleValueAnimatorOutY, alphaValueAnimatorOut, translateXValueAnimatorOut, translateYValueAnimatorOut);
		mModalOutAnim.setDuration(400);
		mModalOutAnim.setInterpolator(new LinearInterpolator());
		mModalOutAnim.addListener(new Animator.AnimatorListener()
		{
			@Override
			public void onAnimationStart(Animator animator)
			{

			}

			@Override
			public void onAnimationEnd(Animator animator)
			{
				// Closing happens only here, through superCancel(); the custom cancel() itself
				// just starts this set.
				superCancel();
			}

			@Override
			public void onAnimationCancel(Animator animator)
			{

			}

			@Override
			public void onAnimationRepeat(Animator animator)
			{

			}
		});
	}

	@SuppressLint("SetTextI18n")
	@Override
	protected void buildLayout()
	{
		setContentView(R.layout.fragment_popup_achievement);
		// A touch outside the content cancels, and that goes through the overridden cancel().
		setCanceledOnTouchOutside(true);

		_rootView = getWindow().getDecorView().findViewById(android.R.id.content);
		_content = _rootView.findViewById(R.id.popupContentContainerRelativeLayout);
		_background = _rootView.findViewById(R.id.popupBackgroundView);
		if (_achievement != null)
		{

			// Falls back to the launcher icon when getImage returns null. Below this, a new
			// achievement shows base plus added coins; for example, coins 5 and addedCoins 10 give
			// 15, formatted by normalizeScoreForDisplay and prefixed with +.
			if (_achievement.getImage(getContext()) == null)
				((ImageView) _rootView.findViewById(R.id.achievementImageView)).setImageResource(R.mipmap.ic_launcher);
			else
				((ImageView) _rootView.findViewById(R.id.achievementImageView)).setImageDrawable(_achievement.getImage(getContext()));

			((TextView) _rootView.findViewById(R.id.achievementDescriptionTextView)).setText(_achievement.getDescription());

			((TextView) _rootView.findViewById(R.id.coinsWonValueTextView)).setText("+" + Utils.normalizeScoreForDisplay
					(_achievement.coins + (_isNew ? _achievement.addedCoins : 0)));

			_rootView.setOnClickListener(this);

			if (!_achievement.unlocked)
			{
				// Show locked achievements in grayscale
				ColorMatrix matrix = new ColorMatrix();
				// Saturation 0 turns colors to gray, and the result is applied as a hardware layer
				// paint on the first child of the window decor.
				matrix.setSaturation(0f);

				ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
				Paint paint = new Paint();
				paint.setColorFilter(filter);

				ViewGroup root = (ViewGroup) getWindow().getDecorView();
				root.getChildAt(0).setLayerType(View.LAYER_TYPE_HARDWARE, paint);
			}
		}

		// Finishes a custom animation that was requested before _content existed.
		if (_hasToAnimate)
			setCustomAnimation();
	}

	@Override
	protected void playSound()
	{
		// Only new achievements play the sound and credit coins. _didAddCoins keeps repeat calls
		// from crediting twice, and addedCoins is zeroed on the achievement so the extra is not
		// counted again from it.
		if (_isNew)
		{
			MediaUtils.play(MediaUtils.SOUND_TYPE.SoundTypeAchievement);
			if (!_didAddCoins)
			{
				_didAddCoins = true;
				CoinsManager.addCoins(_achievement.coins + _achievement.addedCoins);
				_achievement.addedCoins = 0;
			}
		}
	}

	@Override
	protected void onClosing()
	{
		// The delegate is told once; clearing it makes any later closing call skip the callback.
		if (_delegate != null)
		{
			((AchievementDialogDelegate) _delegate).onAchievementDialogClose(getContext());
			_delegate = null;
		}
	}

	@Override
	public void onStart()
	{
		if (_hasCustomAnimation)
		{
			// With the custom animation, the no-animation start path runs and the in-animation is
			// started instead; _rootView is set in buildLayout.
			super.onStartNoAnimation();
			if (_rootView != null)
			{
				mModalInAnim.start();
			}
		}
		else
		{
			super.onStart();
		}
	}

	@Override
	public void cancel()
	{
		if (_hasCustomAnimation)
		{
			// Deletes the file behind _uriToDelete when one is set; a failure is only printed and
			// closing continues.
			if (_uriToDelete != null)
			{
				try
				{
					File fdelete = new File(_uriToDelete.getPath());
					fdelete.delete();

				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}

			// Closing waits for the out-animation, whose end listener performs it.
			if (_rootView != null)
			{
				mModalOutAnim.start();
			}
		}
		else
		{
			super.cancel();
		}
	}

	@Override
	public void onClick(View v)
	{
		super.onClick(v);

		v.getId();

		// Every click on the root closes through cancel(), animated when the custom animation is
		// set.
		cancel();
	}

	/**
	 * Delegate type this dialog requires; it is told of closing and given the dialog's context.
	 */
	public interface AchievementDialogDelegate extends GeneralDialogInterface
	{
		void onAchievementDialogClose(Context context);
	}
}
