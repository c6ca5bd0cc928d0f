package com.brarovik.fuyou.service;

import static com.brarovik.fuyou.controller.ControllerProtocol.CLOCK_C_TICK;

import java.util.TimerTask;

/**
 * Scheduled by ClockService every second; run sends the clock tick.
 */
class ClockServiceTask extends TimerTask {
    final ClockService service;

    ClockServiceTask(ClockService service) {
        this.service = service;
    }

    @Override
    public void run() {
        // The clock tick goes to the running action, which refreshes its screen.
        BasicService.notifyOutbox(CLOCK_C_TICK);
    }
}
