/*
 * Click handler that opens a fixed web search page in any app that can view it, setting
 * webSearchOpened and dismissing the source dialog first. If no app can view the address, a short
 * centered toast appears instead.
 */
package com.solbedex.zabaphotomosaiclite;

import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

class WebSearchListener implements View.OnClickListener {
	
	final NewMosaicActivity activity;
	
	WebSearchListener(NewMosaicActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(View view) {
		Uri uri = Uri.parse("https://www.google.it/imghp?hl=it&tab=wi");
    	this.activity.intent = new Intent(Intent.ACTION_VIEW, uri)
				;
    	if (this.activity.getPackageManager().queryIntentActivities(this.activity.intent, 0).size() > 0) {
    		// The flag is set only when a viewer exists, so it is never raised for a failed
    		// attempt.
    		this.activity.webSearchOpened = true;
    		this.activity.sourceDialog.dismiss();
    		this.activity.startActivity(this.activity.intent);
    	} else {
    		this.activity.toast = Toast.makeText(this.activity.getApplicationContext(), R.string.problem_intent, Toast.LENGTH_SHORT);
        	this.activity.toast.setGravity(Gravity.CENTER, 0, 0);
        	this.activity.toast.show();
    	}
	}
}
