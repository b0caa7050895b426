/*
 * Stores the opposite of the clicked checkbox's state as popUpStart and saves the config at once.
 * The view must be a CheckBox, since it is cast.
 */
package com.solbedex.zabaphotomosaiclite;

import android.view.View;
import android.widget.CheckBox;

class ToggleCheckBoxListener implements View.OnClickListener {
	
	final NewMosaicActivity activity;
	
	ToggleCheckBoxListener(NewMosaicActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(View view) {
		this.activity.globalVariables.popUpStart = !((CheckBox) view).isChecked();
		this.activity.globalVariables.saveConfig();
	}
}
