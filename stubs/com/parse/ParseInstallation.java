// Stands in for the Parse SDK's ParseInstallation: this device's record on the in-memory LocalServer.
package com.parse;

public class ParseInstallation extends ParseObject {
    ParseInstallation() {
        super("_Installation");
    }

    public static ParseInstallation getCurrentInstallation() {
        // Kept only in memory, never persisted to disk.
        if (LocalServer.installation == null)
            LocalServer.installation = new ParseInstallation();
        return LocalServer.installation;
    }
}
