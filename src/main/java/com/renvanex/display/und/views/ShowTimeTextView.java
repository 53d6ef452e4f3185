/*
 * A text view that counts whole seconds down on the main thread and redraws as "<seconds> <text>"
 * each time. beginRun posts one tick a second ahead, and each tick decrements, redraws and reposts
 * itself while the count is above 0; at 0 it clears the run flag. pauseRun drops the pending tick
 * but keeps the count, so a later beginRun resumes from it.
 */
package com.renvanex.display.und.views;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Shows the seconds left with a text and counts them down once a second; at 0 it calls
 * ShowTimeCallbacks.showTimeFinish().
 */
public class ShowTimeTextView extends TextView {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private int seconds;
    private String text = "";
    private boolean run;
    private ShowTimeCallbacks callbacks;

    /**
     * Example: after setTime(3, "s") and beginRun, the view reads "2 s", then "1 s", then "0 s"
     * with the finish callback, one second apart.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            seconds--;
            show();
            if (seconds > 0) {
                handler.postDelayed(this, 1000);
            } else {
                run = false;
                if (callbacks != null) {
                    callbacks.showTimeFinish();
                }
            }
        }
    };

    public ShowTimeTextView(Context context) {
        super(context);
    }

    public ShowTimeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTime(int seconds, String text) {
        this.seconds = seconds;
        this.text = text;
        show();
    }

    private void show() {
        setText(seconds + " " + text);
    }

    public void beginRun() {
        // The run check keeps a second call from posting a second tick, which would count twice as
        // fast.
        if (!run && seconds > 0) {
            run = true;
            handler.postDelayed(tick, 1000);
        }
    }

    public void pauseRun() {
        run = false;
        handler.removeCallbacks(tick);
    }

    /**
     * Ends the count without the callback; it can't be resumed.
     */
    public void stopRun() {
        pauseRun();
        seconds = 0;
    }

    public boolean isRun() {
        return run;
    }

    public void setShowTimeCallbacks(ShowTimeCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    public interface ShowTimeCallbacks {
        void showTimeFinish();
    }
}
