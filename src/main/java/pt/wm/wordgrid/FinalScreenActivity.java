/*
 * Shows the result of the game in GameManager.game and records it in onCreate. For a multiplayer
 * game it first writes this player's turn to the match. It then credits Stats, shows a full-screen
 * ad and, when RewardDialog reports coins to show, opens the reward dialog. finishesMatch and
 * isVictory are computed once and passed to saveTurn, Stats.endGame and the reward, so all three
 * agree on whether the match ended and was won. didQuit, set before the screen starts, only
 * chooses the title. The home button returns to the existing HomeActivity.
 */
package pt.wm.wordgrid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseObject;
import com.walkme.wmads.WMAdManager;
import com.walkme.wmads.networks.WMSuperAd;

import java.util.ArrayList;

import pt.wm.wordgrid.classes.App;
import pt.wm.wordgrid.classes.SuperActivity;
import pt.wm.wordgrid.objects.Game;
import pt.wm.wordgrid.objects.History;
import pt.wm.wordgrid.objects.Stats;
import pt.wm.wordgrid.ui.adapters.FoundWordAdapter;
import pt.wm.wordgrid.ui.dialogs.GeneralDialog;
import pt.wm.wordgrid.ui.dialogs.RewardDialog;
import pt.wm.wordgrid.utils.API;
import pt.wm.wordgrid.utils.GameManager;
import pt.wm.wordgrid.utils.MediaUtils;
import pt.wm.wordgrid.utils.Utils;

/**
 * The screen after a game: the score and the words found. Opening it credits the game to the
 * statistics, saves a multiplayer turn and pays the reward.
 */
public class FinalScreenActivity extends SuperActivity implements GeneralDialog.GeneralDialogInterface
{
    /**
     * Set by GameActivity: true when the game was ended from the pause dialog, false when the time
     * ran out.
     */
    public static boolean didQuit = false;

    /**
     * Taken from GameManager.game when the screen is created. saveTurn writes its score and words
     * into its match.
     */
    Game _game;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_final_screen);

        _game = GameManager.game;

        setListeners();
        updateStrings();

        ((TextView)findViewById(R.id.pointsValueTextView)).setText(Utils.normalizeScoreForDisplay(_game.score));
        ((TextView)findViewById(R.id.wordsFoundValueTextView)).setText("" + _game.foundWords.size());

        ((ListView)findViewById(R.id.wordsFoundListView)).setAdapter(new FoundWordAdapter(this, _game.foundWordsWithScore,
                GameManager.isMultiPlayer() ? _game.getPlayer2OtherWords() : new ArrayList<Game.WordWithScore>(), GameManager.isMultiPlayer()));

        // Only the second turn of a match finishes it, and only then is there a winner.
        boolean finishesMatch = GameManager.isMultiPlayer() && !_game.amPlayer1;
        // Example: player 2 scoring 120 against 95 gives true. Player 1, or any single-player
        // game, always gives false whatever the score.
        boolean isVictory = finishesMatch && _game.score > _game.scorePlayer2;

        if (GameManager.isMultiPlayer())
        {
            // saveTurn runs before Stats.endGame, so the match and history are updated whether or
            // not the stats call succeeds.
            saveTurn(finishesMatch);
        }

        // Called for every game. In single player both flags are false, so Stats only adds the
        // score and words.
        Stats.endGame(_game.score, _game.foundWords, finishesMatch, isVictory);

        WMAdManager.Companion.showFullScreenAd(this, WMSuperAd.WMAdsLocation.FullScreenDefault);

        // The check takes the same three values as the dialog, so the dialog opens only when it
        // has coins to show.
        if (RewardDialog.hasCoinsToShow(_game.foundWords.size(), _game.score, isVictory))
        {
            new RewardDialog(this, _game.foundWords.size(), _game.score, isVictory).show();
        }
    }

    @Override
    public void onClick(View v)
    {
        // A null view is ignored, and so is any id other than the home button's.
        if (v == null)
        {
            return;
        }

        switch (v.getId())
        {
            case R.id.homeButtonContainerLinearLayout:
            {
                doButtonHome();

                break;
            }
        }
    }

    private void setListeners()
    {
        findViewById(R.id.homeButtonContainerLinearLayout).setOnClickListener(this);
    }

    private void updateStrings()
    {
        ((TextView)findViewById(R.id.titleTextView)).setText(App.getLocalizedString(didQuit ? R.string.finalScreenGameOver : R.string.finalScreenTimeUp));
        ((TextView)findViewById(R.id.pointsLabelTextView)).setText(App.getLocalizedString(R.string.points));
        ((TextView)findViewById(R.id.wordsFoundLabelTextView)).setText(App.getLocalizedString(R.string.wordsFound));
        ((TextView)findViewById(R.id.homeButtonTextView)).setText(App.getLocalizedString(R.string.finalScreenHome));
    }

    /**
     * Player 1 always plays first. The first turn leaves the match waiting for the other player;
     * the second finishes it and adds it to the players' history.
     */
    private void saveTurn(boolean finishesMatch)
    {
        // The match object is changed in place and then saved at the end of this method.
        ParseObject match = _game.match;

        // Each player writes only their own fields. Player 1 fills player1Points and player1Words,
        // and player 2 fills player2Points and player2Words.
        match.put(_game.amPlayer1 ? "player1Points" : "player2Points", _game.score);
        match.put(_game.amPlayer1 ? "player1Words" : "player2Words", _game.getWordsFoundJSONObject());
        // Player 1's turn sets the status to "waiting" and player 2's turn sets it to "finished".
        match.put("gameStatus", finishesMatch ? "finished" : "waiting");

        // History.updateWithGame needs the history cached for this opponent.
        History history = _game.getHistory();

        // Without a cached history the match is still saved, but the head-to-head totals are not
        // updated.
        if (finishesMatch && history != null)
        {
            history.updateWithGame(_game);
        }

        // Parse's saveEventually queues the save and sends it when a connection is available. The
        // screen does not wait for it.
        match.saveEventually();

        // Raised after every saved turn, finished or not, so API knows the match list no longer
        // matches the server.
        API.shouldUpdateMatches = true;
    }

    private void doButtonHome()
    {
        MediaUtils.playClick();

        Intent intent = new Intent(this, HomeActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings back the HomeActivity already in the task and closes
        // the screens above it, instead of stacking a new home screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);

        finish();
    }

    /**
     * No dialog choice needs handling on this screen, so both GeneralDialog callbacks are empty.
     */
    @Override
    public void onOptionChosen(int option)
    {
    }

    @Override
    public void onClose()
    {
    }

    @Override
    public Activity getActivity()
    {
        // Gives dialogs this activity as their host.
        return this;
    }
}
