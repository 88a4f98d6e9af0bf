// Stands in for the game's Parse server: stores objects and users in memory (this process only)
// and computes the cloud functions that pt.wm.wordgrid.utils.API calls from what is stored.
package com.parse;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class LocalServer {
    static final int RANKING_PAGE_SIZE = 10;

    static ParseUser currentUser;
    static ParseInstallation installation;
    static final List<ParseObject> objects = new ArrayList<>();
    static int anonymousCount;
    private static int lastId;

    public static ParseUser findUser(String key, Object value) {
        for (ParseObject o : all("_User")) {
            if (value != null && value.equals(o.get(key)))
                return (ParseUser) o;
        }
        return null;
    }

    /** A new stored user with its stats object, as an anonymous or first Facebook log-in makes. */
    public static ParseUser signUpUser() {
        ParseUser user = new ParseUser();
        user.isNew = true;
        user.put("username", UUID.randomUUID().toString());
        ParseObject stats = new ParseObject("Stats");
        stats.put("totalPoints", 0L);
        stats.put("longestWordFound", "");
        user.put("stats", stats);
        save(user);
        return user;
    }

    public static void setCurrentUser(ParseUser user) {
        currentUser = user;
    }

    public static void reset() {
        synchronized (objects) {
            objects.clear();
        }
        currentUser = null;
        installation = null;
        anonymousCount = 0;
    }

    /** Runs r on the main thread, where the SDK delivers its callbacks. */
    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** Stores o and every new object it points to. */
    static void save(ParseObject o) {
        synchronized (objects) {
            if (o.objectId == null) {
                // Ids come from a counter ("obj1", "obj2", and so on) that reset() leaves running;
                // Parse Server gives random ten-character ids.
                o.objectId = "obj" + (++lastId);
                o.createdAt = new Date();
                objects.add(o);
            }
        }
        for (Object v : new ArrayList<>(o.data.values())) {
            if (v instanceof ParseObject && ((ParseObject) v).objectId == null)
                save((ParseObject) v);
        }
    }

    private static List<ParseObject> all(String className) {
        List<ParseObject> list = new ArrayList<>();
        synchronized (objects) {
            for (ParseObject o : objects) {
                if (o.className.equals(className))
                    list.add(o);
            }
        }
        return list;
    }

    private static ParseUser user(Object objectId) {
        for (ParseObject o : all("_User")) {
            if (o.objectId.equals(objectId))
                return (ParseUser) o;
        }
        return null;
    }

    private static boolean isPlayer(ParseObject o, String key, Object userId) {
        ParseUser u = o.getParseUser(key);
        return u != null && u.objectId != null && u.objectId.equals(userId);
    }

    private static long points(ParseObject user) {
        ParseObject stats = user.getParseObject("stats");
        return stats == null ? 0 : stats.getLong("totalPoints");
    }

    static Object run(String name, Map<String, ?> params) throws ParseException {
        switch (name) {
            case "getAnonymousName":
                return ++anonymousCount;
            case "getFriends": {
                ArrayList<ParseUser> list = new ArrayList<>();
                for (ParseObject o : all("_User")) {
                    if (((List<?>) params.get("facebookIds")).contains(o.get("facebookID")))
                        list.add((ParseUser) o);
                }
                return list;
            }
            case "getAllGames": {
                ArrayList<ParseObject> list = new ArrayList<>();
                for (ParseObject o : all("Match")) {
                    if (isPlayer(o, "player1", params.get("userId")) || isPlayer(o, "player2", params.get("userId")))
                        list.add(o);
                }
                return list;
            }
            case "getHistoryForPlayers":
                return history(params.get("userId"), params.get("otherId"));
            case "joinNewGame": {
                ParseUser me = user(params.get("userId"));
                if (me == null)
                    throw new ParseException(141, "user not found");
                for (ParseObject o : all("Match")) {
                    if ("waiting".equals(o.getString("gameStatus")) && params.get("language").equals(o.getString("language"))
                            && o.get("board") != null && o.get("player2") == null && !isPlayer(o, "player1", me.objectId)) {
                        o.put("player2", me);
                        o.put("history", history(o.getParseUser("player1").objectId, me.objectId));
                        o.put("gameStatus", "in_progress");
                        return o;
                    }
                }
                ParseObject match = ParseObject.create("Match");
                match.put("player1", me);
                match.put("language", params.get("language"));
                save(match);
                return match;
            }
            case "getRanking": {
                List<ParseObject> users = all("_User");
                Collections.sort(users, new Comparator<ParseObject>() {
                    @Override
                    public int compare(ParseObject a, ParseObject b) {
                        return Long.compare(points(b), points(a));
                    }
                });
                int end = Math.min(users.size(), RANKING_PAGE_SIZE * ((Number) params.get("page")).intValue());
                ArrayList<ParseUser> top = new ArrayList<>();
                for (ParseObject u : users.subList(0, end))
                    top.add((ParseUser) u);
                // The player's own place in the list's order; for a caller not logged in, the rank
                // of its points.
                int position = users.indexOf(user(params.get("userId"))) + 1;
                if (position == 0) {
                    position = 1;
                    for (ParseObject u : users) {
                        if (points(u) > ((Number) params.get("totalPoints")).longValue())
                            position++;
                    }
                }
                HashMap<String, Object> result = new HashMap<>();
                result.put("top", top);
                result.put("hasMore", end < users.size() ? 1 : 0);
                result.put("position", position);
                return result;
            }
            case "sendWordToServer":
                for (ParseObject o : all("Word")) {
                    if (o.getString("word").equals(params.get("word")) && o.getString("language").equals(params.get("language")))
                        return 2;
                }
                ParseObject word = ParseObject.create("Word");
                for (Map.Entry<String, ?> e : params.entrySet())
                    word.put(e.getKey(), e.getValue());
                save(word);
                return 1;
        }
        throw new ParseException(141, "function not found: " + name);
    }

    private static ParseObject history(Object userId, Object otherId) throws ParseException {
        for (ParseObject o : all("History")) {
            if ((isPlayer(o, "player1", userId) && isPlayer(o, "player2", otherId)) || (isPlayer(o, "player1", otherId) && isPlayer(o, "player2", userId)))
                return o;
        }
        ParseUser p1 = user(userId), p2 = user(otherId);
        if (p1 == null || p2 == null)
            throw new ParseException(141, "user not found");
        ParseObject h = ParseObject.create("History");
        h.put("player1", p1);
        h.put("player2", p2);
        h.put("player1LongestWord", "");
        h.put("player2LongestWord", "");
        save(h);
        return h;
    }
}
