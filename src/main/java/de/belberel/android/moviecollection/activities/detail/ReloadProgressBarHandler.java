package de.belberel.android.moviecollection.activities.detail;

import android.util.Log;
import android.view.View;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.util.concurrent.atomic.AtomicInteger;

public class ReloadProgressBarHandler {

    /** Number of running reloads; the bar is stopped when it drops to zero. */
    private final AtomicInteger loadingCount = new AtomicInteger(0);

    private final SmoothProgressBar progressBar;

    /**
     * Runs delayed and rechecks the count, so a showProgressBar() within the 500 ms delay keeps the bar
     * running.
     */
    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            if (loadingCount.get() <= 0) {
                progressBar.progressiveStop();
            }
        }
    };

    public ReloadProgressBarHandler(SmoothProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    public void showProgressBar() {
        if (loadingCount.incrementAndGet() > 0 && progressBar != null) {
            Log.v("ReloadProgressBarHan", "progressBar increment [value:" + loadingCount.get() + "]");
            progressBar.setVisibility(View.VISIBLE);
        }

    }

    public void hideProgressBar() {
        Log.v("ReloadProgressBarHan", "progressBar decrement [valueBeforeDecrement:" + loadingCount.get() + "]");
        // Only the drop to exactly zero schedules the stop. Extra hideProgressBar() calls that push the count
        // below zero schedule nothing.
        if (loadingCount.decrementAndGet() == 0 && progressBar != null) {
            progressBar.postDelayed(hideRunnable, 500);
        }
    }
}
