/*
 * Plays one MIDI sequence at a time from the shared sequences table through an MMAPI Player, after
 * the constructor checks that the device lists MIDI. Each play first stops and closes the previous
 * player, so at most one player exists at a time. A failure while creating or starting leaves
 * player null, which isPlaying, stop and setVolume all treat as silence.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * SoundManager's player in mode 2: plays the MIDI sequences read from topolon_sound.jah through
 * MMAPI, one at a time.
 */
class SequencePlayer {

	/**
	 * Static, so every instance shares it, and each construction replaces it with soundCount empty
	 * slots that must be filled before play.
	 */
	static byte[][] sequences;

	private Player player;
	private boolean active = false;

	SequencePlayer(int soundCount) {
		sequences = new byte[soundCount][];
		// The device can play the sequences only if it lists MIDI among its content types.
		String[] types = Manager.getSupportedContentTypes(null);
		for (int n = 0; n < types.length; n++) {
			if ("audio/midi".equals(types[n])) {
				active = true;
			}
		}
	}

	public boolean isActive() {
		return active;
	}

	public boolean isPlaying() {
		return player != null && player.getState() == Player.STARTED;
	}

	/**
	 * The low byte of soundId picks the sequence, and bits 8-15 are the repeat count, where 0
	 * loops for ever.
	 */
	public void play(int soundId, int volume) {
		stop();
		// For example soundId 0x0203 plays sequence 3 twice, while 0x0003 loops sequence 3 until
		// stopped.
		int repeatCount = (soundId & 0xff00) >> 8;
		try {
			player = Manager.createPlayer(new ByteArrayInputStream(sequences[soundId & 0xff]), "audio/midi");
			player.realize();
			player.setLoopCount(repeatCount == 0 ? -1 : repeatCount);
			setVolume(volume);
			player.start();
		} catch (Exception e) {
			player = null;
		}
	}

	public void stop() {
		if (player == null) {
			return;
		}
		try {
			player.stop();
		} catch (Exception e) {
		}
		player.close();
		player = null;
	}

	public void setVolume(int volume) {
		if (player == null) {
			return;
		}
		VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
		if (control != null) {
			control.setLevel(volume);
		}
	}
}
