/*
 * Runnable that sets the activity's backPressed flag back to false each time it runs.
 */
package com.solbedex.zabaphotomosaiclite;

class ResetFlagRunnable implements Runnable
{
	final CreateMosaicActivity activity;

	ResetFlagRunnable (CreateMosaicActivity outer)
	{
		activity = outer;
	}

	@Override
	public void run()
	{
		// Reset the back-pressed flag
		activity.backPressed = false;		
	}
}
