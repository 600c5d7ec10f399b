package com.belrorio.alwaysondisplay.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.belrorio.alwaysondisplay.util.Constants;

/**
 * Broadcast Receiver for the check alarm; when it fires, it starts the display service again
 * the way BootReceiver does, if the user left it enabled.
 */
public class AlarmReceiver extends BootReceiver {

    /**
     * Extra key for the alarm mode, carried in the broadcast intent.
     */
    private static final String ALARM_MODE = "ALARM_MODE";

    /**
     * Arms the check alarm at futureInMillis, repeating every CHECK_INTERVAL; the same pending
     * intent replaces the alarm armed before.
     */
    public static void setAlarm(Context context, long futureInMillis) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP: futureInMillis is wall-clock time, and the alarm wakes the device when it
        // fires.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, futureInMillis, Constants.CHECK_INTERVAL,
                getPendingIntent(context, Constants.CHECK_ALARM_ID, Constants.CHECK_ALARM_MODE));
    }

    public static void cancelAlarm(Context context, int alarmId, int alarmMode) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(getPendingIntent(context, alarmId, alarmMode));
    }

    private static PendingIntent getPendingIntent(Context context, int alarmId, int alarmMode) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra(ALARM_MODE, alarmMode);
        // With the same alarmId and an equal intent, FLAG_UPDATE_CURRENT reuses one pending intent
        // and refreshes its extras. That is why setAlarm replaces the armed alarm rather than
        // adding one, and why cancelAlarm matches it.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From API 31 a pending intent must state its mutability, and FLAG_IMMUTABLE exists
            // only from API 23 (M), hence the check.
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getBroadcast(context, alarmId, intent, flags);
    }

}
