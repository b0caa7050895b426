/*
 * Handles three outcomes, a, b and c. a calls openNewMosaic on the license activity, and b and c
 * show a non-cancelable license dialog. Each handler does nothing while that activity is
 * finishing. b picks the dialog from network state and the reason code, and c always shows the
 * not-licensed dialog. Each dialog button gets a listener that holds this callback.
 */
package com.solbedex.zabaphotomosaiclite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

class LicenseCallback implements com.google.a.a.a.m {
	
	final LicenseActivity licenseActivity;
	Activity context;
	AlertDialog.Builder dialogBuilder;
	
	public LicenseCallback(LicenseActivity licenseActivity, Activity context) {
		this.licenseActivity = licenseActivity;
		this.context = context;
	}
	
	/**
	 * State 1 is no connection, 2 is retry later, and 3 is not licensed with buy and exit buttons.
	 * Any other value shows a dialog with only the title.
	 */
	private void showLicenseDialog(int state) {
		this.dialogBuilder = new AlertDialog.Builder(this.context);
		// The dialog is not cancelable, so back cannot dismiss it and the user must press a
		// button.
		this.dialogBuilder.setCancelable(false);
		this.dialogBuilder.setTitle(R.string.license_title);
		switch (state) {
			case 1: {
				this.dialogBuilder.setMessage(R.string.license_check_internet);
				this.dialogBuilder.setIcon(R.drawable.net);
				this.dialogBuilder.setPositiveButton(licenseActivity.getResources().getString(R.string.ok), new InternetCheckDialogListener(this));
				break;
			}
			case 2: {
			this.dialogBuilder.setMessage(R.string.license_retry);
			this.dialogBuilder.setIcon(R.drawable.net);
			this.dialogBuilder.setPositiveButton(licenseActivity.getResources().getString(R.string.ok), new RetryDialogListener(this));
			break;
			}
			case 3: {
				this.dialogBuilder.setMessage(R.string.license_not_licensed);
				this.dialogBuilder.setPositiveButton(R.string.license_buy, new BuyLicenseListener(this));
				this.dialogBuilder.setNegativeButton(R.string.license_exit, new ExitDialogListener(this));
				break;
			}
			default:
				break;
		}
		this.dialogBuilder.show();
	}

	@Override
	public void a(int reason) {
		if (!this.licenseActivity.isFinishing()) {
			this.licenseActivity.openNewMosaic();
		}
	}

	@Override
	public void b(int reason) {
		if (!this.licenseActivity.isFinishing()) {
			ConnectivityManager cm = (ConnectivityManager) this.licenseActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
	        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			// A null active network counts as offline whatever the reason code, so reason 291 with
			// no network still shows dialog 1.
			boolean connectionAvailable = activeNetwork != null;
			if (!connectionAvailable) {
				this.showLicenseDialog(1);
			} else {
				// 291: the check can be retried later
				if (reason == 291) {
					this.showLicenseDialog(2);
				} else {
					this.showLicenseDialog(3);
				}
			}
		}
	}

	@Override
	public void c(int reason) {
		if (!this.licenseActivity.isFinishing()) {
			this.showLicenseDialog(3);
		}
	}

}
