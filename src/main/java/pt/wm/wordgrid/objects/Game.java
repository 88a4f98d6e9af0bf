/*
 * Models one word-grid match, built either from a local database row (board, then a word list
 * added row by row) or from a Parse match object that carries both players' points and words. For
 * a Parse match, the plain fields are filled from whichever stored player is the current user and
 * the player2 fields from the other, with amPlayer1 deciding that mapping. Found words are kept
 * both as plain strings and as WordWithScore pairs, and the JSON methods write the board, words
 * and found words back out in the shapes the Parse parser reads.
 */
package pt.wm.wordgrid.objects;

import android.database.Cursor;

import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONStringer;

import pt.wm.wordgrid.R;
import pt.wm.wordgrid.classes.App;
import pt.wm.wordgrid.game.WordFinder;
import pt.wm.wordgrid.ui.adapters.list.MultiPlayerListItem;
import pt.wm.wordgrid.ui.views.game.ItemGridLetter;
import pt.wm.wordgrid.utils.API;
import pt.wm.wordgrid.utils.GameManager;

public class Game implements MultiPlayerListItem {

    public int id = -1;

    public long startDate;

    public String language = "";
    /**
     * 4x4 grid indexed [row][column]; both parsers fill it row by row from 16 letters.
     */
    public char[][] board = new char[4][4];
    /**
     * Keys are the "bonus" object's string keys parsed as integers; this stays null unless the
     * match has a bonus object.
     */
    public HashMap<Integer, ItemGridLetter.WordType> letterModifiers;

    public ArrayList<String> words = new ArrayList<>();
    public ArrayList<String> foundWords = new ArrayList<>();

    public ArrayList<WordWithScore> foundWordsWithScore = new ArrayList<>();

    public int score = 0;

    public boolean hasTimerStopPowerUp = true;
    public boolean hasDoublePointsPowerUp = true;
    public boolean hasHintsPowerUp = true;

    public ParseObject match;

    public ArrayList<WordWithScore> foundWordsWithScorePlayer2 = new ArrayList<>();
    public int scorePlayer2 = 0;

    public ParseUser player2;
    public String player2Name = "";
    public String player2Id = "";
    public int player2WordsFound = 0;

    /**
     * True when the current user is the match's stored player1; decides which stored fields count
     * as the current user's.
     */
    public boolean amPlayer1 = true;

    public boolean isFinished = false;

    /**
     * Raw status string from the match; getGameStatus turns it into display text.
     */
    public String gameStatus;

    private String longestWordFound;
    public String longestWordPlayer2;

    private int section = 0;
    private int position = 0;

    /**
     * Unlike initWithParseObject, never returns null: on an exception the partly filled Game is
     * returned, for example with id and language set but the board still blank.
     */
    public static Game initWithCursor(Cursor c) {
        Game g = new Game();

        try {
            g.id = c.getInt(c.getColumnIndex("id"));
            g.language = c.getString(c.getColumnIndex("language"));

            // The board column must hold at least 16 comma-separated entries, read in row-major
            // order.
            g.buildBoard(c.getString(c.getColumnIndex("board")));

        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return g;
    }

    public static Game initWithParseObject(ParseObject po) {
        try {
            Game g = new Game();
            g.match = po;

            // Throws if player1 or the current user is missing; the catch below then makes the
            // method return null.
            g.amPlayer1 = po.getParseUser("player1").getObjectId().equals(ParseUser.getCurrentUser().getObjectId());

            g.score = po.getInt(g.amPlayer1 ? "player1Points" : "player2Points");

            // player2 always names the opponent and is null while the match has none; the three
            // lines below then fall back to an empty id, a waiting text and zero points.
            g.player2 = g.amPlayer1 ? po.getParseUser("player2") : po.getParseUser("player1");
            g.player2Id = (g.player2 != null) ? g.player2.getString("facebookID") : "";
            g.player2Name = (g.player2 != null) ? g.player2.getString("name") : App.getLocalizedString(R.string.waitingForOpponet);
            g.scorePlayer2 = (g.player2 != null) ? po.getInt(g.amPlayer1 ? "player2Points" : "player1Points") : 0;

            JSONObject jsonWords = po.getJSONObject(g.amPlayer1 ? "player1Words" : "player2Words");
            JSONObject jsonWordsPlayer2 = po.getJSONObject(g.amPlayer1 ? "player2Words" : "player1Words");
            String longestWord = null;
            // Keys are visited in JSON key order; on equal length the first word seen stays
            // longest because the test is a strict less-than.
            if (jsonWords != null) {
                Iterator<String> keys = jsonWords.keys();
                while (keys.hasNext()) {
                    String word = keys.next();

                    g.foundWords.add(word);
                    // Pairs the current user's points for the word with the opponent's points for
                    // the same word, or 0 if the opponent lacks it.
                    WordWithScore wws = new WordWithScore(word,
                            jsonWords.has(word) ? jsonWords.getInt(word) : 0,
                            (jsonWordsPlayer2 != null && jsonWordsPlayer2.has(word)) ? jsonWordsPlayer2.getInt(word) : 0
                    );
                    g.foundWordsWithScore.add(wws);

                    if (longestWord == null || longestWord.length() < word.length()) {
                        longestWord = word;
                    }
                }
                g.longestWordFound = longestWord;
            }

            if (jsonWordsPlayer2 != null) {
                Iterator<String> keys = jsonWordsPlayer2.keys();
                longestWord = null;
                while (keys.hasNext()) {
                    String word = keys.next();

                    // Counts only opponent words scored above zero, so a word stored with 0 points
                    // is listed but not counted.
                    if (jsonWordsPlayer2.has(word) && jsonWordsPlayer2.getInt(word) > 0) {
                        g.player2WordsFound++;
                    }

                    WordWithScore wws = new WordWithScore(word,
                            (jsonWords != null && jsonWords.has(word)) ? jsonWords.getInt(word) : 0,
                            jsonWordsPlayer2.has(word) ? jsonWordsPlayer2.getInt(word) : 0
                    );
                    g.foundWordsWithScorePlayer2.add(wws);

                    if (longestWord == null || longestWord.length() < word.length()) {
                        longestWord = word;
                    }
                }

                // longestWordPlayer2 is still null here, so this call scans
                // foundWordsWithScorePlayer2 and caches the result.
                g.longestWordPlayer2 = g.getPlayer2LongestWordFound();
            }

            g.words = new ArrayList<>();
            JSONArray words = po.getJSONArray("words");
            if (words != null) {
                for (int i = 0; i < words.length(); i++) {
                    g.words.add(words.getString(i));
                }
            }

            g.board = new char[4][4];
            JSONArray boardArray = po.getJSONArray("board");
            if (boardArray != null) {
                for (int i = 0; i < boardArray.length(); i++) {
                    // Flat index i maps to row i / 4 and column i % 4; for example i = 6 gives
                    // board[1][2]. Only the first character of each entry is kept.
                    g.board[i / 4][i % 4] = boardArray.getString(i).charAt(0);
                }
            }

            JSONObject letterModifiers = po.getJSONObject("bonus");
            if (letterModifiers != null) {
                g.letterModifiers = new HashMap<>();

                Iterator<String> ln = letterModifiers.keys();
                while (ln.hasNext()) {
                    String key = ln.next();
                    g.letterModifiers.put(Integer.parseInt(key), ItemGridLetter.WordType.typeForValue(letterModifiers.getInt(key)));
                }
            }

            g.language = po.getString("language");
            g.gameStatus = po.getString("gameStatus");
            // A null gameStatus makes this switch throw, ending in the catch that returns null; an
            // unlisted status leaves isFinished false.
            switch (g.gameStatus) {
                case "in_progress":
                case "waiting":
                    g.isFinished = false;
                    break;
                case "finished":
                case "cancelled":
                case "rejected":
                    g.isFinished = true;
                    break;
            }
            // Without a creation time the match counts as started now, so it cannot expire on this
            // load.
            g.startDate = (po.getCreatedAt() == null) ? System.currentTimeMillis() : po.getCreatedAt().getTime();

            //end game after 6 days for games that are still in progress
            if (!g.isFinished) {
                // Must follow the startDate assignment, since timeUntilEndOfChallenge reads it;
                // only this local copy is marked cancelled.
                if (g.timeUntilEndOfChallenge() <= 0) {
                    g.isFinished = true;
                    g.gameStatus = "cancelled";
                }
            }

            return g;
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public long timeUntilEndOfChallenge() {
        // Six days are 518,400,000 ms; the result turns negative once that much time has passed
        // since startDate.
        return startDate + 1000l * 60 * 60 * 24 * 6 - System.currentTimeMillis();
    }

    public int getNumberOfDaysUntilEnd() {
        // Float division then ceiling: 1.2 days left gives 2, and half a day past the end gives
        // -0.5, which rounds up to 0.
        float diff = timeUntilEndOfChallenge() / (1000f * 60 * 60 * 24);
        return (int) Math.ceil(diff);
    }

    /**
     * "in_progress", "waiting" and any other status map to no resource and give an empty string; a
     * finished match compares the scores from the current user's side.
     */
    public String getGameStatus() {
        int status_id = 0;
        switch (gameStatus) {
            case "rejected":
                status_id = R.string.challengeRefused;
                break;
            case "cancelled":
                status_id = R.string.challengeExpired;
                break;
            case "finished":
                if (score > scorePlayer2) {
                    status_id = R.string.challengeWon;
                }
                else if (score < scorePlayer2){
                    status_id = R.string.challengeLose;
                }
                else {
                    status_id = R.string.challengeDraw;
                }
                break;
        }

        if (status_id > 0) {
            return App.getLocalizedString(status_id);
        }

        return "";
    }

    public History getHistory() {
        // Looks up the shared history by the opponent's username, so a match without an opponent
        // has none.
        if (API.historyMap != null && player2 != null && API.historyMap.containsKey(player2.getString("username"))) {
            return API.historyMap.get(player2.getString("username"));
        }
        return null;
    }

    public boolean hasHistory() {
        History h = getHistory();
        if (h != null) {
            // True once at least one earlier result of any kind was counted.
            return h.player1Wins + h.player1Draws + h.player1Losses > 0;
        }

        return false;
    }

    private void buildBoard(String boardSeed) {
        // Fills the existing 4x4 array; fewer than 16 entries throws
        // ArrayIndexOutOfBoundsException, which initWithCursor catches.
        String[] boardLetters = boardSeed.split(",");

        for (int i = 0; i < board.length; i++) {
            for (int j = 0; j < board[i].length; j++) {
                board[i][j] = boardLetters[i * board.length + j].charAt(0);
            }
        }
    }

    /**
     * Appends one word per call; a row whose "word" column cannot be read is skipped after
     * printing the stack trace.
     */
    public void addWordWithCursor(Cursor c) {
        try {
            words.add(c.getString(c.getColumnIndex("word")));
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * No duplicate check, so calling it twice with one word adds it twice.
     */
    public void setFoundWord(String word, int score) {
        foundWords.add(word);

        // In multiplayer the opponent's points for the same word come from
        // foundWordsWithScorePlayer2, which must already be filled for the pair to be right.
        WordWithScore wws = new WordWithScore(word, score, GameManager.isMultiPlayer() ? getScorePlayer2ForWord(word) : 0);
        foundWordsWithScore.add(wws);

        if (longestWordFound == null) {
            longestWordFound = word;
        }
        else if (longestWordFound.length() < word.length()) {
            longestWordFound = word;
        }
    }

    public String getLongestWordFound() {
        // "-" stands for no word found yet; History.updateWithGame skips this value.
        return longestWordFound == null ? "-" : longestWordFound;
    }

    /**
     * Cached once computed; the longest word wins and, on equal length, the one first in
     * case-insensitive alphabetical order, so "cat" beats "dog". Returns null when the opponent
     * has no words.
     */
    public String getPlayer2LongestWordFound() {
        if (longestWordPlayer2 == null) {
            if (foundWordsWithScorePlayer2 != null) {
                for (WordWithScore wws : foundWordsWithScorePlayer2) {
                    if (longestWordPlayer2 == null) {
                        longestWordPlayer2 = wws.word;
                    }
                    else {
                        if (longestWordPlayer2.length() < wws.word.length() || (longestWordPlayer2.length() == wws.word.length() && longestWordPlayer2.compareToIgnoreCase(wws.word) > 0)) {
                            longestWordPlayer2 = wws.word;
                        }
                    }
                }
            }
        }
        return longestWordPlayer2;
    }

    /**
     * Returns the opponent's words the current user did not find, in the opponent's order;
     * contains scans foundWords once per opponent word.
     */
    public ArrayList<WordWithScore> getPlayer2OtherWords() {
        ArrayList<WordWithScore> words = new ArrayList<>();
        for (WordWithScore wws : foundWordsWithScorePlayer2) {
            if (!foundWords.contains(wws.word)) {
                words.add(wws);
            }
        }

        return words;
    }

    /**
     * Returns the first matching entry's opponent score, or 0 when the opponent did not find the
     * word.
     */
    private int getScorePlayer2ForWord(String word) {
        for (WordWithScore wws : foundWordsWithScorePlayer2) {
            if (wws.word.equals(word)) {
                return wws.scorePlayer2;
            }
        }

        return 0;
    }


    //list section and position

    @Override
    public int getSection() {
        return section;
    }

    public void setSection(int section) {
        this.section = section;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * Builds a word-to-points object from foundWordsWithScore, the same shape read from
     * "player1Words" or "player2Words"; returns null if building fails.
     */
    public JSONObject getWordsFoundJSONObject() {
        try {
            JSONStringer js = new JSONStringer();
            js.object();

            for (WordWithScore wws : foundWordsWithScore) {
                js.key(wws.word).value(wws.score);
            }
            js.endObject();
            return new JSONObject(js.toString());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Writes the board row by row as one-character strings, the order initWithParseObject reads
     * back; null on failure.
     */
    public JSONArray getBoardJSONArray() {
        try {
            JSONStringer js = new JSONStringer();
            js.array();

            for (char[] lines : board) {
                for (char c : lines) {
                    js.value(""+c);
                }
            }
            js.endArray();
            return new JSONArray(js.toString());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns null if building the array fails.
     */
    public  JSONArray getWordsJSONArray() {
        try {
            JSONStringer js = new JSONStringer();
            js.array();

            for (String word : words) {
                js.value(word);
            }
            js.endArray();
            return new JSONArray(js.toString());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Pairs a word with the current user's points (score) and the opponent's points
     * (scorePlayer2).
     */
    public static class WordWithScore {
        public final String word;
        public int score;
        public int scorePlayer2;

        public WordWithScore(String w, int s, int s2) {
            word = w;
            score = s;
            scorePlayer2 = s2;

            // Dereferences word, so a null w throws NullPointerException here.
            word.length();
        }
    }

    public int getPlayerTwoFoundWordsSize() {
        return player2WordsFound;
    }

    /**
     * Set once loadWords has run, so later calls keep the first result even if board or language
     * change.
     */
    private boolean _hasLoadedWords = false;
    public void loadWords() {
        if (_hasLoadedWords) {
            return;
        }

        // Replaces any words read from a cursor or the match with those WordFinder finds on the
        // current board and language.
        words = WordFinder.findWords(board, language);
        _hasLoadedWords = true;
    }
}
