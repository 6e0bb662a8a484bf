/*
 * Wraps a SoundPlayer: level and reset calls pass straight through, and setEnabled reaches the
 * player only on its first call or when the flag differs from the last value passed on.
 */
import javax.microedition.midlet.MIDlet;

public class SoundManager2 {

    private SoundPlayer player;

    private boolean firstCall = true;
    private boolean enabled = true;
    private long startTime = 0L;

    public SoundManager2(MIDlet midlet) {
        this.player = new SoundPlayer();
    }

    public void setLevel(int level) {
        player.setLevel(level);
    }

    public void reset() {
        player.reset();
    }

    public void setEnabled(boolean enabled) {
        if (this.firstCall) {
            this.firstCall = false;
        } else {
            if (!this.firstCall && enabled == this.enabled) {
                return;
            }
        }

        player.setEnabled(enabled);
        this.enabled = enabled;
    }
}
