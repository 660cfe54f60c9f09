package org.briviro.core;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.cyvatia.NamedComponent;
import com.dorderio.ccsyzycmztjcscnadmmy.R;

import java.util.ArrayList;

import javax.microedition.midlet.MIDlet;

import org.briviro.plugin.feature.AbstractOptionMenuItemFeature;
import org.briviro.plugin.feature.AbstractTrialActivation;

/**
 * The port's activity: creates the features configured in the manifest's meta-data, shows the
 * trial prompt until activation is stored, then runs the MIDlet named by "MIDlet-1" on a view
 * that shows the current renderable.
 */
public class BriviroActivity extends Activity {
	private static final String FEATURE_PACKAGE = "org.briviro.plugin.feature.";

	private final ArrayList<AbstractOptionMenuItemFeature> menuItems = new ArrayList<AbstractOptionMenuItemFeature>();
	private AbstractTrialActivation trialActivation;
	private MIDlet midlet;
	private boolean midletStarted;
	private View screen;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set first: everything created below reaches the activity through ApplicationManager.
		ApplicationManager.setActivity(this);
		screen = new View(this) {
			@Override
			protected void onDraw(Canvas canvas) {
				// Until a renderable is set, only the black background shows.
				final GraphicsManager.Renderable renderable = GraphicsManager.getCurrent();
				if (renderable != null)
					renderable.render(canvas);
			}
		};
		screen.setBackgroundColor(Color.BLACK);
		setContentView(screen);
		final Bundle metaData = ApplicationManager.getMetaData();
		// The configured billing service becomes the payment manager as it is created.
		create(metaData.getString("PaymentManager"));
		// Every meta-data key is tried as a feature class; keys with no such class give null and
		// match neither check.
		for (String name : metaData.keySet()) {
			final Object feature = create(FEATURE_PACKAGE + name);
			// Naming a feature loads its configuration from the meta-data entry of that name.
			if (feature instanceof NamedComponent)
				((NamedComponent) feature).setName(name);
			if (feature instanceof AbstractTrialActivation)
				trialActivation = (AbstractTrialActivation) feature;
			else if (feature instanceof AbstractOptionMenuItemFeature)
				menuItems.add((AbstractOptionMenuItemFeature) feature);
		}
		// The MIDlet waits for activation; startMidlet checks it again.
		if (!isActivated())
			trialActivation.showActivationPrompt();
	}

	/**
	 * An instance of the named class, or null when there is no such class.
	 */
	private static Object create(String className) {
		try {
			// Needs a public no-argument constructor; other failures are rethrown unchecked.
			return Class.forName(className).newInstance();
		} catch (ClassNotFoundException e) {
			return null;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private boolean isActivated() {
		return trialActivation == null || trialActivation.isActivated();
	}

	public final View getScreen() {
		return screen;
	}

	/**
	 * Creates the MIDlet on first use and starts or resumes it, once activation is done.
	 */
	final void startMidlet() {
		// Called on every resume and from AppManager.resume; does nothing until activated.
		if (!isActivated())
			return;
		if (midlet == null) {
			midlet = (MIDlet) create(ApplicationManager.getMetaData().getString("MIDlet-1"));
			if (midlet == null) {
				// midlet stays null, so the next resume tries again.
				AppManager.showToast(getString(R.string.no_midlet_found), 1);
				return;
			}
		}
		if (!midletStarted) {
			// The flag keeps onStart to one call until the next pause.
			midletStarted = true;
			midlet.onStart();
		}
	}

	final void pauseMidlet() {
		if (midletStarted) {
			midletStarted = false;
			midlet.onPause();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		startMidlet();
	}

	@Override
	protected void onPause() {
		// The MIDlet is paused before the activity's own onPause.
		pauseMidlet();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (midlet != null)
			midlet.onDestroy();
		// Only menu features get onDestroy; the trial activation feature does not.
		for (AbstractOptionMenuItemFeature item : menuItems)
			item.onDestroy();
		super.onDestroy();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// The listener sees keys first; unused ones get the default handling.
		return EventManager.dispatch(event) || super.dispatchKeyEvent(event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		for (int i = 0; i < menuItems.size(); i++)
			menu.add(Menu.NONE, i, Menu.NONE, menuItems.get(i).getLabel());
		// No menu is shown when there are no menu features.
		return !menuItems.isEmpty();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		menuItems.get(item.getItemId()).onOptionSelected();
		return true;
	}
}
