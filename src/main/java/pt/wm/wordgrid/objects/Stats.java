/*
 * Keeps a player's game statistics in two shared instances: mainStats holds the full totals, and
 * tempStats holds what has built up since the last successful merge into the user's "stats" server
 * object. endGame adds each finished game to both instances. Then, if the player is logged in and
 * the connection test passes, it merges tempStats into the server object with increment and queues
 * a save. It rebuilds mainStats from that object and zeroes the counters in tempStats. Both
 * instances are then written to preferences as JSON, and the JSON and server loaders fall back to
 * zero for fields they cannot read.
 */
package pt.wm.wordgrid.objects;

import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONStringer;

import pt.wm.wordgrid.classes.App;
import pt.wm.wordgrid.utils.AchievementsManager;
import pt.wm.wordgrid.utils.PreferencesManager;
import pt.wm.wordgrid.utils.TestConnection;

public class Stats
{
    /**
     * Static initializers run when the class is first used, so the saved preferences are read at
     * that moment; an empty or unreadable value gives a zeroed instance.
     */
    public static Stats mainStats = loadFromPrefs(false);
    /**
     * The pending delta, stored under its own preference key so it survives a restart until a
     * merge succeeds.
     */
    public static Stats tempStats = loadFromPrefs(true);

    /**
     * The best* fields and longestWordFound are maxima over games; the total* and multiPlayer*
     * fields, coinsWon and wordsSentToServer are running counters.
     */
    public long bestPointsPerGame = 0L;
    public long bestWordsFound = 0L;
    public long totalPoints = 0L;
    public long totalWordsFound = 0L;
    public long totalGames = 0L;
    public long coinsWon = 0L;
    public String longestWordFound = "";
    public long multiPlayerWins = 0L;
    public long multiPlayerDefeats = 0L;
    public long multiPlayerTotalChallenges = 0L;
    public long wordsSentToServer = 0L;

    /**
     * Achievement ids in the order they were first added, with no duplicates.
     */
    public ArrayList<Integer> achievements = new ArrayList<>();

    private Stats()
    {

    }

    // --------------------------------------------------------------------------------
    public void updateAchievements(JSONArray obtainedAchievements)
    {
        // A null array leaves the list unchanged.
        if (obtainedAchievements == null )
        {
            return;
        }

        try
        {
            for (int i = 0; i < obtainedAchievements.length(); ++i)
            {
                // Union by value: an id already in the list is skipped. If a read fails partway
                // through, the ids added before it stay.
                if (!this.achievements.contains(obtainedAchievements.getInt(i)) )
                {
                    this.achievements.add(obtainedAchievements.getInt(i));
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    // --------------------------------------------------------------------------------
    public static Stats initFromJSONString(String jsonStatsString)
    {
        Stats returnValue = new Stats();
        try
        {
            // Null or empty input gives a Stats with every counter at zero, an empty word and no
            // achievements.
            if (jsonStatsString == null || jsonStatsString.equals("") )
            {
                return returnValue;
            }

            JSONObject jsonStats = new JSONObject(jsonStatsString);

            returnValue.bestPointsPerGame = jsonStats.optLong("bestPointsPerGame", 0L);
            returnValue.bestWordsFound = jsonStats.optLong("bestWordsFound", 0L);
            returnValue.totalPoints = jsonStats.optLong("totalPoints", 0L);
            returnValue.totalWordsFound = jsonStats.optLong("totalWordsFound", 0L);
            returnValue.totalGames = jsonStats.optLong("totalGames", 0L);
            returnValue.longestWordFound = jsonStats.optString("longestWordFound", "");
            returnValue.coinsWon = jsonStats.optLong("coinsWon", 0l);
            returnValue.multiPlayerWins = jsonStats.optLong("multiPlayerWins", 0L);

            returnValue.multiPlayerTotalChallenges = jsonStats.optLong("multiPlayerTotalChallenges", 0L);
            // The stored key is "multiPlayerLosses", which getJSON and increment also use for
            // multiPlayerDefeats.
            returnValue.multiPlayerDefeats = jsonStats.optLong("multiPlayerLosses", 0L);

            returnValue.wordsSentToServer = jsonStats.optLong("wordsSentToServer", 0L);

            // getJSONArray throws when "achievements" is missing, for example in JSON written by
            // getJSON(false). The catch then keeps the scalar fields already read but adds no
            // achievements.
            JSONArray obtainedAchievements = jsonStats.getJSONArray("achievements");
            for (int i = 0; i < obtainedAchievements.length(); ++i)
            {
                if (!returnValue.achievements.contains(obtainedAchievements.getInt(i)) )
                {
                    returnValue.achievements.add(obtainedAchievements.getInt(i));
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return returnValue;
    }

    // --------------------------------------------------------------------------------
    public static Stats initFromParseObject(ParseObject parseStats)
    {
        Stats returnValue = new Stats();
        try
        {
            // This can block on a network fetch. A null parseStats throws here, and the catch
            // returns an all-zero Stats.
            parseStats.fetchIfNeeded();

            returnValue.bestPointsPerGame = parseStats.getLong("bestPointsPerGame");
            returnValue.bestWordsFound = parseStats.getLong("bestWordsFound");
            returnValue.totalPoints = parseStats.getLong("totalPoints");
            returnValue.totalWordsFound = parseStats.getLong("totalWordsFound");
            returnValue.totalGames = parseStats.getLong("totalGames");
            returnValue.longestWordFound = parseStats.getString("longestWordFound");
            // The containsKey guards keep the default 0 when these two fields are absent from the
            // server object.
            if (parseStats.containsKey("coinsWon") )
            {
                returnValue.coinsWon = parseStats.getLong("coinsWon");
            }
            returnValue.multiPlayerWins = parseStats.getLong("multiPlayerWins");
            returnValue.multiPlayerTotalChallenges = parseStats.getLong("multiPlayerTotalChallenges");
            returnValue.multiPlayerDefeats = parseStats.getLong("multiPlayerLosses");

            if (parseStats.containsKey("wordsSentToServer") )
            {
                returnValue.wordsSentToServer = parseStats.getLong("wordsSentToServer");
            }

            JSONArray obtainedAchievements = parseStats.getJSONArray("achievements");
            if (obtainedAchievements != null)
            {
                for (int i = 0; i < obtainedAchievements.length(); ++i)
                {
                    if (!returnValue.achievements.contains(obtainedAchievements.getInt(i)) )
                    {
                        returnValue.achievements.add(obtainedAchievements.getInt(i));
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return returnValue;
    }

    // --------------------------------------------------------------------------------
    /**
     * Merges this delta into parseStats; false when it could not, so the caller keeps the delta.
     */
    public boolean increment(ParseObject parseStats)
    {
        try
        {
            parseStats.fetchIfNeeded();

            // Maxima are only written when the delta beats the server value. For example, server
            // 120 against delta 150 puts 150, while server 200 against delta 150 leaves 200.
            long bestPointsPerGameTemp = parseStats.getLong("bestPointsPerGame");
            if (bestPointsPerGameTemp < this.bestPointsPerGame)
            {
                parseStats.put("bestPointsPerGame", this.bestPointsPerGame);
            }

            long bestWordsFoundTemp = parseStats.getLong("bestWordsFound");
            if (bestWordsFoundTemp < this.bestWordsFound)
            {
                parseStats.put("bestWordsFound", this.bestWordsFound);
            }

            String longestWordFoundTemp = parseStats.getString("longestWordFound");
            // Compared by length only; a null server word is always replaced.
            if (longestWordFoundTemp == null || longestWordFoundTemp.length() < this.longestWordFound.length())
            {
                parseStats.put("longestWordFound", this.longestWordFound);
            }

            // Counters are added with Parse's increment instead of a put, so this delta is added
            // to the total. For example, server totalPoints 1000 with delta 40 becomes 1040.
            parseStats.increment("totalPoints", this.totalPoints);
            parseStats.increment("totalGames", this.totalGames);
            parseStats.increment("totalWordsFound", this.totalWordsFound);
            parseStats.increment("coinsWon", this.coinsWon);

            parseStats.increment("multiPlayerWins", this.multiPlayerWins);
            parseStats.increment("multiPlayerLosses", this.multiPlayerDefeats);
            parseStats.increment("multiPlayerTotalChallenges", this.multiPlayerTotalChallenges);

            parseStats.increment("wordsSentToServer", this.wordsSentToServer);

            JSONArray obtainedAchievements = parseStats.getJSONArray("achievements");
            // The server's ids are merged into this instance first, so the list written back is
            // the union of both sides.
            this.updateAchievements(obtainedAchievements);
            parseStats.put("achievements", this.getAchievements());
        }
        catch (Exception e)
        {
            // Any put or increment made before the failure stays on parseStats.
            e.printStackTrace();
            return false;
        }
        return true;
    }

    // --------------------------------------------------------------------------------
    public JSONObject getJSON(boolean saveAchievements)
    {
        JSONObject returnValue = null;
        try
        {
            // Key names must match those read by initFromJSONString, or saved values come back as
            // zero.
            JSONStringer jsonStats = new JSONStringer()
                    .object()
                    .key("bestPointsPerGame")
                    .value(this.bestPointsPerGame)
                    .key("bestWordsFound")
                    .value(this.bestWordsFound)
                    .key("totalPoints")
                    .value(this.totalPoints)
                    .key("totalWordsFound")
                    .value(this.totalWordsFound)
                    .key("totalGames")
                    .value(this.totalGames)
                    .key("longestWordFound")
                    .value(this.longestWordFound)
                    .key("longestWordFound")
                    .value(this.longestWordFound)
                    .key("multiPlayerWins")
                    .value(this.multiPlayerWins)
                    .key("multiPlayerLosses")
                    .value(this.multiPlayerDefeats)
                    .key("multiPlayerTotalChallenges")
                    .value(this.multiPlayerTotalChallenges)
                    .key("wordsSentToServer")
                    .value(this.wordsSentToServer)
                    .key("coinsWon")
                    .value(this.coinsWon);

            // When achievements are omitted, initFromJSONString still reads the scalars but gets
            // no achievement list.
            if (saveAchievements)
            {
                jsonStats.key("achievements")
                        .array();

                for (Integer achievement : achievements)
                {
                    jsonStats.value(achievement);
                }

                jsonStats.endArray();
            }

            jsonStats.endObject();

            // The built string is parsed back into a JSONObject. Any failure makes the method
            // return null.
            returnValue = new JSONObject(jsonStats.toString());
        }
        catch (Exception e)
        {
            e.printStackTrace();
            returnValue = null;
        }

        return returnValue;
    }

    // --------------------------------------------------------------------------------
    public JSONArray getAchievements()
    {
        // Builds a new JSONArray from the list on each call.
        return new JSONArray(this.achievements);
    }

    // --------------------------------------------------------------------------------
    public void save(boolean isTemp)
    {
        // The temp and main instances use separate preference keys, and the saved JSON always
        // includes achievements.
        PreferencesManager.saveValue(isTemp ? "prefrences_user_stats_temp" : "prefrences_user_stats", getJSON(true).toString());
    }

    // --------------------------------------------------------------------------------
    public static Stats loadFromPrefs(boolean isTemp)
    {
        String playerStats = PreferencesManager.getSavedValue(isTemp ? "prefrences_user_stats_temp" : "prefrences_user_stats", "");
        return Stats.initFromJSONString(playerStats);
    }

    // --------------------------------------------------------------------------------
    public void clear()
    {
        // Only counters are reset. Maxima, longestWordFound and achievements stay, and increment
        // writes them to the server only when they are larger, so keeping them does not lower
        // server values.
        this.totalPoints = 0;
        this.totalWordsFound = 0;
        this.totalGames = 0;
        this.multiPlayerWins = 0;
        this.multiPlayerDefeats = 0;
        this.multiPlayerTotalChallenges = 0;
        this.wordsSentToServer = 0L;
        this.coinsWon = 0L;
    }

    // --------------------------------------------------------------------------------
    public void logout(boolean isTemp)
    {
        this.clear();
        this.bestPointsPerGame = 0;
        this.bestWordsFound = 0;
        this.longestWordFound = "";

        // The achievement of type 8 survives a logout
        int achievementTalkId = App.DB().getAchievementForType(AchievementsManager.TYPE_PREMIUM).id;
        // The id is looked up by type, so this depends on App.DB() being available when logout is
        // called.
        boolean keepAchievementTalk = this.achievements.contains(achievementTalkId);

        this.achievements = new ArrayList<Integer>();

        if (keepAchievementTalk)
            this.achievements.add(achievementTalkId);

        // The reset is persisted right away under the chosen key.
        this.save(isTemp);
    }

    // --------------------------------------------------------------------------------
    public static void endGame(long points, ArrayList<String> words, boolean isGameMultiplayer, boolean isVictory)
    {
        // words must not be null, because its size is read directly. The two instances get the
        // same counter updates.
        mainStats.totalPoints += points;
        mainStats.totalWordsFound += words.size();
        mainStats.totalGames++;

        tempStats.totalPoints += points;
        tempStats.totalWordsFound += words.size();
        tempStats.totalGames++;

        String longestWordFoundThisRound = null;
        for (String word : words)
        {
            // The strict comparison keeps the first of equally long words. For example,
            // ["cat","house","tree"] yields "house".
            if ((longestWordFoundThisRound == null || longestWordFoundThisRound.length() < word.length()))
            {
                longestWordFoundThisRound = word;
            }
        }

        // The new word is compared with mainStats, the full history, and tempStats is overwritten
        // only when that record is beaten.
        if (longestWordFoundThisRound != null && mainStats.longestWordFound.length() < longestWordFoundThisRound.length())
        {
            mainStats.longestWordFound = longestWordFoundThisRound;
            tempStats.longestWordFound = longestWordFoundThisRound;
        }

        // Best points and best words are also compared with mainStats and copied to tempStats only
        // on a new record.
        if (mainStats.bestPointsPerGame < points)
        {
            mainStats.bestPointsPerGame = points;
            tempStats.bestPointsPerGame = points;
        }

        if (mainStats.bestWordsFound < words.size())
        {
            mainStats.bestWordsFound = words.size();
            tempStats.bestWordsFound = mainStats.bestWordsFound;
        }

        // Update multiplayer scores
        if (isGameMultiplayer)
        {
            // Each multiplayer game adds exactly one to total challenges and exactly one to either
            // wins or defeats.
            mainStats.multiPlayerWins += isVictory ? 1L : 0L;
            mainStats.multiPlayerTotalChallenges += 1;
            mainStats.multiPlayerDefeats += isVictory ? 0L : 1L;

            tempStats.multiPlayerWins += isVictory ? 1L : 0L;
            tempStats.multiPlayerTotalChallenges += 1;
            tempStats.multiPlayerDefeats += isVictory ? 0L : 1L;
        }

        if (PreferencesManager.hasLogin())
        {
            if (TestConnection.test())
            {
                ParseUser user = ParseUser.getCurrentUser();
                // The delta must be merged before saveEventually, or the save would not include
                // it; a failed merge keeps it in tempStats for a later game.
                if (user != null && tempStats.increment(user.getParseObject("stats")))
                {
                    user.saveEventually();

                    // After the merge, mainStats is rebuilt from the user's stats object rather
                    // than from the local counters.
                    mainStats = Stats.initFromParseObject(user.getParseObject("stats"));
                    // Zeroes the delta's counters so they are not added to the server a second
                    // time.
                    tempStats.clear();
                }
            }
        }

        // Both instances are persisted whether or not the merge ran, so an unmerged delta survives
        // for the next game.
        mainStats.save(false);
        tempStats.save(true);
    }
}
