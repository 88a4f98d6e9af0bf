/*
 * Reward popup that turns a game's word count, points and a multiplayer win into coins. It then
 * reveals each non-zero reward row in turn, crediting that row's coins through
 * CoinsManager.addCoins as it finishes fading in. The constructor computes the counts, buildLayout
 * hides empty rows and zeroes the alpha of visible ones, and onStart chains doAnimation onto the
 * end of the base fade-in. Closing stays locked until a timer in doAnimation sets _canClose and
 * re-enables cancel; after that any tap on the content starts the fade-out.
 */
package pt.wm.wordgrid.ui.dialogs;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.widget.TextView;

import pt.wm.wordgrid.R;
import pt.wm.wordgrid.classes.App;
import pt.wm.wordgrid.utils.CoinsManager;

public class RewardDialog extends GeneralDialog
{
	/**
	 * One coin per full 20 words and one per full 200 points; integer division drops the
	 * remainder.
	 */
	private static final int WORDS_PER_COIN = 20;
	private static final int COINS_FOR_WORDS = 1;
	private static final int POINTS_PER_COIN = 200;
	private static final int COINS_FOR_POINTS = 1;
	/**
	 * Flat bonus for a multiplayer win.
	 */
	private static final int COINS_FOR_MULTIPLAYER = 3;

	/**
	 * Running total shown on screen, raised as each row's coins are credited.
	 */
	int _totalCoins = 0;

	int _coinsForWords = 0;
	int _coinsForPoints = 0;
	int _coinsForMultiPlayer = 0;
	/**
	 * Words and points rounded down to the amount actually paid for, e.g. 45 words gives 2 coins
	 * and a shown value of 40.
	 */
	int _valueForWords = 0;
	int _valueForPoints = 0;

	TextView totalCoinsValueTextView;

	/**
	 * Set by the delayed runnable in doAnimation; onClick closes only while this is true.
	 */
	boolean _canClose = false;

	/**
	 * Same arithmetic as the constructor, so callers can skip a dialog that would show nothing: 19
	 * words, 199 points and no win give 0 + 0 + 0, and the method returns false.
	 */
	public static boolean hasCoinsToShow(int words, int points, boolean multiPlayer)
	{
		int coinsForWords = words / WORDS_PER_COIN * COINS_FOR_WORDS;
		int coinsForPoints = points / POINTS_PER_COIN * COINS_FOR_POINTS;
		int coinsForMultiPlayer = multiPlayer ? COINS_FOR_MULTIPLAYER : 0;

		int total = coinsForWords + coinsForPoints + coinsForMultiPlayer;
		return total > 0;
	}

	public RewardDialog(GeneralDialogInterface generalDialogInterface, int words, int points, boolean multiPlayer)
    {
		super(generalDialogInterface);

        // Example: 45 words, 450 points and a win give 2 + 2 + 3 = 7 coins, with shown values 40
        // and 400.
        _coinsForWords = words / WORDS_PER_COIN * COINS_FOR_WORDS;
		_coinsForPoints = points / POINTS_PER_COIN * COINS_FOR_POINTS;
		_coinsForMultiPlayer = multiPlayer ? COINS_FOR_MULTIPLAYER : 0;

		_valueForWords = (_coinsForWords / COINS_FOR_WORDS) * WORDS_PER_COIN;
		_valueForPoints = (_coinsForPoints / COINS_FOR_POINTS) * POINTS_PER_COIN;

		// Not closable during the reveal; doAnimation re-enables both after the last row.
		setCancelable(false);
		setCanceledOnTouchOutside(false);
    }

	@SuppressLint("SetTextI18n")
	@Override
	protected void buildLayout()
	{
		setContentView(R.layout.fragment_popup_rewards);
		setCancelable(false);

		_rootView = getWindow().getDecorView().findViewById(android.R.id.content);

		((TextView) _rootView.findViewById(R.id.popupTitleTextView)).setText(App.getLocalizedString(R.string.reward));
		((TextView) _rootView.findViewById(R.id.winnerTextView)).setText(App.getLocalizedString(R.string.rewardChallengeWinner));

        ((TextView) findViewById(R.id.winnerCoinsValueTextView)).setText("" + _coinsForMultiPlayer);
        ((TextView) findViewById(R.id.wordsCoinsValueTextView)).setText("" + _coinsForWords);
        ((TextView) findViewById(R.id.pointsCoinsValueTextView)).setText("" + _coinsForPoints);

        ((TextView) findViewById(R.id.wordsTextView)).setText(App.getLocalizedString(R.string.rewardWords, "" + _valueForWords));
        ((TextView) findViewById(R.id.pointsTextView)).setText(App.getLocalizedString(R.string.rewardPoints, "" + _valueForPoints));

		totalCoinsValueTextView = (TextView)_rootView.findViewById(R.id.totalCoinsValueTextView);
		totalCoinsValueTextView.setText("0");

		// Rows with no coins are GONE, so doAnimation neither shows them nor waits for them.
		findViewById(R.id.winnerPlaceholderTableRow).setVisibility(_coinsForMultiPlayer > 0 ? View.VISIBLE : View.GONE);
		findViewById(R.id.wordsPlaceholderTableRow).setVisibility(_coinsForWords > 0 ? View.VISIBLE : View.GONE);
		findViewById(R.id.pointsPlaceholderTableRow).setVisibility(_coinsForPoints > 0 ? View.VISIBLE : View.GONE);

		// Runs once after the first layout pass, then zeroes the alpha of the visible rows so they
		// can fade in; removing the listener stops later layouts from hiding them again.
		_rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				_rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

				if (_coinsForMultiPlayer > 0)
				{
					findViewById(R.id.winnerContainerLinearLayout).setAlpha(0);
				}
				if (_coinsForWords > 0)
				{
					findViewById(R.id.wordsContainerLinearLayout).setAlpha(0);
				}
				if (_coinsForPoints > 0)
				{
					findViewById(R.id.pointsContainerLinearLayout).setAlpha(0);
				}
			}
		});

		// Sends any tap on the content to onClick; the root has neither the close button's id nor
		// a tag, so only the override below can act on it.
		_rootView.setOnClickListener(this);
	}

	/**
	 * Writes the running total; each row's animator calls it at most once.
	 */
	@SuppressLint("SetTextI18n")
	synchronized private void updateCoins()
	{
		totalCoinsValueTextView.setText(_totalCoins + "");
	}

	@Override
	public void onStart()
	{
		// Attached before super.onStart starts the fade-in, so the reveal begins when the fade-in
		// ends; this replaces any listener already on mModalInAnim.
		mModalInAnim.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{

			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				doAnimation();
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}
		});

		super.onStart();
	}
	
	@Override
	public void onClick(View v)
	{
		super.onClick(v);

		// Cleared before cancel so that a second tap during the fade-out does not start it again.
		if (_canClose)
		{
			_canClose = false;
			cancel();
		}
	}
	
	/**
	 * Rows start 1000 ms apart and each fades in over 500 ms. With all three rows, winner starts
	 * at 0, words at 1000 and points at 2000, and delay ends at 2500, so closing unlocks as the
	 * last fade finishes. With only words, delay is 1000 and closing unlocks 500 ms after the
	 * fade; with no rows it unlocks at once.
	 */
	private void doAnimation()
	{
		long delay = 0;

		if (_coinsForMultiPlayer > 0)
		{
			final View containerLinearLayout = findViewById(R.id.winnerContainerLinearLayout);
			ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
			animator.setDuration(500);
			animator.setStartDelay(delay);
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
			{
				// Per-animator flag, so coins are credited on one update however many frames pass
				// the 0.9 fraction.
				boolean hasMadeSound = false;
				@Override
				public void onAnimationUpdate(ValueAnimator animation)
				{
					try
					{
						if (!hasMadeSound && animation.getAnimatedFraction() > 0.9f)
						{
							// Add the coins once, at the 90% mark
							hasMadeSound = true;
							CoinsManager.addCoins(_coinsForMultiPlayer);
							_totalCoins += _coinsForMultiPlayer;
							updateCoins();
						}

						// The animated value is the row's alpha, going from 0 to 1.
						containerLinearLayout.setAlpha((Float)animation.getAnimatedValue());
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			});
			animator.start();

			// The next row starts 1000 ms later.
			delay += 1000;
		}

		if (_coinsForWords > 0)
		{
			final View containerLinearLayout = findViewById(R.id.wordsContainerLinearLayout);
			ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
			animator.setDuration(500);
			animator.setStartDelay(delay);
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
			{
				boolean hasMadeSound = false;
				@Override
				public void onAnimationUpdate(ValueAnimator animation)
				{
					try
					{
						if (!hasMadeSound && animation.getAnimatedFraction() > 0.9f)
						{
							// Add the coins once, at the 90% mark
							hasMadeSound = true;
							CoinsManager.addCoins(_coinsForWords);
							_totalCoins += _coinsForWords;
							updateCoins();
						}

						containerLinearLayout.setAlpha((Float)animation.getAnimatedValue());
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}

				}
			});
			animator.start();

			delay += 1000;
		}

		if (_coinsForPoints > 0)
		{
			final View containerLinearLayout = findViewById(R.id.pointsContainerLinearLayout);
			ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
			animator.setDuration(500);
			animator.setStartDelay(delay);
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
			{
				boolean hasMadeSound = false;
				@Override
				public void onAnimationUpdate(ValueAnimator animation)
				{
					try
					{
						if (!hasMadeSound && animation.getAnimatedFraction() > 0.9f)
						{
							// Add the coins once, at the 90% mark
							hasMadeSound = true;
							CoinsManager.addCoins(_coinsForPoints);
							_totalCoins += _coinsForPoints;
							updateCoins();
						}

						containerLinearLayout.setAlpha((Float)animation.getAnimatedValue());
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			});
			animator.start();

			// Points is always the last row, so the unlock waits only for its 500 ms fade.
			delay += 500;
		}

		// This Handler uses the current thread's looper, the UI thread, since doAnimation runs
		// from the fade-in's end callback.
		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				// The back key and outside touches now also close the dialog, both through the
				// animated cancel.
				setCancelable(true);
				setCanceledOnTouchOutside(true);

				_canClose = true;
			}
		}, delay);
	}
}
