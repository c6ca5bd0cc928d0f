package com.brarovik.fuyou.service;

import java.util.TimerTask;

/**
 * Scheduled by TimerService every second; run ticks its countdown.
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
