/*
 * Shows a square letter board as a flat grid and pairs each cell with a WordType bonus. The bonus
 * layout comes from a cell-index map when one is given. Otherwise it comes from a random draw: one
 * free cell per entry of SPECIAL_PROBABILITIES_SPECS, typed by a value picked from that entry's
 * 100-slot table in PROBABILITIES. generateBonusJSONObject runs the same random draw and
 * serialises the cells that are not NORMAL.
 */
package pt.wm.wordgrid.ui.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;
import org.json.JSONStringer;

import pt.wm.wordgrid.R;
import pt.wm.wordgrid.ui.views.game.ItemGridLetter;
import pt.wm.wordgrid.ui.views.game.ItemGridLetter.WordType;

public class GameAdapter extends BaseAdapter {
	// Each spec is a list of {type value, weight out of 100}; one bonus cell is placed per spec
	private static final int[][][] SPECIAL_PROBABILITIES_SPECS = new int[][][] { new int[][] { new int[] { 1, 70 }, new int[] { 2, 30 } }, new int[][] { new int[] { 1, 70 }, new int[] { 2, 30 } }, new int[][] { new int[] { 3, 70 }, new int[] { 4, 30 } } };

	/**
	 * Each row lists a spec's type values, each repeated as many times as its weight, then
	 * shuffled. Picking a uniform random slot reproduces the weights: 70 slots of 1 and 30 of 2
	 * give 1 about 70% of the time.
	 */
	private static final int[][] PROBABILITIES;
	static {
		int[][] rawProbabilities = new int[SPECIAL_PROBABILITIES_SPECS.length][100];
		int specsIndex = 0;
		for (int[][] spec : SPECIAL_PROBABILITIES_SPECS) {
			int i = 0;
			for (int[] specLine : spec) {
				// A spec's weights must total at most 100. A larger total throws
				// ArrayIndexOutOfBoundsException, and a smaller one leaves the trailing slots at
				// 0.
				for (int j = 0; j < specLine[1]; j++) {
					rawProbabilities[specsIndex][i] = specLine[0];
					i++;
				}
			}
			specsIndex++;
		}

		int[][] finalArray = new int[SPECIAL_PROBABILITIES_SPECS.length][100];
		for (int j = 0; j < rawProbabilities.length; j++) {
			int[] l = rawProbabilities[j];
			List<Integer> probabilities = new ArrayList<Integer>();
			for (int k : l) {
				probabilities.add(k);
			}
			Collections.shuffle(probabilities);
			Collections.shuffle(probabilities);

			for (int i = 0; i < probabilities.size(); i++) {
				finalArray[j][i] = probabilities.get(i);
			}
		}

		PROBABILITIES = finalArray;
	}
	private final Activity _activity;
	private char[][] _board;
	private WordType[] _wordType;


	/************************************************************************
	 * Initialization
	 ************************************************************************/
	public GameAdapter(Activity activity, char[][] board, HashMap<Integer, WordType> bonus) {
		_activity = activity;
		_board = board;
		_wordType = generateWordTypeArray(bonus);
	}


	/************************************************************************
	 * Word Types
	 ************************************************************************/
	private static WordType[] generateWordTypeArray(HashMap<Integer, WordType> bonus) {
		// The layout is fixed at 16 cells, and getView indexes it by position, so the board must
		// be at most 4 by 4.
		WordType[] wordTypeArray = new WordType[16];
		int i = 0;
		if (bonus != null) {
			// The bonus mapping already holds the types; unmapped cells are NORMAL
			for (i = 0; i < 4 * 4; i++) {
				wordTypeArray[i] = bonus.containsKey(i) ? bonus.get(i) : WordType.NORMAL;
			}
		} else {
			Random random = new Random();
			// Places one bonus cell per spec, so three cells get a bonus and the other thirteen
			// become NORMAL.
			for (; i < PROBABILITIES.length; i++) {
				while (true) {
					int index = -1;
					// Redraws until it lands on a cell with no type yet, so specs never share a
					// cell. With only three of 16 cells taken, this ends quickly.
					while (index == -1) {
						index = random.nextInt(4 * 4);
						if (wordTypeArray[index] != null) {
							index = -1;
						}
					}
					wordTypeArray[index] = WordType.typeForValue(PROBABILITIES[i][random.nextInt(PROBABILITIES[i].length)]);
					break;
				}
			}

			for (i = 0; i < 4 * 4; i++) {
				if (wordTypeArray[i] == null) {
					wordTypeArray[i] = WordType.NORMAL;
				}
			}
		}

		return wordTypeArray;
	}


	/**
	 * Keys are cell indices as strings, values come from getValue, and NORMAL cells are left out.
	 * Any exception is printed and null is returned, so callers must handle null.
	 */
	public static JSONObject generateBonusJSONObject() {
		try {
			WordType[] wordTypeArray = generateWordTypeArray(null);
			JSONStringer bonusStringJSONObject = new JSONStringer();
			bonusStringJSONObject.object();
			for (int i = 0; i < wordTypeArray.length; i++) {
				if (wordTypeArray[i] != WordType.NORMAL) {
					bonusStringJSONObject.key("" + i);
					bonusStringJSONObject.value(wordTypeArray[i].getValue());
				}
			}
			bonusStringJSONObject.endObject();
			return new JSONObject(bonusStringJSONObject.toString());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}


	/************************************************************************
	 * List Adapter
	 ************************************************************************/
	@Override
	public int getCount() {
		return _board.length * _board.length;
	}


	@Override
	public Character getItem(int position) {
		// Cells are read row by row: on a 4 by 4 board, position 6 is row 1, column 2.
		return _board[position / _board.length][position % _board.length];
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
	public View getView(int position, View convertView, ViewGroup parent) {
		Character character = getItem(position);
		ItemGridLetter view;
		if (convertView == null) {
			view = (ItemGridLetter) _activity.getLayoutInflater().inflate(R.layout.item_grid_letter, parent, false);
		} else {
			view = (ItemGridLetter) convertView;
		}

		view.setCharacter(character, position, _wordType[position]);

		view.setClickable(false);
		view.setFocusable(false);
		view.setFocusableInTouchMode(false);
		view.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		return view;
	}
}
