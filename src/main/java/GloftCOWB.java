import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Main MIDlet class.
 * This is the entry point of the game.
 */
public final class GloftCOWB extends MIDlet
{
	public static GameCanvas gameCanvas;   // Main game canvas
	public static GloftCOWB   instance;     // Reference to this MIDlet

	/**
	 * Constructor - sets the instance reference.
	 */
	public GloftCOWB()
	{
		instance = this;
	}

	/**
	 * Called when the MIDlet starts or resumes.
	 * Initializes the game canvas on first run and shows it.
	 */
	public final void startApp()
	{
		// startApp also runs on resume, so the canvas is created and initialized only once and
		// later calls just show it again.
		if (gameCanvas == null)
		{
			// Create and initialize the game canvas
			gameCanvas = new GameCanvas(this, Display.getDisplay(this));
			gameCanvas.init();
		}
		gameCanvas.show();
	}

	/**
	 * Called when the MIDlet is paused (e.g., when phone is locked).
	 */
	public final void pauseApp()
	{
		// Pausing is static on GameCanvas, so it does not depend on this instance's canvas field.
		GameCanvas.pause();
	}

	/**
	 * Called when the MIDlet is being destroyed.
	 * Performs cleanup of the game canvas.
	 */
	public final void destroyApp(boolean canDestroy)
	{
		if (gameCanvas != null)
			GameCanvas.shutdown();
	}
}
