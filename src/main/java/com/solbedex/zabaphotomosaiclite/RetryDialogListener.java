/*
 * Dialog button handler for the retry-later license dialog; a click finishes the activity held by
 * the LicenseCallback.
 */
package com.solbedex.zabaphotomosaiclite;

import android.content.DialogInterface;

class RetryDialogListener implements DialogInterface.OnClickListener {
	
	final LicenseCallback licenseCallback;
	
	RetryDialogListener(LicenseCallback licenseCallback) {
		this.licenseCallback = licenseCallback;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		this.licenseCallback.licenseActivity.finish();
	}

}
