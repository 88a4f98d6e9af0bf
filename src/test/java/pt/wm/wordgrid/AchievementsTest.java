/*
 * Drives achievement awarding through the real activities under Robolectric. It covers the profile
 * screen awarding reached achievements once with their coins, the profile grid being built when
 * nothing is awarded, the login achievement surviving a log-out and log-in without a second award,
 * and a ranking row opening another player's profile. The stats and the profile flag are static,
 * so setUp replaces them before every test. closePopUps stands in for the player tapping each
 * pop-up away.
 */
package pt.wm.wordgrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.parse.LocalServer;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.Arrays;
import java.util.HashSet;

import pt.wm.wordgrid.classes.App;
import pt.wm.wordgrid.objects.Stats;
import pt.wm.wordgrid.utils.AchievementsManager;
import pt.wm.wordgrid.utils.CoinsManager;
import pt.wm.wordgrid.utils.PreferencesManager;

@RunWith(RobolectricTestRunner.class)
public class AchievementsTest {

	@Before
	public void setUp() {
		Stats.mainStats = Stats.initFromJSONString("");
		Stats.tempStats = Stats.initFromJSONString("");
		ProfileActivity.isSelf = true;
	}

	private ProfileActivity openProfile() {
		// setup runs the activity through resume. Idling then lets posted work, such as the first
		// pop-up, happen.
		ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		return profile;
	}

	/** Taps every open achievement pop-up away, as the player does; returns how many there were. */
	private int closePopUps() {
		int count = 0;
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The cap of 20 ends the loop if pop-ups never stop coming.
		while (dialog != null && dialog.isShowing() && count < 20) {
			count++;
			dialog.findViewById(android.R.id.content).performClick();
			// Idling two seconds of looper time lets the close run and the next queued pop-up
			// open.
			ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
			Dialog next = ShadowDialog.getLatestDialog();
			// If the same dialog is still the latest and still showing, the tap did nothing, and
			// the loop would spin.
			assertFalse("pop-up did not close", dialog == next && dialog.isShowing());
			dialog = next;
		}
		return count;
	}

	@Test
	public void profileAwardsReachedAchievementsOnceWithTheirCoins() {
		// Reaches the first points row (1000) and the first games row (1), nothing else.
		Stats.mainStats.totalPoints = 1500;
		Stats.mainStats.totalGames = 1;
		int coins = CoinsManager.getCoins();

		ProfileActivity profile = openProfile();
		assertEquals(2, closePopUps());

		// The set comparisons ignore order. The second check reads the copy saved to preferences,
		// which proves the award was persisted and not only held in memory.
		assertEquals(new HashSet<>(Arrays.asList(1, 5)), new HashSet<>(Stats.mainStats.achievements));
		assertEquals(new HashSet<>(Arrays.asList(1, 5)), new HashSet<>(Stats.loadFromPrefs(false).achievements));
		// The two awards together credit 10 coins.
		assertEquals(coins + 10, CoinsManager.getCoins());

		// A second check awards nothing and credits nothing.
		Dialog last = ShadowDialog.getLatestDialog();
		AchievementsManager.checkAchievements(profile);
		ShadowLooper.idleMainLooper();
		// The latest dialog being the same object shows that the second check opened no new
		// pop-up.
		assertTrue(last == ShadowDialog.getLatestDialog());
		assertEquals(2, Stats.mainStats.achievements.size());
		assertEquals(coins + 10, CoinsManager.getCoins());
	}

	@Test
	public void profileBuildsGridWhenThereIsNothingToShow() {
		ProfileActivity profile = openProfile();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

		assertEquals(0, closePopUps());
		// The grid is built only after the manager's delegate call.
		GridView grid = profile.findViewById(R.id.achievementsGridView);
		// The adapter count equals the achievement count, which shows that every achievement gets
		// a cell, locked or not.
		assertEquals(AchievementsManager.getAchievements().size(), grid.getAdapter().getCount());
		assertTrue(Stats.mainStats.achievements.isEmpty());
	}

	@Test
	public void facebookLogInIsAwardedOnceAcrossLogOutAndLogIn() throws Exception {
		LocalServer.reset();
		// A device account lets the login flow finish without a real login screen.
		LoginManager.setDeviceAccount("100", "Ana Lima", new JSONArray(), new JSONArray());
		int coins = CoinsManager.getCoins(), popUps = 0;
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

		for (int round = 0; round < 2; round++) {
			// The button acts as log in while logged out, which is how it is used here.
			settings.findViewById(R.id.logoutButton).performClick();
			// The wait polls up to 500 times, 10 ms apart, because the login completes off the
			// main looper.
			for (int i = 0; i < 500 && !PreferencesManager.hasFacebookLogin(); i++) {
				ShadowLooper.idleMainLooper();
				Thread.sleep(10);
			}
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
			popUps += closePopUps();
			if (round == 0) {
				// The coin count is taken after the first award, so the final check proves that
				// the second log-in credited nothing.
				coins = CoinsManager.getCoins();
				// Settings > Log out > Yes.
				settings.findViewById(R.id.logoutButton).performClick();
				// This confirms the log-out in its dialog, so the next round logs in again.
				ShadowDialog.getLatestDialog().findViewById(R.id.mainButtonContainerLinearLayout).performClick();
				assertFalse(PreferencesManager.hasLogin());
			}
		}

		// Exactly one pop-up across both rounds means the award read back from the account was not
		// made again.
		assertEquals(1, popUps);
		assertEquals(coins, CoinsManager.getCoins());
		assertTrue(Stats.mainStats.achievements.contains(App.DB().getAchievementForType(AchievementsManager.TYPE_LOGIN).id));
	}

	@Test
	public void rankingRowOpensThatPlayersProfileWithTheirStats() throws Exception {
		LocalServer.reset();
		ParseUser ann = LocalServer.signUpUser();
		ann.put("name", "Ann");
		// Points and games of 7000 and 7 give an average of 1000 on the profile.
		ann.getParseObject("stats").put("totalPoints", 7000L);
		ann.getParseObject("stats").put("totalGames", 7L);
		ann.getParseObject("stats").put("longestWordFound", "GRID");
		ParseUser me = LocalServer.signUpUser();
		me.put("name", "Me");
		LocalServer.setCurrentUser(me);
		PreferencesManager.login("0", "Me");

		RankingActivity ranking = Robolectric.buildActivity(RankingActivity.class).setup().get();
		ListView list = ranking.findViewById(R.id.rankingListView);
		// The loop waits up to 1000 × 10 ms for the ranking request to answer and fill the list.
		for (int i = 0; i < 1000 && list.getAdapter() == null; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		// Row 0 is the top of the ranking, the user with 7000 points, and clicking it should hand
		// that user to the delegate.
		list.getAdapter().getView(0, null, list).performClick();

		Intent intent = shadowOf(ranking).getNextStartedActivity();
		// The ranking row clears isSelf, so the profile that opens shows another player.
		assertFalse(ProfileActivity.isSelf);
		ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
		assertEquals("Ann", ((TextView) profile.findViewById(R.id.playerOneNameTextView)).getText().toString());
		assertEquals("7,000", ((TextView) profile.findViewById(R.id.totalPointsTextView)).getText().toString());
		assertEquals("1,000", ((TextView) profile.findViewById(R.id.averagePointsTextView)).getText().toString());
		assertEquals("GRID", ((TextView) profile.findViewById(R.id.longestWordFoundTextView)).getText().toString());
		// Opening another player's profile shows no award pop-ups.
		assertEquals(0, closePopUps());
	}
}
