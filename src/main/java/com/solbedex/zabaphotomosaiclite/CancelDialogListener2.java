/*
 * Dialog button handler with an empty body, so a click does nothing beyond the platform's default
 * dismissal.
 */
package com.solbedex.zabaphotomosaiclite;

import android.content.DialogInterface;

class CancelDialogListener2 implements DialogInterface.OnClickListener {
	
	final NewMosaicActivity activity;

	CancelDialogListener2(NewMosaicActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
	}
}
