/*
 * Plays a sound file or raw resource through one MediaPlayer a set number of times, with an
 * optional pause between plays, and short sounds through a SoundPool. play prepares a new player
 * only when stop reports a changed source. It then hands this Runnable to Controller.run, whose
 * run call starts playback, and onCompletion counts the plays and either starts again or stops.
 * playedCount is -1 once stopped.
 */
package com.brarovik.fuyou.service;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.SoundPool;

import com.brarovik.fuyou.controller.Controller;

public class Beeper implements OnCompletionListener, Runnable {
	private int loopCount;
	private int delayMs;
	private int playedCount = 0;
	private MediaPlayer player;
	private int resourceId = -1;
	private String filePath = null;

	/**
	 * Up to 10 streams at once on the system audio stream.
	 */
	private SoundPool soundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);

	public Beeper() {
		// One play with no delay: the first completion reaches loopCount 1 and stops.
		this(1, 0);
	}

	public Beeper(int loopCount, int delayMs) {
		setParams(loopCount, delayMs);
	}

	public void loadCardRemoveBeep(Context mContext,int resource_id){
		  soundPool.load(mContext, resource_id, 1);
	  }
	  
	  public void playBeeper(){
		// Plays the pool's sound with id 1 once at full left and right volume, priority 0, no
		// loop, normal rate.
		soundPool.play(1, 1, 1, 0, 0, 1);
	  }
	
	public void play(String filePath) {
		try {
			if (stop(filePath, -1)) {
				this.filePath = filePath;
				player = new MediaPlayer();
				player.setOnCompletionListener(this);
				player.setDataSource(filePath);
				player.prepare();
			}
			startPlayback();
		}
		catch (Exception e) {
			e.printStackTrace();
			// a player that could not be set up is not left to a later stop, which skips it
			if (player != null) {
				player.release();
			}
		}
	}

	public void play(Context context, int resourceId) {
		try {
			if (stop(null, resourceId)) {
				this.resourceId = resourceId;
				player = MediaPlayer.create(context, resourceId);
				player.setOnCompletionListener(this);
			}
			startPlayback();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void startPlayback() {
		Controller.run(this);
	}

	@Override
	public void run() {
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
		playedCount = 0;
		// A loopCount of -1 lets the player loop by itself without end.
		player.setLooping(loopCount == -1);
		player.start();
	}

	public void pause() {
		// a stopped player has been released (or never made) and is not asked
		if (playedCount != -1 && player != null && player.isPlaying()) {
			player.pause();
		}
	}

	public boolean stop() {
		return stop(null, -1);
	}

	public boolean stop(String filePath, int resourceId) {
		// bit 0x01: file source changed, bit 0x10: resource source changed
		int rc = 0x11;
		if (playedCount != -1 && player != null) {
			try {
				if (player.isPlaying()) {
					player.stop();
				}
			}
			catch (IllegalStateException e) {
				e.printStackTrace();
			}

			if (filePath != null && filePath == this.filePath) {
				rc &= ~0x01;
			}
			else {
				this.resourceId = -1;
				this.filePath = filePath;
				player.reset();
			}

			if (resourceId != -1 && resourceId == this.resourceId) {
				rc &= ~0x10;
			}
			else {
				this.resourceId = resourceId;
				this.filePath = null;
				player.release();
			}
		}
		playedCount = -1;
		// False only when a live player's file and resource both match the current ones; with no
		// player, or once stopped, the result is true and play builds a new player.
		return rc != 0;
	}

	public void setParams(int loopCount, int delayMs) {
		this.loopCount = loopCount;
		this.delayMs = delayMs;
	}

	private void playAgain() {
		if (delayMs > 0) {
			try {
				synchronized (player) {
					// Waits delayMs on the player's monitor before the next play.
					player.wait(delayMs);
				}
			}
			catch (Exception e) {
				// Ignore
			}
		}
		player.start();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		playedCount += 1;
		// Example: loopCount 3 plays three times and stops after the third completion.
		if (playedCount < loopCount) {
			playAgain();
		}
		else {
			stop();
		}
	}
}
