/*
 * Static debug switch shared by the whole process; logd writes at debug level under the tag
 * "IndoorMap" only while it is on.
 */
package com.amap.api.im.util;

import android.util.Log;

/**
 * Debug log of the indoor map, silent unless setDebug(true).
 */
public class IMLog {
	private static boolean debug = false;

	public static void setDebug(boolean enabled) {
		debug = enabled;
	}

	public static void logd(String msg) {
		if (debug) {
			Log.d("IndoorMap", msg);
		}
	}
}
