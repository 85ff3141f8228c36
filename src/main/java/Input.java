/**
 * The keys as scripts read them, one bit a key: digit n is 1 << n, then UP 1024, DOWN 2048, LEFT
 * 4096, RIGHT 8192, FIRE 16384, the left soft key 32768 and the right soft key 65536. A key's bit
 * is held from its press to its release.
 */
public final class Input {

    private static int held;
    private static boolean locked;

    /**
     * True when any bit of the mask is held.
     */
    public static boolean isKeyHeld(int mask) {
        return (held & mask) != 0;
    }

    /**
     * The held keys become exactly these bits.
     */
    public static void setKey(int keys) {
        held = keys;
    }

    public static void clearKeys() {
        held = 0;
    }

    /**
     * While locked, key events change nothing; scripts can still set and clear keys.
     */
    public static void lock() {
        locked = true;
    }

    public static void unlock() {
        locked = false;
    }

    public static int clamp(int v, int lo, int hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }

    /**
     * A press or release from the canvas.
     */
    static void keyEvent(int bit, boolean pressed) {
        if (!locked) {
            held = pressed ? held | bit : held & ~bit;
        }
    }
}
