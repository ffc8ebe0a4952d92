/*
 * Forwards messages to Android's Log with every tag prefixed, so all of the app's output shares
 * one filterable prefix; each level is switched on or off by one of two compile-time constant
 * flags.
 */
package com.ralneza.glance.utils;

import android.util.Log;

public class LogTool {
    /**
     * Prepended to every tag, so a tag like "Net" becomes "Glance_Net".
     */
    private static final String PRE_FIX = "Glance_";
    /**
     * Gates plain debug, info and verbose output.
     */
    private static final boolean DEBUG = true;
    /**
     * Gates errors, warnings and the Throwable form of d, so they still log when DEBUG is false.
     */
    private static final boolean DEBUG_ERROR = true;

    public static void d(String tag, String msg) {
        if (DEBUG)
            Log.d(PRE_FIX + tag, msg);
    }

    public static void d(String tag, String msg, Throwable tr) {
        if (DEBUG_ERROR)
            Log.d(PRE_FIX + tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        if (DEBUG_ERROR)
            Log.e(PRE_FIX + tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (DEBUG_ERROR)
            Log.e(PRE_FIX + tag, msg, tr);
    }
    public static void i(String tag, String msg) {
        if (DEBUG)
            Log.i(PRE_FIX + tag, msg);
    }

    public static void i(String tag, String msg, Throwable tr) {
        if (DEBUG)
            Log.i(PRE_FIX + tag, msg, tr);
    }

    public static void v(String tag, String msg) {
        if (DEBUG)
            Log.v(PRE_FIX + tag, msg);
    }

    public static void v(String tag, String msg, Throwable tr) {
        if (DEBUG)
            Log.v(PRE_FIX + tag, msg, tr);
    }

    public static void w(String tag, String msg) {
        if (DEBUG_ERROR)
            Log.w(PRE_FIX + tag, msg);
    }

    public static void w(String tag, String msg, Throwable tr) {
        if (DEBUG_ERROR)
            Log.w(PRE_FIX + tag, msg, tr);
    }
}
