package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia UI API's tone player, which no registry serves. It is a device, so it
 * makes no sound: it keeps the state that play, stop and release set, and the gain.
 */
public class Sound {

	public static final int SOUND_PLAYING = 0;
	public static final int SOUND_STOPPED = 1;
	public static final int SOUND_UNINITIALIZED = 3;

	private int state;
	private int gain;

	public Sound(byte[] data, int type) {
		state = SOUND_STOPPED;
	}

	public void play(int loop) {
		// Ignores loop and stays playing until stop, unlike Nokia's Sound, which stops after its
		// loops.
		state = SOUND_PLAYING;
	}

	public void stop() {
		state = SOUND_STOPPED;
	}

	public void release() {
		state = SOUND_UNINITIALIZED;
	}

	public void setGain(int gain) {
		this.gain = gain;
	}

	public int getState() {
		return state;
	}
}
