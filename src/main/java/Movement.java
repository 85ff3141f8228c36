public final class Movement {

    /**
     * Brings a sprite to rest: its motion and action stop and it leaves any special state.
     */
    public static void settle(Sprite s) {
        s.stopAction();
        s.clearState();
    }

    /**
     * Sets a held entity down where its holder stands, at rest. The caller clears its rider.
     */
    public static void detach(Entity e) {
        if (e.rider != null) {
            e.xPos = e.rider.xPos;
            e.yPos = e.rider.yPos;
        }
        e.velX = 0;
        e.velY = 0;
    }

    public static boolean isGrounded(Sprite s) {
        return !StateChecks.isAirborne(s);
    }
}
