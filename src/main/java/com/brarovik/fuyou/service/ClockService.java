/*
 * Device service that starts a daemon Timer for ClockServiceTask, so the timer thread does not
 * keep the process alive; messages it receives as a Callback are only logged.
 */
package com.brarovik.fuyou.service;

import android.os.Handler.Callback;
import android.os.Message;
import android.util.Log;

import java.util.Timer;

public class ClockService extends DeviceService implements Callback {
	private static final String TAG = ClockService.class.getSimpleName();

	public ClockService() {
		super();

		final Timer clockTimer = new Timer(true);
		clockTimer.schedule(new ClockServiceTask(this), 0, 1000L); // every second
	}

	@Override
	public boolean handleMessage(Message msg) {
		Log.d(TAG, "Received message: " + msg);
		return true;
	}
}
