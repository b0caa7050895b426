/*
 * Dialog click handler for leaving mosaic creation: it marks the activity's elaboration task as
 * cancelled, deletes the mosaic file only when GlobalVariables.hasFile finds it in the mosaics
 * folder, then finishes the activity.
 */
package com.solbedex.zabaphotomosaiclite;

import android.content.DialogInterface;

class DeleteOnExitListener implements DialogInterface.OnClickListener
{
	final CreateMosaicActivity activity;

	DeleteOnExitListener (CreateMosaicActivity outer)
	{
		activity = outer;
	}

	@Override
	public void onClick (DialogInterface dialog, int which)
	{
		activity.elaborationTask.cancelled = true;
		// Delete the current mosaic file if it has been created
		if (GlobalVariables.hasFile (activity.mosaicFile, activity.globals.mosaicsFolder))
		{
			activity.mosaicFile.delete ();
		}
		activity.finish ();
	}
}
