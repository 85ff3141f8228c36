public final class Orientation {

    /**
     * A flipped sprite faces left, toAngle(180); otherwise it faces right, toAngle(0).
     */
    public static void setFlipped(Sprite s, boolean flipped) {
        s.facing = GameCanvas.toAngle(flipped ? 180 : 0);
    }
}
