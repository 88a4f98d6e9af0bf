/*
 * Robolectric tests for the Facebook log-in from the Multiplayer screen, the friends list, the
 * coin store and the reward video, all driven through real activities and dialogs. Each test
 * starts with `LocalServer` reset and the `LoginManager` device account cleared; a test that needs
 * a Facebook account sets one with `setDeviceAccount` before anything opens. Work finishes on
 * background tasks and on the main looper, so every check on it goes through `waitFor`, which
 * advances both. `buySmallPack` and `logInFromMultiplayer` hold the click paths shared by several
 * tests.
 */
package pt.wm.wordgrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.facebook.login.LoginManager;
import com.facebook.share.widget.GameRequestDialog;
import com.parse.LocalServer;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import pt.wm.wordgrid.billing.InAppManager;
import pt.wm.wordgrid.classes.App;
import pt.wm.wordgrid.objects.Achievement;
import pt.wm.wordgrid.objects.Stats;
import pt.wm.wordgrid.utils.AchievementsManager;
import pt.wm.wordgrid.utils.CoinsManager;
import pt.wm.wordgrid.utils.FacebookManager;
import pt.wm.wordgrid.utils.GameManager;
import pt.wm.wordgrid.utils.PreferencesManager;

@RunWith(RobolectricTestRunner.class)
public class FacebookStoreTest {

    @Before
    public void setUp() {
        // Reset here so users, matches and the current user from one test do not leak into the
        // next.
        LocalServer.reset();
        // All-null arguments leave no account on the device, which is what the log-in error test
        // relies on.
        LoginManager.setDeviceAccount(null, null, null, null);
    }

    /** Runs the main looper (and lets background tasks run) until done, for at most 25 s. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of 50 ms real sleep, which gives the 25 s cap; each round also moves
        // the looper clock on 100 ms so posted and delayed callbacks run.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        // Fails the test if the condition never held inside the cap, rather than returning
        // quietly.
        assertTrue(done.getAsBoolean());
    }

    /** An anonymous player taps Multiplayer > Challenge a friend and accepts the Facebook log-in. */
    private ParseUser logInFromMultiplayer() {
        // The anonymous user is created and made current before the screen opens, so the log-in
        // has an existing user to link to.
        ParseUser anonymous = LocalServer.signUpUser();
        LocalServer.setCurrentUser(anonymous);
        PreferencesManager.login("0", "User#1");
        MultiplayerActivity activity = Robolectric.buildActivity(MultiplayerActivity.class).setup().get();
        activity.findViewById(R.id.challengeAFriendButtonContainerLinearLayout).performClick();
        // The latest dialog is the log-in prompt opened by the button above; its main button
        // accepts the log-in.
        ShadowDialog.getLatestDialog().findViewById(R.id.mainButtonContainerLinearLayout).performClick();
        // Returned so the caller can check that this same object, not a new user, ends up holding
        // the Facebook data.
        return anonymous;
    }

    @Test
    public void facebookLogInLinksTheAnonymousUserToTheAccount() throws Exception {
        // An account with ID "100" and empty friend lists, enough for the log-in to succeed.
        LoginManager.setDeviceAccount("100", "Ana Lima", new JSONArray(), new JSONArray());
        ParseUser user = logInFromMultiplayer();

        waitFor(PreferencesManager::hasFacebookLogin);
        // Same instance: the log-in added the Facebook fields to the anonymous user instead of
        // replacing it.
        assertSame(user, ParseUser.getCurrentUser());
        assertEquals("100", user.getString("facebookID"));
        assertEquals("Ana Lima", user.getString("name"));
        assertEquals("Ana Lima", PreferencesManager.getSavedValue("preferences_user_name", ""));
    }

    @Test
    public void facebookLogInWithoutAccountShowsTheError() throws Exception {
        logInFromMultiplayer();
        // Captured so the wait below can tell when a different dialog, the error pop-up, replaces
        // it.
        Dialog loginDialog = ShadowDialog.getLatestDialog();

        waitFor(() -> ShadowDialog.getLatestDialog() != loginDialog);
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.popupMessageTextView);
        assertEquals(App.getLocalizedString(R.string.errorGeneral), message.getText().toString());
        // No account is set in setUp, so the log-in fails and no Facebook log-in is saved.
        assertFalse(PreferencesManager.hasFacebookLogin());
    }

    @Test
    public void friendsListChallengesAPlayerAndInvitesTheOthers() throws Exception {
        // One friend, "200", who plays the game and one invitable friend, "inv-1", so the list
        // should end with exactly two rows.
        LoginManager.setDeviceAccount("100", "Ana Lima",
                new JSONArray("[{\"id\":\"200\",\"name\":\"José Dias\"}]"),
                new JSONArray("[{\"id\":\"inv-1\",\"name\":\"Rui Costa\",\"picture\":{\"data\":{\"url\":\"\"}}}]"));
        // A server user carrying facebookID "200" is what lets the friend "200" be matched to a
        // player.
        ParseUser jose = LocalServer.signUpUser();
        jose.put("facebookID", "200");
        LoginManager.getInstance().logInWithReadPermissions(null, Arrays.asList("public_profile", "user_friends"));
        PreferencesManager.login("100", "Ana Lima");

        ChallengeAFriendActivity activity = Robolectric.buildActivity(ChallengeAFriendActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.challengeAFriendListView);
        // Two rows means both the playing friend and the invitable one have loaded.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);

        SearchView search = activity.findViewById(R.id.friendSearchView);
        // The query is lower case and written without the accent, and the list is still expected
        // to narrow to a single row.
        search.setQuery("jose", false);
        assertEquals(1, list.getAdapter().getCount());
        search.setQuery("", false);

        // Taken after the query is cleared so the adapter holds the full list again.
        ListAdapter adapter = list.getAdapter();
        // Row 1 is the invitable friend: tapping it opens a game request addressed only to
        // "inv-1".
        tapRow(adapter.getView(1, null, list));
        assertEquals(Collections.singletonList("inv-1"), GameRequestDialog.getLastShown().getRecipients());

        // Row 0 is the playing friend: tapping it starts the power-up screen with that user set as
        // player 2 in a Facebook game.
        tapRow(adapter.getView(0, null, list));
        assertEquals(ChoosePowerUpsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertSame(jose, ChoosePowerUpsActivity.player2);
        assertEquals(ChoosePowerUpsActivity.GameType.Facebook, ChoosePowerUpsActivity.gameType);
    }

    @Test
    public void friendsListOpensAgainWhenTheAccountHasNoInvitableFriends() throws Exception {
        // The invitable list is null, not empty, which is the case this test exercises.
        LoginManager.setDeviceAccount("100", "Ana Lima", new JSONArray(), null);
        LoginManager.getInstance().logInWithReadPermissions(null, Arrays.asList("public_profile", "user_friends"));
        PreferencesManager.login("100", "Ana Lima");
        // Nothing is kept from another test's account.
        ChallengeAFriendActivity.friends = null;
        // These names are looked up by reflection, so renaming the fields in `FacebookManager`
        // breaks this test only when it runs.
        for (String list : new String[] { "_userFriends", "_userInvitableFriends", "_userParseFriends" })
            ReflectionHelpers.setStaticField(FacebookManager.class, list, null);

        // Opened twice: the second open runs with whatever the first one left cached and must
        // still produce a list.
        for (int open = 0; open < 2; open++) {
            ListView list = Robolectric.buildActivity(ChallengeAFriendActivity.class).setup().get().findViewById(R.id.challengeAFriendListView);
            waitFor(() -> list.getAdapter() != null);
        }
    }

    private static void tapRow(View row) {
        // The click goes to the row's action label, not to the row itself, since the tests expect
        // that label to act on taps.
        row.findViewById(R.id.friendActionTextView).performClick();
    }

    private StoreActivity buySmallPack() throws InterruptedException {
        // As the app's start (App.doInit) does.
        InAppManager.INSTANCE.init();
        // The store is opened only after the small pack's SKU details have loaded, so its click
        // has a product to buy.
        waitFor(() -> InAppManager.INSTANCE.getSkuDetails(App.getLocalizedString(R.string.inAppSmallCoinPackSKU)) != null);
        StoreActivity activity = Robolectric.buildActivity(StoreActivity.class).setup().get();
        activity.findViewById(R.id.smallCoinPackLinerLayout).performClick();
        // One second of looper time lets the billing callbacks that follow the click run before
        // the caller checks anything.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return activity;
    }

    @Test
    public void unpaidPurchaseChangesNothing() throws Exception {
        // Without `setNextPurchasePaid` the purchase is not paid, so every check below expects the
        // state from before the click.
        int coins = CoinsManager.getCoins();
        StoreActivity activity = buySmallPack();

        assertEquals(coins, CoinsManager.getCoins());
        // The remove-ads row stays visible and no dialog (such as an achievement pop-up) has been
        // shown.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.removeAdsContainerLinearLayout).getVisibility());
        assertFalse(PreferencesManager.IsPremium());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void paidCoinPackAddsCoinsAndRemovesAds() throws Exception {
        Achievement premium = null;
        // Keeps the last achievement of the premium type; the expected total below depends on
        // whether it has been earned already.
        for (Achievement a : AchievementsManager.getAchievements()) {
            if (a.type == AchievementsManager.TYPE_PREMIUM) premium = a;
        }
        // The achievement's pop-up credits its own coins when it is new.
        int coins = CoinsManager.getCoins() + 100 + (Stats.mainStats.achievements.contains(premium.id) ? 0 : premium.coins);
        BillingClient.setNextPurchasePaid();
        StoreActivity activity = buySmallPack();

        waitFor(() -> CoinsManager.getCoins() == coins);
        // A paid pack also makes the player premium, so the remove-ads row is hidden.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.removeAdsContainerLinearLayout).getVisibility());
        assertTrue(PreferencesManager.IsPremium());
        assertTrue(Stats.mainStats.achievements.contains(premium.id));
    }

    @Test
    public void rewardVideoAddsFiveCoins() throws Exception {
        // Brings the balance to zero so the reward shows as exactly 5, whatever earlier tests
        // left.
        CoinsManager.addCoins(-CoinsManager.getCoins());
        GameManager.gameType = GameManager.GameType.NORMAL;
        // Both game-type statics are set because the power-up screen reads them when it is built.
        ChoosePowerUpsActivity.gameType = ChoosePowerUpsActivity.GameType.SinglePlayer;
        ChoosePowerUpsActivity activity = Robolectric.buildActivity(ChoosePowerUpsActivity.class).setup().get();

        activity.findViewById(R.id.moreTimeContainer).performClick();
        // With zero coins, tapping a power-up shows the dialog that offers the video; its video
        // button plays it and credits the reward.
        ShadowDialog.getLatestDialog().findViewById(R.id.videoButtonContainerLinearLayout).performClick();
        waitFor(() -> CoinsManager.getCoins() == 5);
        // The on-screen balance must also be refreshed, not only the stored count.
        assertEquals("5", ((TextView) activity.findViewById(R.id.coinsValueTextView)).getText().toString());
    }
}
