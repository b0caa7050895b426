/*
 * Dialog button handler that finishes the activity held by the given LicenseCallback, which closes
 * that screen.
 */
package com.solbedex.zabaphotomosaiclite;

import android.content.DialogInterface;

class ExitDialogListener implements DialogInterface.OnClickListener {
	
	final LicenseCallback licenseCallback;

	ExitDialogListener(LicenseCallback licenseCallback) {
		this.licenseCallback = licenseCallback;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		this.licenseCallback.licenseActivity.finish();
	}
}
