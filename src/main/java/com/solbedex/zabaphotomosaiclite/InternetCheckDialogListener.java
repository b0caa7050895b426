/*
 * Dialog button handler used by the no-connection license dialog; a click finishes the activity
 * held by the LicenseCallback.
 */
package com.solbedex.zabaphotomosaiclite;

import android.content.DialogInterface;

class InternetCheckDialogListener implements DialogInterface.OnClickListener {
	
	final LicenseCallback licenseCallback;
	
	InternetCheckDialogListener(LicenseCallback licenseCallback) {
		this.licenseCallback = licenseCallback;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		this.licenseCallback.licenseActivity.finish();
	}

}
