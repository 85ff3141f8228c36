import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An entity that acts: the player, the level's actors, and the font sprite GameCanvas.sprites[6]
 * that draws text.
 */
public class Sprite extends Entity {

    /**
     * The sprite effect of command 3/26: effectImage is shown while effectLeft, counted down from
     * effectTotal one step every effectDelay frames, is above 0.
     */
    public static int effectTotal;
    public static int effectLeft;
    public static int effectDelay;
    public static Image effectImage;

    /**
     * Where the last target of computeDistance lay, as computeCode gives it.
     */
    public int moveCode;
    public Entity previousTarget;
    public Entity target;
    public int facing;
    /**
     * The entity this sprite holds or rides.
     */
    public Entity held;
    public int frame;
    /**
     * 2 moves left and 4 right for actions 22 and 24.
     */
    public int direction;
    public int accelX;
    public int accelY;
    public int savedVelX;
    public int savedVelY;
    public int counter;
    public int pose;
    public int hits;
    /**
     * The sprite's state, such as the waiting pose 43 + key of the timed prompt; 0 is none.
     */
    public int state;
    public Brain brain = new Brain();
    public int targetX;
    public int targetY;
    public boolean hidden;
    /**
     * How many of each item the sprite carries, and one bit for each skill it has.
     */
    public int[] items = new int[32];
    public int skills;

    /**
     * Where the other entity lies from this one: 1 above, 8 below, 2 left and 4 right, added.
     */
    public int computeCode(Entity other) {
        int code = 0;
        if (other.yPos < yPos) {
            code |= 1;
        } else if (other.yPos > yPos) {
            code |= 8;
        }
        if (other.xPos < xPos) {
            code |= 2;
        } else if (other.xPos > xPos) {
            code |= 4;
        }
        return code;
    }

    public void setFrame(int newFrame) {
        frame = newFrame;
    }

    public void setLoop(int newLoops) {
        loops = newLoops;
    }

    /**
     * Plays the animation from its first frame, loops times (-1: for ever).
     */
    public void queueAction(int newAnim, int newLoops) {
        setAnim(newAnim, newLoops);
        frame = 0;
    }

    public void resetMotion() {
        velX = 0;
        velY = 0;
        accelX = 0;
        accelY = 0;
    }

    /**
     * Moves one axis from (x, y): the velocity becomes d + a within the speed limit of
     * ActorHelper, and the position that start plus the velocity. The other axis is left alone.
     */
    public void move(int x, int y, int dx, int dy, int ax, int ay, boolean horizontal) {
        if (horizontal) {
            int limit = ActorHelper.getSpeedLimitX(this);
            velX = Input.clamp(dx + ax, -limit, limit);
            xPos = x + velX;
        } else {
            int limit = ActorHelper.getSpeedLimitY(this);
            velY = Input.clamp(dy + ay, -limit, limit);
            yPos = y + velY;
        }
    }

    public void clearState() {
        state = 0;
    }

    public void restorePosition(Position p) {
        xPos = p.xPos;
        yPos = p.yPos;
    }

    /**
     * Takes hold of the entity, which then has this sprite as its rider.
     */
    public void performAction(Entity e) {
        held = e;
        e.rider = this;
    }

    /**
     * Stops what the sprite is doing: its motion, and its action goes back to 0.
     */
    public void stopAction() {
        resetMotion();
        action = 0;
    }

    public void resetPose() {
        pose = 0;
    }

    public void giveItem(int item) {
        items[item]++;
    }

    public void takeItem(int item) {
        if (items[item] > 0) {
            items[item]--;
        }
    }

    public void grantSkill(int skill) {
        skills |= 1 << skill;
    }

    /**
     * Puts the sprite into a new state from the given frame.
     */
    public void changeState(Entity cause, int newState, int newFrame) {
        state = newState;
        frame = newFrame;
    }

    /**
     * The attack action under way (47, 48 or 49), or -1 when the sprite is not attacking.
     */
    public int attackKind() {
        return ActorHelper.isAttackAction(this) ? action : -1;
    }

    /**
     * Draws text in the device font. MIDP's drawString rejects VCENTER, so anchor 3 (HCENTER |
     * VCENTER) centres the text on (x, y) by hand.
     */
    public void drawString(Graphics g, String text, int x, int y, int anchor) {
        if (anchor == (Graphics.HCENTER | Graphics.VCENTER)) {
            Font font = g.getFont();
            x -= font.stringWidth(text) / 2;
            y -= font.getHeight() / 2;
            anchor = Graphics.TOP | Graphics.LEFT;
        }
        g.drawString(text, x, y, anchor);
    }
}
