// Stands in for the Parse SDK's SaveCallback: receives a save's result on the main thread.
package com.parse;

public interface SaveCallback {
    void done(ParseException e);
}
