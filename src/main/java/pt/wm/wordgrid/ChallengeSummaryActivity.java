/*
 * Fills a two-column comparison from the History in GameManager.history. The label views get
 * localized text first. The player's figures then go into the playerOne views and the opponent's
 * into the playerTwo views, one row at a time in the same order. Totals, best game and words found
 * pass through Utils.normalizeScoreForDisplay, while names, wins and longest words are set as
 * History returns them. GameManager.history must be set before this screen opens, because onCreate
 * reads it with no null check. The only tap handled is the back button, which closes the screen.
 */
package pt.wm.wordgrid;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import pt.wm.wordgrid.classes.App;
import pt.wm.wordgrid.classes.SuperActivity;
import pt.wm.wordgrid.objects.History;
import pt.wm.wordgrid.utils.GameManager;
import pt.wm.wordgrid.utils.MediaUtils;
import pt.wm.wordgrid.utils.Utils;

/**
 * Head-to-head totals against one opponent, read from GameManager.history.
 */
public class ChallengeSummaryActivity extends SuperActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_challenge_summary);

        // Read once here. The views below are filled only in onCreate, so later changes to the
        // history do not show until the screen is opened again.
        History h = GameManager.history;

        ((TextView) findViewById(R.id.titleTextView)).setText(App.getLocalizedString(R.string.challengeSummary));
        ((TextView) findViewById(R.id.totalLabelTextView)).setText(App.getLocalizedString(R.string.total));
        ((TextView) findViewById(R.id.winsLabelTextView)).setText(App.getLocalizedString(R.string.wins));
        ((TextView) findViewById(R.id.bestGameLabelTextView)).setText(App.getLocalizedString(R.string.bestGame));
        ((TextView) findViewById(R.id.wordsFoundLabelTextView)).setText(App.getLocalizedString(R.string.wordsFound));
        ((TextView) findViewById(R.id.longestWordLabelTextView)).setText(App.getLocalizedString(R.string.longestword));

        ((TextView) findViewById(R.id.playerOneNameTextView)).setText(h.getMyName());
        ((TextView) findViewById(R.id.playerOneTotalTextView)).setText(Utils.normalizeScoreForDisplay(h.getMyTotalPoints()));
        ((TextView) findViewById(R.id.playerOneWinsTextView)).setText(h.getMyVictories());
        ((TextView) findViewById(R.id.playerOneBestGameTextView)).setText(Utils.normalizeScoreForDisplay(h.getMyBestScore()));
        ((TextView) findViewById(R.id.playerOneWordsFoundTextView)).setText(Utils.normalizeScoreForDisplay(h.getMyFoundWords()));
        ((TextView) findViewById(R.id.playerOneLongestWordTextView)).setText(h.getMyLongestWord());

        ((TextView) findViewById(R.id.playerTwoNameTextView)).setText(h.getOpponentName());
        ((TextView) findViewById(R.id.playerTwoTotalTextView)).setText(Utils.normalizeScoreForDisplay(h.getOpponentTotalPoints()));
        ((TextView) findViewById(R.id.playerTwoWinsTextView)).setText(h.getOpponentVictories());
        ((TextView) findViewById(R.id.playerTwoBestGameTextView)).setText(Utils.normalizeScoreForDisplay(h.getOpponentBestScore()));
        ((TextView) findViewById(R.id.playerTwoWordsFoundTextView)).setText(Utils.normalizeScoreForDisplay(h.getOpponentFoundWords()));
        ((TextView) findViewById(R.id.playerTwoLongestWordTextView)).setText(h.getOpponentLongestWord());

        // The activity is its own listener through SuperActivity's View.OnClickListener, so the
        // tap arrives in onClick below.
        findViewById(R.id.backButtonImageViewButton).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The null check and the id test mean that a click from any other view that ends up with
        // this listener does nothing.
        if (v != null && v.getId() == R.id.backButtonImageViewButton) {
            MediaUtils.playClick();
            finish();
        }
    }
}
