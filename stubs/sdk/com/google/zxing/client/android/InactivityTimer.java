/*
 * Stand-in for the zxing Android app's InactivityTimer (the app-side scanner classes, which no
 * registry serves): finishes the scanning activity after five minutes without a decode.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public final class InactivityTimer {

    private static final long INACTIVITY_DELAY_MS = 5 * 60 * 1000L;

    /**
     * The finish is posted to the main looper, whereas zxing's timer waits on a background thread
     * instead.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mFinisher;

    public InactivityTimer(final Activity activity) {
        mFinisher = new Runnable() {
            @Override
            public void run() {
                activity.finish();
            }
        };
        onActivity();
    }

    /** Starts the countdown again. */
    public void onActivity() {
        mHandler.removeCallbacks(mFinisher);
        mHandler.postDelayed(mFinisher, INACTIVITY_DELAY_MS);
    }

    public void shutdown() {
        mHandler.removeCallbacks(mFinisher);
    }
}
