/*
 * The game screen and its loop. init loads the string table, the script table and the level from
 * the jar, builds the entities and starts the opening script; the loop then runs one tick a frame
 * (the active script, every entity's own runner, bars, effects and timer) and repaints. The screen
 * is laid out for 400 x 300, and positions carry 8 fractional bits as in the rest of the game.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {

    public static ScriptRunner activeScript;
    public static boolean scriptIdle;
    public static Entity focusEntity;
    public static Sprite player;
    /**
     * The level's entities, in level.txt order; the type-0 one is the player.
     */
    public static Entity[] entities;
    public static int stage;
    public static int spawnX;
    public static int spawnY;
    /**
     * sprites[6] is the font sprite that draws text.
     */
    public static Sprite[] sprites = new Sprite[7];
    public static byte[][][] scriptTable;
    public static int[] scriptIds;
    /**
     * Changes since the last paint.
     */
    public static int dirty;
    public static boolean skipMode;
    public static int frameCount;
    public static int frameDiv = 3;
    /**
     * Entries 7 to 10 are the camera's min x, max x, min y and max y.
     */
    public static int[] cameraBounds = new int[11];
    public static int camX;
    public static int camY;
    public static int barHeight;
    public static int barSpeed;
    public static int fadeAlpha;
    public static int fadeColor;
    public static int holdTime;
    public static int primaryVar;
    public static int secondaryVar;
    public static int[] textBuffer;
    public static int difficulty = 1;
    public static boolean hudOn = true;
    public static Dialog dialog;
    public static Image[] images;
    public static int timerLimit;
    /**
     * The checkpoint: where the player started.
     */
    public static Position position;
    public static String dialogText;
    /**
     * The table that setField writes.
     */
    public static int[][] fields = new int[3][5];
    /**
     * The running loop's thread; null while paused.
     */
    static volatile Thread loop;

    private static GameCanvas canvas;
    private static boolean over;
    private static String[] strings;
    private static final Random random = new Random();

    private final Display display;

    public GameCanvas(MIDlet midlet, Display display) {
        this.display = display;
        canvas = this;
        // The game uses the whole 400 x 300 screen.
        setFullScreenMode(true);
    }

    /**
     * Loads the data files, builds the level's entities, the checkpoint, the placeholder images
     * and the font sprite, and starts the opening script, table index 0.
     */
    public void init() {
        strings = split(read("/strings.txt"), '\n');

        String[] lines = split(read("/scripts.txt"), '\n');
        scriptTable = new byte[lines.length][][];
        scriptIds = new int[lines.length];
        for (int s = 0; s < lines.length; s++) {
            String[] words = split(lines[s], ' ');
            scriptIds[s] = Integer.parseInt(words[0]);
            scriptTable[s] = new byte[words.length - 1][];
            for (int b = 1; b < words.length; b++) {
                byte[] block = new byte[words[b].length() / 2];
                for (int k = 0; k < block.length; k++) {
                    block[k] = (byte) Integer.parseInt(words[b].substring(2 * k, 2 * k + 2), 16);
                }
                scriptTable[s][b - 1] = block;
            }
        }

        // The first line holds the camera bounds and the water line, each further line an entity.
        lines = split(read("/level.txt"), '\n');
        String[] bounds = split(lines[0], ' ');
        for (int k = 0; k < 4; k++) {
            cameraBounds[7 + k] = Integer.parseInt(bounds[k]);
        }
        Geometry.waterLine = Integer.parseInt(bounds[4]);
        entities = new Entity[lines.length - 1];
        for (int e = 0; e < entities.length; e++) {
            String[] words = split(lines[e + 1], ' ');
            Sprite sprite = new Sprite();
            sprite.id = Integer.parseInt(words[0]);
            sprite.type = Integer.parseInt(words[1]);
            sprite.xPos = sprite.startX = Integer.parseInt(words[2]) << 8;
            sprite.yPos = sprite.startY = Integer.parseInt(words[3]) << 8;
            entities[e] = sprite;
            if (sprite.type == 0) {
                player = sprite;
            }
        }
        position = new Position(player.xPos, player.yPos);

        images = new Image[4];
        for (int i = 0; i < images.length; i++) {
            images[i] = Image.createImage(120, 40);
        }
        sprites[6] = new Sprite();

        activeScript = new ScriptRunner();
        activeScript.startScript(0);
        activeScript.restart();
    }

    /**
     * Puts the canvas on screen and starts the loop unless it runs or the game has ended.
     */
    public void show() {
        display.setCurrent(this);
        if (loop == null && !over) {
            loop = new Thread(this);
            loop.start();
        }
    }

    /**
     * Stops the loop until the next show.
     */
    public static void pause() {
        loop = null;
    }

    /**
     * Ends the loop for good.
     */
    public static void shutdown() {
        over = true;
        loop = null;
    }

    public void run() {
        while (loop == Thread.currentThread()) {
            tick();
            repaint();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // a shorter frame does no harm
            }
        }
    }

    /**
     * One frame of the game.
     */
    static synchronized void tick() {
        frameCount++;
        if (activeScript != null) {
            activeScript.update();
        }
        for (int i = 0; i < entities.length; i++) {
            ScriptRunner runner = entities[i].owner;
            if (runner != null) {
                runner.update();
            }
        }
        barHeight = Input.clamp(barHeight + barSpeed, 0, 20);
        if (Sprite.effectLeft > 0 && frameCount % Sprite.effectDelay == 0) {
            Sprite.effectLeft--;
        }
        if (timerLimit > 0) {
            timerLimit--;
        }
    }

    protected void keyPressed(int keyCode) {
        Input.keyEvent(keyBit(keyCode), true);
    }

    protected void keyReleased(int keyCode) {
        Input.keyEvent(keyBit(keyCode), false);
    }

    /**
     * The Input bit of a key: digits first, then the soft keys (-6, -7), then the game actions.
     */
    private int keyBit(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return 1 << (keyCode - KEY_NUM0);
        }
        if (keyCode == -6) {
            return 32768;
        }
        if (keyCode == -7) {
            return 65536;
        }
        switch (getGameAction(keyCode)) {
            case UP:
                return 1024;
            case DOWN:
                return 2048;
            case LEFT:
                return 4096;
            case RIGHT:
                return 8192;
            case FIRE:
                return 16384;
            default:
                return 0;
        }
    }

    protected void paint(Graphics g) {
        int w = getWidth(), h = getHeight();
        Sprite font = sprites[6];
        g.setColor(0x80A0C0);
        g.fillRect(0, 0, w, h);

        // Each entity is a placeholder box with its animation number in it.
        g.setColor(0);
        for (int i = 0; i < entities.length; i++) {
            Entity e = entities[i];
            if (e == player && player.hidden) {
                continue;
            }
            int x = (e.xPos >> 8) - camX, y = (e.yPos >> 8) - camY;
            g.drawRect(x, y, 24, 24);
            font.drawString(g, String.valueOf(e.anim), x + 12, y + 12,
                    Graphics.HCENTER | Graphics.VCENTER);
        }

        if (Sprite.effectLeft > 0) {
            g.drawImage(Sprite.effectImage, w / 2, h / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
        // The screen effect flashes white every other frame.
        if (Geometry.effectOn && (frameCount & 1) == 0) {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, w, h);
        }

        g.setColor(0);
        if (Geometry.dialogShown) {
            int x = Geometry.dialogX, y = Geometry.dialogY;
            if (Geometry.dialogEntity != null) {
                x += (Geometry.dialogEntity.xPos >> 8) - camX;
                y += (Geometry.dialogEntity.yPos >> 8) - camY;
            }
            String text = getString(Geometry.dialogString);
            if (Geometry.dialogFramed) {
                int tw = g.getFont().stringWidth(text), th = g.getFont().getHeight();
                g.drawRect(x - tw / 2 - 2, y - th / 2 - 2, tw + 4, th + 4);
            }
            Geometry.dialogFont.drawString(g, text, x, y, Graphics.HCENTER | Graphics.VCENTER);
        }
        if (dialog != null) {
            g.drawImage(dialog.image, dialog.x, dialog.y, Graphics.TOP | Graphics.LEFT);
        }
        if (dialogText != null) {
            font.drawString(g, dialogText, w / 2, h - 40, Graphics.HCENTER | Graphics.VCENTER);
        }
        if (hudOn) {
            font.drawString(g, player.stats[2] + " " + player.stats[12] + " " + timerLimit, w - 2, 2,
                    Graphics.TOP | Graphics.RIGHT);
        }

        g.fillRect(0, 0, w, barHeight);
        g.fillRect(0, h - barHeight, w, barHeight);

        // The fade is an image of one row with alpha, drawn over every row. (MicroEmulator's
        // drawRGB draws alpha as opaque; images keep it.)
        if (fadeAlpha > 0) {
            int[] row = new int[w];
            int argb = (Input.clamp(fadeAlpha, 0, 255) << 24) | (fadeColor & 0xFFFFFF);
            for (int x = 0; x < w; x++) {
                row[x] = argb;
            }
            Image fade = Image.createRGBImage(row, w, 1, true);
            for (int y = 0; y < h; y++) {
                g.drawImage(fade, 0, y, Graphics.TOP | Graphics.LEFT);
            }
        }

        if (activeScript != null) {
            activeScript.render(g);
        }
        dirty = 0;
    }

    /**
     * Degrees as the game's angles, 256 to the turn.
     */
    public static int toAngle(int degrees) {
        return (degrees * 256 / 360) & 255;
    }

    /**
     * A random number from lo to hi, both included.
     */
    public static int randomRange(int lo, int hi) {
        return lo + random.nextInt(hi - lo + 1);
    }

    /**
     * A short tone for the sound id; there are no sound files.
     */
    public static void playSound(int id) {
        try {
            Manager.playTone(60 + id % 24, 100, 50);
        } catch (MediaException e) {
            // a phone that cannot play tones plays the game silent
        }
    }

    public static String getString(int id) {
        return strings[id];
    }

    public static void setDialogText(int id) {
        dialogText = getString(id);
    }

    /**
     * Repaints at once.
     */
    public static void refreshScreen() {
        canvas.repaint();
        canvas.serviceRepaints();
    }

    public static void setField(int table, int index, int value) {
        fields[table][index] = value;
    }

    /**
     * The variable with the number: the player's stat of that index.
     */
    public static int lookupVar(int number) {
        return player.stats[number];
    }

    private static String read(String name) {
        try {
            InputStream in = GameCanvas.class.getResourceAsStream(name);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) > 0;) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            return new String(bytes.toByteArray(), "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(name);
        }
    }

    /**
     * The pieces of the text between separators, carriage returns left out. Empty pieces stay,
     * but for a last one after a final separator.
     */
    private static String[] split(String text, char separator) {
        Vector pieces = new Vector();
        int from = 0;
        for (int at; (at = text.indexOf(separator, from)) >= 0; from = at + 1) {
            pieces.addElement(text.substring(from, at));
        }
        if (from < text.length()) {
            pieces.addElement(text.substring(from));
        }
        String[] result = new String[pieces.size()];
        for (int i = 0; i < result.length; i++) {
            String piece = (String) pieces.elementAt(i);
            result[i] = piece.endsWith("\r") ? piece.substring(0, piece.length() - 1) : piece;
        }
        return result;
    }
}
