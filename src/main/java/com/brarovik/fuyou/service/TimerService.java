/*
 * Runs a countdown of whole seconds that is driven by a daemon Timer and controlled by Handler
 * messages. handleMessage opens a countdown of arg1 seconds, pauses it, resumes it, closes it, or
 * clears the pending code. TimerServiceTask calls tick once a second. tick counts down only while
 * running, and when the count reaches zero it closes the timer and posts TIMER_C_OCCURED to the
 * outbox.
 */
package com.brarovik.fuyou.service;

import android.os.Handler.Callback;
import android.os.Message;
import android.util.Log;

import java.util.Timer;

public class TimerService extends DeviceService implements Callback {

    private static final String TAG = TimerService.class.getSimpleName();
    private boolean running = false;
    private int countdown;
    private int pendingCode;

    public TimerService() {
        // Sets countdown to -1 and running to false, so the ticks that start immediately on the
        // next lines do nothing until an open message arrives.
        close();
        Timer timer = new Timer(true);
        timer.schedule(new TimerServiceTask(this), 0L, 1000L);
    }

    public boolean handleMessage(Message msg) {
        Log.d(TAG, "Received message: " + msg);
        switch (msg.what) {
            case C_TIMER_RESUME:
                setRunning(true);
                break;
            case C_TIMER_PAUSE:
                setRunning(false);
                break;
            case C_TIMER_CLOSE:
                close();
                break;
            case C_TIMER_OPEN:
                startCountdown(msg.arg1);
                break;
            case C_TIMER_RESET:
                clearPending();
                break;
        }
        return true;
    }

    private void startCountdown(int count) {
        countdown = count;
        updateState(true);
    }

    @Override
    protected void close() {
        countdown = -1;
        updateState(false);
    }

    private void clearPending() {
        pendingCode = -1;
    }

    private void setRunning(boolean state) {
        running = state;
    }

    /**
     * Called every second: a running countdown that reaches 0 closes the timer and sends the
     * timeout (TIMER_C_OCCURED) to the running action.
     */
    synchronized void tick() {
        // A count of 0 or -1 never fires. For example, opening with 3 fires on the third running
        // tick, as the count goes 3 to 2, 2 to 1, then 1 to 0.
        if (running && countdown > 0 && --countdown == 0) {
            close();
            notifyOutbox(TIMER_C_OCCURED);
        }
    }

    private void updateState(boolean state) {
        setRunning(state);
        clearPending();
    }

}
