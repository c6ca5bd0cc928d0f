package com.brarovik.jni;

/*
 * Stand-in for the terminal's magnetic stripe reader (device library). A card of the card list
 * (Card) that is to be swiped goes through the reader during poll(); it gives track 2 and
 * track 3 (track indexes 0, 1, 2 are tracks 1, 2, 3).
 */
public class MsrInterface {
	private static Card swiped;

	public static int open() {
		swiped = null;
		return 0;
	}

	public static int close() {
		return 0;
	}

	/** Waits up to timeout ms for a swipe: 0 once a card went through, -1 when none did. */
	public static int poll(int timeout) {
		Card card = Card.presented("swipe");
		if (card == null) {
			try {
				Thread.sleep(timeout);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			return -1;
		}
		swiped = card;
		Card.taken();
		return 0;
	}

	/** Copies the track into data and returns its length, or 0 when the card has no such track. */
	public static int getTrackData(int track, byte[] data, int length) {
		String text = swiped == null ? null : track == 1 ? swiped.track2() : track == 2 ? swiped.track3() : null;
		if (text == null) {
			return 0;
		}
		int n = Math.min(text.length(), length);
		System.arraycopy(text.getBytes(), 0, data, 0, n);
		return n;
	}

	public static int getBuildTime(byte[] data, int length) {
		byte[] text = "stand-in".getBytes();
		int n = Math.min(text.length, length);
		System.arraycopy(text, 0, data, 0, n);
		return n;
	}
}
