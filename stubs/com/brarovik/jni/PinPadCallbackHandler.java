package com.brarovik.jni;

/*
 * Stand-in for the callback type of the terminal's PIN pad library: PinPadInterface hands it
 * each PIN pad event while a PIN is entered. With the stand-in library (stubs/native/pinpad.c)
 * data[0] is the number of digits entered so far and data[1] is 1 once Enter is pressed, else 0.
 */
public interface PinPadCallbackHandler {
	void processCallback(byte[] data);
}
