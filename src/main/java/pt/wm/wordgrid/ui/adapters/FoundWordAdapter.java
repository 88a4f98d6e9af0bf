/*
 * Lists the words found by two players in one non-interactive list, ordered from highest to lowest
 * score. The constructor merges both word lists into a private list and sorts it once. getView
 * then binds each word to an ItemFoundWord row inflated from the multiplayer or single-player
 * layout.
 */
package pt.wm.wordgrid.ui.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import pt.wm.wordgrid.R;
import pt.wm.wordgrid.objects.Game.WordWithScore;
import pt.wm.wordgrid.ui.views.finalscreen.ItemFoundWord;

public class FoundWordAdapter extends BaseAdapter {
	private final Activity _activity;
	private final ArrayList<WordWithScore> _words;
	private final boolean _isMultiplayer;


	/************************************************************************
	 * Constructors
	 ************************************************************************/
	public FoundWordAdapter(Activity activity, ArrayList<WordWithScore> words1, ArrayList<WordWithScore> words2, boolean isMultiplayer) {
		this._activity = activity;
		_isMultiplayer = isMultiplayer;
		// A new list is filled, so sorting never reorders the two lists passed in.
		_words = new ArrayList<WordWithScore>();
		_words.addAll(words1);
		_words.addAll(words2);
		Collections.sort(_words, new Comparator<WordWithScore>() {

			@Override
			public int compare(WordWithScore lhs, WordWithScore rhs) {
				// Sorts in descending order on scorePlayer2 when it is positive, otherwise on
				// score. Keys 5 (score 5, scorePlayer2 0) and 8 (scorePlayer2 8) put the second
				// word first. Collections.sort is stable, so ties keep words1 ahead of words2.
				return Integer.valueOf(rhs.scorePlayer2 > 0 ? rhs.scorePlayer2 : rhs.score).compareTo(Integer.valueOf(lhs.scorePlayer2 > 0 ? lhs.scorePlayer2 : lhs.score));
			}
		});
	}


	/************************************************************************
	 * Adapter
	 ************************************************************************/
	@Override
	public int getCount() {
		return _words.size();
	}


	@Override
	public WordWithScore getItem(int position) {
		return _words.get(position);
	}


	@Override
	public long getItemId(int position) {
		return position;
	}


	@Override
	public int getItemViewType(int position) {
		return 0;
	}


	@Override
	public int getViewTypeCount() {
		return 1;
	}


	@Override
	public boolean isEnabled(int position) {
		return false;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		WordWithScore word = getItem(position);
		ItemFoundWord view;
		if (convertView == null) {
			view = (ItemFoundWord) _activity.getLayoutInflater().inflate(_isMultiplayer ? R.layout.item_words_found : R.layout.item_words_found_singleplayer, parent, false);
		} else {
			view = (ItemFoundWord) convertView;
		}

		view.setWordWithScore(word);

		// Rows are made inert on every bind, matching isEnabled returning false, so neither the
		// row nor its children take clicks or focus.
		view.setClickable(false);
		view.setFocusable(false);
		view.setFocusableInTouchMode(false);
		view.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		return view;
	}
}
