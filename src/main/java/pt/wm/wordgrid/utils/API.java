/*
 * Wraps the game's Parse cloud functions. Each method packs its arguments into a parameter map
 * under fixed names and calls the function of the same name. Every method except sendWordToServer
 * runs in the background and delivers its result to the given callback. The public static fields
 * are shared state that any caller can read or replace, because nothing in this class sets them.
 */
package pt.wm.wordgrid.utils;

import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.HashMap;

import pt.wm.wordgrid.objects.History;

/**
 * Calls to the game's cloud functions. Every callback gets the function's result, or an error.
 */
public class API {
    /**
     * Histories keyed by the opponent's username.
     */
    public static HashMap<String, History> historyMap;
    /**
     * These fields start out null and false. They change only when other code assigns them.
     */
    public static ArrayList<ParseObject> matches;
    public static boolean shouldUpdateMatches = false;

    public static void getAllGames(String userId, FunctionCallback<Object> callback) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("userId", userId);
        // The parameter names must match what the cloud function reads, because a misspelt key
        // reaches the server as a missing value.
        ParseCloud.callFunctionInBackground("getAllGames", params, callback);
    }

    public static void getAnonymousName(FunctionCallback<Object> callback) {
        // The function takes no arguments, so an empty map is sent.
        ParseCloud.callFunctionInBackground("getAnonymousName", new HashMap<String, Object>(), callback);
    }

    public static void getFriends(ArrayList<String> facebookIds, FunctionCallback<Object> callback) {
        HashMap<String, Object> params = new HashMap<>();
        // The whole list goes under one key, so the server receives the ids as one array.
        params.put("facebookIds", facebookIds);
        ParseCloud.callFunctionInBackground("getFriends", params, callback);
    }

    public static void getHistoryForPlayers(String userId, String otherId, FunctionCallback<Object> callback) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("userId", userId);
        params.put("otherId", otherId);
        ParseCloud.callFunctionInBackground("getHistoryForPlayers", params, callback);
    }

    /**
     * The result holds "top" (users by total points, pages 1 to page), "hasMore" (0 when none) and
     * "position" (the rank of totalPoints). userId is null when not logged in.
     */
    public static void getRanking(String userId, long totalPoints, int page, FunctionCallback<Object> callback) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("userId", userId);
        // totalPoints goes with the request so the server can compute the player's rank even when
        // userId is null.
        params.put("totalPoints", totalPoints);
        params.put("page", page);
        ParseCloud.callFunctionInBackground("getRanking", params, callback);
    }

    /**
     * The result is a match joined (with board, history and both players) or a new one to fill.
     */
    public static void joinNewGame(String userId, String language, FunctionCallback<Object> callback) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("userId", userId);
        params.put("language", language);
        ParseCloud.callFunctionInBackground("joinNewGame", params, callback);
    }

    /**
     * Blocks until the server answers: 1 when sent, 2 when the word was already sent.
     */
    public static int sendWordToServer(String word, String userId, String name, String email, String language) throws ParseException {
        HashMap<String, Object> params = new HashMap<>();
        params.put("word", word);
        params.put("userId", userId);
        params.put("name", name);
        params.put("email", email);
        params.put("language", language);
        // callFunction is the blocking variant, so this method belongs on a worker thread; Android
        // does not allow network calls on the main thread. A server or network failure comes out
        // as the thrown ParseException.
        return ParseCloud.<Integer>callFunction("sendWordToServer", params);
    }
}
