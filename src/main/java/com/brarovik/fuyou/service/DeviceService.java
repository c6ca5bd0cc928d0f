package com.brarovik.fuyou.service;

import com.brarovik.fuyou.controller.ControllerProtocol;
import com.brarovik.util.AmountFormatter;

public class DeviceService extends BasicService implements ControllerProtocol {

    protected byte state = 0;

    protected void open() {
        state = 1;
    }

    protected void close() {
        state = 0;
    }

    protected void waitWhileState(byte whateverState) {
        while ((state == whateverState)) {
            AmountFormatter.sleep(200L);
        }
    }

    protected void awaitOpening() {
        waitWhileState((byte) 3);
    }

    protected void awaitClosing() {
        waitWhileState((byte) 2);
    }
}
