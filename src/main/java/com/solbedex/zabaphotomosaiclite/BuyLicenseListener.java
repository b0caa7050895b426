/*
 * Handles a dialog button by opening the store's details page for this app's own package through
 * the licence activity held by the callback, then finishing that activity so it leaves the back
 * stack.
 */
package com.solbedex.zabaphotomosaiclite;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

class BuyLicenseListener implements DialogInterface.OnClickListener {
	final LicenseCallback licenseCallback;

	BuyLicenseListener(LicenseCallback licenseCallback) {
		this.licenseCallback = licenseCallback;
	}

	/**
	 * Opens the app's store page and closes the licence activity.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		LicenseActivity activity = this.licenseCallback.licenseActivity;
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
		activity.finish();
	}
}
