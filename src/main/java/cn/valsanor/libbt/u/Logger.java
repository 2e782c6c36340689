/*
 * Static pass-through to android.util.Log at verbose, warning and error level, using the caller's
 * tag.
 */
package cn.valsanor.libbt.u;

import android.util.Log;

/**
 * 日志输出，交给 android.util.Log
 */
public class Logger {

	public static void v(String tag, String msg) {
		Log.v(tag, msg);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
