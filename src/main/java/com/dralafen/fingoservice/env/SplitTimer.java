/*
 * Uses the uptime clock to time the gap between one endSplit call and the next, counting the first
 * from construction, and logs each gap with the timer's name as its tag.
 */
package com.dralafen.fingoservice.env;

import android.os.SystemClock;
import android.util.Log;

/**
 * Logs the time each step of a named task took.
 */
public class SplitTimer {
    private final String name;
    private long lastSplit;

    public SplitTimer(final String name) {
        this.name = name;
        lastSplit = SystemClock.uptimeMillis();
    }

    public void endSplit(final String splitName) {
        final long now = SystemClock.uptimeMillis();
        Log.i(name, splitName + ": " + (now - lastSplit) + " ms");
        lastSplit = now;
    }
}
