/*
 * Keeps a wanted state for each of four LEDs in lightStates (0 off, 1 on, 2 blink). The
 * LEDControl$LEDTask started in the constructor compares it with appliedStates and pushes any
 * change to LEDInterface on its own thread. Callers only write lightStates and blinkDuration, so a
 * change shows on the task's next pass rather than at once.
 */
package com.brarovik.fuyou.service;

import com.brarovik.fuyou.app.ByteConstants;
import com.brarovik.fuyou.controller.Controller;
import com.brarovik.jni.LEDInterface;

public class LEDControl implements ByteConstants {
    public static final int LIGHT_COUNT = 4;
    public static final int LIGHT_BLUE = 0;
    public static final int LIGHT_ORANGE = 1;
    public static final int LIGHT_GREEN = 2;
    public static final int LIGHT_RED = 3;

    byte[] lightStates = new byte[LIGHT_COUNT];
    byte[] appliedStates = new byte[LIGHT_COUNT];

    /**
     * Milliseconds until the task switches lights 0-2 off, with 0 meaning none pending; turnOnGBY
     * sets it.
     */
    int blinkDuration = 0;

    /**
     * Initialize ledControl object
     */
    public LEDControl() {
        LEDInterface.open();
        Controller.run(new LEDControl$LEDTask(this));
    }

    /**
     * Sets states for LEDs in range [from..to].
     */
    public void set(int from, int to, byte state) {
        if (from < 0) {
            from = 0;
        }
        if (to >= LIGHT_COUNT) {
            to = LIGHT_COUNT - 1;
        }

        while (from <= to) {
            lightStates[from++] = state;
        }
    }

    /**
     * Sets state for LED `light`
     */
    public void set(int light, byte state) {
        if (0 <= light && light < LIGHT_COUNT) {
            lightStates[light] = state;
        }
    }

    public void turnOn(int light) {
        set(light, (byte) 1);
    }

    public void turnOnGBY(int duration) {
        set(LIGHT_BLUE, LIGHT_GREEN, (byte) 1);
        blinkDuration = duration;
    }

    public void turnOnOnly(int light) {
        set(0, LIGHT_COUNT, (byte) 0);
        set(light, (byte) 1);
    }

    public void turnOff(int light) {
        set(light, (byte) 0);
    }

    /**
     * Marking every light as applied on makes the task see a difference from the wanted off state,
     * so it calls turn_off for each light.
     */
    public void turnOffAllLights() {
        for (int i = 0; i < LIGHT_COUNT; i++) {
            appliedStates[i] = 1;
        }
        set(0, LIGHT_COUNT, (byte) 0);
    }

    public void blink(int light) {
        set(light, (byte) 2);
    }
}
