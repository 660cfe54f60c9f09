package javax.microedition.midlet;

import org.briviro.core.AppManager;

/**
 * A MIDP application; the port's activity drives its life cycle through onStart, onPause and
 * onDestroy.
 */
public abstract class MIDlet {

	protected abstract void startApp();

	protected abstract void pauseApp();

	protected abstract void destroyApp(boolean unconditional);

	/**
	 * The MIDlet has ended: the activity is finished.
	 */
	public final void notifyDestroyed() {
		// Finishes the activity; destroyApp is not called here.
		AppManager.quit();
	}

	public final void onStart() {
		startApp();
	}

	public final void onPause() {
		pauseApp();
	}

	public final void onDestroy() {
		// Always unconditional: the activity is going away.
		destroyApp(true);
	}
}
