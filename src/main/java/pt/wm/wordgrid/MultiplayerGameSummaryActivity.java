/*
 * Shows a read-only view of a match taken from GameManager.game: both names and scores, a status
 * line and both players' words. The back button only closes the screen. Nothing is saved or
 * changed. GameManager.game must be set before launch, because it is read with no null check.
 */
package pt.wm.wordgrid;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import pt.wm.wordgrid.classes.App;
import pt.wm.wordgrid.classes.SuperActivity;
import pt.wm.wordgrid.objects.Game;
import pt.wm.wordgrid.ui.adapters.FoundWordAdapter;
import pt.wm.wordgrid.utils.GameManager;
import pt.wm.wordgrid.utils.MediaUtils;
import pt.wm.wordgrid.utils.PreferencesManager;
import pt.wm.wordgrid.utils.Utils;

/**
 * Summary of one match from the list (their turn or finished), read from GameManager.game.
 */
public class MultiplayerGameSummaryActivity extends SuperActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multiplayer_game_summary);

        // The local player is always shown in the playerOne views and the opponent in the
        // playerTwo views. The local player's name is the saved user name when logged in,
        // otherwise the localized "you" string.
        Game game = GameManager.game;

        ((TextView) findViewById(R.id.titleTextView)).setText(App.getLocalizedString(R.string.gameSummary));
        ((TextView) findViewById(R.id.playerOneNameTextView)).setText(PreferencesManager.hasLogin() ? "" + PreferencesManager.getSavedValue("preferences_user_name", "") : App.getLocalizedString(R.string.you));
        ((TextView) findViewById(R.id.playerOneScoreTextView)).setText(Utils.normalizeScoreForDisplay(game.score));
        ((TextView) findViewById(R.id.playerTwoNameTextView)).setText(game.player2Name);
        ((TextView) findViewById(R.id.playerTwoScoreTextView)).setText(Utils.normalizeScoreForDisplay(game.scorePlayer2));
        // Open matches show the days left, finished ones their result.
        ((TextView) findViewById(R.id.challengeStatusTextView)).setText(game.isFinished ? game.getGameStatus() : App.getLocalizedString(R.string.days, "" + game.getNumberOfDaysUntilEnd()));

        ((ListView) findViewById(R.id.wordsFoundListView)).setAdapter(new FoundWordAdapter(this, game.foundWordsWithScore, game.getPlayer2OtherWords(), true));

        // The back button is the only view wired to onClick.
        findViewById(R.id.backButtonImageViewButton).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Other ids and a null view are ignored.
        if (v != null && v.getId() == R.id.backButtonImageViewButton) {
            MediaUtils.playClick();
            finish();
        }
    }
}
