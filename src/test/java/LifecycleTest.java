import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The phone launches, pauses, resumes and quits the MIDlet. Quitting comes last, as it ends the
 * loop for good, and the names keep that order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LifecycleTest {

    @Test
    public void launchLoadsTheGameAndRunsTheOpening() throws Exception {
        Game.start();
        GameCanvas canvas = GloftCOWB.gameCanvas;
        Thread.sleep(300);
        assertSame(canvas, Display.getDisplay(GloftCOWB.instance).getCurrent());
        assertEquals(5, GameCanvas.entities.length);
        assertEquals(1, GameCanvas.player.id);
        assertEquals("Yes", GameCanvas.getString(6));
        assertEquals(0, GameCanvas.activeScript.scriptIndex);
        assertTrue(GameCanvas.frameCount > 0);
        // The opening turns the bars in and moves the camera toward (100, 50).
        assertTrue(GameCanvas.barHeight > 0);
        assertTrue(GameCanvas.camX > 0);

        // The player is a placeholder box with its corner at its screen position.
        Image screen = Image.createImage(400, 300);
        Game.startPaused();
        GameCanvas.camX = 0;
        GameCanvas.camY = 0;
        canvas.paint(screen.getGraphics());
        int[] pixel = new int[1];
        screen.getRGB(pixel, 0, 1, 200, 150, 1, 1);
        assertEquals(0, pixel[0] & 0xFFFFFF);
    }

    @Test
    public void pauseStopsTheFramesAndResumeShowsTheSameCanvas() throws Exception {
        Game.start();
        GloftCOWB.instance.startApp();
        GameCanvas canvas = GloftCOWB.gameCanvas;
        Thread loop = GameCanvas.loop;
        GloftCOWB.instance.pauseApp();
        loop.join(1000);
        int frame = GameCanvas.frameCount;
        Thread.sleep(200);
        assertEquals(frame, GameCanvas.frameCount);

        GloftCOWB.instance.startApp();
        assertSame(canvas, GloftCOWB.gameCanvas);
        Thread.sleep(200);
        assertTrue(GameCanvas.frameCount > frame);
    }

    @Test
    public void quitEndsTheLoop() throws Exception {
        Game.start();
        GloftCOWB.instance.startApp();
        Thread loop = GameCanvas.loop;
        GloftCOWB.instance.destroyApp(true);
        loop.join(1000);
        assertFalse(loop.isAlive());
        GloftCOWB.instance.startApp();
        assertEquals(null, GameCanvas.loop);
    }
}
