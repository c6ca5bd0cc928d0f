/*
 * Runs a command through Runtime.exec, waits for it only when asked, and logs any failure instead
 * of throwing.
 */
package com.brarovik.util;

import android.util.Log;

/**
 * Runs a shell command such as "sync", which flushes written settings to storage.
 */
public class SyncNotifier {

	/**
	 * Starts command; with wait the call returns only when it has finished.
	 */
	public static void post(String command, boolean wait) {
		try {
			Process process = Runtime.getRuntime().exec(command);
			if (wait) {
				process.waitFor();
			}
		} catch (Exception e) {
			Log.e("SyncNotifier", "cannot run " + command, e);
		}
	}
}
