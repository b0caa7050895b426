/*
 * Dialog button handler with an empty body; a click has no effect beyond the platform's default
 * dismissal.
 */
package com.solbedex.zabaphotomosaiclite;

import android.content.DialogInterface;

class NewMosaicCancelListener implements DialogInterface.OnClickListener {
	
	final NewMosaicActivity activity;
	
	NewMosaicCancelListener(NewMosaicActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
	}
}
