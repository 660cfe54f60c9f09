package javax.microedition.lcdui;

import javax.microedition.midlet.MIDlet;

import org.briviro.core.EventManager;
import org.briviro.core.GraphicsManager;

/**
 * The screen of a MIDlet: the canvas set current is shown on the activity and gets its keys.
 */
public class Display {

	private static final Display display = new Display();

	/**
	 * A single display; the midlet argument is ignored.
	 */
	public static Display getDisplay(MIDlet midlet) {
		return display;
	}

	public void setCurrent(Canvas canvas) {
		GraphicsManager.setCurrent(canvas);
		// The canvas also becomes the only key listener, replacing the last one.
		EventManager.setListener(canvas);
	}
}
