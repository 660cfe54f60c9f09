/*
 * Runs the trial activation flow. setName loads an optional prompt message and URL, and
 * showActivationPrompt pauses the app and then starts activation directly or asks through a
 * confirm/reject dialog. success, fail and cancel each dismiss the dialog and send message 47887
 * carrying an event name and the app identifier. fail and cancel then open the URL when one is set
 * and quit the app, so neither returns the user to the game.
 */
package org.briviro.plugin.feature;

import android.content.DialogInterface;
import android.os.SystemClock;

import com.dorderio.ccsyzycmztjcscnadmmy.R;

import org.briviro.core.AppManager;
import org.briviro.core.DialogManager;
import org.briviro.core.MessageManager;

/**
 * 试用激活
 */
public class TrialActivation extends AbstractTrialActivation {
	private String message;
	private String url;

	@Override
	public final void success() {
		DialogManager.dismiss();
		super.success();
		MessageManager.sendMessage(MessageManager.createMessage(47887,
				new String[] { "ActivationSuccess", AppManager.getIdentifier() }));
		this.getClass().getSimpleName();
		AppManager.showToast(AppManager.getString(R.string.activate_success), 1);
	}

	@Override
	public final void showActivationPrompt() {
		AppManager.pause();
		// With no MSG value the dialog is skipped and activation starts at once.
		if (message == null) {
			startActivation();
		} else {
			DialogManager.showDialog(null, message, AppManager.getString(R.string.confirm), new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					if (which == DialogInterface.BUTTON_POSITIVE) {
						startActivation();
					}
				}
			}, AppManager.getString(R.string.reject), new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					// Rejecting marks the feature unavailable and goes through cancel, which ends
					// in quit.
					if (which == DialogInterface.BUTTON_NEGATIVE) {
						setAvailable(false);
						cancel();
					}
				}
			}, false);
		}
	}

	@Override
	public final String getName() {
		return this.getClass().getSimpleName();
	}

	public final void cancel() {
		DialogManager.dismiss();
		AppManager.pause();
		this.getClass().getSimpleName();
		MessageManager.sendMessage(MessageManager.createMessage(47887,
				new String[] { "ActivationCancel", AppManager.getIdentifier() }));
		if (url != null)
		AppManager.openUrl(url);
	AppManager.quit();
	}
	@Override
	public final void fail() {
		DialogManager.dismiss();
		super.fail();
		MessageManager.sendMessage(MessageManager.createMessage(47887,
				new String[] { "ActivationFail", AppManager.getIdentifier() }));
		AppManager.pause();
		this.getClass().getSimpleName();
		AppManager.showToast(AppManager.getString(R.string.activate_fail), 1);
		// Blocks the calling thread for one second after the toast, before the URL is opened and
		// the app quits.
		SystemClock.sleep(1000);
		if (url != null) AppManager.openUrl(url);
		AppManager.quit();
	}

	@Override
	public final void setName(String name) {
		super.setName(name);
		// Either value is null when its key is missing; a null message makes showActivationPrompt
		// skip the dialog.
		message = getValue("MSG");
		url = getValue("URL");
	}
}
