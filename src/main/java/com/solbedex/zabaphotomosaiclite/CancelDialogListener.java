/*
 * Dialog click handler for the mosaic creation screen; onClick takes no action, so the button does
 * nothing beyond the dialog's own closing.
 */
package com.solbedex.zabaphotomosaiclite;

import android.content.DialogInterface;

class CancelDialogListener implements DialogInterface.OnClickListener
{
	final CreateMosaicActivity activity;

	CancelDialogListener (CreateMosaicActivity outer)
	{
		activity = outer;
	}

	@Override
	public void onClick (DialogInterface dialog, int which)
	{
		// Nothing to do: the dialog just closes
	}
}
