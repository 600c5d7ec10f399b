/*
 * Drives DisplayService through Robolectric and checks what it leaves behind: the foreground
 * notification, the repeating check alarm, the running-status broadcast, the DisplayActivity
 * launch and the wake lock from its timer thread. The timer works off the main thread, so tests
 * poll for its results with await instead of idling the looper. After each test the timer is
 * stopped and the service's static flags are reset so they do not carry into the next test.
 */
package com.belrorio.alwaysondisplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.PowerManager;

import com.belrorio.alwaysondisplay.service.DisplayService;
import com.belrorio.alwaysondisplay.util.Constants;
import com.belrorio.alwaysondisplay.util.Globals;
import com.belrorio.alwaysondisplay.util.Processor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.List;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class DisplayServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<DisplayService> controller;

    /**
     * Stopping the timer ends the background passes before the next test starts. isRunning and
     * isStoppedByUser are static, so they outlive the service object and have to be cleared here.
     */
    @After
    public void stopService() {
        if (controller != null) {
            controller.get().stopTimer();
        }
        DisplayService.isRunning = false;
        DisplayService.isStoppedByUser = false;
    }

    private ServiceController<DisplayService> start() {
        // startCommand(0, 1) passes no flags and start id 1. The service is both created and
        // started, so the timer begins its passes.
        controller = Robolectric.buildService(DisplayService.class).create().startCommand(0, 1);
        return controller;
    }

    /** Polls for what the timer thread produces, up to waitMillis; null if it never comes. */
    private <T> T await(Supplier<T> result, long waitMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + waitMillis;
        T value;
        // The supplier is checked before the clock, so a result that is already there returns at
        // once. With waitMillis 500 and a supplier that stays null, the loop sleeps in 20 ms steps
        // about 25 times and then returns null.
        while ((value = result.get()) == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return value;
    }

    /** Waits for the timer's first pass to start DisplayActivity, or returns null. */
    private Intent nextDisplayActivity(long waitMillis) throws InterruptedException {
        // getNextStartedActivity removes the intent it returns, so each call sees the next launch
        // only once.
        return await(() -> shadowOf(app).getNextStartedActivity(), waitMillis);
    }

    /** The timer thread starts DisplayActivity before it takes the wake lock, so this waits for the lock. */
    private PowerManager.WakeLock heldWakeLock() throws InterruptedException {
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        // The poll's result is dropped. Callers assert isHeld themselves, so a lock that is never
        // held fails there after five seconds.
        await(() -> wakeLock.isHeld() ? wakeLock : null, 5000);
        return wakeLock;
    }

    private AlarmManager alarms() {
        return (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    }

    private boolean lastRunningStatus() {
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // Only the last broadcast counts, so a start followed by a stop is judged by the stop's
        // status. An empty list throws instead of failing an assertion.
        Intent last = broadcasts.get(broadcasts.size() - 1);
        assertEquals(Constants.BROADCAST_ACTION_SERVICE_RUNNING, last.getAction());
        // STATUS defaults to false, so a broadcast without the extra reads as not running.
        return last.getBooleanExtra("STATUS", false);
    }

    @Test
    public void startPostsTheNotificationArmsTheAlarmAndWakesTheScreen() throws Exception {
        DisplayService service = start().get();

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(app.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // The earliest scheduled alarm has CHECK_INTERVAL as its interval, which shows the check
        // alarm repeats.
        assertEquals(Constants.CHECK_INTERVAL, shadowOf(alarms()).peekNextScheduledAlarm().interval);
        assertTrue(DisplayService.isRunning());
        assertTrue(lastRunningStatus());

        Intent display = nextDisplayActivity(5000);
        assertEquals(DisplayActivity.class.getName(), display.getComponent().getClassName());
        // The flags are compared as a whole, so any extra flag on the launch fails the test.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION, display.getFlags());
        assertTrue(heldWakeLock().isHeld());
    }

    @Test
    public void passIsSkippedInACallWithInCallOff() throws Exception {
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_IN_CALL);
        start();
        assertNull(nextDisplayActivity(500));
    }

    @Test
    public void passIsSkippedOutsideACallWithOnlyInCallOn() throws Exception {
        // Both keys are set because the case is only-in-call with in-call on. The audio mode stays
        // normal, so no call is in progress and the pass should be skipped.
        Globals.savePreferences(Constants.IN_CALL_ENABLED_XML_KEY, true, Constants.GENERAL_XML_FILENAME, app);
        Globals.savePreferences(Constants.ONLY_IN_CALL_ENABLED_XML_KEY, true, Constants.GENERAL_XML_FILENAME, app);
        start();
        assertNull(nextDisplayActivity(500));
    }

    @Test
    public void passIsSkippedWhileLockedWithScreenLockedOff() throws Exception {
        // Screen-locked display stays at its default, off, so a locked keyguard should suppress
        // the pass.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        start();
        assertNull(nextDisplayActivity(500));
    }

    @Test
    public void screenOffWakesTheScreenOnlyWithForceScreenOff() {
        // The service is only created, not started, so no timer runs and any launch here has to
        // come from the screen-off broadcast.
        controller = Robolectric.buildService(DisplayService.class).create();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Broadcasts are delivered on the main looper, which must be idled before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());

        // With force-screen-off stored, the same broadcast now starts DisplayActivity on the main
        // thread, so idling is enough and no polling is needed.
        Globals.savePreferences(Constants.FORCE_SERVICE_SCREEN_OFF_XML_KEY, true, Constants.GENERAL_XML_FILENAME, app);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DisplayActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void userStopReleasesEverythingAndReportsNotRunning() throws Exception {
        start();
        assertNotNull(nextDisplayActivity(5000));
        assertTrue(heldWakeLock().isHeld());
        Processor.stopDisplayService(app);
        // Robolectric does not run onDestroy when a service is stopped, so destroy is called by
        // hand before the teardown results are checked.
        controller.destroy();

        assertTrue(shadowOf(alarms()).getScheduledAlarms().isEmpty());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertFalse(DisplayService.isRunning());
        assertFalse(lastRunningStatus());
        // The flag ends false even though the stop came from the user, so it is cleared again by
        // the time the service is destroyed.
        assertFalse(DisplayService.isStoppedByUser);
    }
}
