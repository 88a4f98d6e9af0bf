/*
 * Awards and shows achievements. check walks every achievement of the requested types. Any that is
 * not yet in mainStats and whose progress from getProgress has reached its value is recorded in
 * both mainStats and tempStats, marked unlocked and queued. When the player is logged in and
 * online, the award is pushed to the account. showAchievements then drains the queue one dialog at
 * a time, because each dialog's close callback calls it again. When the queue is empty it tells
 * the delegate. The queue, the flags and the delegate are static, so every screen shares them.
 */
package pt.wm.wordgrid.utils;

import android.app.Activity;
import android.content.Context;

import com.parse.ParseUser;

import java.util.ArrayList;

import pt.wm.wordgrid.classes.App;
import pt.wm.wordgrid.objects.Achievement;
import pt.wm.wordgrid.objects.Stats;
import pt.wm.wordgrid.ui.dialogs.AchievementDialog;

/**
 * Awards the achievements whose Value the player's stats have reached and shows them one pop-up
 * at a time. The delegate is told once the last pop-up is closed, or at once when there is none.
 */
public class AchievementsManager {

	/**
	 * Values of the Type column of the Achievement table.
	 */
	public static final int TYPE_POINTS = 1;
	public static final int TYPE_WORDS = 2;
	public static final int TYPE_GAMES = 3;
	public static final int TYPE_COINS = 4;
	public static final int TYPE_MULTIPLAYER_WINS = 5;
	public static final int TYPE_WORDS_SENT = 6;
	public static final int TYPE_LOGIN = 7;
	public static final int TYPE_PREMIUM = 8;

	public interface AchievementManagerDelegate {
		void onAchievementManagerAllPopUpsClosed();
	}

	/**
	 * There is only one delegate at a time; the last screen to call setDelegate receives the
	 * callback.
	 */
	private static AchievementManagerDelegate _delegate;
	private static final ArrayList<Achievement> _achievementsToShow = new ArrayList<>();
	// _isNew marks awards (coins credited by the dialog); a tapped achievement only shows.
	private static boolean _isNew = false, _isSelf = true, _isShowing = false;

	public static void setDelegate(AchievementManagerDelegate delegate) {
		_delegate = delegate;
	}

	public static ArrayList<Achievement> getAchievements() {
		return App.DB().getAchievements();
	}

	public static void checkAchievements(Activity activity) {
		// All eight types are checked here. The narrower methods below check only the one type
		// their event can have changed.
		check(activity, TYPE_POINTS, TYPE_WORDS, TYPE_GAMES, TYPE_COINS, TYPE_MULTIPLAYER_WINS, TYPE_WORDS_SENT, TYPE_LOGIN, TYPE_PREMIUM);
	}

	public static void checkLoginAchievement(Activity activity) {
		check(activity, TYPE_LOGIN);
	}

	/**
	 * Called after a purchase. Every purchase removes the ads, so isPremium is saved first.
	 */
	public static void checkPremiumAchievement(Activity activity, boolean isPremium) {
		if (isPremium)
			PreferencesManager.setIsPremium(true);

		check(activity, TYPE_PREMIUM);
	}

	public static void checkAddWordsAchievements(Activity activity) {
		check(activity, TYPE_WORDS_SENT);
	}

	/**
	 * A tapped achievement shows in the same queue and dialog, but with _isNew false. _isSelf
	 * tells the dialog whether it belongs to the player viewing it.
	 */
	public static void setAchievementToShow(Achievement achievement, boolean isSelf) {
		_isNew = false;
		_isSelf = isSelf;
		_achievementsToShow.add(achievement);
	}

	/**
	 * Shows the queued achievements one after another. With customAnimation each pop-up grows out
	 * of the given centre and size.
	 */
	public static void showAchievements(final Activity activity, final boolean customAnimation, final float x, final float y, final int width, final int height) {
		// Returning here is safe because the open dialog's close callback calls this method again
		// and so picks up anything queued now.
		if (_isShowing)
			return;

		// The delegate is called only when there is nothing left to show, both on the first call
		// with an empty queue and after the last dialog closes.
		if (_achievementsToShow.isEmpty()) {
			if (_delegate != null)
				_delegate.onAchievementManagerAllPopUpsClosed();
			return;
		}

		_isShowing = true;
		AchievementDialog dialog = new AchievementDialog(new AchievementDialog.AchievementDialogDelegate() {
			@Override
			public void onAchievementDialogClose(Context context) {
				_isShowing = false;
				// This re-entry is what chains the pop-ups. The same animation centre and size
				// carry over to every dialog in the chain.
				showAchievements(activity, customAnimation, x, y, width, height);
			}

			@Override
			public void onOptionChosen(int option) {
			}

			@Override
			public void onClose() {
			}

			@Override
			public Activity getActivity() {
				return activity;
			}
		}, _achievementsToShow.remove(0), _isNew, _isSelf, activity);

		if (customAnimation)
			dialog.setCustomAnimation(x, y, width, height);

		dialog.show();
	}

	private static void check(Activity activity, int... types) {
		boolean awarded = false;
		for (Achievement achievement : getAchievements()) {
			// Requiring the id to be absent from mainStats is what stops an achievement from being
			// awarded twice. For example, an achievement of TYPE_POINTS with value 1000 is awarded
			// once totalPoints reaches 1500, and on the next check it is already in the list and
			// skipped.
			if (!Stats.mainStats.achievements.contains(achievement.id) && isOfType(achievement, types) && getProgress(achievement.type) >= achievement.value) {
				Stats.mainStats.achievements.add(achievement.id);
				// tempStats gets the id only once, even if the achievement was already pending
				// there.
				if (!Stats.tempStats.achievements.contains(achievement.id))
					Stats.tempStats.achievements.add(achievement.id);

				achievement.unlocked = true;
				_achievementsToShow.add(achievement);
				awarded = true;
			}
		}

		// A logout clears tempStats, so an award made while logged in goes to the account now, as
		// Stats.endGame sends a game; the next log-in reads it back instead of awarding it again.
		ParseUser user = ParseUser.getCurrentUser();
		// The conditions short-circuit, so increment runs only after an award, with a login, a
		// connection and a current user. Only a true result saves the user, rebuilds mainStats
		// from the account's stats and clears tempStats.
		if (awarded && PreferencesManager.hasLogin() && TestConnection.test() && user != null && Stats.tempStats.increment(user.getParseObject("stats"))) {
			user.saveEventually();
			Stats.mainStats = Stats.initFromParseObject(user.getParseObject("stats"));
			Stats.tempStats.clear();
		}

		// Both stats objects are saved on every check, even when nothing was awarded.
		Stats.mainStats.save(false);
		Stats.tempStats.save(true);

		// These flags mark what check queued as new awards of the player's own before the queue is
		// shown.
		_isNew = true;
		_isSelf = true;
		showAchievements(activity, false, 0, 0, 0, 0);
	}

	private static boolean isOfType(Achievement achievement, int[] types) {
		for (int type : types) {
			if (achievement.type == type)
				return true;
		}
		return false;
	}

	/**
	 * Each type maps to the stat compared with an achievement's value. The login and premium types
	 * give 1 or 0, so they suit a value of 1. Any other type gives 0.
	 */
	private static long getProgress(int type) {
		Stats stats = Stats.mainStats;
		switch (type) {
		case TYPE_POINTS:
			return stats.totalPoints;
		case TYPE_WORDS:
			return stats.totalWordsFound;
		case TYPE_GAMES:
			return stats.totalGames;
		case TYPE_COINS:
			return stats.coinsWon;
		case TYPE_MULTIPLAYER_WINS:
			return stats.multiPlayerWins;
		case TYPE_WORDS_SENT:
			return stats.wordsSentToServer;
		case TYPE_LOGIN:
			return PreferencesManager.hasFacebookLogin() ? 1 : 0;
		case TYPE_PREMIUM:
			return PreferencesManager.IsPremium() ? 1 : 0;
		}
		return 0;
	}
}
