/*
 * On the keyboard's Done action, moves focus from the file name field to focusView and hides the
 * soft keyboard. When targetBitmap is non-null, it also stores the typed text plus .png as
 * mosaicFileName.
 */
package com.solbedex.zabaphotomosaiclite;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

class FileNameEditorListener implements TextView.OnEditorActionListener {
	
	final NewMosaicActivity activity;
	
	FileNameEditorListener(NewMosaicActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			this.activity.fileNameEdit.clearFocus();
			this.activity.focusView.requestFocus();
			this.activity.inputMethodManager.hideSoftInputFromWindow(this.activity.getCurrentFocus().getWindowToken(), 0);
			
			if ((this.activity.targetBitmap != null)) {
				this.activity.mosaicFileName = this.activity.fileNameEdit.getEditableText().toString() + ".png";
			}
		}
		// Returning false leaves the action unconsumed, so the editor's default handling still
		// runs.
		return false;
	}
}
