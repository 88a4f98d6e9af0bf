/*
 * Lets the user submit a new word to the server. Filters on the text field uppercase the input,
 * cap it at 11 characters and drop insertions that contain non-letters. doButtonSend then checks
 * the connection and requires 2 to 10 letters. It sends the word with the current Parse user's id,
 * name, email and the short language code on an AsyncTask, and maps the returned code to a message
 * dialog. After a successful send it clears the field and bumps the stats. Closing the result
 * dialog, for which this activity is the GeneralDialogInterface, runs the add-words achievement
 * check once.
 */
package pt.wm.wordgrid;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.ParseUser;

import java.util.regex.Pattern;

import pt.wm.wordgrid.classes.App;
import pt.wm.wordgrid.classes.SuperActivity;
import pt.wm.wordgrid.objects.Stats;
import pt.wm.wordgrid.ui.dialogs.GeneralDialog;
import pt.wm.wordgrid.ui.dialogs.GenericDialog;
import pt.wm.wordgrid.utils.API;
import pt.wm.wordgrid.utils.AchievementsManager;
import pt.wm.wordgrid.utils.MediaUtils;
import pt.wm.wordgrid.utils.PopUp;
import pt.wm.wordgrid.utils.PreferencesManager;
import pt.wm.wordgrid.utils.TestConnection;
import pt.wm.wordgrid.utils.Utils;

/**
 * Implements GeneralDialogInterface so the result dialog's onClose can trigger the deferred
 * achievement check.
 */
public class WordFactoryActivity extends SuperActivity implements GeneralDialog.GeneralDialogInterface {

    // --
    // -- LIFECYCLE
    // --

    boolean _shouldCheckAchievements = false;
    /**
     * Set lazily by getEditText, which also installs its listeners and filters.
     */
    EditText _newWordEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_words);

        setListeners();
        updateString();

		
		// init clouds top
		// -- get screen size
		int height = 0;
		// API 13 and above reads the size through Display.getSize. Older versions fall back to the
		// deprecated getHeight.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			height = size.y;
		} else {
			Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			height = display.getHeight(); // deprecated
		}
		ImageView cloudsView = (ImageView) findViewById(R.id.cloudsImageView);
		// Caps the cloud image at the screen height in pixels.
		cloudsView.setMaxHeight(height);
    }

    @Override
    public void onResume() {
        // Adds nothing beyond the superclass.
        super.onResume();
    }


    // --
    // -- INTERFACE
    // --

    @Override
    public void onClick(View v) {
        if (v == null) return;

        switch(v.getId()) {
            case R.id.backImageButton:
                doButtonBack();
                break;
            case R.id.playButtonContainerLinearLayout:
                doButtonSend();
                break;
        }
    }


    // --
    // -- CLASS
    // --

    private void setListeners() {
        findViewById(R.id.backImageButton).setOnClickListener(this);
        findViewById(R.id.playButtonContainerLinearLayout).setOnClickListener(this);

        // Called for its side effect of installing the field's listeners on the first call.
        getEditText(); // set EditText listeners
    }

    private void updateString() {
        ((TextView) findViewById(R.id.titleTextView)).setText(App.getLocalizedString(R.string.addWords));
        ((TextView) findViewById(R.id.addWordsInstructionsTextView)).setText(App.getLocalizedString(R.string.addWordInstructions));
        ((EditText) findViewById(R.id.newWordEditText)).setHint(App.getLocalizedString(R.string.wordHint));
        ((TextView) findViewById(R.id.boostYourGameTextView)).setText(App.getLocalizedString(R.string.addWordInstructions2));
        ((TextView) findViewById(R.id.sendWordButtonTextView)).setText(App.getLocalizedString(R.string.sendWord));
    }

    private EditText getEditText() {

        // Listeners and filters are installed only on the first call, so repeated calls never
        // stack duplicates.
        if (_newWordEditText == null) {
            _newWordEditText = (EditText) findViewById(R.id.newWordEditText);

            // Listen for send button
            _newWordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_SEND) {
                        doButtonSend();
                    }
                    // Always returns false, so the editor action is reported as not consumed, even
                    // after a send.
                    return false;
                }
            });

            // Input filters
            InputFilter letterFilter = new InputFilter() {
                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    // "[\P{L}]+" matches any character that is not a Unicode letter. If the
                    // inserted text contains one, the whole insertion is dropped and an error is
                    // shown. Returning null keeps the text as typed.
                    if (source != null && Pattern.compile("[\\P{L}]+").matcher(source.toString()).find()) {
                        _newWordEditText.setError(App.getLocalizedString(R.string.errorAddWordInvalidChars));
                        return "";
                    }

                    return null;
                }
            };

            InputFilter lengthFilter = new InputFilter() {
                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    // keep is the room left out of 11 after removing the replaced range. For
                    // example, with 10 characters in the field and "XY" typed at the end, keep is
                    // 11 - (10 - 0) = 1. That is less than 2, so only "X" is inserted. With 11
                    // characters, keep is 0, so nothing is inserted and the error is shown.
                    int keep = 11 - (dest.length() - (dend - dstart));
                    if (keep <= 0) {
                        _newWordEditText.setError(App.getLocalizedString(R.string.errorAddWordLength));
                        return "";
                    }
                    else if (keep >= end - start) {
                        return null; // keep original
                    }
                    else {
                        keep += start;
                        // If the cut would split a surrogate pair, it moves back one character. If
                        // that leaves nothing, the insertion is dropped.
                        if (Character.isHighSurrogate(source.charAt(keep - 1))) {
                            --keep;
                            if (keep == start) {
                                return "";
                            }
                        }
                        return source.subSequence(start, keep);
                    }
                }
            };

            _newWordEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    // do nothing
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // do nothing
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // The filter allows an 11th character, but only 2 to 10 are valid, so reaching
                    // 11 shows the length error. doButtonSend rejects the word.
                    if (s != null && s.length() > 10) {
                        _newWordEditText.setError(App.getLocalizedString(R.string.errorAddWordLength));
                    }
                }
            });

            // Filters run in array order, each on the previous result. Text is uppercased first,
            // then trimmed to length, and the letter check sees only the trimmed text.
            _newWordEditText.setFilters(new InputFilter[] {new InputFilter.AllCaps(), lengthFilter, letterFilter});
        }

        return _newWordEditText;
    }


    // --
    // -- AUXILIARY
    // --

    private void doButtonBack() {
        MediaUtils.playClick();
        finish();
    }

    private void doButtonSend() {
        // Checks the connection before validating. This dialog uses the Activity constructor, so
        // it does not call back into onClose.
        if (!TestConnection.test()) {
            new GenericDialog((Activity) this, App.getLocalizedString(R.string.warning), App.getLocalizedString(R.string.errorNeedConnection), App.getLocalizedString(R.string.ok)).show();
            return;
        }

        // Surrounding spaces are trimmed. An empty word returns without any message.
        String word = getEditText().getText().toString().trim();


        if (Utils.isEmpty(word)) {
            return;
        }
        else {
            // Test length and invalid characters
            String errorMessage = "";
            // Both checks can fail at once, and their messages are then joined by a newline. For
            // example, "1" is too short and is not a letter, so both lines are shown.
            if (word.length() < 2 || word.length() > 10) {
                errorMessage += App.getLocalizedString(R.string.errorAddWordLength);
            }
            if (Pattern.compile("[\\P{L}]+").matcher(word).find() == true) {
                errorMessage += (errorMessage.equals("") ? "" : "\n") + App.getLocalizedString(R.string.errorAddWordInvalidChars);
            }

            if (!errorMessage.equals("")) {
                new GenericDialog((Activity) this, App.getLocalizedString(R.string.warning), errorMessage, App.getLocalizedString(R.string.ok)).show();
                return;
            }
        }


        // Word is already valid and filtered
        PopUp.showProgressDialog(this);

        // Uses the captured word, not the params it is executed with.
        AsyncTask<String, Void, Integer> task = new AsyncTask<String, Void, Integer>() {

            @Override
            protected Integer doInBackground(String... params) {
                try {
                    // A user without an email sends an empty string. Any exception, including one
                    // from reading the current user, returns 0, which is later shown as a general
                    // error.
                    return API.sendWordToServer(word, ParseUser.getCurrentUser().getObjectId(), ParseUser.getCurrentUser().getString("name"), (ParseUser.getCurrentUser().has("email") ? ParseUser.getCurrentUser().getString("email") : ""), PreferencesManager.getLanguageShort());
                }
                catch(Exception e) {
                    e.printStackTrace();
                    return 0;
                }
            }

            @Override
            protected void onPostExecute(Integer result) {
                // The progress dialog is hidden before any result is shown.
                PopUp.hideProgressDialog();

                int msgRes;
                // 1 means the word was sent and 2 means it already exists. Any other value or null
                // shows the general error.
                if (result != null) {
                    switch(result) {
                        case 1:
                            msgRes = R.string.wordSentSuccess;
                            break;
                        case 2:
                            msgRes = R.string.errorAddWordAlreadyExists;
                            break;
                        default:
                            msgRes = R.string.errorGeneral;
                            break;
                    }
                }
                else {
                    msgRes = R.string.errorGeneral;
                }

                // Clear text box if word was sent
                if (result != null && result == 1) {
                    // Clearing the field is wrapped so that an exception from it does not stop the
                    // stats update below.
                    try {
                        getEditText().setText("");
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Both the main and the temporary counters are incremented and then saved.
                    Stats.mainStats.wordsSentToServer++;
                    Stats.tempStats.wordsSentToServer++;

                    Stats.mainStats.save(false);
                    Stats.tempStats.save(true);

                    // The achievement check is deferred until the result dialog is closed, through
                    // onClose.
                    _shouldCheckAchievements = true;
                }

                // The dialog takes this activity as its interface, so closing it calls onClose
                // below.
                new GenericDialog((GeneralDialog.GeneralDialogInterface) WordFactoryActivity.this, "", App.getLocalizedString(msgRes), App.getLocalizedString(R.string.close)).hideCloseButton().show();
            }
        };

        // The thread pool executor lets this task run in parallel with other AsyncTasks instead of
        // queuing serially.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, word);
    }


    // --
    // -- DELEGATE
    // --

    @Override
    public void onClose() {
        // The flag is cleared before the check, so each successful send triggers at most one
        // achievement check.
        if (_shouldCheckAchievements) {

            _shouldCheckAchievements = false;
            AchievementsManager.checkAddWordsAchievements(this);
        }
    }

    @Override
    public void onOptionChosen(int which) {
        // Do nothing
    }

    @Override
    public Activity getActivity() {
        return this;
    }
}
