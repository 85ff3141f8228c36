import javax.microedition.lcdui.Image;

/**
 * Anything the level places: the player, actors and props. Positions and velocities carry 8
 * fractional bits, as everywhere in the game. Scripts find an entity by id through
 * Geometry.findEntity and act on its flags, stats, animation and position.
 */
public class Entity {

    /**
     * Set back to 0 whenever a new main script takes over.
     */
    public static int scriptTicks;
    /**
     * Set by command 3/10, in milliseconds.
     */
    public static int timeLimit;

    public int id;
    public int type;
    public int xPos;
    public int yPos;
    public int velX;
    public int velY;
    public int flags;
    public int[] stats = new int[34];
    public int[] states = new int[11];
    /**
     * The entity's own runner, updated once a frame by the game loop; null when it has none.
     */
    public ScriptRunner owner;
    /**
     * The entity that holds or rides this one.
     */
    public Entity rider;
    public int behaviorId;
    public int action;
    public boolean blocked;
    /**
     * Set by activate (flag op 2).
     */
    public boolean active;
    /**
     * The animation on show and how many times it plays; -1 plays it for ever.
     */
    public int anim;
    public int loops;
    /**
     * Where the level placed the entity; restore puts it back there.
     */
    public int startX;
    public int startY;

    public void activate() {
        active = true;
    }

    /**
     * Puts the entity back where the level placed it, at rest.
     */
    public void restore() {
        xPos = startX;
        yPos = startY;
        velX = 0;
        velY = 0;
    }

    public void setAnim(int anim, int loops) {
        this.anim = anim;
        this.loops = loops;
    }

    /**
     * Asks for a redraw after the flags changed; paint clears the count.
     */
    public void refresh() {
        GameCanvas.dirty++;
    }

    /**
     * The image of a sprite effect. There is no art, so every effect is a blank placeholder.
     */
    public static Image loadEffect(int effectId) {
        return Image.createImage(32, 32);
    }
}
