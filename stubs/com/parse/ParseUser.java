// Stands in for the Parse SDK's ParseUser: a user of the in-memory LocalServer.
package com.parse;

public class ParseUser extends ParseObject {
    boolean isNew;

    ParseUser() {
        super("_User");
    }

    public static ParseUser getCurrentUser() {
        return LocalServer.currentUser;
    }

    public static void logOut() {
        // A user is new only in the session that signed it up.
        if (LocalServer.currentUser != null)
            LocalServer.currentUser.isNew = false;
        LocalServer.currentUser = null;
    }

    public static void logOutInBackground() {
        // Logs out synchronously, while the SDK does it in the background.
        logOut();
    }

    public boolean isNew() {
        return isNew;
    }
}
