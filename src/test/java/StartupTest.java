/*
 * Starts the game and checks that no error is flagged, that every slot of the private images and
 * helpImages arrays was loaded, and that SequencePlayer.sequences is set, before the title menu
 * opens.
 */
import org.junit.Test;

import javax.microedition.lcdui.Image;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;

public class StartupTest {

	@Test
	public void startsLoadsItsPacksAndReachesTheTitle() throws Exception {
		GameDriver.start();
		assertFalse(BaseCanvas.showError);
		Image[] images = (Image[]) GameDriver.field("images");
		for (int n = 0; n < images.length; n++) {
			assertNotNull("images[" + n + "]", images[n]);
		}
		Image[] helpImages = (Image[]) GameDriver.field("helpImages");
		for (int n = 0; n < helpImages.length; n++) {
			assertNotNull("helpImages[" + n + "]", helpImages[n]);
		}
		assertNotNull(SequencePlayer.sequences);
		GameDriver.openTitleMenu();
	}
}
