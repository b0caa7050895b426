/*
 * Dialog click handler that shows a short centred toast, deletes the activity's mosaic file and
 * then finishes the activity.
 */
package com.solbedex.zabaphotomosaiclite;

import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.Toast;

//
// Deletes the mosaic and closes the activity
//
class DeleteMosaicListener implements DialogInterface.OnClickListener
{
	final CreateMosaicActivity activity;

	DeleteMosaicListener (CreateMosaicActivity outer)
	{
		activity = outer;
	}

	@Override
	public void onClick (DialogInterface dialog, int which)
	{
		activity.toast = Toast.makeText (activity.getApplicationContext (),
				R.string.creation_mosaic_delete_mosaic, Toast.LENGTH_SHORT);
		activity.toast.setGravity (Gravity.CENTER, 0, 0);
		activity.toast.show ();
		// The result of delete is ignored, so the activity finishes even when the file could not
		// be removed.
		activity.mosaicFile.delete ();
		activity.finish ();
	}
}
