package pt.wm.wordgrid.game;

import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;

import pt.wm.wordgrid.classes.App;
import pt.wm.wordgrid.db.DBAdapter;
import pt.wm.wordgrid.objects.Game;
import pt.wm.wordgrid.utils.PreferencesManager;

/**
 * Keeps at least 10 generated games per language in the database. The static flags coordinate one
 * background generator with readers on other threads.
 */
public class GameGenerator {

    private static String currentCheckingLanguage;
    private static boolean isGeneratingGames;
    private static boolean isWaitingCheckGames;
    private static boolean hasOneGame = false;

    private static boolean isReading;
    private static boolean isWriting;

    private static String cancelGeneratorForLanguage;

    /**
     * Also refreshes hasOneGame as a side effect.
     */
    private static boolean hasEnoughGames(){
        String language = PreferencesManager.getLanguageShort();
        int numberOfGames = App.DB().getNumberOfGamesForLanguage(language);
        hasOneGame = numberOfGames>0;
        return numberOfGames>=10;
    }

    private static void generateGames() {
        isGeneratingGames = true;
        // Recorded before the run starts, so that checkGames defers a second call for this
        // language and can ask for this run to stop when the preferred language changes.
        final String language = currentCheckingLanguage = PreferencesManager.getLanguageShort();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {

                Log.e("board", "start");

                int numberOfGames = App.DB().getNumberOfGamesForLanguage(language);

                if(WordFinder.shouldGenerateDictionary(language)) {
                    WordFinder.generateDictionary(App.getContext(), language, false);
                }

                // The count is kept locally after each insert, so the loop stops at 10 without
                // querying again.
                while (numberOfGames < 10) {

                    //check if should continue
                    if(cancelGeneratorForLanguage!=null && cancelGeneratorForLanguage.equals(language)){
                        cancel(true);
                        return null;
                    }

                    //generate board and valid
                    char[][] board = WordFinder.generateBoard(language);
                    ArrayList<String> words = WordFinder.findWords(board, language);

                    //check if valid
                    if (words.size() < 200) {
                        continue;
                    }
                    Log.e("board", "valid");

                    //wait until it is possible to write
                    synchronized (this) {
                        while (isReading) {
                            try {
                                if(cancelGeneratorForLanguage!=null && cancelGeneratorForLanguage.equals(language)){
                                    cancel(true);
                                    return null;
                                }
                                wait(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    //check if should continue
                    if(cancelGeneratorForLanguage!=null && cancelGeneratorForLanguage.equals(language)){
                        cancel(true);
                        return null;
                    }

                    //write
                    isWriting = true;
                    boolean inserted = false;
                    // This is -1 on the first attempt. After a failed insert, the retry passes
                    // DBAdapter.lastGameInsertedId.
                    long lastId = -1;
                    // Retries every 100 ms, with no limit.
                    while (!inserted) {
                        synchronized (this) {
                            try {
                                App.DB().insertGame(language, board, words, lastId);
                                numberOfGames++;
                                inserted = true;
                                hasOneGame = true;
                            } catch (Exception e) {
                                e.printStackTrace();
                                lastId = DBAdapter.lastGameInsertedId;
                                try {
                                    wait(100);
                                } catch (InterruptedException e1) {
                                    e1.printStackTrace();
                                }
                            }
                        }
                    }
                    isWriting = false;
                    //check if should continue
                    if(cancelGeneratorForLanguage!=null && cancelGeneratorForLanguage.equals(language)){
                        cancel(true);
                        return null;
                    }

                }

                Log.e("board", "done");

                return null;
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                // Clearing the request lets a later generator for the same language run. A
                // generator started since for another language keeps its running mark.
                cancelGeneratorForLanguage = null;
                if (language.equals(currentCheckingLanguage))
                    isGeneratingGames = false;
            }

            @Override
            protected void onPostExecute(Void result) {
                // AsyncTask calls this only for a run that was not cancelled, so a request to
                // cancel it that came too late is dropped. A checkGames call deferred during the
                // run is replayed here.
                if (language.equals(cancelGeneratorForLanguage))
                    cancelGeneratorForLanguage = null;
                if (language.equals(currentCheckingLanguage))
                    isGeneratingGames = false;
                if(isWaitingCheckGames){
                    isWaitingCheckGames = false;
                    checkGames();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * A call for the language already being generated is deferred. A change of language marks the
     * running generator of the old language for cancellation, then a generator starts if fewer
     * than 10 games exist.
     */
    public static void checkGames(){

        final String language = PreferencesManager.getLanguageShort();

        if(isGeneratingGames && currentCheckingLanguage!=null && currentCheckingLanguage.equals(language)){
            isWaitingCheckGames = true;
            return;
        }

        if(isGeneratingGames && currentCheckingLanguage!=null && !currentCheckingLanguage.equals(language)){
            cancelGeneratorForLanguage = currentCheckingLanguage;
        }

        if(!hasEnoughGames()){
            generateGames();
        }

    }

    /**
     * Reads a stored game only when one is known to exist and no insert is running. Otherwise, or
     * on null, the temporary game is returned.
     */
    public static Game getGame() {
        Game game = null;
        if (hasOneGame && !isWriting) {
            isReading = true;
            game = App.DB().getGameForLanguage(PreferencesManager.getLanguageShort());
            isReading = false;
            checkGames();
        } else if (!isGeneratingGames && !hasOneGame) {
            checkGames();
        }

        if(game==null){
            game = App.DB().getGameTempForLanguage(PreferencesManager.getLanguageShort());
        }

        return game;
    }

}
