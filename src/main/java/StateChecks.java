public final class StateChecks {

    /**
     * Puts the sprite into the given state at (x, y). A sprite in the air cannot take a state, and
     * the check then fails and changes nothing.
     */
    public static boolean check(Sprite s, int state, int x, int y) {
        if (isAirborne(s)) {
            return false;
        }
        s.xPos = x;
        s.yPos = y;
        s.state = state;
        return true;
    }

    /**
     * Starts the sprite's current state over from its first frame.
     */
    public static void resetState(Sprite s) {
        s.frame = 0;
        s.counter = 0;
    }

    /**
     * Ends the waiting pose of the timed key prompt, states 43 to 52 (43 + the digit key).
     */
    public static void clearWait(Sprite s) {
        if (s.state >= 43 && s.state <= 52) {
            s.clearState();
        }
    }

    public static void setPlayerState(int state) {
        GameCanvas.player.changeState(null, state, 0);
    }

    /**
     * Takes the amount off the target's health: stats[9] for type 1, stats[2] for any other type.
     */
    public static void applyStat(Entity target, Entity source, int amount, int kind, int sub) {
        target.stats[target.type == 1 ? 9 : 2] -= amount;
    }

    /**
     * An entity moving vertically is in the air.
     */
    public static boolean isAirborne(Entity e) {
        return e.velY != 0;
    }

    public static boolean isStuck(Entity e) {
        return e.blocked;
    }
}
