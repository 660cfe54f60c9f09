package org.briviro.plugin.feature;

import android.content.Context;
import android.content.SharedPreferences;

import org.briviro.core.AppManager;
import org.briviro.core.ApplicationManager;

/**
 * The trial check: until an activation is paid for and stored, the game does not start.
 */
public abstract class AbstractTrialActivation extends AbstractFeature implements
		AbstractPaymentManager.Payment {
	private boolean available = true;

	/**
	 * Shows the prompt that leads to {@link #startActivation()}.
	 */
	public abstract void showActivationPrompt();

	/**
	 * Each feature keeps its flag in a private preferences file named after getName(), so features
	 * with different names never share an activation.
	 */
	private SharedPreferences preferences() {
		return ApplicationManager.getActivity().getSharedPreferences(getName(), Context.MODE_PRIVATE);
	}

	public final boolean isActivated() {
		return preferences().getBoolean("activated", false);
	}

	public final void setAvailable(boolean available) {
		this.available = available;
	}

	/**
	 * Pays for the activation through the billing service, which answers with success or fail.
	 */
	public final void startActivation() {
		AbstractPaymentManager.getInstance().pay(this);
	}

	/**
	 * Stores the activation and lets the game go on.
	 */
	public void success() {
		// commit writes the flag before the game resumes, so isActivated reads true from here on,
		// also after a restart.
		preferences().edit().putBoolean("activated", true).commit();
		AppManager.resume();
	}

	public void fail() {
	}
}
