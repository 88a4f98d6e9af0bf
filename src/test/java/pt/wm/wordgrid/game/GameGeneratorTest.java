package pt.wm.wordgrid.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import pt.wm.wordgrid.classes.App;
import pt.wm.wordgrid.objects.Game;
import pt.wm.wordgrid.objects.Rules;
import pt.wm.wordgrid.utils.PreferencesManager;

@RunWith(RobolectricTestRunner.class)
public class GameGeneratorTest {

    @Test
    public void boardsAreSixteenLettersOfTheLanguagesPoolWithSixVowels() {
        for (String language : PreferencesManager.SUPPORTED_LANGUAGES) {
            Rules rules = App.DB().getRulesForLanguage(language);
            for (int n = 0; n < 20; n++) {
                ArrayList<String> pool = new ArrayList<>();
                for (String letter : rules.board)
                    pool.add(letter.substring(0, 1));
                int vowels = 0;
                for (char[] row : WordFinder.generateBoard(language)) {
                    for (char c : row) {
                        assertTrue(language + " board letter " + c + " drawn beyond its pool", pool.remove("" + c));
                        if (rules.isVowel("" + c))
                            vowels++;
                    }
                }
                assertTrue(language + ": " + vowels + " vowels", vowels >= 6);
            }
        }
    }

    @Test
    public void aStarterBoardComesWithTheDictionaryWordsOnIt() {
        Game game = App.DB().getGameTempForLanguage("de");
        assertEquals("de", game.language);
        WordFinder.dictionaryForLanguage("de");
        assertEquals(WordFinder.findWords(game.board, "de"), game.words);
        assertTrue(game.words.size() >= 200);
    }
}
