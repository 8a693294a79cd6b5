package system;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs onTick() on the main looper once every interval ms, from start() until cancel(). The first
 * tick comes after the delay given beside the interval; cancel() ends the ticks and calls
 * onFinish(). The interval is fixed when the timer is built.
 */
public abstract class IntervalTimer {
    /**
     * Ticks always run on the main thread, whichever thread calls start().
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final long interval;
    private final long firstDelay;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // The next tick is queued first, so a cancel() inside onTick() still removes it.
            handler.postDelayed(this, interval);
            onTick();
        }
    };

    public IntervalTimer(long interval, long firstDelay) {
        this.interval = interval;
        this.firstDelay = firstDelay;
    }

    public abstract void onTick();

    public abstract void onFinish();

    public void start() {
        // Removing the pending tick first keeps at most one tick queued. Calling start() again
        // restarts from firstDelay.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, firstDelay);
    }

    /**
     * onFinish() runs on every cancel(), even when the timer never started or was already
     * cancelled.
     */
    public void cancel() {
        handler.removeCallbacks(tick);
        onFinish();
    }
}
