/*
 * Runs the home screen: it sends taps on its buttons to the single-player, multiplayer, store,
 * ranking, profile and settings screens, and refreshes the localized labels and the player's point
 * total on every resume. Single-player sets the shared game type and the static fields of
 * ChoosePowerUpsActivity before it starts that screen. Multiplayer needs a network connection and
 * a stored login. Without a login, a dialog offers Facebook or anonymous login, and the result
 * comes back through onFacebookLoginResult or onAnonymousLoginResult. These store the login and
 * run the multiplayer button flow again.
 */
package pt.wm.wordgrid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.walkme.wmanalytics.WMAnalyticsManager;

import org.json.JSONObject;

import pt.wm.wordgrid.classes.App;
import pt.wm.wordgrid.classes.SuperActivity;
import pt.wm.wordgrid.objects.Stats;
import pt.wm.wordgrid.ui.dialogs.GeneralDialog;
import pt.wm.wordgrid.ui.dialogs.GenericDialog;
import pt.wm.wordgrid.ui.dialogs.LoginDialog;
import pt.wm.wordgrid.utils.FacebookManager;
import pt.wm.wordgrid.utils.GameManager;
import pt.wm.wordgrid.utils.MediaUtils;
import pt.wm.wordgrid.utils.PreferencesManager;
import pt.wm.wordgrid.utils.TestConnection;
import pt.wm.wordgrid.utils.Utils;

public class HomeActivity extends SuperActivity implements FacebookManager.FacebookLoginDelegate, FacebookManager.AnonymousLoginDelegate {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        setListeners();
        View dailyChallengeTableRow = this.findViewById(R.id.dailyChallengeTableRow);
        // INVISIBLE, unlike GONE, keeps the row's space in the layout, so the other rows do not
        // shift when the row is hidden.
        dailyChallengeTableRow.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Labels and score are refreshed on resume rather than only on create, so values changed
        // while another activity was in front show when the user comes back.
        updateStrings();
        updateUserScore();
    }

    @Override
    public void onClick(View v) {
        // A null view has no id to switch on, so the tap is ignored.
        if (v == null) {
            return;
        }

        // Only the ids registered in setListeners reach here; any other id falls to default and
        // does nothing.
        switch (v.getId()) {
            case R.id.profileImageButton:
                doButtonProfile();
                break;
            case R.id.storeImageButton:
                doButtonStore();
                break;
            case R.id.rankingImageButton:
                doButtonRanking();
                break;
            case R.id.settingsImageButton:
                doButtonSettings();
                break;
            case R.id.playButtonContainerLinearLayout:
                doButtonPlay();
                break;
            case R.id.multiplayerButtonContainerLinearLayout:
                doButtonMultiPlayer();
                break;
            case R.id.dailyChallengeButton:
                doButtonDailyChallenge();
                break;
            default:
                break;
        }
    }

    /*** PRIVATES ***/
    private void setListeners() {
        // Every view registered here routes to onClick, so each id needs a matching case there to
        // have any effect.
        this.findViewById(R.id.playButtonContainerLinearLayout).setOnClickListener(this);
        this.findViewById(R.id.multiplayerButtonContainerLinearLayout).setOnClickListener(this);
        this.findViewById(R.id.dailyChallengeButton).setOnClickListener(this);
        this.findViewById(R.id.storeImageButton).setOnClickListener(this);
        this.findViewById(R.id.rankingImageButton).setOnClickListener(this);
        this.findViewById(R.id.profileImageButton).setOnClickListener(this);
        this.findViewById(R.id.settingsImageButton).setOnClickListener(this);
    }

    /**
     * Text comes from App.getLocalizedString at runtime instead of from the layout, which is why
     * it is reapplied in onResume.
     */
    private void updateStrings() {
        ((TextView) this.findViewById(R.id.playButtonTextView)).setText(App.getLocalizedString(R.string.play));
        ((TextView) this.findViewById(R.id.multiplayerButtonTextView)).setText(App.getLocalizedString(R.string.multiplayer));
        ((TextView) this.findViewById(R.id.dailyChallengeButton)).setText(App.getLocalizedString(R.string.dailyChallenge));
    }

    /**
     * The total from Stats.mainStats is formatted by Utils.normalizeScoreForDisplay and followed
     * by a space and the localized points word; the lint suppression covers this concatenation in
     * setText.
     */
    @SuppressLint("SetTextI18n")
    private void updateUserScore() {
        ((TextView) this.findViewById(R.id.pointsTextView)).setText(Utils.normalizeScoreForDisplay(Stats.mainStats.totalPoints) + " " + App.getLocalizedString(R.string.points));
    }

    /*** BUTTON INTERACTIONS ***/
    private synchronized void doButtonPlay() {
        // The game type is set before startGame so the following screens see a normal
        // single-player game.
        MediaUtils.playClick();
        GameManager.gameType = GameManager.GameType.NORMAL;

        startGame();
    }

    private void doButtonMultiPlayer() {
        MediaUtils.playClick();

        // The connection check runs before the login check, so an offline user only gets an
        // OK-only warning and the return stops any login or navigation.
        if (!TestConnection.test()) {
            new GenericDialog(new GeneralDialog.GeneralDialogInterface() {
                @Override
                public Activity getActivity() {
                    return HomeActivity.this;
                }

                @Override
                public void onClose() {

                }

                @Override
                public void onOptionChosen(int index) {

                }

            }, App.getLocalizedString(R.string.warning), App.getLocalizedString(R.string.errorNeedConnection),
                    App.getLocalizedString(R.string.ok)).show();
            return;
        }

        // With a stored login the user goes straight to MultiplayerActivity. Otherwise, in the
        // login dialog option 0 starts Facebook login and any other index starts anonymous login.
        // Either result arrives asynchronously in the delegate methods below.
        if (PreferencesManager.hasLogin()) {
            GameManager.gameType = GameManager.GameType.MULTIPLAYER;

            Intent intent = new Intent(this, MultiplayerActivity.class);
            startActivity(intent);
        } else {
            new LoginDialog(new GeneralDialog.GeneralDialogInterface() {
                @Override
                public void onOptionChosen(int index) {
                    if (index == 0) {
                        FacebookManager.login(HomeActivity.this);
                    } else {
                        FacebookManager.logInAnonymous(HomeActivity.this);
                    }
                }

                @Override
                public Activity getActivity() {
                    return HomeActivity.this;
                }

                @Override
                public void onClose() {

                }
            }).show();
        }
    }

    private void doButtonDailyChallenge() {
        MediaUtils.playClick();
    }

    private void doButtonStore() {
        MediaUtils.playClick();

        Intent intent = new Intent(this, StoreActivity.class);
        startActivity(intent);
    }

    private void doButtonRanking() {
        MediaUtils.playClick();

        Intent intent = new Intent(this, RankingActivity.class);
        startActivity(intent);
    }

    private void doButtonProfile() {
        MediaUtils.playClick();
        // These static fields are read by ProfileActivity, so they are reset here and a user left
        // from an earlier visit is not carried over.
        ProfileActivity.isSelf = true;
        ProfileActivity.user = null;

        Intent intent = new Intent(this, ProfileActivity.class);
        startActivity(intent);
    }

    private void doButtonSettings() {
        MediaUtils.playClick();

        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
    }

    private void startGame() {
        // ChoosePowerUpsActivity reads these static fields rather than Intent extras, so they must
        // be set before startActivity. previousScreen gets the simple class name, here
        // "HomeActivity".
        ChoosePowerUpsActivity.gameType = ChoosePowerUpsActivity.GameType.SinglePlayer;
        ChoosePowerUpsActivity.player2 = null;
        ChoosePowerUpsActivity.previousScreen = this.getClass().getSimpleName();

        Intent intent = new Intent(this, ChoosePowerUpsActivity.class);
        startActivity(intent);
    }

    /*** DELEGATES ***/
    @Override
    public Activity getActivity() {
        // FacebookManager uses the activity returned here to run its login flows for both delegate
        // interfaces.
        return this;
    }

    @Override
    public void onFacebookLoginResult(boolean success, JSONObject json) {
        // Success needs a response that contains "id". The id (default "-1") and name (default "")
        // are stored, then the multiplayer flow runs again with the stored login. Any other result
        // logs out, records a failed Facebook login for analytics and shows a general error.
        if (success && json != null && json.has("id")) {
            PreferencesManager.login(json.optString("id", "-1"), json.optString("name", ""));
            this.doButtonMultiPlayer();
        } else {
            PreferencesManager.logout(true);
            WMAnalyticsManager.Companion.logLogInWithMethod("Facebook", false, null);

            new GenericDialog(new GeneralDialog.GeneralDialogInterface() {
                @Override
                public Activity getActivity() {
                    return HomeActivity.this;
                }

                @Override
                public void onClose() {

                }

                @Override
                public void onOptionChosen(int index) {

                }

            }, App.getLocalizedString(R.string.warning), App.getLocalizedString(R.string.errorGeneral),
                    App.getLocalizedString(R.string.ok)).show();
        }
    }

    @Override
    public void onAnonymousLoginResult(boolean success, String name) {
        if (success && name != null) {
            // An anonymous login is stored with the fixed id "0" and the returned name. Failure
            // follows the Facebook path, but analytics records the method as "Anonymous".
            PreferencesManager.login("0", name);
            this.doButtonMultiPlayer();
        } else {
            PreferencesManager.logout(true);
            WMAnalyticsManager.Companion.logLogInWithMethod("Anonymous", false, null);

            new GenericDialog(new GeneralDialog.GeneralDialogInterface() {
                @Override
                public Activity getActivity() {
                    return HomeActivity.this;
                }

                @Override
                public void onClose() {

                }

                @Override
                public void onOptionChosen(int index) {

                }

            }, App.getLocalizedString(R.string.warning), App.getLocalizedString(R.string.errorGeneral),
                    App.getLocalizedString(R.string.ok)).show();
        }
    }
}
