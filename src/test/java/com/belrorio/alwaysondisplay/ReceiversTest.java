/*
 * Checks that the three broadcasts that can restart the display service (boot, package replacement
 * and the check alarm) start DisplayService only when service_enabled is stored true. Each goes
 * through one helper that delivers the broadcast twice, before and after the service is enabled.
 */
package com.belrorio.alwaysondisplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.belrorio.alwaysondisplay.receiver.AlarmReceiver;
import com.belrorio.alwaysondisplay.service.DisplayService;
import com.belrorio.alwaysondisplay.util.Constants;
import com.belrorio.alwaysondisplay.util.Globals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Lets a delivery throw checked exceptions, such as PendingIntent.send, which can throw
     * CanceledException.
     */
    private interface Delivery {
        void deliver() throws Exception;
    }

    /** Delivers the broadcast with the service off, then on, and checks what it started. */
    private void startsTheServiceOnlyWhenEnabled(Delivery delivery) throws Exception {
        delivery.deliver();
        // Delivery is queued on the main looper, so idling runs the receiver before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());

        Globals.savePreferences(Constants.SERVICE_ENABLED_XML_KEY, true, Constants.GENERAL_XML_FILENAME, app);
        delivery.deliver();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DisplayService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void bootStartsTheEnabledService() throws Exception {
        startsTheServiceOnlyWhenEnabled(() -> app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)));
    }

    @Test
    public void packageReplacedStartsTheEnabledService() throws Exception {
        startsTheServiceOnlyWhenEnabled(() -> app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED)));
    }

    @Test
    public void checkAlarmStartsTheEnabledService() throws Exception {
        long at = System.currentTimeMillis() + Constants.CHECK_DELAY;
        // Both calls build the same pending intent under the same request code, so the second
        // replaces the first. One alarm remains, set to the later time at + 1.
        AlarmReceiver.setAlarm(app, at);
        AlarmReceiver.setAlarm(app, at + 1);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(at + 1, alarm.triggerAtTime);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);

        // Sending the alarm's own PendingIntent delivers the broadcast the alarm would fire.
        startsTheServiceOnlyWhenEnabled(() -> alarm.operation.send());
    }
}
