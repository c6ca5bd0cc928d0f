/*
 * Blinks one light while others are on for 300. After 1.5 s it expects only the fourth lightStates
 * entry to be set, at 2.
 */
package com.brarovik.fuyou.service;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LEDControlTest {
	@Test
	public void lightsTurnedOnForAWhileGoOffWhileAnotherBlinks() throws Exception {
		LEDControl led = BasicService.appState.led;
		led.blink(LEDControl.LIGHT_RED);
		// as a transaction's result does
		led.turnOnGBY(300);
		Thread.sleep(1500);
		assertArrayEquals(new byte[] { 0, 0, 0, 2 }, led.lightStates);
		// The LED control is shared through the static appState.
		led.turnOffAllLights();
	}
}
