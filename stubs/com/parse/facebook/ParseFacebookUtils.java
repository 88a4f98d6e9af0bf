// Stands in for ParseFacebookUtils (Parse's Facebook log-in): logs in with the device's Facebook
// account (see com.facebook.login.LoginManager) and links or creates the LocalServer user with that
// facebookID. Without an account the log-in fails, and the callback gets an error.
package com.parse.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.parse.LocalServer;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.util.Collection;

public class ParseFacebookUtils {
    public static void logInWithReadPermissionsInBackground(Activity activity, Collection<String> permissions, final LogInCallback callback) {
        LoginManager.getInstance().logInWithReadPermissions(activity, permissions);
        // The token is read at once, not after the login activity returns as in the SDK.
        AccessToken token = AccessToken.getCurrentAccessToken();
        ParseUser user = null;
        ParseException error = null;
        if (token == null) {
            error = new ParseException(-1, "Facebook log-in failed: no account");
        } else {
            String facebookID = token.getUserId();
            user = LocalServer.findUser("facebookID", facebookID);
            if (user == null) {
                // An anonymous current user is linked; otherwise a new user is signed up.
                user = ParseUser.getCurrentUser();
                if (user == null || (user.getString("facebookID") != null && !user.getString("facebookID").isEmpty())) {
                    user = LocalServer.signUpUser();
                }
                user.put("facebookID", facebookID);
            }
            LocalServer.setCurrentUser(user);
        }
        final ParseUser result = user;
        final ParseException e = error;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.done(result, e);
            }
        });
    }

    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Always false here, since nothing waits for the activity's result.
        return false;
    }
}
