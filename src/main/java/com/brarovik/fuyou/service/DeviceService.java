/*
 * Base for device services: a one-byte open or closed state with setters, and a wait that sleeps
 * 200 ms at a time while the state stays at a transient value such as opening or closing, with no
 * timeout.
 */
package com.brarovik.fuyou.service;

import com.brarovik.fuyou.controller.ControllerProtocol;
import com.brarovik.util.AmountFormatter;

public class DeviceService extends BasicService implements ControllerProtocol {

    protected byte state = DEVICE_CLOSED;

    protected void open() {
        state = DEVICE_OPENED;
    }

    protected void close() {
        state = DEVICE_CLOSED;
    }

    protected void waitWhileState(byte transientState) {
        while ((state == transientState)) {
            AmountFormatter.sleep(200L);
        }
    }

    protected void awaitOpening() {
        waitWhileState(DEVICE_OPENING);
    }

    protected void awaitClosing() {
        waitWhileState(DEVICE_CLOSING);
    }
}
