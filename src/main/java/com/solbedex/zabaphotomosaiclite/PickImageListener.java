/*
 * Click handler that starts an image picker over external media for a result tagged
 * REQUEST_PICK_IMAGE, dismissing the source dialog first. When no app handles the pick intent, it
 * shows a short centered toast and leaves the dialog open.
 */
package com.solbedex.zabaphotomosaiclite;

import android.content.Intent;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

class PickImageListener implements View.OnClickListener {
	
	final NewMosaicActivity activity;
	
	PickImageListener(NewMosaicActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		// START SUBACTIVITY FOR IMAGE PICKING
		
		this.activity.intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		// The query guards startActivityForResult, which throws when no activity matches the
		// intent.
		if (this.activity.getPackageManager().queryIntentActivities(this.activity.intent, 0).size() > 0) {
			this.activity.sourceDialog.dismiss();
			this.activity.startActivityForResult(this.activity.intent, NewMosaicActivity.REQUEST_PICK_IMAGE);	
		} else {
			this.activity.toast = Toast.makeText(this.activity.getApplicationContext(), R.string.problem_intent, Toast.LENGTH_SHORT);
			this.activity.toast.setGravity(Gravity.CENTER, 0, 0);
			this.activity.toast.show();
		}
		
	}
}
