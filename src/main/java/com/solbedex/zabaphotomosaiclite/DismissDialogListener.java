package com.solbedex.zabaphotomosaiclite;

import android.content.DialogInterface;

class DismissDialogListener implements DialogInterface.OnClickListener
{
	final CreateMosaicActivity activity;

	DismissDialogListener (CreateMosaicActivity outer)
	{
		activity = outer;
	}

	@Override
	public void onClick (DialogInterface dialog, int which)
	{
		// Dismiss the dialog and carry on as if nothing had happened
	}
}
