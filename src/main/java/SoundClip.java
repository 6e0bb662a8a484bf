/*
 * Loads a tone resource and plays it through the Nokia Sound API, keeping one Sound in a field
 * that play replaces and stop releases; every platform call swallows its exceptions.
 */
import com.nokia.mid.sound.Sound;

import java.io.DataInputStream;
import java.io.InputStream;

class SoundClip {
	public Sound sound;

	public void play(int soundIdFlags, int volume) {
		// Bits 8 to 15 give the repeat count and bits 0 to 7 the resource id, so 0x0305 plays
		// s40_5.bin three times.
		int repeatCount = (soundIdFlags & 0xff00) >> 8;
		int soundId = soundIdFlags & 0xff;
		byte[] data = null;
		DataInputStream cin = null;
		try {
			InputStream is = getClass().getResourceAsStream(
					"s40_" + soundId + ".bin");
			cin = new DataInputStream(is);
			// The resource holds a two-byte length followed by that many bytes; a read failure
			// returns before the current sound is touched.
			short size = cin.readShort();
			data = new byte[size];
			for (int i = 0; i < size; i++) {
				data[i] = cin.readByte();
			}
		} catch (Exception e) {
			return;
		} finally {
			try {
				cin.close();
			} catch (Exception e) {
			}
		}
		// The previous sound is released before it is replaced.
		try {
			sound.release();
		} catch (Exception e) {
		}
		try {
			sound = new Sound(data, 1);
		} catch (Exception e) {
		}
		try {
			setVolume(volume);
		} catch (Exception e) {
		}
		try {
			sound.play(repeatCount);
		} catch (Exception e) {
		}
	}

	public void stop() {
		try {
			sound.stop();
			sound.release();
		} catch (Exception e) {
		}
	}

	void setVolume(int volume) {
		try {
			sound.setGain(255 * volume / 100);
		} catch (Exception e) {
		}
	}

	public boolean isPlaying() {
		if (sound == null) {
			return false;
		}
		if (sound.getState() == 0) {
			return true;
		} else {
			return false;
		}
	}
}
