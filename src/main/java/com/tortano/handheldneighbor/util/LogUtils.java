/*
 * Writes info-level log lines under a fixed tag; logObject prefixes the object's class name and a
 * tab.
 */
package com.tortano.handheldneighbor.util;

import android.util.Log;

public class LogUtils {
	public static boolean enabled = true;

	public static void logObject(Object obj, String message) {
		Log.i("DevLog:", obj.getClass().getName() + "\t" + message);
	}

	public static void log(String message) {
		Log.i("DevLog", message);
	}
}
