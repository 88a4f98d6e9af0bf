// Stands in for the Facebook SDK's GraphRequest: answers "me", the friends lists and a user's
// profile from the account the access token belongs to; without a token the answer is an error
// (null JSON). Callbacks arrive on the main thread, as the SDK's do.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

public class GraphRequest {
    private final AccessToken token;
    private final String graphPath;
    private final Callback callback;
    private final GraphJSONArrayCallback arrayCallback;

    private GraphRequest(AccessToken token, String graphPath, Callback callback, GraphJSONArrayCallback arrayCallback) {
        this.token = token;
        this.graphPath = graphPath;
        this.callback = callback;
        this.arrayCallback = arrayCallback;
    }

    public static GraphRequest newGraphPathRequest(AccessToken accessToken, String graphPath, Callback callback) {
        return new GraphRequest(accessToken, graphPath, callback, null);
    }

    public static GraphRequest newMyFriendsRequest(AccessToken accessToken, GraphJSONArrayCallback callback) {
        return new GraphRequest(accessToken, "me/friends", null, callback);
    }

    /**
     * Parameters, such as the fields to return, are ignored here; the SDK sends them with the
     * request.
     */
    public void setParameters(Bundle parameters) {
    }

    public void executeAsync() {
        post(new Runnable() {
            @Override
            public void run() {
                JSONObject json = null;
                try {
                    if (token == null) {
                        json = null;
                    } else if (graphPath.equals("me")) {
                        json = token.me;
                    } else if (graphPath.equals("me/friends")) {
                        json = new JSONObject().put("data", token.friends);
                    } else if (graphPath.equals("me/invitable_friends")) {
                        json = new JSONObject().put("data", token.invitableFriends);
                    } else {
                        // Any other path is taken as a user id and answered with that id alone, so
                        // "42" gives {"id":"42"}; the SDK returns the profile's fields.
                        json = new JSONObject().put("id", graphPath);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                GraphResponse response = new GraphResponse(json);
                if (arrayCallback != null) {
                    arrayCallback.onCompleted(json == null ? null : json.optJSONArray("data"), response);
                } else {
                    callback.onCompleted(response);
                }
            }
        });
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONArrayCallback {
        void onCompleted(JSONArray objects, GraphResponse response);
    }
}
