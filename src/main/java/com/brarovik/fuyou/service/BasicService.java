/*
 * Base for background services. It gives static access to the application and controller and
 * forwards notifyOutbox calls to Controller.notifyOutboxHandlers. A subclass that is also a
 * Handler.Callback can drop a message while a related one is still queued. Message types that
 * exclude each other are grouped in the arrays that getExclusivePairs returns.
 */
package com.brarovik.fuyou.service;

import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.util.Log;

import com.brarovik.fuyou.app.ByteConstants;
import com.brarovik.fuyou.app.PosApplication;
import com.brarovik.fuyou.controller.Controller;
import com.brarovik.util.ActionIndexer;

public class BasicService implements ByteConstants, Runnable {
	protected static final PosApplication appState = PosApplication.getInstance();
	protected static final Controller controller = Controller.getInstance();

	@Override
	public void run() {
	}

	public void addOutboxHandler(int msgType) {
		// Only a subclass that implements Callback is registered; otherwise the type is logged and
		// dropped.
		if (this instanceof Callback) {
			controller.addOutboxHandler((Callback) this, msgType);
		}
		else {
			Log.i("addOutboxHandler", "msgType discarded: " + msgType);
		}
	}

	protected static void notifyOutbox(int msgWhat) {
		Controller.notifyOutboxHandlers(msgWhat);
	}

	protected static void notifyOutbox(int msgWhat, int msgArg1) {
		Controller.notifyOutboxHandlers(msgWhat, msgArg1);
	}

	protected static void notifyOutbox(int msgWhat, Bundle data) {
		Controller.notifyOutboxHandlers(msgWhat, data);
	}

	protected static void notifyOutbox(int msgWhat, int msgArg1, int msgArg2) {
		Controller.notifyOutboxHandlers(msgWhat, msgArg1, msgArg2);
	}

	protected static void notifyOutbox(int msgWhat, int msgArg1, Bundle data) {
		// No second argument is given, so arg2 goes out as -1.
		Controller.notifyOutboxHandlers(msgWhat, msgArg1, -1, data);
	}

	protected static void notifyOutbox(int msgWhat, int msgArg1, int msgArg2, Bundle data) {
		Controller.notifyOutboxHandlers(msgWhat, msgArg1, msgArg2, data);
	}

	public boolean shouldDiscard(Message msg) {
		// The message being handled has already left its queue, so a hit means another message of
		// its group is still waiting.
		int pendingType = seekPending(msg);
		boolean shouldDiscard = (pendingType != -1);
		if (shouldDiscard) {
			Log.i(this.getClass().getSimpleName(), "message discarded: " + msg.what + (pendingType == msg.what ? "" : (" for: " + pendingType)));
		}
		return shouldDiscard;
	}

	public static int seekMessages(Handler handler, final int... msgTypes) {
		for (int msgType : msgTypes) {
			// Types are checked in the order given; the first one with a queued message wins, and
			// -1 means none is waiting.
			if (handler.hasMessages(msgType)) {
				return msgType;
			}
		}
		return -1;
	}

	public int[][] getExclusivePairs() {
		return null;
	}

	public int seekPending(Message msg) {
		return seekPending(msg, getExclusivePairs());
	}

	public int seekPending(Message msg, int[][] exclusivePairs) {
		int msgType = msg.what;
		// Only the first group in which ActionIndexer.indexOf finds msg.what is searched. Example:
		// group {5, 6} and a message 6 while a 5 is queued on its target returns 5, which
		// shouldDiscard logs as 6 for 5.
		for (int[] pair : exclusivePairs) {
			if (0 <= ActionIndexer.indexOf(msgType, pair)) {
				return seekMessages(msg.getTarget(), pair);
			}
		}
		return -1;
	}
}
