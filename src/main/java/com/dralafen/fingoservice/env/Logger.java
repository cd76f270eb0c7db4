/*
 * Checks each message against a minimum level held per instance, then writes it under one fixed
 * tag; at the default DEBUG minimum both d and i write, and at INFO only i does.
 */
package com.dralafen.fingoservice.env;

import android.util.Log;

/**
 * Writes to android.util.Log, dropping messages below the minimum level.
 */
public final class Logger {
    private static final String TAG = "fingoservice";
    private int minLogLevel = Log.DEBUG;

    public void setMinLogLevel(final int minLogLevel) {
        this.minLogLevel = minLogLevel;
    }

    public void d(final String message) {
        if (minLogLevel <= Log.DEBUG) {
            Log.d(TAG, message);
        }
    }

    public void i(final String message) {
        if (minLogLevel <= Log.INFO) {
            Log.i(TAG, message);
        }
    }
}
