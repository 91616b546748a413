import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;

/**
 * Sound and screen-shake feedback.
 */
final class Feedback {
    /** Shake offset in pixels. */
    private int amplitude;
    /** Frames per shake swing. */
    private int speed;
    /** Frames left to shake. */
    private int frames;

    /**
     * Pop feedback: a short tone.
     */
    final void trigger() {
        try {
            // Note 72 for 40 ms at volume 60. A MediaException is dropped so the game goes on
            // silently.
            Manager.playTone(72, 40, 60);
        } catch (MediaException ex) {
        }
    }

    /**
     * Shakes the play screen for the given number of frames.
     */
    final void shake(final int amplitude, final int speed, final int frames) {
        this.amplitude = amplitude;
        // Floored at 1 because offset() divides by it.
        this.speed = speed > 0 ? speed : 1;
        this.frames = frames;
    }

    /**
     * The shake offset for this frame; counts the shake down.
     */
    final int offset() {
        if (this.frames <= 0) {
            return 0;
        }
        --this.frames;
        // Alternates sides every speed frames. With amplitude 2, speed 4 and 10 frames, the
        // offsets are +2, +2, -2, -2, -2, -2, +2, +2, +2, +2.
        return (this.frames / this.speed) % 2 == 0 ? this.amplitude : -this.amplitude;
    }
}
