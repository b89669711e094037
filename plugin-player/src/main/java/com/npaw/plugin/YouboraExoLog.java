/*
 * Sends plugin log messages to Android's Log under one fixed tag, filtered by a level kept in step
 * with YouboraLog. Errors are always written, info only at INFO or DEBUG level, and debug only at
 * DEBUG level.
 */
package com.npaw.plugin;

import android.util.Log;

import com.npaw.plugin.utils.YouboraLog;

public class YouboraExoLog {
    private static final String TAG = "NICE_PEOPLE_EXO";
    private static YouboraLog.YouboraLogLevel LOG_LEVEL = YouboraLog.YouboraLogLevel.INFO;

    /**
     * Sets both this class's level and YouboraLog's, so the two filter alike.
     */
    public static void setLogLevel(YouboraLog.YouboraLogLevel mLogLevel) {
        LOG_LEVEL = mLogLevel;
        YouboraLog.setLogLevel(mLogLevel);
    }

    public static void e(String msg) {
        YouboraExoLog.log(msg, 0);
    }

    public static void e(Exception ex) {
        YouboraExoLog.log(Log.getStackTraceString(ex), 0);
    }

    public static void i(String msg) {
        YouboraExoLog.log(msg, 1);
    }

    public static void d(String msg) {
        log(msg, 2);
    }

    /**
     * The type codes are 0 for error, 1 for info and 2 for debug; any other value writes nothing.
     */
    private static void log(String msg, int type) {
        switch (type) {
            case 0:
                Log.e(TAG, msg);
                break;
            case 1:
                if (LOG_LEVEL == YouboraLog.YouboraLogLevel.INFO || LOG_LEVEL == YouboraLog.YouboraLogLevel.DEBUG)
                    Log.i(TAG, msg);
                break;
            case 2:
                if (LOG_LEVEL == YouboraLog.YouboraLogLevel.DEBUG) Log.d(TAG, msg);
        }
    }
}
