/*
 * Checks WordFinder against a brute-force search on a fixed board: the words it finds must be
 * exactly the dictionary words that can be traced, and the positions it gives must follow the
 * expected path.
 */
package pt.wm.wordgrid.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import pt.wm.wordgrid.classes.App;

@RunWith(RobolectricTestRunner.class)
public class WordFinderTest {
    // Cells are numbered row * 4 + col.
    static final char[][] BOARD = { "TOXS".toCharArray(), "OEXX".toCharArray(), "PXXX".toCharArray(), "XXXG".toCharArray() };

    /** Whether word[k..] can be traced from cell on, no cell used twice. */
    static boolean on(String word, int k, int cell, int used) {
        // used is a bitmask with bit n set once cell n is on the path; all sixteen cells fit in an
        // int.
        if (BOARD[cell / 4][cell % 4] != word.charAt(k) || (used & 1 << cell) != 0)
            return false;
        if (k == word.length() - 1)
            return true;
        // Neighbours differ by at most one in both row and column. The cell itself passes that
        // test too, but its used bit makes the recursive call fail.
        for (int next = 0; next < 16; next++)
            if (Math.abs(next / 4 - cell / 4) <= 1 && Math.abs(next % 4 - cell % 4) <= 1 && on(word, k + 1, next, used | 1 << cell))
                return true;
        return false;
    }

    @Test
    public void findsExactlyTheDictionaryWordsOnTheBoard() {
        App.DB();
        ArrayList<String> dictionary = WordFinder.dictionaryForLanguage("en");
        ArrayList<String> expected = new ArrayList<>();
        for (String word : dictionary)
            for (int cell = 0; cell < 16 && word.length() > 1; cell++)
                if (on(word, 0, cell, 0)) {
                    expected.add(word);
                    break;
                }

        ArrayList<String> found = WordFinder.findWords(BOARD, "en");
        // The lists must be equal in order too, so findWords returns words in the dictionary's
        // order.
        assertEquals(expected, found);
        // POET is the positive case: P8, O4, E5 and T0 are each adjacent to the next.
        assertTrue(found.contains("POET"));
        // TOT needs the only T twice; the G is no neighbour of an O.
        assertTrue(dictionary.contains("TOT") && dictionary.contains("TOG"));
        assertFalse(found.contains("TOT"));
        assertFalse(found.contains("TOG"));
    }

    @Test
    public void positionsFollowTheWordsPath() {
        // The O right of the T leads to no P, so the path turns back to the O below it.
        assertArrayEquals(new int[] { 0, 4, 8 }, WordFinder.getPositionsForWord("TOP", BOARD));
        // The path goes P at 8, up to O at 4, right to E at 5, then diagonally to T at 0.
        assertArrayEquals(new int[] { 8, 4, 5, 0 }, WordFinder.getPositionsForWord("POET", BOARD));
        // A word not on the board leaves every position at 0.
        assertArrayEquals(new int[3], WordFinder.getPositionsForWord("TOG", BOARD));
    }
}
