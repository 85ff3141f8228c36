/**
 * Static helpers that read and change a sprite's action code, target, facing and motion.
 * performAction is the centre: it maps an action code to a queued follow-up action, optional
 * motion reset and sound, and then stores the code in s.action. isIdleAction, isAttackAction and
 * the two speed-limit getters all read that stored code, so they see whatever performAction last
 * wrote. applyMotion feeds the velocity and acceleration fields to Sprite.move one axis at a time,
 * and performAction uses it for the dash-style actions.
 */
public final class ActorHelper {

    /**
     * Action 0 and actions 22 through 27 break out of the switch and return true; every other code
     * reaches default and returns false.
     */
    public static boolean isIdleAction(Sprite s) {
        switch (s.action) {
            case 0:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * A finished owner moves the sprite to action 1, which zeroes frame, calls setFrame(-1) and
     * records 1 in s.action.
     */
    public static void stopIfIdle(Sprite s) {
        if (s.owner.isFinished())
            performAction(s, 1);
    }

    static int computeDistance(Sprite actor, Entity other, int maxDist) {
        // Subtraction binds tighter than >>, so each difference is shifted as a whole; an x gap of
        // 2560 gives dx = 10.
        int dx = actor.xPos - other.xPos >> 8, dy = actor.yPos - other.yPos >> 8;
        // dy is halved again before measuring, so a vertical gap counts half as much as an equal
        // horizontal one.
        int dist = Geometry.distance(dx, dy >> 1);
        // moveCode is updated even when the result is -1; the mask clears the top two bits, so the
        // stored value is never negative.
        actor.moveCode = actor.computeCode(other) & 0x3FFFFFFF;
        // A distance exactly equal to maxDist is still returned; only larger ones give -1.
        return dist <= maxDist ? dist : -1;
    }

    /**
     * @param actor : actor sprite
     * @param newTarget : target entity
     */
    static void setTarget(Sprite actor, Entity newTarget) {

        // The old target is kept even when newTarget is null or the same entity.
        actor.previousTarget = actor.target;
        actor.target = newTarget;
        if (actor.target == null) {
            // if the target is lost, reset the facing direction
            actor.facing = GameCanvas.toAngle(0);
            // The angle is set to 0 first and replaced by 180 only for grounded actors.
            if (Movement.isGrounded(actor))
                actor.facing = GameCanvas.toAngle(180);
        }
    }

    /**
     * Type 1 can always move; types 30 and 27 only when neither airborne nor stuck; type 4 only
     * when submerged; every other type cannot.
     */
    static boolean canMove(Entity sprite) {

        if (sprite.type == 1)
            return true;
        if ((sprite.type == 30)
                && (!StateChecks.isAirborne(sprite) && !StateChecks.isStuck(sprite)))
            return true;
        if ((sprite.type == 27)
                && (!StateChecks.isAirborne(sprite) && !StateChecks.isStuck(sprite)))
            return true;
        if ((sprite.type == 4) && Geometry.isSubmerged(sprite))
            return true;
        return false;
    }

    public static void applyMotion(Sprite s) {
        // Both axis moves receive the coordinates captured here, and an axis whose velocity and
        // acceleration are both zero is skipped.
        int oldX = s.xPos, oldY = s.yPos;
        if (s.velX != 0 || s.accelX != 0)
            s.move(oldX, oldY, s.velX, 0, s.accelX, 0, true);
        if (s.velY != 0 || s.accelY != 0)
            s.move(oldX, oldY, 0, s.velY, 0, s.accelY, false);
    }

    /**
     * Codes with no case still fall through to the final store, so they change s.action without
     * queuing anything.
     */
    public static void performAction(Sprite s, int action) {
        switch (action) {
            case 1:
                s.frame = 0;
                s.setFrame(-1);
                break;

            case 2:
                s.queueAction(1, -1);
                break;

            case 8:
                s.queueAction(50, 1);
                break;

            case 9:
                s.queueAction(GameCanvas.randomRange(5, 7), 1);
                break;

            case 10:
                s.queueAction(8, 1);
                break;

            case 11:
                s.resetMotion();
                s.queueAction(54, -1);
                break;

            case 13:
                s.resetMotion();
                s.queueAction(55, 1);
                break;

            case 18:
                s.queueAction(10, 1);
                break;

            case 19:
                s.counter = 0;
                s.queueAction(GameCanvas.randomRange(5, 7), 1);
                break;

            case 20:
                s.queueAction(11, 1);
                GameCanvas.playSound(27);
                break;

            case 21:
                s.queueAction(14, 1);
                GameCanvas.playSound(27);
                break;

            case 22:
            case 24:
                GameCanvas.playSound(16);
                // Actions 22 and 24 share this path, and only 24 queues follow-up 71.
                if (action != 22)
                    s.queueAction(71, 1);
                // Direction 2 gives a leftward speed of -5120 with the sprite flipped, and
                // direction 4 gives +5120 unflipped; any other direction keeps the current velX.
                switch (s.direction) {
                    case 2:
                        s.velX = -5120;
                        Orientation.setFlipped(s, true);
                        break;
                    case 4:
                        s.velX = 5120;
                        Orientation.setFlipped(s, false);
                        break;
                    default:
                        break;
                }
                applyMotion(s);
                // The saved velocities are copied after the move, from the values the dash ended
                // up using.
                s.savedVelX = s.velX;
                s.savedVelY = s.velY;
                break;

            case 23:
            case 25:
                // Action 23 queues 4 and action 25 queues 92; both then move with the sprite's
                // existing velocity.
                if (action == 23)
                    s.queueAction(4, 1);
                else
                    s.queueAction(92, 1);
                applyMotion(s);
                break;

            case 26:
                s.resetMotion();
                s.clearState();
                s.queueAction(0, 1);
                break;

            case 27:
                // s.action still holds the previous code here because it is overwritten only after
                // the switch, so this tests whether the sprite was attacking.
                if (isAttackAction(s)) {
                    s.queueAction(66, 1);
                    break;
                }
                s.queueAction(9, 1);
                break;

            case 28:
                s.queueAction(51, 1);
                GameCanvas.playSound(17);
                break;

            case 29:
                // Pose 1 selects sound 18, and any other pose selects 19.
                if (s.pose == 1)
                    GameCanvas.playSound(18);
                else
                    GameCanvas.playSound(19);
                s.queueAction(52, 1);
                break;

            case 30:
                s.queueAction(57, 1);
                break;

            case 31:
                s.resetMotion();
                s.queueAction(28, 1);
                break;

            case 32:
                s.resetMotion();
                s.queueAction(31, 1);
                GameCanvas.playSound(27);
                break;

            case 34:
                s.queueAction(41, 1);
                GameCanvas.playSound(27);
                break;

            case 35:
                s.setFrame(-1);
                break;

            case 41:
            case 42:
                s.resetMotion();
                if (action == 41) {
                    // Only action 41 decrements the counter; a value of 0 becomes -1 and is
                    // clamped back to 0.
                    s.states[10]--;
                    // never let the counter drop below zero
                    if (s.states[10] <= 0) {
                        s.states[10] = 0;
                    }
                }
                s.queueAction(0, 1);
                break;

            case 45:
                // Actions 45 and 46 queue the same follow-up, but only 45 counts a hit.
                s.hits++;
                s.queueAction(44, 1);
                break;

            case 46:
                s.queueAction(44, 1);
                break;

            case 47:
                s.resetMotion();
                s.pose = 0;
                s.queueAction(64, -1);
                break;

            case 48:
                s.velX = 0;
                s.queueAction(67, 1);
                break;

            case 49:
                s.resetMotion();
                s.queueAction(65, 1);
                break;

            case 50:
                s.pose = 0;
                s.queueAction(64, -1);
                break;

            case 51:
                s.queueAction(67, 1);
                break;

            case 52:
                s.queueAction(65, 1);
                break;

            case 53:
                s.queueAction(97, 1);
                break;

            case 54:
                s.queueAction(34, 1);
                break;

            case 55:
                s.resetMotion();
                s.queueAction(78, 1);
                break;

            case 56:
                s.queueAction(13, 1);
                break;

            case 59:
                s.queueAction(70, 1);
                break;

            case 60:
                // Action 60 resets motion and then shares action 89's queueAction(0, -1).
                s.resetMotion();
                // fall through
            case 89:
                s.queueAction(0, -1);
                break;

            case 61:
                s.queueAction(GameCanvas.randomRange(5, 7), 1);
                break;

            case 62:
                s.queueAction(28, 1);
                GameCanvas.playSound(27);
                break;

            case 79:
                s.setFrame(-1);
                break;

            case 80:
                s.resetMotion();
                s.setFrame(-1);
                break;

            case 81:
                s.resetMotion();
                s.setFrame(-1);
                break;

            case 82:
                s.setLoop(-1);
                break;

            case 83:
                s.resetMotion();
                s.setFrame(-1);
                break;

            case 84:
                s.setLoop(-1);
                break;

            case 85:
                s.resetMotion();
                break;

            case 86:
                // The sprite is restored from a fresh copy, so it does not hold the shared
                // GameCanvas.position object itself.
                s.restorePosition(GameCanvas.position.snapshot());
                s.queueAction(93, 1);
                break;

            case 87:
                s.resetMotion();
                s.queueAction(95, 1);
                break;

            case 88:
                s.resetMotion();
                s.queueAction(96, 1);
                break;

            default:
                break;
        }
        // Storing the code last lets checks inside the switch read the previous action.
        s.action = action;
    }

    public static boolean isRiding(Sprite s) {
        // This differs from isRidingOther only in testing held.states[3] == 3 instead of != 3;
        // both return false when nothing is held or the held entity is not type 1.
        return s.held != null && s.held.type == 1 && s.held.states[3] == 3;
    }

    public static boolean isRidingOther(Sprite s) {
        return s.held != null && s.held.type == 1 && s.held.states[3] != 3;
    }

    static int getSpeedLimitX(Sprite s) {
        // Actions 16 and 12 cap horizontal speed at 320, a quarter of the usual 1280.
        if (s.action == 16 || s.action == 12) {
            return 320;
        }
        return 1280;
    }

    static int getSpeedLimitY(Sprite s) {
        // The vertical cap for the same two actions is 512, again a quarter of the usual 2048.
        if (s.action == 16 || s.action == 12) {
            return 512;
        }
        return 2048;
    }

    public static boolean isAttackAction(Sprite s) {
        // performAction's case 27 uses this to choose follow-up 66 over 9.
        return s.action == 47 || s.action == 48 || s.action == 49;
    }
}
