package act_02;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

/** The game's MIDlet: shows the GameCanvas, pauses it when hidden and ends the activity on exit. */
public class Twin extends MIDlet {

	public static Twin instance;

	private GameCanvas canvas;

	public Twin() {
		// Set at construction, so instance is there before startApp runs.
		instance = this;
	}

	@Override
	protected void startApp() {
		// startApp runs again on every resume; only the first call builds and shows the canvas.
		if (canvas == null) {
			canvas = new GameCanvas();
			Display.getDisplay(this).setCurrent(canvas);
		}
	}

	@Override
	protected void pauseApp() {
		if (canvas != null)
			canvas.hideNotify();
	}

	/**
	 * Ends the game loop, as the exit menu item does.
	 */
	@Override
	protected void destroyApp(boolean unconditional) {
		if (canvas != null)
			canvas.setAppState((byte) 8, (byte) 8);
	}

	public void exit() {
		// The game loop is ended before the activity is finished.
		destroyApp(true);
		notifyDestroyed();
	}
}
