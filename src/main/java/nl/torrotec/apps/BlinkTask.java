package nl.torrotec.apps;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a toggle on the main thread every half second between start and stop.
 */
public class BlinkTask {
    private static final long INTERVAL_MILLIS = 500L;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mToggle;
    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            BlinkTask.this.mToggle.run();
            BlinkTask.this.mHandler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkTask(Runnable toggle) {
        this.mToggle = toggle;
    }

    /**
     * Starting a running task restarts it rather than adding a second one.
     */
    public void start() {
        this.mHandler.removeCallbacks(this.mTick);
        this.mHandler.postDelayed(this.mTick, INTERVAL_MILLIS);
    }

    public void stop() {
        this.mHandler.removeCallbacks(this.mTick);
    }
}
