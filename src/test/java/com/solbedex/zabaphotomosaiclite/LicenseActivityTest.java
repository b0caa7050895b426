/*
 * Checks the licence screen under Robolectric. Each test starts LicenseActivity, runs the main
 * looper so the dialog it shows is up, then reads the dialog's message and presses one of its
 * buttons. A refusal must show the not-licensed text: its negative button finishes the activity,
 * and its positive one opens the app's store page and finishes. With no active network, the dialog
 * must ask for the internet instead, and its positive button finishes.
 */
package com.solbedex.zabaphotomosaiclite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LicenseActivityTest {

	/**
	 * The one-slot array hands the started activity back to the caller while the dialog is
	 * returned. The cast fails the test with a ClassCastException if the latest dialog is not an
	 * AlertDialog.
	 */
	private AlertDialog start(LicenseActivity[] holder) {
		holder[0] = Robolectric.setupActivity(LicenseActivity.class);
		// Runs the work queued on the main looper first, so a dialog shown from a posted callback
		// already exists when getLatestDialog reads it.
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void refusalShowsNotLicensedAndExitCloses() {
		LicenseActivity[] activity = new LicenseActivity[1];
		AlertDialog dialog = start(activity);
		assertEquals(activity[0].getString(R.string.license_not_licensed), message(dialog));
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// A button handler can post work, so the looper is idled again before isFinishing is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity[0].isFinishing());
	}

	@Test
	public void buyOpensTheStorePageAndCloses() {
		LicenseActivity[] activity = new LicenseActivity[1];
		start(activity).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent store = shadowOf(activity[0]).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.solbedex.zabaphotomosaiclite", store.getDataString());
		assertTrue(activity[0].isFinishing());
	}

	@Test
	public void noNetworkShowsTheInternetDialog() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is set before the activity is set up, so the screen sees no
		// connection from the start.
		shadowOf(cm).setActiveNetworkInfo(null);
		LicenseActivity[] activity = new LicenseActivity[1];
		AlertDialog dialog = start(activity);
		assertEquals(activity[0].getString(R.string.license_check_internet), message(dialog));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity[0].isFinishing());
	}
}
