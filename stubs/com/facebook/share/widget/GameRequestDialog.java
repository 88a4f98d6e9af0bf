// Stands in for the Facebook SDK's GameRequestDialog: shows nothing and records the last request sent.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.share.model.GameRequestContent;

public class GameRequestDialog {
    private static GameRequestContent lastShown;

    public static boolean canShow() {
        return true;
    }

    public static void show(Activity activity, GameRequestContent content) {
        lastShown = content;
    }

    /** For tests: the last request shown. */
    public static GameRequestContent getLastShown() {
        return lastShown;
    }
}
