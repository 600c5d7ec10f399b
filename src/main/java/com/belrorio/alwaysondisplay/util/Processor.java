/*
 * Starts and stops the always-on display service, using its static running and stopped-by-user
 * flags as shared state.
 */
package com.belrorio.alwaysondisplay.util;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.belrorio.alwaysondisplay.service.DisplayService;

public class Processor {

    public static void startDisplayService(Context context) {
        // Skips the start when the service reports itself running, avoiding a second foreground
        // start.
        if (!DisplayService.isRunning()) {
            Intent intent = new Intent(context, DisplayService.class);
            ContextCompat.startForegroundService(context,
                    intent);
        }
    }

    public static void stopDisplayService(Context context) {
        // The flag is set before stopService so it already holds when the service stops.
        DisplayService.isStoppedByUser = true;
        Intent intent = new Intent(context,
                DisplayService.class);
        context.stopService(intent);
    }

}
