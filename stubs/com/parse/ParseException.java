// Stands in for the Parse SDK's ParseException: an error of the in-memory LocalServer.
package com.parse;

public class ParseException extends Exception {
    public ParseException(int code, String message) {
        // Prefixes the code, unlike the SDK.
        super(code + ": " + message);
    }
}
