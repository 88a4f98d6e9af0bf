/*
 * Reports whether the device has a connected active network, using the system's
 * ConnectivityManager.
 */
package pt.wm.wordgrid.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import pt.wm.wordgrid.classes.App;

/**
 * Asks only the system's current network state, so it is cheap enough for getView.
 */
public class TestConnection {

    public static boolean test() {
        ConnectivityManager manager = (ConnectivityManager) App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // There is no active network when info is null, and that counts as offline.
        return info != null && info.isConnected();
    }
}
