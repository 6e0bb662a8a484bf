/*
 * Runs the game through the title and settings screens and checks that the sound ids, the volume
 * setting and the STAR key reach the Sound object, whose private gain is read by reflection.
 */
import java.lang.reflect.Field;

import com.nokia.mid.sound.Sound;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class SoundTest {

	static int gain(Sound sound) throws Exception {
		Field gain = Sound.class.getDeclaredField("gain");
		gain.setAccessible(true);
		return gain.getInt(sound);
	}

	@Test
	public void muteStopsTheMusicAndVolumeReachesThePlayer() throws Exception {
		GameDriver.start();
		GameDriver.frames(2);
		assertEquals(0x101, SoundManager.lastSoundId);
		GameDriver.openTitleMenu();
		assertEquals(0x200002, SoundManager.lastSoundId);
		Sound music = SoundManagerTest.current();
		GameDriver.frames(5);
		assertSame(music, SoundManagerTest.current());
		// Gain is volume scaled to 0..255 with integer division: 255 * 50 / 100 = 127 at the
		// default volume of 50.
		assertEquals(255 * 50 / 100, gain(music));

		GameDriver.choose(3);
		GameDriver.waitFor(12);
		GameDriver.moveTo(3);
		GameDriver.press(GameDriver.RIGHT);
		GameDriver.frames(2);
		assertEquals(Sound.SOUND_PLAYING, SoundManagerTest.current().getState());
		// RIGHT on item 3 raised the volume to 60, so gain becomes 255 * 60 / 100 = 153 while the
		// same music keeps playing.
		assertEquals(255 * 60 / 100, gain(SoundManagerTest.current()));

		// STAR stops the music; after leaving the screen the same Sound is still current, so
		// nothing replayed it.
		GameDriver.press(GameDriver.STAR);
		music = SoundManagerTest.current();
		assertTrue(music.getState() != Sound.SOUND_PLAYING);
		GameDriver.press(GameDriver.RIGHT_SOFT);
		GameDriver.waitFor(9);
		GameDriver.frames(5);
		assertSame(music, SoundManagerTest.current());
		// A second STAR brings the music back to playing.
		GameDriver.press(GameDriver.STAR);
		GameDriver.frames(2);
		assertEquals(Sound.SOUND_PLAYING, SoundManagerTest.current().getState());
	}
}
