package com.brarovik.fuyou.service;

import com.brarovik.jni.LEDInterface;

public class LEDControl$LEDTask implements Runnable {
    final LEDControl owner;

    public LEDControl$LEDTask(LEDControl control) {
        owner = control;
    }

    @Override
    public void run() {
        // This loop never returns. Only lights whose wanted state differs from the applied one are
        // touched.
        while (true) {
            boolean blinking = false;
            for (int i = 0; i < LEDControl.LIGHT_COUNT; ++i) {
                {
                    if (owner.lightStates[i] != owner.appliedStates[i]) {
                        byte myState = owner.lightStates[i];
                        // state 2 blinks: toggle between on and off
                        if (myState == 2) {
                            blinking = true;
                            if (owner.appliedStates[i] == 1) {
                                myState = 0;
                            } else {
                                myState = 1;
                            }
                        }

                        owner.appliedStates[i] = myState;
                        switch (myState) {
                            case 1:
                                LEDInterface.turn_on(i);
                                break;
                            case 0:
                                LEDInterface.turn_off(i);
                                break;
                        }
                    }
                }
            }

            boolean update = false;
            try {
                // Blinking polls every 200 ms, and a pending blinkDuration counts down by those
                // polls. Else a pending blinkDuration sleeps once for that many ms, otherwise the
                // loop polls every 500 ms.
                if (blinking) {
                    Thread.sleep(200);
                    update = owner.blinkDuration > 0 && (owner.blinkDuration -= 200) <= 0;
                } else if (owner.blinkDuration > 0) {
                    update = true;
                    Thread.sleep(owner.blinkDuration);
                } else {
                    Thread.sleep(500);
                }
            } catch (InterruptedException ignore) {
            } finally {
                // This runs in finally, so lights 0-2 go off even if the long sleep is interrupted.
                if (update) {
                    owner.blinkDuration = 0;
                    owner.set(LEDControl.LIGHT_BLUE, LEDControl.LIGHT_GREEN, (byte) 0);
                }
            }
        }
    }
}
