package app.util4;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

/**
 * A stop watch.
 */
public class StopWatch {
    // Interface
    //--------------------------------------------

    /**
     * Listener interface for notifying when the stop watch counter has been changed.
     */
    public interface OnTimeChangedListener {
        /**
         * This method gets invoked each time the stop watch counter has changed.
         *
         * @param hours   the field hours of the stop watch.
         * @param minutes the field minutes of the stop watch.
         * @param seconds the field seconds of the stop watch.
         */
        void onTimeChanged(long hours, long minutes, long seconds);
    }

    // Private
    //--------------------------------------------

    private String prefix;

    private boolean running;
    private boolean ticking;

    private long startTime;
    private long hours;
    private long minutes;
    private long seconds;

    private Object[] formatArgs = new Object[1];
    private StringBuilder timeBuilder = new StringBuilder(8);
    private StringBuilder prefixBuilder;

    private OnTimeChangedListener listener;

    /**
     * Runs on the thread that creates the watch, which must have a Looper; message what 2 is the
     * tick.
     */
    private Handler ticker = new Handler() {
        @Override
        public void handleMessage(Message message) {
            if (ticking) {
                long now = SystemClock.elapsedRealtime();
                tick(now);

                // Schedule a message for its next tick.
                sendMessageDelayed(Message.obtain(this, 2), 1000);
            }
        }
    };

    private StopWatch() {
        setPrefix(null);

        // Initialize the elapsed time to default.
        init();
    }

    /**
     * Splits whole seconds into fields, e.g. 3725 gives 1 h, 2 min, 5 s, then notifies the
     * listener.
     */
    private void splitTime(long time) {
        long tempTime = time;
        hours = 0;
        minutes = 0;
        seconds = 0;

        if (tempTime >= 3600) {
            hours = tempTime / 3600;
            tempTime = tempTime - hours * 3600;
        }

        if (tempTime >= 60) {
            minutes = tempTime / 60;
            tempTime = tempTime - minutes * 60;
        }

        seconds = tempTime;

        if (listener != null) {
            listener.onTimeChanged(hours, minutes, seconds);
        }
    }

    private void init() {
        long now = SystemClock.elapsedRealtime();
        startTime = now;
        tick(now);
    }

    /**
     * Acts only on a state change, so repeated start() calls do not queue duplicate ticks.
     */
    private void updateTicking() {
        if (running != ticking) {
            // The state is changed.
            if (running) {
                // Running now.
                long now = SystemClock.elapsedRealtime();
                // Updates right away so the display does not wait a full second after starting.
                tick(now);

                // Schedule a message for its first tick.
                ticker.sendMessageDelayed(Message.obtain(ticker, 2), 1000);
            } else {
                // Stop the ticker.
                ticker.removeMessages(2);
            }

            ticking = running;
        }
    }

    private synchronized void tick(long now) {
        // Integer division truncates to whole elapsed seconds; startTime is an elapsedRealtime
        // value in milliseconds.
        long timeSpent = (now - startTime) / 1000;
        splitTime(timeSpent);
    }

    // Public
    //--------------------------------------------

    /**
     * Reset the stop watch to the current time and stop it.
     */
    public void reset() {
        // Ticks once with zero elapsed time before stopping, so listeners see 0:0:0.
        setBaseTime(SystemClock.elapsedRealtime());
        stop();
    }

    public void setBaseTime(long baseTime) {
        startTime = baseTime;
        tick(SystemClock.elapsedRealtime());
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;

        if (prefix != null && prefixBuilder == null) {
            // Created only once; a later, longer prefix keeps the first capacity.
            prefixBuilder = new StringBuilder(prefix.length() * 2);
        }
    }

    public void setListener(OnTimeChangedListener listener) {
        this.listener = listener;
        if (listener != null) {
            // The new listener receives the current fields at once rather than waiting for the
            // next tick.
            listener.onTimeChanged(hours, minutes, seconds);
        }
    }

    /**
     * Start the stop watch ticker.
     */
    public void start() {
        running = true;
        updateTicking();
    }

    /**
     * Stop the stop watch ticker.
     */
    public void stop() {
        running = false;
        updateTicking();
    }

    /**
     * Create a stop watch.
     *
     * @return an instance of the {@link StopWatch}.
     */
    public static StopWatch create() {
        return new StopWatch();
    }

    /**
     * Get the start time.
     * @return the start time in milliseconds.
     */
    public long getStartTime() {
        return startTime;
    }
}
