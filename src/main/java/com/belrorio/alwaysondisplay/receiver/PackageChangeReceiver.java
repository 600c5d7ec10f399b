/*
 * Restarts the display service when a package change broadcast arrives, but only if the
 * service-enabled preference is true, using the same false default as on boot.
 */
package com.belrorio.alwaysondisplay.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.belrorio.alwaysondisplay.util.Constants;
import com.belrorio.alwaysondisplay.util.Globals;
import com.belrorio.alwaysondisplay.util.Processor;

/**
 * Receiver to listen to package changed intents
 */
public class PackageChangeReceiver extends BroadcastReceiver {

    public static final String TAG = "PackageChangeReceiver";
    /**
     * Set from the incoming context at the start of every onReceive, before any use.
     */
    public Context mContext;

    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;
        if (Globals.loadBooleanPreferences(
                Constants.SERVICE_ENABLED_XML_KEY,
                Constants.GENERAL_XML_FILENAME,
                mContext,
                Constants.SERVICE_ENABLED_DEFAULT)) {
            Processor.startDisplayService(mContext);
        }
        // Logged on every delivery, whether or not the service was started.
        Log.d(TAG, "Package has been replaced");
    }

}
