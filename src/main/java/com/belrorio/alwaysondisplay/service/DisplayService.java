/*
 * Keeps the display awake through a foreground service. onCreate posts the ongoing notification,
 * registers a screen on/off receiver, reads the system screen-off timeout and builds a bright wake
 * lock. Each onStartCommand re-arms a check alarm, picks a tick period and starts the repeating
 * timer if none is scheduled. On every tick the timer reads the call and lock-screen preferences,
 * then either releases the wake lock or opens DisplayActivity and re-acquires the lock. Static id
 * and isRunning fields share state with other components, and setRunning broadcasts each change.
 * releaseResources tears everything down, and onDestroy runs it only when isStoppedByUser is set.
 */
package com.belrorio.alwaysondisplay.service;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;

import com.belrorio.alwaysondisplay.DisplayActivity;
import com.belrorio.alwaysondisplay.R;
import com.belrorio.alwaysondisplay.ServiceDynamics;
import com.belrorio.alwaysondisplay.receiver.AlarmReceiver;
import com.belrorio.alwaysondisplay.util.Constants;
import com.belrorio.alwaysondisplay.util.DateHelper;
import com.belrorio.alwaysondisplay.util.Globals;
import com.belrorio.alwaysondisplay.util.SystemNotification;

import java.util.Timer;
import java.util.TimerTask;

public class DisplayService extends Service implements ServiceDynamics {

    /**
     * Milliseconds between timer ticks. It is -1 until onCreate reads the system value, and
     * onStartCommand may then replace it with 5000.
     */
    private long                    displayTimeout = -1;

    private Context                 mContext;
    private Resources               res;

    /**
     * timer and timerTask are created together in startTimer and cleared together in stopTimer. A
     * non-null timerTask is what marks the timer as already scheduled.
     */
    private Timer timer;
    private TimerTask timerTask;

    /**
     * Registered in onCreate and unregistered only in releaseResources.
     */
    private BroadcastReceiver       screenOnOffReceiver = null;

    @SuppressLint("InvalidWakeLockTag")
    private PowerManager.WakeLock   screenOnWakeLock;
    @SuppressLint("InvalidWakeLockTag")
    private PowerManager.WakeLock   screenOffWakeLock;

    /**
     * Static so receivers and activities can read the last started id and state without binding;
     * onBind returns null, so binding is not supported.
     */
    public static long              id = -1;
    /**
     * isRunning changes only through setRunning, which also broadcasts it. isStoppedByUser is read
     * in onDestroy to decide on cleanup and is reset in releaseResources.
     */
    public static boolean           isRunning, isStoppedByUser;

    public static long getId() {
        return id;
    }

    public static void setId(long id) {
        DisplayService.id = id;
    }

    public static boolean isRunning() {
        return isRunning;
    }

    /**
     * Stores the flag, then broadcasts BROADCAST_ACTION_SERVICE_RUNNING with the given id under
     * "ID" and the flag under "STATUS".
     */
    public static void setRunning(boolean isRunning, Context context, long id) {
        DisplayService.isRunning = isRunning;

        Bundle bundle = new Bundle();
        bundle.putLong("ID", id);
        bundle.putBoolean("STATUS", isRunning);
        Globals.sendGenericBroadcast(
                context,
                Constants.BROADCAST_ACTION_SERVICE_RUNNING,
                bundle
        );
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getBaseContext();
        res = mContext.getResources();

        String appName = res.getString(R.string.app_name);
        String message = "Service running...";
        Notification notification =
                SystemNotification.getForegroundServiceNotification(
                        mContext,
                        appName,
                        message,
                        Constants.DISPLAY_FOREGROUND_SERVICE_NOTIFICATION_ID,
                        Constants.FOREGROUND_SERVICE_NOTIFICATION_CHANNEL_ID
                );

        // Promotes the service to the foreground before any other setup, using the same
        // notification id that was handed to the notification helper.
        startForeground(Constants.DISPLAY_FOREGROUND_SERVICE_NOTIFICATION_ID, notification);

        // ACTION_SCREEN_ON and ACTION_SCREEN_OFF are delivered only to receivers registered at
        // runtime, as this one is.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenOnOffReceiver = new ScreenOnOffReceiver();
        registerReceiver(screenOnOffReceiver, intentFilter);

        // Falls back to -1 when the system timeout cannot be read; a non-positive period makes
        // Timer.schedule throw, which startTimer catches and clears, so no timer runs until a
        // later start brings a valid period.
        displayTimeout = Settings.System.getLong(
                mContext.getContentResolver(),
                Settings.System.SCREEN_OFF_TIMEOUT,
                -1
        );

        initWakeLocks();
    }

    /**
     * WakeLocks
     */
    private void initWakeLocks() {
        try {
            PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
            // SCREEN_BRIGHT_WAKE_LOCK combined with ACQUIRE_CAUSES_WAKEUP turns the screen on at
            // full brightness when acquired, rather than only keeping it on. If creation fails,
            // the field stays null and later acquire calls end in their catch blocks.
            screenOnWakeLock = pm.newWakeLock(
                    PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                    "com.belrorio.alwaysondisplay:screenonwakelock"
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void screenOffWakeLockAcquire() {
        try {
            screenOffWakeLock.acquire();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void screenOnWakeLockAcquire() {
        try {
            screenOnWakeLock.acquire();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void screenOffWakeLockRelease() {
        try {
            if (screenOffWakeLock != null && screenOffWakeLock.isHeld()) {
                screenOffWakeLock.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void screenOnWakeLockRelease() {
        try {
            if (screenOnWakeLock != null && screenOnWakeLock.isHeld()) {
                screenOnWakeLock.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Frees the screen-on lock taken by setScreenOn. Called when a tick is skipped and during
     * teardown.
     */
    private void releaseWakeLocks() {
        screenOnWakeLockRelease();
    }

    /**
     * Code run in intervals
     */
    protected void startTimer(long delay) {
        try {
            // Schedules only when no task exists, so a repeated onStartCommand keeps the running
            // timer and its old period. A new period applies only after stopTimer.
            if (timerTask == null) {
                timer = new Timer();

                timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        final boolean inCallEnabled = Globals.loadBooleanPreferences(
                                Constants.IN_CALL_ENABLED_XML_KEY,
                                Constants.GENERAL_XML_FILENAME,
                                mContext,
                                Constants.IN_CALL_ENABLED_DEFAULT
                        );
                        final boolean onlyInCallEnabled = Globals.loadBooleanPreferences(
                                Constants.ONLY_IN_CALL_ENABLED_XML_KEY,
                                Constants.GENERAL_XML_FILENAME,
                                mContext,
                                Constants.ONLY_IN_CALL_ENABLED_DEFAULT
                        );
                        final boolean isModeInCall = isModeInCall(mContext);
                        // Skips the tick when a call is active and in-call display is off, or when
                        // only-in-call is on and no call is active. With both defaults false, a
                        // call skips the tick and no call lets it proceed. Only-in-call has no
                        // effect unless in-call is also on.
                        if ((!inCallEnabled && isModeInCall) ||
                                (inCallEnabled && onlyInCallEnabled && !isModeInCall)) {
                            releaseWakeLocks();
                            return;
                        }
                        final boolean screenLockedEnabled = Globals.loadBooleanPreferences(
                                Constants.SCREEN_LOCKED_ENABLED_XML_KEY,
                                Constants.GENERAL_XML_FILENAME,
                                mContext,
                                Constants.SCREEN_LOCKED_ENABLED_DEFAULT
                        );
                        // With the default false, a locked keyguard skips the tick. When the
                        // preference is true, the lock state is not checked at all.
                        if (!screenLockedEnabled && isScreenLocked(mContext)){
                            releaseWakeLocks();
                            return;
                        }
                        setScreenOn();
                    }
                };

                // The first tick runs at once, then every delay ms on the Timer's own background
                // thread, e.g. at 0, 5000 and 10000 ms for the 5000 default.
                timer.schedule(timerTask, 0, delay);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Cancels and nulls whatever was created before the failure, so the next call can
            // build a fresh timer.
            stopTimer();
        }
    }

    public void stopTimer() {
        try {
            if (timer != null) {
                timer.cancel();
            }
            // Nulling timerTask is what lets startTimer schedule again. A cancelled Timer cannot
            // be reused, so it is dropped as well.
            timerTask = null;
            timer = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setScreenOn() {
        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a service
        // context, which has no task of its own.
        Globals.startGenericActivity(mContext, null,
                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION, DisplayActivity.class);
        // Releasing before acquiring keeps the reference-counted lock at a single hold across
        // ticks, so one release frees it. Each acquire is then fresh and can wake the screen
        // again.
        screenOnWakeLockRelease();
        screenOnWakeLockAcquire();
    }

    /**
     * Service
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Re-arms the alarm CHECK_DELAY (5 minutes) ahead, counted from the current minute with
        // seconds cut to zero.
        long futureInMillis = DateHelper.getCurrentDate() + Constants.CHECK_DELAY;
        AlarmReceiver.setAlarm(mContext, futureInMillis);

        // A sticky restart delivers a null intent. A bundle without "ID" yields 0 from getLong,
        // which replaces the previous id.
        Bundle bundle = intent != null ? intent.getExtras() : null;
        if (bundle != null) {
            id = bundle.getLong("ID");
        }

        // When ignoring the system timeout the period is fixed at SCREEN_TIMEOUT_DEFAULT (5000 ms),
        // otherwise the system value is used.
        displayTimeout = Globals.loadBooleanPreferences(
                Constants.IGNORE_SCREEN_TIMEOUT_XML_KEY,
                Constants.GENERAL_XML_FILENAME,
                mContext,
                Constants.IGNORE_SCREEN_TIMEOUT_DEFAULT
        ) ? Constants.SCREEN_TIMEOUT_DEFAULT : displayTimeout;

        startTimer(displayTimeout);

        setRunning(true, mContext, id);

        // The base implementation returns a sticky start mode, so the system may restart the
        // service with the null intent handled above.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Teardown runs only when isStoppedByUser is true at this point. Otherwise the receiver,
        // timer, wake lock and alarm are left as they are.
        if (isStoppedByUser) {
            releaseResources();
        }

        // Reported as stopped in every case, with the last stored id.
        setRunning(false, mContext, id);
    }

    @Override
    public void releaseResources() {
        // Cleared first so the flag applies to one stop only.
        isStoppedByUser = false;

        try {
            if (screenOnOffReceiver != null) {unregisterReceiver(screenOnOffReceiver);}
        } catch (Exception e) {
            e.printStackTrace();
        }

        stopTimer();
        releaseWakeLocks();
        // Cancels the check alarm using the id and mode pair defined for it in Constants.
        AlarmReceiver.cancelAlarm(mContext, Constants.CHECK_ALARM_ID, Constants.CHECK_ALARM_MODE);
    }

    /**
     * An inner class, so it can call setScreenOn and read the service's mContext.
     */
    public class ScreenOnOffReceiver extends BroadcastReceiver {
        private boolean screenOn;

        @Override
        public void onReceive(Context context, Intent intent) {

            // On screen off, turns the screen straight back on and reopens DisplayActivity, but
            // only when the force preference is true (default false). Screen on just records the
            // state.
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                boolean forceServiceScreenOff = Globals.loadBooleanPreferences(
                        Constants.FORCE_SERVICE_SCREEN_OFF_XML_KEY,
                        Constants.GENERAL_XML_FILENAME,
                        mContext,
                        Constants.FORCE_SERVICE_SCREEN_OFF_DEFAULT
                );
                if (!forceServiceScreenOff) {
                    return;
                }
                setScreenOn();
                screenOn = false;
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                screenOn = true;
            }
        }
    }

    /**
     * True only for MODE_IN_CALL, so other audio modes such as MODE_IN_COMMUNICATION do not count
     * as a call.
     */
    public boolean isModeInCall(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return audioManager.getMode() == AudioManager.MODE_IN_CALL;
    }

    /**
     * True while the keyguard is showing, whether or not it is secured with a credential.
     */
    private boolean isScreenLocked(Context context) {
        KeyguardManager keyguardManager =
                (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return keyguardManager.isKeyguardLocked();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
