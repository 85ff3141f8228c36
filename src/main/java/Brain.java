/**
 * The player's brain. Commands 109 and 110 set its timeout and delay for the timed key prompt
 * and start it.
 */
public final class Brain {

    public int timeout;
    public int delay;
    /**
     * The frame on which begin last ran, or -1 before the first begin.
     */
    public int startFrame = -1;

    public void begin() {
        startFrame = GameCanvas.frameCount;
    }
}
