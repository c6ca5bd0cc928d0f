package com.brarovik.fuyou.service;

import java.util.TimerTask;

/**
 * Scheduled by TimerService every second; run has an empty body.
 */
class TimerServiceTask extends TimerTask {
    final TimerService service;

    TimerServiceTask(TimerService service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.tick();
    }
}
