/*
 * Wraps a view's click listener so that, after one click, further clicks are ignored for 200 ms or
 * a given number of milliseconds. The guard is one static flag, so a click on any wrapped view
 * blocks every wrapped view until a timer clears it.
 */
package org.zenbeno.android.util;

import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

public class TapLimiter {
    /**
     * The flag is volatile because it is set on the UI thread and cleared on a Timer thread.
     */
    static volatile boolean sFlag = false;

    public static void setOnClickListener(View v, final View.OnClickListener clickListener) {
        if (v == null) {
            return;
        }
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sFlag == false) {
                    sFlag = true;
                    if (clickListener != null) {
                        // The listener runs before the timer is scheduled, so the blocked window
                        // starts only after it returns.
                        clickListener.onClick(v);
                    }
                    // Each accepted click starts a new Timer with its own thread. Cancelling it
                    // inside run ends that thread once the flag is reset.
                    final Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            sFlag = false;
                            timer.cancel();
                        }
                    }, 200);
                }
            }
        });
    }

    /**
     * time is the blocking window in milliseconds, as passed to Timer.schedule.
     */
    public static void setOnClickListener(View v, final long time, final View.OnClickListener clickListener) {
        if (v == null) {
            return;
        }
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sFlag == false) {
                    sFlag = true;
                    if (clickListener != null) {
                        clickListener.onClick(v);
                    }
                    final Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            sFlag = false;
                            timer.cancel();
                        }
                    }, time);
                }
            }
        });
    }
}
