// Stands in for the Parse SDK's ParseObject: an object of the in-memory LocalServer (no network).
package com.parse;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ParseObject {
    final String className;
    String objectId;
    Date createdAt;
    final Map<String, Object> data = new HashMap<>();

    ParseObject(String className) {
        this.className = className;
    }

    public static ParseObject create(String className) {
        return new ParseObject(className);
    }

    public void put(String key, Object value) {
        data.put(key, value);
    }

    public Object get(String key) {
        return data.get(key);
    }

    public String getString(String key) {
        Object o = data.get(key);
        return o instanceof String ? (String) o : null;
    }

    public int getInt(String key) {
        Object o = data.get(key);
        return o instanceof Number ? ((Number) o).intValue() : 0;
    }

    public long getLong(String key) {
        Object o = data.get(key);
        return o instanceof Number ? ((Number) o).longValue() : 0;
    }

    public boolean getBoolean(String key) {
        Object o = data.get(key);
        return o instanceof Boolean && (Boolean) o;
    }

    public JSONObject getJSONObject(String key) {
        Object o = data.get(key);
        return o instanceof JSONObject ? (JSONObject) o : null;
    }

    public JSONArray getJSONArray(String key) {
        Object o = data.get(key);
        return o instanceof JSONArray ? (JSONArray) o : null;
    }

    public ParseObject getParseObject(String key) {
        Object o = data.get(key);
        return o instanceof ParseObject ? (ParseObject) o : null;
    }

    public ParseUser getParseUser(String key) {
        Object o = data.get(key);
        return o instanceof ParseUser ? (ParseUser) o : null;
    }

    public boolean containsKey(String key) {
        return data.containsKey(key);
    }

    public boolean has(String key) {
        return data.containsKey(key);
    }

    public void increment(String key) {
        increment(key, 1);
    }

    public void increment(String key, Number amount) {
        // Stores the sum locally as a Long, while the SDK sends an atomic increment to the server.
        data.put(key, getLong(key) + amount.longValue());
    }

    public String getObjectId() {
        return objectId;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    @SuppressWarnings("unchecked")
    public <T extends ParseObject> T fetchIfNeeded() throws ParseException {
        // Returns this object as it is and never fetches, unlike the SDK.
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public <T extends ParseObject> void fetchInBackground(final GetCallback<T> callback) {
        LocalServer.post(new Runnable() {
            @Override
            public void run() {
                callback.done((T) ParseObject.this, null);
            }
        });
    }

    public void saveInBackground(final SaveCallback callback) {
        // Saves at once on the calling thread, while the SDK saves in the background.
        LocalServer.save(this);
        LocalServer.post(new Runnable() {
            @Override
            public void run() {
                callback.done(null);
            }
        });
    }

    public void saveEventually() {
        // Saves at once, while the SDK queues the save until a network is available.
        LocalServer.save(this);
    }
}
