/**
 * The game mode, the camera, entity look-up, the on-screen dialog and the screen effect.
 */
public final class Geometry {

    /**
     * The game mode; a camera block sets 2 while it runs.
     */
    public static int mode;
    /**
     * The level's water line in whole units; entities below it are submerged.
     */
    public static int waterLine;
    /**
     * The screen effect of command 1/8, drawn by GameCanvas.paint while on.
     */
    public static boolean effectOn;

    /**
     * The dialog of showDialog: string dialogString drawn at (dialogX, dialogY), taken from the
     * entity's screen position when there is one and from the screen's corner otherwise.
     */
    public static boolean dialogShown;
    public static Entity dialogEntity;
    public static Sprite dialogFont;
    public static boolean dialogFramed;
    public static int dialogString;
    public static int dialogX;
    public static int dialogY;

    public static void setMode(int newMode) {
        mode = newMode;
    }

    /**
     * The first entity with the id, or null.
     */
    public static Entity findEntity(int id) {
        for (int i = 0; i < GameCanvas.entities.length; i++) {
            if (GameCanvas.entities[i].id == id) {
                return GameCanvas.entities[i];
            }
        }
        return null;
    }

    /**
     * Shows string text over the entity, or alone when it is null, moved by (x, y); framed draws
     * a box round it.
     */
    public static void showDialog(Entity e, Sprite font, boolean framed, int text, int x, int y) {
        dialogShown = true;
        dialogEntity = e;
        dialogFont = font;
        dialogFramed = framed;
        dialogString = text;
        dialogX = x;
        dialogY = y;
    }

    /**
     * The argument bytes of each code from 100 up, as ScriptRunner decodes them.
     */
    public static int opcodeSize(int code) {
        switch (code) {
            case 100:
            case 113:
                return 6;
            case 102:
                return 9;
            case 105:
            case 106:
            case 110:
            case 112:
                return 4;
            case 103:
            case 107:
            case 109:
            case 114:
            case 115:
            case 116:
            case 117:
            case 118:
                return 2;
            default:
                return 0;
        }
    }

    /**
     * Ends the dialog on screen.
     */
    public static void clearSelection() {
        dialogShown = false;
        dialogEntity = null;
    }

    public static void startEffect() {
        effectOn = true;
    }

    public static void stopEffect() {
        effectOn = false;
    }

    /**
     * Ends the screen effect and the sprite effect.
     */
    public static void clearEffects() {
        effectOn = false;
        Sprite.effectLeft = 0;
    }

    public static void moveCamera(int x, int y) {
        GameCanvas.camX = x;
        GameCanvas.camY = y;
    }

    /**
     * The length of (dx, dy) in whole units, rounded down.
     */
    public static int distance(int dx, int dy) {
        return (int) Math.sqrt(dx * dx + dy * dy);
    }

    public static boolean isSubmerged(Entity e) {
        return (e.yPos >> 8) > waterLine;
    }
}
