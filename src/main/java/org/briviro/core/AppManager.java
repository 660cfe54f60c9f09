package org.briviro.core;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.widget.Toast;

/**
 * The application's actions that the MIDlet and the features ask for: strings, toasts, pages,
 * pausing, resuming and quitting.
 */
public final class AppManager {

	public static String getIdentifier() {
		return ApplicationManager.getActivity().getPackageName();
	}

	public static String getString(int id) {
		return ApplicationManager.getActivity().getString(id);
	}

	public static String getOperatorId() {
		// getSimOperator gives the SIM's MCC and MNC digits.
		return ((TelephonyManager) ApplicationManager.getActivity().getSystemService(
				Context.TELEPHONY_SERVICE)).getSimOperator();
	}

	public static void showToast(final String text, final int duration) {
		final BriviroActivity activity = ApplicationManager.getActivity();
		// Posted to the UI thread, so this may be called from any thread.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(activity, text, duration).show();
			}
		});
	}

	/**
	 * Opens a page with an ACTION_VIEW intent.
	 */
	public static void openUrl(String url) {
		final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// Opens in a new task; with no app for the intent, startActivity throws
		// ActivityNotFoundException.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ApplicationManager.getActivity().startActivity(intent);
	}

	public static void pause() {
		ApplicationManager.getActivity().pauseMidlet();
	}

	public static void resume() {
		ApplicationManager.getActivity().startMidlet();
	}

	/**
	 * Finishes the activity, from any thread.
	 */
	public static void quit() {
		final BriviroActivity activity = ApplicationManager.getActivity();
		// finish runs on the UI thread; the activity's onDestroy then calls destroyApp.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				activity.finish();
			}
		});
	}
}
