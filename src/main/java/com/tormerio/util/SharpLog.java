/*
 * Writes debug lines to the Android log under one tag, each naming the calling file, method and
 * line taken from a fresh stack trace. All three methods share lastFileName: when a call comes
 * from the same file as the one before, the file name is replaced by spaces of the same width, so
 * consecutive lines align. enabled is read once from Logger when the class loads, and nothing is
 * logged while it is false. An exception while building a line falls back to a plain line without
 * location.
 */
package com.tormerio.util;

import android.text.TextUtils;
import android.util.Log;

import com.tormerio.sync.Logger;

public class SharpLog {
	public static boolean  enabled = Logger.isDebugEnabled();
	static String tag = "SharpLog";
	 static long startTime = System.nanoTime();
	 static long lastTime = System.nanoTime();
	 static int lineWidth = 130;
	static String lastFileName = "";
	/**
	 * Returns length spaces; zero or a negative length gives an empty string.
	 */
	private static String indent(int length) {
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < length; i++) {
			result.append(" ");
		}
		return result.toString();
	}

	public static void logBanner(String description) {
		try {
			if (enabled) {
				// Index 0 is this method itself, so index 1 is its caller.
				StackTraceElement el = new Throwable().getStackTrace()[1];
				String fileName = el.getFileName();
				// The comparison ignores case, so "Foo.java" followed by "foo.java" prints eight
				// spaces on the second line.
				if (!TextUtils.isEmpty(fileName) && fileName.equalsIgnoreCase(lastFileName)) {
					fileName = indent(lastFileName.length());
				} else {
					lastFileName = fileName;
				}
				String bannerStr = String.format("-----------------------------===========[%s][%s]%s[%s]==========----------------------------------", fileName, el.getMethodName(), el.getLineNumber(), description);
				Log.d(tag, " ");
				Log.d(tag, " ");
				Log.d(tag, " ");
				Log.d(tag, " ");
				Log.d(tag, bannerStr);
				Log.d(tag, " ");
				Log.d(tag, " ");
				Log.d(tag, " ");
			}
		} catch (Exception ex) {
			Log.d(tag, " ");
			Log.d(tag, " ");
			Log.d(tag, " ");
			Log.d(tag, " ");
			Log.d(tag, "-----------------------------=====================----------------------------------");
			Log.d(tag, " ");
			Log.d(tag, " ");
			Log.d(tag, " ");
		}
	}

	public static void logLocation(String description) {
		try {
			if (enabled) {
				StackTraceElement el = new Throwable().getStackTrace()[1];
				String fileName = el.getFileName();

				if (!TextUtils.isEmpty(fileName) && fileName.equalsIgnoreCase(lastFileName)) {
					fileName = indent(lastFileName.length());
				} else {
					lastFileName = fileName;
				}
				String bannerStr = String.format("------%s[%s]%s[%s]", fileName, el.getMethodName(), el.getLineNumber(),
						description);
				Log.d(tag, bannerStr);
			}
		} catch (Exception ex) {
			Log.d(tag, String.format("------[%s]", description));
		}
	}

	public static void logStackTrace(String description) {
		try {
			if (enabled) {
				StackTraceElement[] trace = new Throwable().getStackTrace();
				StackTraceElement el = trace[1];
				String fileName = el.getFileName();
				if (!TextUtils.isEmpty(fileName) && fileName.equalsIgnoreCase(lastFileName)) {
					fileName = indent(lastFileName.length());
				} else {
					lastFileName = fileName;
				}
				String bannerStr = String.format("------%s[%s]%s[%s]", fileName, el.getMethodName(), el.getLineNumber(),
						description);
				Log.d(tag, description + " " + bannerStr);

				// Starts at 2 to skip this method and the caller printed above; each frame is
				// indented by the width of lastFileName plus "------ ".
				for (int i = 2; i < trace.length; i++) {
					el = trace[i];
					String beforeStr = lastFileName + "------ ";
					int indentLength = beforeStr.length();
					fileName = indent(indentLength) + el.getFileName();
					bannerStr = String.format("%s[%s]%s", fileName, el.getMethodName(), el.getLineNumber());
					Log.d(tag, description + " " + bannerStr);
				}

				// The count leaves out this method's own frame.
				bannerStr = String.format("------ stack end!!--length:[%s]", trace.length - 1);
				Log.d(tag, description + " " + bannerStr);
			}
		} catch (Exception ex) {
			Log.d(tag, String.format("------[%s]", description));
		}
	}

}
