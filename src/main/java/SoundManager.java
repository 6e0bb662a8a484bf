/**
 * Routes sound requests to one backend chosen at construction: type 1 plays single clips through
 * SoundClip, and type 2 goes to SequencePlayer. play uses a priority packed into the id, together
 * with the last id played, to decide whether to start a sound; stop and setVolume forward to the
 * chosen backend.
 */
public class SoundManager {
	private static int mode;
	private static SoundClip soundClip;
	public static SequencePlayer musicPlayer;

	static int lastSoundId;

	public SoundManager(int type, int soundCount) {
		switch (type) {
		case 1:
			soundClip = new SoundClip();
			break;
		case 2:
			musicPlayer = new SequencePlayer(soundCount);
			break;
		}
		mode = type;
	}

	public boolean isPlaying() {
		return musicPlayer.isActive();
	}

	public void setSequences(byte[][] seq) {
		SequencePlayer.sequences = seq;
	}

	public void play(int soundId, int volume) {
		boolean alreadyPlaying = false;
		int priority = (soundId & 0xf00000) >> 20;

		if (mode == 1) {
			alreadyPlaying = soundClip.isPlaying();
		}
		if (mode == 2) {
			alreadyPlaying = musicPlayer.isPlaying();
		}
		// Priority 1 always plays. 0 or 2 plays unless it repeats the last id while that is still
		// playing, and any other priority is ignored; 0x100305 has priority 1.
		if ((priority == 1)
				|| (((priority == 2) || (priority == 0)) && ((lastSoundId != soundId) || (lastSoundId == soundId) && (!alreadyPlaying)))) {
			switch (mode) {
			case 1:
				soundClip.play(soundId, volume);
				break;
			case 2:
				musicPlayer.play(soundId, volume);
				break;
			}
			lastSoundId = soundId;
		}
	}

	public void stop() {
		switch (mode) {
		case 1:
			soundClip.stop();
			break;
		case 2:
			musicPlayer.stop();
		}
	}

	public void setVolume(int volume, boolean music) {
		switch (mode) {
		case 1:
			soundClip.setVolume(volume);
			break;
		case 2:
			musicPlayer.setVolume(volume);
		}
	}
}
