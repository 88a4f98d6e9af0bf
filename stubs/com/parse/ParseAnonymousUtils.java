// Stands in for the Parse SDK's ParseAnonymousUtils: anonymous log-in creates a user on the in-memory LocalServer.
package com.parse;

public class ParseAnonymousUtils {
    public static void logIn(final LogInCallback callback) {
        // Signs up synchronously, without a network round trip.
        final ParseUser user = LocalServer.signUpUser();
        LocalServer.setCurrentUser(user);
        LocalServer.post(new Runnable() {
            @Override
            public void run() {
                callback.done(user, null);
            }
        });
    }
}
