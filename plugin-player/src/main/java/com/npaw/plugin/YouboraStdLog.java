/*
 * Writes messages to Android's log under one fixed tag, filtering info and debug output by a
 * static level that setLogLevel also passes on to YouboraLog. Errors always print, info prints at
 * INFO or DEBUG, and debug prints only at DEBUG.
 */
package com.npaw.plugin;

import android.util.Log;

import com.npaw.plugin.utils.YouboraLog;

public class YouboraStdLog {
    private final static String TAG = "NICE_PEOPLE_STD";

    /**
     * With the INFO default, debug messages are dropped until setLogLevel selects DEBUG.
     */
    private static YouboraLog.YouboraLogLevel LOG_LEVEL = YouboraLog.YouboraLogLevel.INFO;

    public static void setLogLevel(YouboraLog.YouboraLogLevel logLevel) {
        LOG_LEVEL = logLevel;
        YouboraLog.setLogLevel(logLevel);
    }

    public static void e(String msg) {
        log(msg, 0);
    }

    public static void e(Exception exception) {
        // The full stack trace becomes a string so it takes the same always-printed error path.
        log(Log.getStackTraceString(exception), 0);
    }

    public static void i(String msg) {
        log(msg, 1);
    }

    public static void d(String msg) {
        log(msg, 2);
    }

    /**
     * The codes are 0 for error, 1 for info and 2 for debug; any other code prints nothing.
     */
    private static void log(String msg, int type) {
        switch (type) {
            case 0:
                Log.e(TAG, msg);
                break;
            case 1:

                // Only INFO and DEBUG levels show info logs
                if (LOG_LEVEL == YouboraLog.YouboraLogLevel.INFO
                        || LOG_LEVEL == YouboraLog.YouboraLogLevel.DEBUG
                        ) {
                    Log.i(TAG, msg);
                }
                break;
            case 2:

                // Only DEBUG level shows debug logs
                if (LOG_LEVEL == YouboraLog.YouboraLogLevel.DEBUG) {
                    Log.d(TAG, msg);
                }
                break;
        }
    }
}
