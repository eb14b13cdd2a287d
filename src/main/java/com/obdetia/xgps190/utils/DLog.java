/*
 * Every message goes to logcat under the XGPS tag; fileLog also appends it, timestamped, to a
 * file.
 */
package com.obdetia.xgps190.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's log: every message goes to logcat under one tag; fileLog also appends it to a file in
 * the app's files directory.
 */
public class DLog {
	private static final String TAG = "XGPS";
	private static final String LOG_FILE = "xgps_log.txt";

	public static void v(String msg) {
		// String.valueOf turns a null message into the text "null" before it reaches Log.
		Log.v(TAG, String.valueOf(msg));
	}

	public static void d(String msg) {
		Log.d(TAG, String.valueOf(msg));
	}

	public static void i(String msg) {
		Log.i(TAG, String.valueOf(msg));
	}

	public static void w(String msg) {
		Log.w(TAG, String.valueOf(msg));
	}

	public static void e(String msg) {
		Log.e(TAG, String.valueOf(msg));
	}

	public static void e(String tag, String msg, Throwable tr) {
		Log.e(tag, String.valueOf(msg), tr);
	}

	public static void fileLog(Context context, String msg) {
		// The message reaches logcat even when there is no context for the file.
		d(msg);
		if (context == null) {
			return;
		}
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
		// The file is opened in append mode on each call and closed by the try-with-resources
		// block.
		try (FileWriter writer = new FileWriter(new File(context.getFilesDir(), LOG_FILE), true)) {
			writer.write(time + " " + msg + "\n");
		} catch (Exception e) {
			// A write failure is only logged; the caller never sees it.
			e(TAG, "fileLog", e);
		}
	}
}
