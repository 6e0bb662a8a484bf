/*
 * Drives one SoundManager directly and reads its private static soundClip by reflection, comparing
 * Sound objects by identity to tell a continued clip from a restarted one. SoundTest reuses
 * current().
 */
import java.lang.reflect.Field;

import com.nokia.mid.sound.Sound;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

public class SoundManagerTest {

	static Sound current() throws Exception {
		Field clip = SoundManager.class.getDeclaredField("soundClip");
		clip.setAccessible(true);
		return ((SoundClip) clip.get(null)).sound;
	}

	@Test
	public void aPlayingLoopIsNotRestartedAndPriorityOneAlwaysPlays() throws Exception {
		SoundManager manager = new SoundManager(1, 0);
		manager.play(0x200002, 50);
		Sound music = current();
		assertEquals(Sound.SOUND_PLAYING, music.getState());
		manager.play(0x200002, 50);
		assertSame(music, current());

		// Once stopped, the same loop plays again; priority 3 never plays.
		manager.stop();
		// After stop the 0x300002 request leaves the old Sound in place, while 0x200002 then
		// builds a new one.
		manager.play(0x300002, 50);
		assertSame(music, current());
		manager.play(0x200002, 50);
		assertNotSame(music, current());

		manager.play(0x100111, 50);
		Sound effect = current();
		manager.play(0x100111, 50);
		// Two plays of 0x100111 give two different Sound objects, unlike the repeated 0x200002 at
		// the start.
		assertNotSame(effect, current());
	}
}
