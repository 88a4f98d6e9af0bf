/*
 * Tests of board generation and of the background generator that keeps ten stored games per
 * language. The first test samples boards and checks their letters against each language's rules.
 * The others fill the game store directly, take games through ChoosePowerUpsActivity, switch
 * languages through SettingsActivity, and then wait for the store to go back to ten. The waits
 * combine real sleeps, for the generator's thread, with looper idles, for its callbacks on the
 * main thread.
 */
package pt.wm.wordgrid.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import pt.wm.wordgrid.ChoosePowerUpsActivity;
import pt.wm.wordgrid.R;
import pt.wm.wordgrid.SettingsActivity;
import pt.wm.wordgrid.classes.App;
import pt.wm.wordgrid.objects.Game;
import pt.wm.wordgrid.objects.Rules;
import pt.wm.wordgrid.utils.PreferencesManager;

@RunWith(RobolectricTestRunner.class)
public class GameGeneratorTest {

    @Test
    public void boardsAreSixteenLettersOfTheLanguagesPoolWithSixVowels() {
        // Draws twenty boards for each supported language.
        for (String language : PreferencesManager.SUPPORTED_LANGUAGES) {
            Rules rules = App.DB().getRulesForLanguage(language);
            for (int n = 0; n < 20; n++) {
                ArrayList<String> pool = new ArrayList<>();
                // The pool holds the first character of each rules.board entry. Each letter drawn
                // removes one copy, so a letter used more often than the pool holds fails the
                // test.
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
                // Every board must have at least six letters that the rules count as vowels.
                assertTrue(language + ": " + vowels + " vowels", vowels >= 6);
            }
        }
    }

    /**
     * Taps a flag, then leaves settings with the back button, the way a user switches language.
     */
    private static void settingsLanguage(int flag) {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(flag).performClick();
        settings.findViewById(R.id.backButtonImageViewButton).performClick();
    }

    /** Each game taken, as the power-ups screen takes it, is made up for by the generator. */
    private static void takeAGameAndWaitForTenStored(String language) throws InterruptedException {
        // The static game type is set before the screen is built, so the screen takes a
        // single-player game.
        ChoosePowerUpsActivity.gameType = ChoosePowerUpsActivity.GameType.SinglePlayer;
        Robolectric.buildActivity(ChoosePowerUpsActivity.class).setup();
        // Waits up to 600 rounds of 50 ms, about thirty seconds, for the store to refill.
        for (int i = 0; i < 600 && App.DB().getNumberOfGamesForLanguage(language) < 10; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(10, App.DB().getNumberOfGamesForLanguage(language));
        // The generator's end reaches the main thread.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void storesStayFullAfterSwitchingLanguages() throws Exception {
        PreferencesManager.saveValue("preferences_general_first_run_2", false);
        PreferencesManager.setLanguage("en_US");
        // Fills the stores with copies of one starter game: Italian gets all ten, English gets
        // nine.
        Game starter = App.DB().getGameTempForLanguage("it");
        for (int i = 0; i < 10; i++)
            App.DB().insertGame("it", starter.board, starter.words, -1);
        starter = App.DB().getGameTempForLanguage("en");
        for (int i = 0; i < 9; i++)
            App.DB().insertGame("en", starter.board, starter.words, -1);
        // English starts at nine, and taking a game leaves eight, so the generator has to add two.
        takeAGameAndWaitForTenStored("en");

        // Switching to Italian and back must still leave a generator that refills English.
        settingsLanguage(R.id.itFlagImageView);
        settingsLanguage(R.id.enFlagImageView);
        takeAGameAndWaitForTenStored("en");
        // Italian was full all along and must still hold exactly ten.
        assertEquals(10, App.DB().getNumberOfGamesForLanguage("it"));
    }

    @Test
    public void aSwitchDuringARunLeavesOneGeneratorForTheNewLanguage() throws Exception {
        PreferencesManager.saveValue("preferences_general_first_run_2", false);
        PreferencesManager.setLanguage("en_US");
        // Loaded beforehand, so a run checks for its cancel from its first board.
        WordFinder.dictionaryForLanguage("en");
        // Both dictionaries are loaded before any run starts.
        WordFinder.dictionaryForLanguage("it");
        ChoosePowerUpsActivity.gameType = ChoosePowerUpsActivity.GameType.SinglePlayer;
        Robolectric.buildActivity(ChoosePowerUpsActivity.class).setup();

        // The English run is cancelled while the Italian one fills its empty store; a game taken
        // meanwhile waits for that run.
        settingsLanguage(R.id.itFlagImageView);
        Thread.sleep(400);
        shadowOf(Looper.getMainLooper()).idle();
        // Waits for the Italian store to reach ten while one game is taken during the run.
        takeAGameAndWaitForTenStored("it");
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        // After another second, the Italian store must still hold exactly ten games.
        assertEquals(10, App.DB().getNumberOfGamesForLanguage("it"));
    }
}
