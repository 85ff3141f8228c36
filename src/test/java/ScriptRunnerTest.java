import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * The script runner's commands and the decoding rules under them: the game's own runner plays
 * scripts of the tests' own, one frame of the game loop at a time. Scripts are "ID | BLOCK |
 * BLOCK", each block a header (kind, flags, id) and groups (start tick, count, commands),
 * little-endian.
 */
public class ScriptRunnerTest {

    private Sprite player;

    @Before
    public void startGame() throws Exception {
        Game.startPaused();
        player = GameCanvas.player;
        player.held = null;
        GameCanvas.camX = 0;
        GameCanvas.camY = 0;
        GameCanvas.skipMode = false;
        Input.clearKeys();
    }

    @Test
    public void cutsceneMovesCameraAndActorThenRestoresTheMode() {
        Sprite actor = Game.entity(2);
        actor.xPos = 330 << 8;
        // Camera to (500, 100) by tick 4; actor 2 steps (flag bit 0) to (300, 150), then anim 9.
        Game.play(new String[] {"7 | 01000000 040001 0B F401 6400 | 02010200 040002 15 2C01 9600 16 09"});
        Game.frames(1);
        assertEquals(2, Geometry.mode);
        assertEquals(80, GameCanvas.camX);
        assertEquals(20, GameCanvas.camY);
        assertEquals(324, actor.xPos >> 8);
        Game.frames(4);
        assertEquals(400, GameCanvas.camX);
        assertEquals(100, GameCanvas.camY);
        assertEquals(300, actor.xPos >> 8);
        assertEquals(9, actor.anim);
        assertTrue(GameCanvas.activeScript.isFinished());
        assertEquals(1, Geometry.mode);
        assertEquals((player.xPos >> 8) - 200, GameCanvas.spawnX);
        assertEquals((player.yPos >> 8) - 150, GameCanvas.spawnY);
    }

    @Test
    public void startingCursorKeepsItsHighByte() {
        // The group sits at 260 (0x0104), past 256 bytes of filler; it turns the HUD off.
        StringBuffer block = new StringBuffer("00000000");
        for (int i = 0; i < 256; i++) {
            block.append("00");
        }
        block.append("000001 27 0C00 0000 0000 0000 0401");
        GameCanvas.hudOn = true;
        GameCanvas.scriptTable = new byte[][][] {{Game.bytes(block.toString())}};
        GameCanvas.activeScript.startScript(0);
        GameCanvas.activeScript.restart();
        Game.frames(1);
        assertFalse(GameCanvas.hudOn);
    }

    @Test
    public void groupsWaitForTheirTickAndCodesFrom100SkipTheirArguments() {
        player.hidden = false;
        Geometry.clearSelection();
        // At tick 2: a dialog alone (102, nine bytes), then 1/7 hides the player.
        Game.play(new String[] {"7 | 00000000 020002 66 6300 00 0000 0000 0000 25 0700"});
        Game.frames(2);
        assertFalse(player.hidden);
        assertFalse(Geometry.dialogShown);
        Game.frames(1);
        assertTrue(player.hidden);
        assertTrue(Geometry.dialogShown);
        assertNull(Geometry.dialogEntity);
    }

    @Test
    public void actorBlocksSnapAtTheDeadlineAndFindCompositeIds() {
        Sprite actor = Game.entity(5);
        actor.xPos = 160 << 8;
        // Block 1 of script index 0 with header id 5 is entity (5 << 16) + (0 << 8) + 1.
        actor.id = (5 << 16) + 1;
        Game.play(new String[] {"7 | 00000000 030000 | 03000500 030002 15 2C01 9600 16 0C"});
        Game.frames(3);
        assertEquals(160, actor.xPos >> 8);
        Game.frames(1);
        assertEquals(300, actor.xPos >> 8);
        assertEquals(150, actor.yPos >> 8);
        assertEquals(12, actor.anim);
        actor.id = 5;
    }

    @Test
    public void cameraAimFadeAndStatReachTheirTargetOnTheDeadline() {
        GameCanvas.fadeAlpha = 0;
        player.stats[12] = 0;
        // After a 25 whose arguments a future group skips, code 12 aims at (450, 250) less
        // (200, 100); 3/6 fades to 200; 3/8 takes stat 12 of entity 1 to 80; all by tick 3.
        Game.play(new String[] {"7 | 01000000 030004 19 0000 0000 0C C201 FA00 27 0600 C800 0000"
                + " 27 0800 0100 5000"});
        Game.frames(1);
        assertEquals(62, GameCanvas.camX);
        assertEquals(50, GameCanvas.fadeAlpha);
        assertEquals(20, player.stats[12]);
        Game.frames(3);
        assertEquals(250, GameCanvas.camX);
        assertEquals(150, GameCanvas.camY);
        assertEquals(200, GameCanvas.fadeAlpha);
        assertEquals(80, player.stats[12]);
    }

    @Test
    public void flagCommandsAndFlagOps() {
        Sprite actor = Game.entity(2);
        actor.flags = 3;
        actor.stats[6] = 0;
        actor.xPos = 0;
        int dirty = GameCanvas.dirty;
        // Tick 0 clears the low two bits; 23 sets 0x30 and refreshes, 24 clears 0x10; 25 sets
        // behaviorId 7 and turns stat 6 on (type 30); 100 on entity 2 restores it; 1/2 on the
        // flags toggles 32 and 16.
        Game.play(new String[] {"7 | 02000200 000005 17 30000000 18 10000000 19 0000 0700 19 0400 0100"
                + " 64 0200 0300 0000 | 02000200 010001 19 0100 0200"});
        Game.frames(1);
        assertEquals(0x20, actor.flags);
        assertEquals(dirty + 1, GameCanvas.dirty);
        assertEquals(7, actor.behaviorId);
        assertEquals(1, actor.stats[6]);
        assertEquals(330 << 8, actor.xPos);
        Game.frames(1);
        assertEquals(0x10, actor.flags);
    }

    @Test
    public void finishReplaysAfter1_1AndRestoresTheModeOfTheHeldType() {
        player.hidden = false;
        player.held = Game.entity(4);
        // A camera block whose only group sets the replay and toggles the player's visibility.
        Game.play(new String[] {"7 | 01000000 000002 25 0100 25 0700"});
        Game.frames(1);
        assertTrue(player.hidden);
        assertEquals(7, Geometry.mode);
        assertFalse(GameCanvas.activeScript.isFinished());
        Game.frames(1);
        assertFalse(player.hidden);
    }

    @Test
    public void dialogOverAnEntityWithTextBoxTimerAndBuffer() {
        GameCanvas.dialog = null;
        GameCanvas.timerLimit = 0;
        // 102 over entity 2 (framed, string 0, 20 up), 114 string 1, 115 box with timer 50, 2/5
        // string 7 into the text buffer.
        Game.play(new String[] {"7 | 00000000 000004 66 0200 01 0000 0000 ECFF 72 0100 73 3200 26 0500 0700"});
        Game.frames(1);
        assertSame(Game.entity(2), Geometry.dialogEntity);
        assertEquals(-20, Geometry.dialogY);
        assertEquals(GameCanvas.getString(1), GameCanvas.dialogText);
        assertSame(GameCanvas.images[3], GameCanvas.dialog.image);
        assertEquals(49, GameCanvas.timerLimit);
        assertEquals(7, GameCanvas.textBuffer[0]);
        assertEquals(GameCanvas.getString(7).length(), GameCanvas.textBuffer[1]);
    }

    @Test
    public void skipKeyAfter1_12ClearsTheDialogSuppressesTextAndLiftsTheThrottle() {
        GameCanvas.skipMode = true;
        GameCanvas.frameDiv = 3;
        GameCanvas.frameCount = 2;
        // Tick 0: 1/12; tick 1: a dialog alone and text 1, both suppressed once skipped.
        Game.play(new String[] {"7 | 00000000 000001 25 0C00 010002 66 6300 00 0000 0000 0000 72 0100"});
        Game.frames(2);
        assertFalse(GameCanvas.activeScript.isFinished());
        Geometry.showDialog(null, GameCanvas.sprites[6], false, 0, 0, 0);
        Input.setKey(65536);
        Game.frames(1);
        assertTrue(GameCanvas.activeScript.isFinished());
        assertFalse(Geometry.dialogShown);
        assertEquals(GameCanvas.getString(12), GameCanvas.dialogText);
    }

    @Test
    public void choiceMenuDrawsTogglesAndStartsTheChosenScript() {
        Game.play(new String[] {"7 | 00000000 000001 70 0800 0900", "8 | 00000000 000001 25 0700",
                "9 | 00000000 000001 25 0700"});
        Game.frames(1);
        Image screen = Image.createImage(400, 300);
        GameCanvas.activeScript.render(screen.getGraphics());
        assertTrue(inked(screen, 140, 100));
        assertTrue(inked(screen, 260, 100));
        Input.setKey(4096);
        Game.frames(1);
        Input.setKey(16384);
        Game.frames(1);
        assertEquals(1, GameCanvas.activeScript.scriptIndex);
    }

    @Test
    public void menuIdsOutside1To59999OnlyCloseTheMenu() {
        player.hidden = false;
        Game.play(new String[] {"7 | 00000000 000001 70 0000 60EA 010001 25 0700"});
        Game.frames(1);
        ScriptRunner runner = GameCanvas.activeScript;
        Input.setKey(32);
        Game.frames(1);
        assertSame(runner, GameCanvas.activeScript);
        Input.clearKeys();
        Game.frames(1);
        assertTrue(player.hidden);
    }

    @Test
    public void timedPromptLaunchesTheFirstScriptOnAnInTimePress() {
        player.velY = 0;
        Game.play(prompt());
        Game.frames(1);
        assertEquals(48, player.state);
        assertEquals(GameCanvas.frameCount, player.brain.startFrame);
        Input.setKey(32);
        Game.frames(1);
        assertEquals(0, player.state);
        Input.clearKeys();
        Game.frames(2);
        assertEquals(1, GameCanvas.activeScript.scriptIndex);
        assertEquals(GameCanvas.getString(39), GameCanvas.dialogText);
    }

    @Test
    public void promptPressOnTheDeadlineIsLate() {
        player.velY = 0;
        Game.play(prompt());
        Game.frames(3);
        Input.setKey(16384);
        Game.frames(1);
        assertEquals(2, GameCanvas.activeScript.scriptIndex);
    }

    /**
     * 109 arms digit 5 at tick 0; 110 at tick 3 launches 8 on a press in time, else 9.
     */
    private static String[] prompt() {
        return new String[] {"7 | 00000000 000001 6D 0500 030001 6E 0800 0900", "8 | 00000000 000000",
                "9 | 00000000 000000"};
    }

    @Test
    public void scriptsSwitchAndEntityRunnersAdvanceEachFrame() {
        Sprite actor = Game.entity(2);
        // Tick 0: entity 2 gets its own runner with script 8, which sets its anim at its tick 1;
        // tick 2: 3/2 with entity 0 hands the game to script 9.
        Game.play(new String[] {"7 | 00000000 000001 27 0200 0200 0800 020001 27 0200 0000 0900",
                "8 | 02000200 010001 16 21", "9 | 00000000 050000"});
        Game.frames(2);
        assertEquals(33, actor.anim);
        ScriptRunner first = GameCanvas.activeScript;
        first.interrupted = true;
        Game.frames(1);
        assertTrue(first.isFinished());
        assertEquals(2, GameCanvas.activeScript.scriptIndex);
        assertTrue(GameCanvas.activeScript.interrupted);
    }

    @Test
    public void entityRunnerSwitchesItselfAfterItsUpdateAndDetachesOnScript0() {
        Sprite actor = Game.entity(2);
        // Script 8, on entity 2's runner, switches that runner to 9, which detaches it; 3/2 on
        // entity 99 changes nothing.
        Game.play(new String[] {"7 | 00000000 000002 27 0200 6300 0800 27 0200 0200 0800",
                "8 | 00000000 000001 27 0200 0200 0900", "9 | 00000000 000001 27 0200 0200 0000"});
        Game.frames(1);
        assertEquals(2, actor.owner.scriptIndex);
        Game.frames(1);
        assertNull(actor.owner);
    }

    @Test
    public void playerAndWorldCommands() {
        Sprite horse = Game.entity(4);
        player.stats[2] = 100;
        player.skills = 0;
        GameCanvas.difficulty = 0;
        // 103 holds entity 4, 116 item 3, 118 skill 2, 1/5 locks the keys, 2/10 stat 1 of 50,
        // 3/22 takes 150 off the player; at tick 1, 1/6 unlocks.
        Game.play(new String[] {"7 | 00000000 000006 67 0400 74 0300 76 0200 25 0500 26 0A00 3200"
                + " 27 1600 0100 9600 010001 25 0600"});
        Game.frames(1);
        assertSame(horse, player.held);
        assertSame(player, horse.rider);
        assertEquals(1, player.items[3]);
        assertEquals(4, player.skills);
        assertEquals(100, player.stats[1]);
        assertEquals(1, player.stats[2]);
        GloftCOWB.gameCanvas.keyPressed(GameCanvas.KEY_NUM1);
        assertFalse(Input.isKeyHeld(2));
        Game.frames(1);
        GloftCOWB.gameCanvas.keyPressed(GameCanvas.KEY_NUM1);
        assertTrue(Input.isKeyHeld(2));
    }

    @Test
    public void dropAndDamageRules() {
        Sprite horse = Game.entity(3);
        horse.stats[9] = 40;
        player.xPos = 200 << 8;
        horse.xPos = 120 << 8;
        // 103 rides entity 3 (type 1); 3/22 on it caps 90 at 39; at tick 1, 1/22 sets it down
        // where the player stands; at tick 2, 1/22 with nothing held and 105 on no entity pass.
        Game.play(new String[] {"7 | 00000000 000002 67 0300 27 1600 0300 5A00 010001 25 1600"
                + " 020002 25 1600 69 6300 0100"});
        Game.frames(1);
        assertEquals(1, horse.stats[9]);
        assertSame(horse, player.held);
        Game.frames(1);
        assertNull(player.held);
        assertNull(horse.rider);
        assertEquals(200, horse.xPos >> 8);
        assertEquals(1, player.action);
        Game.frames(1);
        assertTrue(GameCanvas.activeScript.isFinished());
    }

    @Test
    public void effectsCountDownInTheLoopUntilCleared() {
        // 3/26: effect image 2 for 2 steps of 5 frames; 1/8 starts the screen effect.
        Game.play(new String[] {"7 | 00000000 000002 27 1A00 0200 0200 25 0800 140001 25 1000"});
        GameCanvas.frameCount = 0;
        Game.frames(1);
        assertEquals(79, player.action);
        assertNotNull(Sprite.effectImage);
        assertTrue(Geometry.effectOn);
        Game.frames(4);
        assertEquals(1, Sprite.effectLeft);
        Game.frames(16);
        assertFalse(Geometry.effectOn);
    }

    /**
     * True when a pixel near (x, y) is not white.
     */
    private static boolean inked(Image image, int x, int y) {
        int[] pixels = new int[40 * 16];
        image.getRGB(pixels, 0, 40, x - 20, y - 8, 40, 16);
        for (int i = 0; i < pixels.length; i++) {
            if ((pixels[i] & 0xFFFFFF) != 0xFFFFFF) {
                return true;
            }
        }
        return false;
    }
}
