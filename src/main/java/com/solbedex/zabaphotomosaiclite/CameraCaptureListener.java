/*
 * Click handler that starts a camera app to take a photo for the activity. If the device has no
 * camera, or no app answers the capture intent, it shows a short centered toast instead. The photo
 * goes to a timestamped file in the provv folder, and that file name is kept on the activity.
 */
package com.solbedex.zabaphotomosaiclite;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import java.io.File;

class CameraCaptureListener implements View.OnClickListener {
	
	final NewMosaicActivity activity;
	
	CameraCaptureListener(NewMosaicActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(View view) {
		PackageManager pm = this.activity.getPackageManager();
		if (!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
			this.activity.toast = Toast.makeText(this.activity.getApplicationContext(), R.string.problem_intent, Toast.LENGTH_SHORT);
			this.activity.toast.setGravity(Gravity.CENTER, 0, 0);
			this.activity.toast.show();
		} else {
			// START SUBACTIVITY FOR CAMERA CAPTURE
			this.activity.intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
			// MATCH_DEFAULT_ONLY counts only activities in the default category, which are the
			// ones an implicit startActivityForResult can reach.
			if (pm.queryIntentActivities(this.activity.intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
				// The millisecond clock keeps names apart: a reading of 1234 gives
				// Photo_1234.jpeg.
				this.activity.photoFileName = "Photo_" + Long.toString(System.currentTimeMillis()) + ".jpeg";
				this.activity.intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(this.activity.globalVariables.provvFolder, this.activity.photoFileName)));
				// The source dialog is dismissed only when an app will take the intent, so after a
				// failure the user can still pick another source.
				this.activity.sourceDialog.dismiss();
				this.activity.startActivityForResult(this.activity.intent, NewMosaicActivity.REQUEST_CAPTURE_IMAGE);
			} else {
				this.activity.toast = Toast.makeText(this.activity.getApplicationContext(), R.string.problem_intent, Toast.LENGTH_SHORT);
				this.activity.toast.setGravity(Gravity.CENTER, 0, 0);
				this.activity.toast.show();
			}
		}
		
	}
}
