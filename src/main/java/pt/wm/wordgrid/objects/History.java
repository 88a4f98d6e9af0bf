/*
 * Holds the running head-to-head totals between two users, read from a Parse history object.
 * Fields are kept by stored player slot, and amP1 records whether the current user is the stored
 * player1; the getMy and getOpponent methods use it to pick the right slot. updateWithGame adds
 * one Game to both the local fields and the Parse object, then queues a save.
 */
package pt.wm.wordgrid.objects;

import com.parse.ParseObject;
import com.parse.ParseUser;

public class History {

    /**
     * True when the current user is the stored player1.
     */
    public boolean amP1;
    public ParseUser player1;
    public ParseUser player2;
    public int player1TotalPoints;
    public int player2TotalPoints;
    public int player1WordsFound;
    public int player2WordsFound;
    public String player1LongestWord;
    public String player2LongestWord;
    public int player1BestGame;
    public int player2BestGame;
    public int player1BestWordsFound;
    public int player2BestWordsFound;
    /**
     * Wins, losses and draws are kept only from player1's side; player2's wins are player1Losses.
     */
    public int player1Wins;
    public int player1Losses;
    public int player1Draws;

    /**
     * The Parse object that updateWithGame increments and saves.
     */
    public ParseObject history;

    /**
     * Returns null if any step throws, for example when the object has no player1 or no user is
     * logged in.
     */
    public static History initWithHistory(ParseObject historyObject, ParseUser p1, ParseUser p2) {
        try {
            History h = new History();

            h.history = historyObject;

            h.player1 = historyObject.getParseUser("player1");
            if (h.player1 != null) {
                // When p1 or p2 has the stored player's object id, that passed user object
                // replaces the stored pointer; otherwise the stored pointer is kept.
                if (p1 != null || p2 != null) {
                    if (p1 != null && p1.getObjectId().equals(h.player1.getObjectId())) {
                        h.player1 = p1;
                    }
                    else if (p2 != null && p2.getObjectId().equals(h.player1.getObjectId())) {
                        h.player1 = p2;
                    }
                }
            }
            h.player1TotalPoints = historyObject.getInt("player1TotalPoints");
            h.player1WordsFound = historyObject.getInt("player1WordsFound");
            h.player1LongestWord = historyObject.getString("player1LongestWord");
            h.player1BestGame = historyObject.getInt("player1BestGame");
            h.player1BestWordsFound = historyObject.getInt("player1BestWordsFound");

            h.player2 = historyObject.getParseUser("player2");
            if (h.player2 != null) {
                if (p1 != null || p2 != null) {
                    if (p1 != null && p1.getObjectId().equals(h.player2.getObjectId())) {
                        h.player2 = p1;
                    }
                    else if (p2 != null && p2.getObjectId().equals(h.player2.getObjectId())) {
                        h.player2 = p2;
                    }
                }
            }
            h.player2TotalPoints = historyObject.getInt("player2TotalPoints");
            h.player2WordsFound = historyObject.getInt("player2WordsFound");
            h.player2LongestWord = historyObject.getString("player2LongestWord");
            h.player2BestGame = historyObject.getInt("player2BestGame");
            h.player2BestWordsFound = historyObject.getInt("player2BestWordsFound");

            h.player1Wins = historyObject.getInt("player1Wins");
            h.player1Losses = historyObject.getInt("player1Losses");
            h.player1Draws = historyObject.getInt("player1Draws");

            // Needs a logged-in user and a non-null player1; either missing throws and the method
            // returns null.
            h.amP1 = h.player1.getObjectId().equals(ParseUser.getCurrentUser().getObjectId());

            return h;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The chosen slot's user must not be null, or this throws.
     */
    public String getMyFacebookId() {
        ParseUser pu = amP1 ? player1 : player2;
        return pu.getString("facebookID");
    }

    public String getOpponentFacebookId() {
        ParseUser pu = amP1 ? player2 : player1;
        return pu.getString("facebookID");
    }

    public String getOpponentId() {
        ParseUser pu = amP1 ? player2 : player1;
        return pu.getString("username");
    }

    public ParseUser getOpponent() {
        return amP1 ? player2 : player1;
    }

    public String getMyName() {
        ParseUser pu = amP1 ? player1 : player2;
        return pu.getString("name");
    }

    public String getOpponentName() {
        ParseUser pu = amP1 ? player2 : player1;
        return pu.getString("name");
    }

    public int getMyTotalPoints() {
        return amP1 ? player1TotalPoints : player2TotalPoints;
    }

    public int getOpponentTotalPoints() {
        return amP1 ? player2TotalPoints : player1TotalPoints;
    }

    public int getMyFoundWords() {
        return amP1 ? player1WordsFound : player2WordsFound;
    }

    public int getOpponentFoundWords() {
        return amP1 ? player2WordsFound : player1WordsFound;
    }

    public String getMyLongestWord() {
        return amP1 ? player1LongestWord : player2LongestWord;
    }

    public String getOpponentLongestWord() {
        return amP1 ? player2LongestWord : player1LongestWord;
    }

    /**
     * Read from player1's counters: player1Wins when the current user is player1, otherwise
     * player1Losses, which are player2's wins. Returned as text.
     */
    public String getMyVictories() {
        return "" + (amP1 ? player1Wins : player1Losses);
    }

    /**
     * Mirror of getMyVictories: when the current user is player1, the opponent's wins are
     * player1Losses.
     */
    public String getOpponentVictories() {
        return "" + (!amP1 ? player1Wins : player1Losses);
    }

    public int getMyBestScore() {
        return amP1 ? player1BestGame : player2BestGame;
    }

    /**
     * Returns the best single-game word count, not a running total.
     */
    public int getMyTotalFoundWords() {
        return amP1 ? player1BestWordsFound : player2BestWordsFound;
    }

    public int getOpponentBestScore() {
        return !amP1 ? player1BestGame : player2BestGame;
    }

    /**
     * Also a best single-game word count, for the opponent's slot.
     */
    public int getOpponentTotalFoundWords() {
        return !amP1 ? player1BestWordsFound : player2BestWordsFound;
    }

    /**
     * Adds one game to the totals. game holds the current user's figures as its own and the
     * opponent's as player2's; amP1 maps them onto the stored players, so "my" below is the stored
     * player1's side and "opponent" the stored player2's. game.getHistory() must not be null.
     */
    public void updateWithGame(Game game) {
        // amP1 is read from the History that game.getHistory() returns, so that object must agree
        // with this one on who player1 is.
        boolean p1 = game.getHistory().amP1;

        // Example: the current user is stored player2 (p1 false) with 30 points against 20;
        // myScore becomes 20 and opponentScore 30, the stored player1's and player2's points.
        int myScore = p1 ? game.score : game.scorePlayer2;
        int opponentScore = !p1 ? game.score : game.scorePlayer2;

        int myWordCount = (p1 ? game.foundWords : game.foundWordsWithScorePlayer2).size();
        int opponentWordCount = (!p1 ? game.foundWords : game.foundWordsWithScorePlayer2).size();

        String myLongestWord = (p1) ? game.getLongestWordFound() : game.getPlayer2LongestWordFound();
        String opponentLongestWord = (!p1) ? game.getLongestWordFound() : game.getPlayer2LongestWordFound();

        // Each total changes both on the Parse object, as an increment, and in the local field, so
        // the getters match what will be saved.
        this.history.increment("player1TotalPoints", myScore);
        this.player1TotalPoints += myScore;
        this.history.increment("player2TotalPoints", opponentScore);
        this.player2TotalPoints += opponentScore;

        this.history.increment("player1WordsFound", myWordCount);
        this.player1WordsFound += myWordCount;
        this.history.increment("player2WordsFound", opponentWordCount);
        this.player2WordsFound += opponentWordCount;

        // Best values change only on a strict increase, so an equal score leaves the stored best
        // untouched.
        if (myScore > this.player1BestGame) {
            this.player1BestGame = myScore;
            this.history.put("player1BestGame", myScore);
        }
        if (myWordCount > this.player1BestWordsFound) {
            this.player1BestWordsFound = myWordCount;
            this.history.put("player1BestWordsFound", myWordCount);
        }
        // The stored longest word must not be null here; "-" from getLongestWordFound means no
        // word and is skipped.
        if (myLongestWord != null && !myLongestWord.equals("-") && myLongestWord.length() > this.player1LongestWord.length()) {
            this.player1LongestWord = myLongestWord;
            this.history.put("player1LongestWord", myLongestWord);
        }

        if (opponentScore > this.player2BestGame) {
            this.player2BestGame = opponentScore;
            this.history.put("player2BestGame", opponentScore);
        }
        if (opponentWordCount > this.player2BestWordsFound) {
            this.player2BestWordsFound = opponentWordCount;
            this.history.put("player2BestWordsFound", opponentWordCount);
        }
        if (opponentLongestWord != null && !opponentLongestWord.equals("-") && opponentLongestWord.length() > this.player2LongestWord.length()) {
            this.player2LongestWord = opponentLongestWord;
            this.history.put("player2LongestWord", opponentLongestWord);
        }

        // Win, loss or draw is judged from the stored player1's side and recorded in the player1
        // counters; the getters read them back from the current user's side through amP1.
        if (myScore > opponentScore) {
            this.history.increment("player1Wins");
            this.player1Wins++;
        }
        else if (myScore < opponentScore) {
            this.history.increment("player1Losses");
            this.player1Losses++;
        }
        else {
            this.history.increment("player1Draws");
            this.player1Draws++;
        }

        // saveEventually queues the changes and sends them when the network allows.
        this.history.saveEventually();
    }

}
