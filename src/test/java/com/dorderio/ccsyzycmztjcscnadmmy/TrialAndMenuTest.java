/*
 * Tests AppActivity's start-up trial prompt and its options menu on Robolectric. Each test builds
 * the activity, finds the alert dialog that is showing, clicks one of its buttons and runs the
 * main looper's pending work. It then checks the toast, the next started intent, whether the
 * activity is finishing, and the outcome names gathered from MessageManager messages. Billing is
 * set paid only inside the test that needs it and is reset to unpaid after every test.
 */
package com.dorderio.ccsyzycmztjcscnadmmy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;

import java.util.ArrayList;
import java.util.List;

import org.briviro.core.MessageManager;
import org.briviro.core.MidpTestRunner;
import org.briviro.plugin.billing.PaymentManagerStandIn;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The trial prompt at start and the "more games" menu item, through AppActivity.
 */
@RunWith(MidpTestRunner.class)
public class TrialAndMenuTest {
	/**
	 * Outcome names in the order their messages arrived; each test compares the whole list as a
	 * string, so a second message would also fail it.
	 */
	private final List<String> outcomes = new ArrayList<String>();

	@Before
	public void listen() {
		MessageManager.addListener(message -> {
			// Only messages with this what value are kept; their obj is taken as a String array
			// and only its first element is recorded.
			if (message.what == 47887)
				outcomes.add(((String[]) message.obj)[0]);
		});
	}

	@After
	public void unpaid() {
		// The paid flag is static, so a test that sets it true would otherwise leave the next test
		// paying successfully.
		PaymentManagerStandIn.setPaid(false);
	}

	/**
	 * Null when no alert dialog was shown or the latest one was dismissed, which lets a test
	 * assert that no prompt is up.
	 */
	private static AlertDialog prompt() {
		final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	private static void press(int button) {
		prompt().getButton(button).performClick();
		// The click's result, such as a toast, a started page or finish(), can be posted to the
		// main looper, so it is run before any assertion reads it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startShowsThePromptAndConfirmUnpaidFailsOpensTheUrlAndQuits() {
		// setup() runs create, start and resume; with no activation stored, the prompt is already
		// showing when it returns.
		final AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
		assertEquals("Activate the full game to go on playing.", shadowOf(prompt()).getMessage());
		assertEquals("Reject", prompt().getButton(DialogInterface.BUTTON_NEGATIVE).getText());
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Activation failed.", ShadowToast.getTextOfLatestToast());
		// The failed activation starts a view intent, read here without a real activity being
		// launched.
		final Intent page = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals("http://localhost:8080/activate", page.getDataString());
		assertTrue(activity.isFinishing());
		assertEquals("[ActivationFail]", outcomes.toString());
	}

	@Test
	public void rejectCancelsAndQuits() {
		final AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
		// The negative button ends the app without a payment attempt, reported as a cancel.
		press(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(activity.isFinishing());
		assertEquals("[ActivationCancel]", outcomes.toString());
	}

	@Test
	public void paidActivationIsStoredAndARestartShowsNoPrompt() {
		// Set before the build, so the payment started by the confirm button succeeds.
		PaymentManagerStandIn.setPaid(true);
		final AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Activation succeeded.", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		assertEquals("[ActivationSuccess]", outcomes.toString());
		PaymentManagerStandIn.setPaid(false);
		// Forgets the first activity's dialog, so prompt() can only find one shown by the second
		// start.
		ShadowAlertDialog.reset();
		Robolectric.buildActivity(AppActivity.class).setup();
		// The second start runs with billing unpaid, so only the stored activation can keep the
		// prompt away.
		assertNull(prompt());
	}

	@Test
	public void moreGamesMenuItemOpensItsUrl() {
		final AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
		// RoboMenu lets the options menu be built and its item selected without a window or action
		// bar.
		final Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		assertEquals("More games", menu.getItem(0).getTitle().toString());
		activity.onOptionsItemSelected(menu.getItem(0));
		final Intent page = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals("http://localhost:8080/more", page.getDataString());
	}
}
