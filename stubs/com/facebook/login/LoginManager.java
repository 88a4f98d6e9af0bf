// Stands in for the Facebook SDK's LoginManager. No Facebook account is on the device, so log-in
// grants nothing; only a test may put one there (setDeviceAccount), and log-in then grants the
// asked permissions to that account's token.
package com.facebook.login;

import android.app.Activity;

import com.facebook.AccessToken;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Collection;

public class LoginManager {
    private static final LoginManager instance = new LoginManager();
    private static JSONObject account;
    private static JSONArray friends;
    private static JSONArray invitableFriends;

    public static LoginManager getInstance() {
        return instance;
    }

    /** For tests only: puts an account on the device (a null id takes it away) and logs out. */
    public static void setDeviceAccount(String id, String name, JSONArray friends, JSONArray invitableFriends) {
        try {
            account = id == null ? null : new JSONObject().put("id", id).put("name", name);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        LoginManager.friends = friends;
        LoginManager.invitableFriends = invitableFriends;
        AccessToken.setCurrentAccessToken(null);
    }

    /** Gives the current token synchronously; the SDK's LoginResult callback is left out. */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        AccessToken.setCurrentAccessToken(account == null ? null : new AccessToken(account, friends, invitableFriends, permissions));
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
