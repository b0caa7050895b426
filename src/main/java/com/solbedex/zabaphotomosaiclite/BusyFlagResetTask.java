/*
 * A Runnable that clears the given activity's busy flag when it runs.
 */
package com.solbedex.zabaphotomosaiclite;

class BusyFlagResetTask implements Runnable {
	
	final NewMosaicActivity activity;
	
	BusyFlagResetTask(NewMosaicActivity activity) {
		this.activity = activity;
	}

	public void run() {
		this.activity.busy = false;
	}
}
