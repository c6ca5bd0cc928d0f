/*
 * Plays a sound through Beeper on Robolectric's media player shadow, runs it to its end, then
 * calls pause on the beeper.
 */
package com.brarovik.fuyou.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BeeperTest {
	@Test
	public void pauseAfterTheBeepHasEnded() throws Exception {
		MediaPlayer[] made = new MediaPlayer[1];
		// as on a terminal, a released player throws when it is asked anything
		ShadowMediaPlayer.setCreateListener((player, shadow) -> {
			made[0] = player;
			shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		});
		// The sound is 100 ms long with no preparation delay, so the 200 ms idled below runs the
		// beep to completion.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("beep.ogg"), new ShadowMediaPlayer.MediaInfo(100, 0));
		Beeper beeper = new Beeper();
		beeper.play("beep.ogg");
		// Polls for up to about two seconds, so playing may begin after play returns.
		for (int i = 0; i < 100 && !made[0].isPlaying(); i++) {
			Thread.sleep(20);
		}
		assertTrue(made[0].isPlaying());
		// the beep plays to its end, and the beeper stops and releases the player
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(made[0]).getState());
		// The test passes only if this returns without an exception from the released player.
		beeper.pause();
	}
}
