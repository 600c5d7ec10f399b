/*
 * Checks that DisplayActivity, once set up, keeps the screen on through its window flags and then
 * finishes on its own after a little main-looper time.
 */
package com.belrorio.alwaysondisplay;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DisplayActivityTest {
    @Test
    public void keepsTheScreenOnAndFinishesByItself() {
        DisplayActivity activity = Robolectric.buildActivity(DisplayActivity.class).setup().get();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // Advancing the main looper's clock by one millisecond runs whatever work is due by then,
        // and that is enough for the activity to finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(activity.isFinishing());
    }
}
