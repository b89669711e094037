/*
 * Static logger that writes to Android's log under one tag, filtered by a process-wide level that
 * starts at NONE, so nothing is written until setLogLevel is called.
 */
package com.npaw.plugin.utils;

import android.util.Log;

public class YouboraLog {
	
	private static final String TAG = "NICE_PEOPLE_BASE";
	private static YouboraLogLevel LOG_LEVEL = YouboraLogLevel.NONE;
	
	public static enum YouboraLogLevel {
		DEBUG, INFO, ERROR, NONE;
	}
	
	public static void setLogLevel(YouboraLogLevel logLevel) {
		YouboraLog.LOG_LEVEL = logLevel;
	}
	
	public static void e(String msg) {
		log(msg, 0);
	}
	
	public static void e(Exception ex) {
		log(Log.getStackTraceString(ex), 0);
	}
	
	public static void i(String msg) {
		log(msg, 1);
	}
	
	public static void d(String msg) {
		log(msg, 2);
	}
	
	private static void log(String msg, int type) {
		// Empty messages are dropped; errors print at any level except NONE, info prints at INFO
		// or DEBUG, and debug prints only at DEBUG.
		if (!"".equals(msg) && LOG_LEVEL != YouboraLogLevel.NONE) {
			switch(type) {
				case 0:
					Log.e(TAG, msg);
					break;
					
				case 1:
					if (LOG_LEVEL == YouboraLogLevel.INFO ||
						LOG_LEVEL == YouboraLogLevel.DEBUG)
						Log.i(TAG, msg);
					break;
					
				case 2:
					if (LOG_LEVEL == YouboraLogLevel.DEBUG)
						Log.d(TAG, msg);
					break;
					
				default:
					break;
			}
		}
	}
}
