/*
 * Shows the settings screen and applies its choices: the sound toggle, the game language picked
 * from eight flag buttons, login or logout, and links to store rating, a feedback email, the
 * tutorial and word adding. onCreate records the short language code at entry, wires the controls
 * to onClick, and refreshView fills the labels, the selected-flag border and the login area from
 * PreferencesManager. A language change sets _shouldCheckGames, and the overridden finish and
 * startActivity then call GameGenerator.checkGames once, but only if the short code now differs
 * from the one recorded at entry. Login goes through FacebookManager, which reports back through
 * onFacebookLoginResult or onAnonymousLoginResult, and isAddWord carries whether that login should
 * continue into the word-adding screen.
 */
package pt.wm.wordgrid;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.parse.ParseUser;
import com.walkme.wmanalytics.WMAnalyticsManager;

import java.util.Locale;

import org.json.JSONObject;

import pt.wm.wordgrid.classes.App;
import pt.wm.wordgrid.classes.SuperActivity;
import pt.wm.wordgrid.game.GameGenerator;
import pt.wm.wordgrid.ui.dialogs.GeneralDialog;
import pt.wm.wordgrid.ui.dialogs.GenericDialog;
import pt.wm.wordgrid.ui.dialogs.GenericTwoButtonDialog;
import pt.wm.wordgrid.ui.dialogs.LoginDialog;
import pt.wm.wordgrid.utils.FacebookManager;
import pt.wm.wordgrid.utils.FileCopy;
import pt.wm.wordgrid.utils.MediaUtils;
import pt.wm.wordgrid.utils.PreferencesManager;
import pt.wm.wordgrid.utils.TestConnection;
import pt.wm.wordgrid.utils.Utils;

public class SettingsActivity extends SuperActivity implements FacebookManager.FacebookLoginDelegate, FacebookManager.AnonymousLoginDelegate {

    /**
     * Set only when login is started from the add-words button, so a successful login result
     * re-enters doButtonAddWords. doButtonLogin clears it, so a plain login does not open the word
     * screen.
     */
    boolean isAddWord = false;
    /**
     * Raised by doButtonLanguage after the stored language changes, and cleared by finish or
     * startActivity once the games check has run.
     */
    boolean _shouldCheckGames = false;
    /**
     * Short language code at the time the screen was created. If the user switches language and
     * then back, the flag is raised but the codes match, so no check runs.
     */
    String _startLanguage = "";

    /**
     * Records the entry language before refreshView runs, so later comparisons measure changes
     * made on this screen only.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        _startLanguage = PreferencesManager.getLanguageShort();

        setListeners();
        refreshView();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The check runs after super.finish(), so it happens on the way out. Resetting the flag first
     * keeps it from running again if finish is called twice.
     */
    @Override
    public void finish() {
        super.finish();

        if (_shouldCheckGames && !_startLanguage.equals(PreferencesManager.getLanguageShort())) {
            _shouldCheckGames = false;
            GameGenerator.checkGames();
        }
    }

    /**
     * Every launch from this screen passes through here, including the store, tutorial,
     * word-factory and email-chooser intents. A pending language change is therefore checked
     * before the user leaves for another screen.
     */
    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);

        if (_shouldCheckGames && !_startLanguage.equals(PreferencesManager.getLanguageShort())) {
            _shouldCheckGames = false;
            GameGenerator.checkGames();
        }
    }

    /**
     * Redraws everything that depends on the stored language or login, which is why
     * doButtonLanguage calls it after saving a new language. Labels come from
     * App.getLocalizedString, so they follow the chosen game language.
     */
    @Override
    public void refreshView() {
        // Labels
        ((TextView) findViewById(R.id.titleTextView)).setText(App.getLocalizedString(R.string.settings));
        ((TextView) findViewById(R.id.soundsButtonTextView)).setText(App.getLocalizedString(R.string.sounds));
        ((TextView) findViewById(R.id.rateButtonTextView)).setText(App.getLocalizedString(R.string.rate));
        ((TextView) findViewById(R.id.languagesLabelTextView)).setText(App.getLocalizedString(R.string.languages));
        ((TextView) findViewById(R.id.suggestionsButtonTextView)).setText(App.getLocalizedString(R.string.suggestions));
        ((TextView) findViewById(R.id.howToPlayButtonTextView)).setText(App.getLocalizedString(R.string.howToPlay));
        ((TextView) findViewById(R.id.addWordsButtonTextView)).setText(App.getLocalizedString(R.string.addWords));

        // Draws the border on the flag of the currently stored language. The old flag's border is
        // cleared separately in doButtonLanguage.
        setSelectedFlag(true);

        updateLoginStatus();

        ((ImageView) findViewById(R.id.soundsButtonIconImageView)).setImageResource(PreferencesManager.canPlaySound() ? R.drawable.icn_sound_on : R.drawable.icn_sound_off);
    }


    /**
     * The name shows when any login exists (hasLogin). The picture and the button label depend
     * only on hasFacebookLogin, so an anonymous login shows its name with the default picture and
     * a login label.
     */
    @Override
    public void updateLoginStatus() {
        ((TextView) findViewById(R.id.playerOneNameTextView)).setText(PreferencesManager.hasLogin() ? "" + PreferencesManager.getSavedValue("preferences_user_name", "") : App.getLocalizedString(R.string.you));
        // Builds the profile-picture URL by putting the stored Facebook id into the placeholder
        // and swapping the type query for a square pixel size. For example, a size of 96 gives
        // "...picture?width=96&height=96".
        if (PreferencesManager.hasFacebookLogin()) {
            final int size = App.getMyResources().getDimensionPixelSize(R.dimen.imageSizeSmallMedium);
            String finalURL = "https://graph.facebook.com/&#NUM#&/picture?type=large".replace("&#NUM#&", PreferencesManager.getFacebookId()).replace("?type=large", "?width=" + size + "&height=" + size);
            // The string returned by FileCopy.downloadInternal, keyed by the same id, is what gets
            // handed to the image loader.
            finalURL = FileCopy.downloadInternal(this, finalURL, PreferencesManager.getFacebookId());

            // Images are sampled down by an integer factor and cached in memory and on disk, so
            // repeated visits reuse the loaded picture.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .build();

            ImageLoader.getInstance().displayImage(finalURL, (ImageView) findViewById(R.id.playerOnePictureImageView), options);
        } else {
            ((ImageView) findViewById(R.id.playerOnePictureImageView)).setImageResource(R.drawable.user_image_default_pattern);
        }

        ((TextView) findViewById(R.id.logoutButton)).setText(App.getLocalizedString(PreferencesManager.hasFacebookLogin() ? R.string.logout : R.string.login));
    }


    /**
     * Every listener set in setListeners lands here. The eight flag ids share one branch and pass
     * their id on, and any unlisted id is ignored.
     */
    @Override
    public void onClick(View v) {
        // Guards against a null view before reading its id.
        if (v == null) return;
        switch (v.getId()) {
            case R.id.backButtonImageViewButton:
                doButtonBack();
                break;
            case R.id.logoutButton:
                doButtonLogin();
                break;
            case R.id.soundsButtonContainerLinearLayout:
                doButtonSound();
                break;
            case R.id.rateButtonContainerLinearLayout:
                doButtonRate();
                break;
            case R.id.brFlagImageView:
            case R.id.deFlagImageView:
            case R.id.enFlagImageView:
            case R.id.esFlagImageView:
            case R.id.frFlagImageView:
            case R.id.itFlagImageView:
            case R.id.ptFlagImageView:
            case R.id.ukFlagImageView:
                doButtonLanguage(v.getId());
                break;
            case R.id.suggestionsButtonContainerLinearLayout:
                doButtonSuggestion();
                break;
            case R.id.howToPlayButtonContainerLinearLayout:
                doButtonHowToPlay();
                break;
            case R.id.addWordsButtonContainerLinearLayout:
                doButtonAddWords();
                break;
            default:
                break;
        }
    }

    /**
     * Registers this activity as the click listener for each control that onClick handles. A
     * control added to onClick also needs a line here, or its clicks never arrive.
     */
    private void setListeners() {
        findViewById(R.id.backButtonImageViewButton).setOnClickListener(this);
        findViewById(R.id.logoutButton).setOnClickListener(this);

        findViewById(R.id.soundsButtonContainerLinearLayout).setOnClickListener(this);
        findViewById(R.id.rateButtonContainerLinearLayout).setOnClickListener(this);

        findViewById(R.id.brFlagImageView).setOnClickListener(this);
        findViewById(R.id.deFlagImageView).setOnClickListener(this);
        findViewById(R.id.esFlagImageView).setOnClickListener(this);
        findViewById(R.id.enFlagImageView).setOnClickListener(this);
        findViewById(R.id.ukFlagImageView).setOnClickListener(this);
        findViewById(R.id.frFlagImageView).setOnClickListener(this);
        findViewById(R.id.itFlagImageView).setOnClickListener(this);
        findViewById(R.id.ptFlagImageView).setOnClickListener(this);

        findViewById(R.id.suggestionsButtonContainerLinearLayout).setOnClickListener(this);
        findViewById(R.id.howToPlayButtonContainerLinearLayout).setOnClickListener(this);

        findViewById(R.id.addWordsButtonContainerLinearLayout).setOnClickListener(this);
    }

    private void doButtonBack() {
        MediaUtils.playClick();

        finish();
    }

    /**
     * Flips the stored sound setting and updates only the sound icon instead of calling
     * refreshView.
     */
    private void doButtonSound() {
        MediaUtils.playClick();

        boolean soundOn = !PreferencesManager.canPlaySound();
        PreferencesManager.setSoundSettings(soundOn);
        ((ImageView) findViewById(R.id.soundsButtonIconImageView)).setImageResource(soundOn ? R.drawable.icn_sound_on : R.drawable.icn_sound_off);
    }

    /**
     * Opens the store page for this app's own package through the overridden startActivity.
     */
    private void doButtonRate() {
        MediaUtils.playClick();

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + this.getPackageName()));
        startActivity(intent);
    }

    /**
     * Builds a feedback email: the subject is the localized app name plus the platform, and the
     * body holds device, app and player details under leading blank lines.
     */
    private void doButtonSuggestion() {
        MediaUtils.playClick();

        String appName = App.getLocalizedString(R.string.app_name);

        String email = "feedback@mail.example";
        String title = appName + " (Android)";

        // The version code and the version name are read separately, and each falls back to "NaN"
        // if the package lookup throws.
        String buildVersion = "NaN";
        try {
            buildVersion = "" + this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }

        String versionName = "NaN";
        try {
            versionName = "" + this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Sends the current Parse user's object id when a login exists, and "-" otherwise.
        String id = PreferencesManager.hasLogin() ? ParseUser.getCurrentUser().getObjectId() : "-";

        // Uses "-" unless the saved user name passes Utils.isEmptyDB as non-empty.
        String userName = "-";
        String tempName = "" + PreferencesManager.getSavedValue("preferences_user_name", "");
        if (!Utils.isEmptyDB(tempName)) {
            userName = tempName;
        }

        String gameLanguage = "" + PreferencesManager.getLanguage();

        String message = "\n\n\n\n\n\n\n\n\n" +
                "App Name: " + App.getLocalizedString(R.string.app_name) + " \n" +
                "Model: " + android.os.Build.MANUFACTURER + " (" + android.os.Build.MODEL + ") \n" +
                "System Version: " + android.os.Build.VERSION.SDK_INT + " \n" +
                "Language: " + Locale.getDefault().getDisplayLanguage() + " \n" +
                "Country: " + getResources().getConfiguration().locale.getDisplayCountry() + " \n" +
                "App Version: " + versionName + " (" + buildVersion + ") \n" +
                "ID: " + id + " \n" +
                "Name: " + userName + " \n" +
                "Game Language: " + gameLanguage + " \n" +
                "Database Version: 7";

        // The send intent is wrapped in a chooser with no title, so the user picks the mail app.
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        emailIntent.putExtra(Intent.EXTRA_TEXT, message);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        emailIntent.setType("vnd.android.cursor.dir/email");
        emailIntent.putExtra("turn_music_off_please", true);
        startActivity(Intent.createChooser(emailIntent, null));
    }

    private void doButtonHowToPlay() {
        MediaUtils.playClick();

        startActivity(new Intent(SettingsActivity.this, TutorialActivity.class));
    }

    /**
     * With a Facebook login, this asks for confirmation and logs out on option 0. Without one, it
     * needs a connection and then starts a Facebook login, whose result arrives in
     * onFacebookLoginResult.
     */
    private void doButtonLogin() {
        MediaUtils.playClick();

        if (PreferencesManager.hasFacebookLogin()) {
            // Logout.
            GenericTwoButtonDialog dialog = new GenericTwoButtonDialog(new GeneralDialog.GeneralDialogInterface() {
                @Override
                public void onOptionChosen(int option) {
                    switch (option) {
                        case 0: // Yes
                            // Only option 0 logs out. Any other option, or closing the dialog,
                            // leaves the login in place.
                            PreferencesManager.logout(false);
                            break;
                    }
                }

                @Override
                public void onClose() {

                }

                @Override
                public Activity getActivity() {
                    return SettingsActivity.this;
                }
            }, App.getLocalizedString(R.string.logout), App.getLocalizedString(R.string.logoutConfirmation), App.getLocalizedString(R.string.yes), App.getLocalizedString(R.string.no));

            dialog.show();
        } else {
            // Login.
            if (!TestConnection.test()) {
                GenericDialog errorDialog = new GenericDialog(new GeneralDialog.GeneralDialogInterface() {
                    @Override
                    public void onOptionChosen(int option) {

                    }

                    @Override
                    public void onClose() {

                    }

                    @Override
                    public Activity getActivity() {
                        return SettingsActivity.this;
                    }
                }, App.getLocalizedString(R.string.warning), App.getLocalizedString(R.string.errorNeedConnection), App.getLocalizedString(R.string.ok));
                errorDialog.show();
            } else {
                // Cleared so that a login started here does not chain into the add-words screen.
                isAddWord = false;
                FacebookManager.login(this);
            }
        }
    }

    /**
     * Opens the word factory directly when a login exists. Otherwise it asks for a login first and
     * remembers, through isAddWord, to come back here after a successful result.
     */
    private void doButtonAddWords() {
        MediaUtils.playClick();

        if (PreferencesManager.hasLogin()) {
            startActivity(new Intent(SettingsActivity.this, WordFactoryActivity.class));
        } else {
            isAddWord = true;
            new LoginDialog(new GeneralDialog.GeneralDialogInterface() {
                @Override
                public void onOptionChosen(int option) {
                    // Option 0 chooses Facebook login, and any other option chooses anonymous
                    // login. Each result returns through its delegate method.
                    switch (option) {
                        case 0:
                            FacebookManager.login(SettingsActivity.this);
                            break;
                        default:
                            FacebookManager.logInAnonymous(SettingsActivity.this);
                            break;
                    }
                }

                @Override
                public void onClose() {

                }

                @Override
                public Activity getActivity() {
                    return SettingsActivity.this;
                }
            }).show();


        }
    }

    /**
     * Maps the tapped flag to a language code, with "en_US" as the fallback for an unmapped id.
     * Nothing is saved or redrawn when the code matches the stored one, ignoring case.
     */
    private void doButtonLanguage(int viewId) {
        MediaUtils.playClick();

        String selectedLanguage = "en_US";

        switch (viewId) {
            case R.id.enFlagImageView:
                selectedLanguage = "en_US";
                break;
            case R.id.ukFlagImageView:
                selectedLanguage = "en_UK";
                break;
            case R.id.brFlagImageView:
                selectedLanguage = "pt_BR";
                break;
            case R.id.esFlagImageView:
                selectedLanguage = "es_ES";
                break;
            case R.id.ptFlagImageView:
                selectedLanguage = "pt_PT";
                break;
            case R.id.frFlagImageView:
                selectedLanguage = "fr_FR";
                break;
            case R.id.itFlagImageView:
                selectedLanguage = "it_IT";
                break;
            case R.id.deFlagImageView:
                selectedLanguage = "de_DE";
                break;
        }

        if (!selectedLanguage.equalsIgnoreCase(PreferencesManager.getLanguage())) {
            // This has to run before setLanguage, because setSelectedFlag finds the flag from the
            // stored language. Run afterwards, it would clear the new flag instead of the old one.
            setSelectedFlag(false);
            PreferencesManager.setLanguage(selectedLanguage);
            refreshView();
            // Marks that the game check is still owed, and finish or startActivity carries it out.
            _shouldCheckGames = true;
        }
    }

    /**
     * Finds the flag view for the stored language and either gives it a transparent background
     * with a stroke in the flag colour (select true) or removes its background (select false).
     */
    private void setSelectedFlag(boolean select) {
        final int defaultStrokeSize = getResources().getDimensionPixelSize(R.dimen.selectedFlagStroke);

        String selectedLanguage = PreferencesManager.getLanguage();
        // Reduces the stored code to a key for the switch below. "en_US" and "en_UK" stay whole,
        // any other "en" code becomes "en", "pt_BR" in any case becomes "br", and anything else
        // keeps the part before the first underscore. For example, "fr_FR" becomes "fr", and
        // "pt_PT" becomes "pt".
        if (!selectedLanguage.equals("en_US") && !selectedLanguage.equals("en_UK")) {
            if (selectedLanguage.startsWith("en")) {
                selectedLanguage = "en";
            } else if (selectedLanguage.equalsIgnoreCase("pt_br")) {
                selectedLanguage = "br";
            } else {
                selectedLanguage = selectedLanguage.split("_")[0];
            }
        }

        // The English flag is the default, so "en_US", "en" and any key not listed below all fall
        // through to it.
        int viewID = R.id.enFlagImageView;

        switch (selectedLanguage) {
            case "en":
                break;
            case "en_UK":
                viewID = R.id.ukFlagImageView;
                break;
            case "br":
                viewID = R.id.brFlagImageView;
                break;
            case "es":
                viewID = R.id.esFlagImageView;
                break;
            case "pt":
                viewID = R.id.ptFlagImageView;
                break;
            case "fr":
                viewID = R.id.frFlagImageView;
                break;
            case "it":
                viewID = R.id.itFlagImageView;
                break;
            case "de":
                viewID = R.id.deFlagImageView;
                break;
        }

        if (select) {
            GradientDrawable sd = new GradientDrawable();
            sd.setColor(0x00000000);
            sd.setStroke(defaultStrokeSize, getResources().getColor(R.color.flagStrokeColor));

            findViewById(viewID).setBackground(sd);
        } else {
            findViewById(viewID).setBackground(null);
        }
    }

    /**
     * Success needs a non-null result that contains an "id". On failure, the stored login is
     * cleared, the failure is logged to analytics, and an error dialog is shown. The login area is
     * redrawn in both cases.
     */
    @Override
    public void onFacebookLoginResult(boolean success, JSONObject object) {
        if (success && object != null && object.has("id")) {
            PreferencesManager.login(object.optString("id", "-1"), object.optString("name", ""));
            // Continues the add-words flow that triggered this login, so that doButtonAddWords
            // checks the login just stored.
            if (isAddWord) {
                doButtonAddWords();
            }
        } else {
            PreferencesManager.logout(true);

            WMAnalyticsManager.Companion.logLogInWithMethod("Facebook", false, null);
            GenericDialog errorDialog = new GenericDialog(new GeneralDialog.GeneralDialogInterface() {
                @Override
                public void onOptionChosen(int option) {

                }

                @Override
                public void onClose() {

                }

                @Override
                public Activity getActivity() {
                    return SettingsActivity.this;
                }
            }, App.getLocalizedString(R.string.warning), App.getLocalizedString(R.string.errorGeneral), App.getLocalizedString(R.string.ok));
            errorDialog.show();
        }
        updateLoginStatus();
    }

    /**
     * Stores the anonymous login under the id "0" with the returned user name, then resumes
     * add-words if that flow started it. On failure, it clears the login, logs to analytics and
     * shows the same error dialog as the Facebook path.
     */
    @Override
    public void onAnonymousLoginResult(boolean success, String userName) {
        if (success && userName != null) {
            PreferencesManager.login("0", userName);
            if (isAddWord) {
                doButtonAddWords();
            }
        } else {
            PreferencesManager.logout(true);

            WMAnalyticsManager.Companion.logLogInWithMethod("Anonymous", false, null);
            GenericDialog errorDialog = new GenericDialog(new GeneralDialog.GeneralDialogInterface() {
                @Override
                public void onOptionChosen(int option) {

                }

                @Override
                public void onClose() {

                }

                @Override
                public Activity getActivity() {
                    return SettingsActivity.this;
                }
            }, App.getLocalizedString(R.string.warning), App.getLocalizedString(R.string.errorGeneral), App.getLocalizedString(R.string.ok));
            errorDialog.show();
        }
    }

    /**
     * Hands this activity to the FacebookManager delegate interfaces.
     */
    @Override
    public Activity getActivity() {
        return this;
    }
}
