/*
 * Reports whether the active network exists and is connected. The resend receiver checks it before
 * it queries the unsent messages.
 */
package com.eltabex.net.dtcfix.activity.iletisim;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network.
 */
public class DetectConnection {

    public static boolean checkInternetConnection(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // A device with no active network gets null from getActiveNetworkInfo, and that counts as
        // offline.
        return networkInfo != null && networkInfo.isConnected();
    }
}
