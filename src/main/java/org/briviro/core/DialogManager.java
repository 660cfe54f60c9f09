/*
 * One static field holds the dialog last shown. showDialog dismisses it before building the next,
 * so a new dialog replaces the old one instead of stacking on it.
 */
package org.briviro.core;

import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Shows one dialog at a time over the activity.
 */
public final class DialogManager {

	private static AlertDialog dialog;

	public static void showDialog(String title, String message, String positiveLabel,
			DialogInterface.OnClickListener positive, String negativeLabel,
			DialogInterface.OnClickListener negative, boolean cancelable) {
		dismiss();
		dialog = new AlertDialog.Builder(ApplicationManager.getActivity()).setTitle(title)
				.setMessage(message).setPositiveButton(positiveLabel, positive)
				.setNegativeButton(negativeLabel, negative).setCancelable(cancelable).show();
	}

	public static void dismiss() {
		if (dialog != null) {
			dialog.dismiss();
			// Clearing the field makes a second dismiss do nothing.
			dialog = null;
		}
	}
}
