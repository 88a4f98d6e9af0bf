// Stands in for the Parse SDK's ParsePushBroadcastReceiver: hands a push intent to onPushReceive.
package com.parse;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

public class ParsePushBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Every intent goes here, whatever its action, unlike the SDK.
        onPushReceive(context, intent);
    }

    protected void onPushReceive(Context context, Intent intent) {
    }

    protected Bitmap getLargeIcon(Context context, Intent intent) {
        return null;
    }

    protected int getSmallIconId(Context context, Intent intent) {
        return 0;
    }
}
