package com.tortano.handheldneighbor.util;

import android.util.Log;

public class LogUtils {
	public static boolean enabled = true;

	/**
	 * obj must not be null. This tag has a colon, unlike the tag in log().
	 */
	public static void logObject(Object obj, String string) {
		Log.i("DevLog:", obj.getClass().getName() + "\t" + string);
	}

	public static void log(String string) {
		Log.i("DevLog", string);
	}
}
