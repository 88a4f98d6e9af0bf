/*
 * Fills one found-word row from a Game.WordWithScore. The class serves both the single-player and
 * the multiplayer layout, so the opponent's column is looked up and filled only when the layout
 * has it.
 */
package pt.wm.wordgrid.ui.views.finalscreen;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import pt.wm.wordgrid.R;
import pt.wm.wordgrid.objects.Game;

/**
 * A row of the found words: the word and its points; the multiplayer row also shows the
 * opponent's points for it.
 */
public class ItemFoundWord extends LinearLayout
{
    public ItemFoundWord(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setWordWithScore(Game.WordWithScore wordWithScore)
    {
        ((TextView) findViewById(R.id.wordTextView)).setText(wordWithScore.word);
        ((TextView) findViewById(R.id.wordScoreTextView)).setText("" + wordWithScore.score);

        // Only item_words_found, the multiplayer row, has the opponent's column.
        TextView scorePlayer2TextView = findViewById(R.id.wordScorePlayer2TextView);

        if (scorePlayer2TextView != null)
        {
            scorePlayer2TextView.setText("" + wordWithScore.scorePlayer2);
        }
    }
}
