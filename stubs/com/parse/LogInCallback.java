// Stands in for the Parse SDK's LogInCallback: receives a log-in's result on the main thread.
package com.parse;

public interface LogInCallback {
    void done(ParseUser user, ParseException e);
}
