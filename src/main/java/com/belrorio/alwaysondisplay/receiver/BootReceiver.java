/*
 * On device boot, starts the display service only if the service-enabled preference is stored as
 * true. With no stored value it falls back to SERVICE_ENABLED_DEFAULT, which is false, so a fresh
 * install starts nothing.
 */
package com.belrorio.alwaysondisplay.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belrorio.alwaysondisplay.util.Constants;
import com.belrorio.alwaysondisplay.util.Globals;
import com.belrorio.alwaysondisplay.util.Processor;

/**
 * Broadcast Receiver for Boot Events
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Globals.loadBooleanPreferences(
                Constants.SERVICE_ENABLED_XML_KEY,
                Constants.GENERAL_XML_FILENAME,
                context,
                Constants.SERVICE_ENABLED_DEFAULT)) {
            Processor.startDisplayService(context);
        }
    }

}
