package com.brarovik.jni;

/*
 * Stand-in for the terminal's status lights (device library). There are no lights here: the
 * calls succeed and nothing shows.
 */
public class LEDInterface {
	public static int open() {
		return 0;
	}

	public static int turn_on(int light) {
		return 0;
	}

	public static int turn_off(int light) {
		return 0;
	}
}
