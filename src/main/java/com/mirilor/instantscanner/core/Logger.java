/*
 * Sends debug messages to Android's log under one fixed tag.
 */
package com.mirilor.instantscanner.core;

import android.util.Log;

public class Logger {

    public static void log(String message) {
        Log.d("InstantScanner", message);
    }
}
