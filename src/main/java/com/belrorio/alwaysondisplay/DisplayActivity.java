/*
 * Activity that, on every resume, sets the keep-screen-on window flag and then schedules its own
 * finish on the main thread one millisecond later, so it closes right after appearing. Its
 * releaseResources hook is a no-op that runs from onDestroy.
 */
package com.belrorio.alwaysondisplay;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;

public class DisplayActivity extends Activity implements ActivityDynamics {
    public static final String TAG = "DisplayActivity";

    private Activity activity;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        activity = this;
    }

    @Override
    public void onResume() {
        super.onResume();

        getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );

        // Posting finish() to the main looper rather than calling it inline lets onResume return
        // first, so the activity fully resumes with the flag set before it closes.
        new Handler( Looper.getMainLooper() ).postDelayed( new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 1L );
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Called after the superclass teardown; here it has nothing to free.
        releaseResources();
    }

    @Override
    public void releaseResources() {
        /** do nothing */
    }
}
