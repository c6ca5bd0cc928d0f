package com.brarovik.fuyou.service;

import static com.brarovik.fuyou.controller.ControllerProtocol.CLOCK_C_TICK;

import java.util.TimerTask;

/**
 * Holds the ClockService passed in; run has an empty body.
 */
class ClockServiceTask extends TimerTask {
    final ClockService service;

    ClockServiceTask(ClockService service) {
        this.service = service;
    }

    @Override
    public void run() {
        // The clock tick (801010) goes to the running action, which refreshes its screen.
        BasicService.notifyOutbox(CLOCK_C_TICK);
    }
}
