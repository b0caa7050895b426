/*
 * Dialog button handler that calls the activity's retry method on any button click.
 */
package com.solbedex.zabaphotomosaiclite;

import android.content.DialogInterface;

class RetryActionListener implements DialogInterface.OnClickListener {
	
	final NewMosaicActivity activity;

	RetryActionListener(NewMosaicActivity activity) {
		this.activity = activity;
	}

	public void onClick(DialogInterface dialog, int which) {
		this.activity.retry();
	}

}
