// Stands in for the Facebook SDK's AccessToken: the token of the one account a test may put on the
// device (LoginManager.setDeviceAccount), carrying the granted permissions and that account's data.
package com.facebook;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class AccessToken {
    private static AccessToken current;

    final JSONObject me;
    final JSONArray friends;
    final JSONArray invitableFriends;
    private final Set<String> permissions;

    public AccessToken(JSONObject me, JSONArray friends, JSONArray invitableFriends, Collection<String> permissions) {
        this.me = me;
        this.friends = friends;
        this.invitableFriends = invitableFriends;
        this.permissions = new HashSet<>(permissions);
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        current = token;
    }

    /** The stand-in's tokens never expire, so the app never asks for a refresh. */
    public static void refreshCurrentAccessTokenAsync(AccessTokenRefreshCallback callback) {
    }

    public Set<String> getPermissions() {
        return permissions;
    }

    public String getToken() {
        // Built from the user id, so id "42" gives "token-42"; the SDK's token is the string
        // Facebook issued.
        return "token-" + getUserId();
    }

    public String getUserId() {
        return me.optString("id");
    }

    public boolean isExpired() {
        return false;
    }

    public interface AccessTokenRefreshCallback {
        void OnTokenRefreshed(AccessToken accessToken);

        void OnTokenRefreshFailed(FacebookException exception);
    }
}
