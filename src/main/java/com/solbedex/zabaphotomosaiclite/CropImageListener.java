/*
 * Click handler that sends the activity's imageUri to an app answering the crop action. It asks
 * that app to write the result into the provv file named by photoFileName. If no app answers, a
 * short centered toast appears and the source dialog stays open.
 */
package com.solbedex.zabaphotomosaiclite;

import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import java.io.File;

class CropImageListener implements View.OnClickListener {
	
	final NewMosaicActivity activity;
	
	CropImageListener(NewMosaicActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(View view) {
		this.activity.intent = new Intent("com.android.camera.action.CROP");
    	this.activity.intent.setDataAndType(this.activity.imageUri, "image/*");
    	this.activity.intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(this.activity.globalVariables.provvFolder, this.activity.photoFileName)));
    	// Flags 0 counts every matching activity, not only those in the default category.
    	if (this.activity.getPackageManager().queryIntentActivities(this.activity.intent, 0).size() > 0) {
    		this.activity.sourceDialog.dismiss();
    		this.activity.startActivityForResult(this.activity.intent, NewMosaicActivity.REQUEST_CROP_IMAGE);
    	} else {
    		this.activity.toast = Toast.makeText(this.activity.getApplicationContext(), R.string.problem_intent, Toast.LENGTH_SHORT);
    		this.activity.toast.setGravity(Gravity.CENTER, 0, 0);
    		this.activity.toast.show();
    	}
	}
}
