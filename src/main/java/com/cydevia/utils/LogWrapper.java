package com.cydevia.utils;

import android.util.Log;

/**
 * Tagged logging for the cast services.
 */
public class LogWrapper {

	public static void i(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public static void w(String tag, String msg) {
		Log.w(tag, String.valueOf(msg));
	}
}
