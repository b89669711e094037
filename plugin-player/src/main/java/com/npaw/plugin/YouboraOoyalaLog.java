/*
 * Routes plugin messages to Android's log under a fixed tag, filtered by a level that setLogLevel
 * also forwards to the shared YouboraLog. Errors are always written; info needs INFO or DEBUG, and
 * debug needs DEBUG.
 */
package com.npaw.plugin;

import android.util.Log;

import com.npaw.plugin.utils.YouboraLog;

public class YouboraOoyalaLog {
    private static YouboraLog.YouboraLogLevel LOG_LEVEL = YouboraLog.YouboraLogLevel.INFO;
    private static final String TAG = "NICE_PEOPLE_OOYALA";

    public static void setLogLevel(YouboraLog.YouboraLogLevel level) {
        LOG_LEVEL = level;
        YouboraLog.setLogLevel(level);
    }

    public static void e(String msg){
        log(msg, 0);
    }

    public static void e(Exception e){
        log(Log.getStackTraceString(e), 0);
    }

    public static void i(String msg){
        log(msg, 1);
    }

    public static void d(String msg){
        log(msg, 2);
    }

    /**
     * Type 0 is error, 1 info and 2 debug; any other value logs nothing.
     */
    private static void log(String msg, int type){
        switch (type){
            case 0:
                Log.e(TAG, msg);
                break;
            case 1:
                if(LOG_LEVEL == YouboraLog.YouboraLogLevel.INFO || LOG_LEVEL == YouboraLog.YouboraLogLevel.DEBUG)
                    Log.i(TAG, msg);
                break;
            case 2:
                if(LOG_LEVEL == YouboraLog.YouboraLogLevel.DEBUG)
                    Log.d(TAG, msg);
                break;
        }
    }

}
