/*
 * Base for full-screen modal popups that fade in when shown and fade out before really closing,
 * reporting taps to an optional GeneralDialogInterface delegate. Subclasses build their view in
 * buildLayout, set _rootView and tag clickable containers with INDEX_OPTION values. onClick turns
 * a tagged tap into doButton and the close button into doButtonClose. Both paths, and the back key
 * while cancelable, go through the overridden cancel, which only starts the fade-out. The
 * fade-out's end calls superCancel, which posts delegate.onClose, then onClosing, then the real
 * Dialog.cancel.
 */
package pt.wm.wordgrid.ui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;

import com.walkme.wmanalytics.WMAnalyticsManager;

import pt.wm.wordgrid.R;
import pt.wm.wordgrid.utils.MediaUtils;
import pt.wm.wordgrid.utils.OptAnimationLoader;

public abstract class GeneralDialog extends Dialog implements View.OnClickListener
{
	/*****************************************************************************************
	CONST
	 *****************************************************************************************/

	protected static final int INDEX_OPTION1 = 0;
	/**
	 * Tag values for the second and third buttons; with INDEX_OPTION1 they number a dialog's
	 * buttons 0, 1, 2 as passed to onOptionChosen.
	 */
	protected static final int INDEX_OPTION2 = 1;
	protected static final int INDEX_OPTION3 = 2;

	/*****************************************************************************************
	MEMBERS
	 *****************************************************************************************/
	
	protected AnimationSet		mModalInAnim;
	/**
	 * Fade-out played by cancel; its listener, set in initAnimations, is what finally closes the
	 * dialog, so replacing that listener would leave the dialog open.
	 */
	protected AnimationSet		mModalOutAnim;

	/**
	 * Receives chosen options and the close notice; stays null for dialogs built from a plain
	 * Context, whose taps then only close.
	 */
	GeneralDialogInterface		_delegate;
	/**
	 * View that both animations run on; subclasses set it in buildLayout, and onCreate falls back
	 * to the window content if they don't.
	 */
	protected View		   		_rootView;

	/*****************************************************************************************
	CONSTRUCTORS
	 *****************************************************************************************/

	public GeneralDialog(Context context)
	{
		super(context, R.style.modalDialogStyle);

		// The title feature has to be requested here, before buildLayout calls setContentView in
		// onCreate, because the window refuses feature requests after content is set.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// The back key may close, and it goes through the animated cancel; touches outside never
		// close.
		setCancelable(true);
		setCanceledOnTouchOutside(false);

		initAnimations(context);

		// Runs before the delegate constructors assign _delegate; only the runtime class name is
		// logged, e.g. PauseDialog.
		WMAnalyticsManager.Companion.logScreen(this.getClass().getSimpleName());
	}

	/**
	 * Takes the context from the delegate's activity, so generalDialogInterface must not be null
	 * here.
	 */
	public GeneralDialog(GeneralDialogInterface generalDialogInterface)
	{
		this(generalDialogInterface.getActivity());
		_delegate = generalDialogInterface;
	}

	/**
	 * Prefers the delegate's activity and falls back to context when the delegate or its activity
	 * is null, so a null delegate is allowed.
	 */
	public GeneralDialog(GeneralDialogInterface generalDialogInterface, Context context)
	{
		this(generalDialogInterface != null && generalDialogInterface.getActivity() != null ? generalDialogInterface.getActivity() : context);
		_delegate = generalDialogInterface;
	}

	/*****************************************************************************************
	PROTECTED METHODS
	 *****************************************************************************************/

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		buildLayout();
		// Stretches the window to fill the screen in both directions once the content is in place.
		getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

		if (_rootView == null)
		{
			_rootView = getWindow().getDecorView().findViewById(android.R.id.content);
		}

		// A close button is optional per layout; when present, its taps reach onClick and become
		// doButtonClose.
		if (_rootView.findViewById(R.id.closeImageButton) != null)
		{
			_rootView.findViewById(R.id.closeImageButton).setOnClickListener(this);
		}
	}

	@Override
	public void onStart()
	{
		// Plays the subclass sound, then fades in the root view; RewardDialog hooks the end of
		// this fade to start its own reveal.
		super.onStart();
		playSound();

		if (_rootView != null)
		{
			_rootView.startAnimation(mModalInAnim);
		}
	}
	
	/**
	 * Starts only the fade-out; the dialog stays shown until the animation's end calls
	 * superCancel.
	 */
	@Override
	public void cancel()
	{
		if (_rootView != null)
		{
			_rootView.startAnimation(mModalOutAnim);
		}
	}
	
	/**
	 * Starts the dialog with the sound but without the fade-in; super here is Dialog.onStart, so
	 * the overriding onStart is skipped.
	 */
	protected void onStartNoAnimation()
	{
		super.onStart();
		playSound();
	}

	/**
	 * Performs the actual close on a later pass of the UI thread's queue instead of inside the
	 * animation callback; the delegate hears onClose before onClosing runs and before
	 * Dialog.cancel dismisses.
	 */
	protected void superCancel()
	{
		if (_rootView != null)
		{
			_rootView.post(new Runnable()
			{
				@Override
				public void run()
				{
					if (_delegate != null)
					{
						_delegate.onClose();
					}
					onClosing();
					GeneralDialog.super.cancel();
				}
			});
		}
	}

	/**
	 * Hook for a sound when the dialog starts; empty here.
	 */
	protected void playSound()
	{
	}

	/**
	 * Hook run after the delegate's onClose and just before dismissal; empty here.
	 */
	protected void onClosing()
	{
	}

	/**
	 * Must call setContentView, and should set _rootView and tag each button with an INDEX_OPTION
	 * value.
	 */
	protected abstract void buildLayout();

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			// The close button wins over tags; any other view counts only when its tag is an
			// Integer, so untagged views are ignored here.
			if (view.getId() == R.id.closeImageButton)
			{
				doButtonClose();
			}
            else if (view.getTag() != null && view.getTag() instanceof Integer)
			{
				doButton((Integer) view.getTag());
			}
		}
	}

	/*****************************************************************************************
	PRIVATE METHODS
	 *****************************************************************************************/

	private void initAnimations(Context context)
	{
		// Both casts assume each anim resource has a set at its top level.
		mModalInAnim = (AnimationSet) OptAnimationLoader.loadAnimation(context, R.anim.dialog_modal_fade_in);

		mModalOutAnim = (AnimationSet) OptAnimationLoader.loadAnimation(context, R.anim.dialog_modal_fade_out);
		mModalOutAnim.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				superCancel();
			}
		});
	}

	/**
	 * Reports the index before the fade-out starts, so the second button gives onOptionChosen(1)
	 * at once and onClose when the fade ends.
	 */
	protected void doButton(int index)
	{
		MediaUtils.playClick();

		if (_delegate != null)
		{
			_delegate.onOptionChosen(index);
		}
		cancel();
	}

	/**
	 * The delegate gets onClose once, from superCancel when the fade-out ends.
	 */
	protected void doButtonClose()
	{
		MediaUtils.playClick();

		cancel();
	}

	/*****************************************************************************************
	INTERFACES
	 *****************************************************************************************/

	public interface GeneralDialogInterface
	{
		/**
		 * Receives the INDEX_OPTION tag of the tapped button.
		 */
		void onOptionChosen(int option);
		void onClose();
		/**
		 * Supplies the context the dialog is created in.
		 */
		Activity getActivity();
	}
}
