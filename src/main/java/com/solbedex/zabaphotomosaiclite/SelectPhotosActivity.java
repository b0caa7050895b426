/*
 * Shows the shared folderItems list through FolderListAdapter and keeps a running count of
 * selected folders. Their photo total is held in activityHelper.maxTiles, part of the shared
 * application state. Row clicks go to SelectPhotoItemClickListener, which receives this activity,
 * and the select-all box is handled in onTouch. updateSelection and onTouch both refresh the total
 * text and warn when fast quality exceeds 300 photos. onDestroy cancels the adapter's loader and
 * clears back references.
 */
package com.solbedex.zabaphotomosaiclite;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Activity for picking photo folders; keeps selectedCount and the shared maxTiles total in
 * step with the per-folder selected flags.
 */
public class SelectPhotosActivity extends Activity implements View.OnTouchListener {

	GlobalVariables globals;
	CheckBox selectAllCheckBox;
	int selectedCount;
	ListView folderList;
	FolderListAdapter adapter = null;
	TextView totalPhotosText;	
	Toast lastToast;
	
	/**
	 * Applies one folder's toggle: adds or subtracts its photo count and moves selectedCount by
	 * one. Unchecking always clears select-all, and reaching the folder count sets it. Example
	 * with folders of 120, 100 and 90 photos at quality 1: checking all three gives 310, which is
	 * over 300, so the limit toast shows.
	 */
	final void updateSelection(boolean checked, int photosNum) {		
		if (checked) {
			globals.activityHelper.maxTiles += photosNum;
			selectedCount ++;
		} else {
			globals.activityHelper.maxTiles -= photosNum;
			selectedCount --;
			selectAllCheckBox.setChecked(false);
		}
		if (selectedCount == globals.activityHelper.folderItems.size()) {
			selectAllCheckBox.setChecked(true);
		}		
		String photoCount = getResources().getString(R.string.select_folders_total_photos) + " " + Integer.toString(globals.activityHelper.maxTiles);
	    totalPhotosText.setText(photoCount);		
		if (globals.mosaicSettings.quality == 1 && globals.activityHelper.maxTiles > 300) { 
	    	lastToast = Toast.makeText(this, R.string.new_mosaic_limit_fast_exceeded, Toast.LENGTH_LONG);
	    	lastToast.setGravity(Gravity.CENTER, 0, 0);
	    	lastToast.show();
		}		
	}
	
	private void initViews() {
		globals = (GlobalVariables) getApplication();
		selectAllCheckBox = (CheckBox) findViewById(R.id.checkBoxSelectAll);
		selectAllCheckBox.setOnTouchListener(this);
		totalPhotosText = (TextView) findViewById(R.id.textViewTotPhotos);
		// Must be zero before setupFolderList, because refreshTotals adds to it rather than
		// resetting it.
		selectedCount = 0;		
		setupFolderList();
	}

	private void setupFolderList() {
		folderList = (ListView) findViewById(R.id.listView1);
		adapter = new FolderListAdapter(this, R.layout.folders_for_database_list_row, globals.activityHelper.folderItems);
		folderList.setAdapter(adapter);
		folderList.setOnItemClickListener(new SelectPhotoItemClickListener(this));		
		refreshTotals();
	}

	/**
	 * Rebuilds selectedCount from the folder flags; maxTiles is taken as already correct in
	 * the shared helper.
	 */
	private void refreshTotals() {
		adapter.notifyDataSetChanged();
		for (int i = 0; i < globals.activityHelper.folderItems.size(); i++) {
			if (globals.activityHelper.folderItems.get(i).isSelected()) {				
				selectedCount++;
			}
		}
		if (selectedCount == globals.activityHelper.folderItems.size()) {
			selectAllCheckBox.setChecked(true);
		}
		String photoCount = getResources().getString(R.string.select_folders_total_photos) + " " + Integer.toString(globals.activityHelper.maxTiles);
	    totalPhotosText.setText(photoCount);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_photos);
		initViews();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.select_photos, menu);
		return true;
	}
	
	@Override
    protected void onDestroy() {
		// Stops the adapter's loader and frees its images, then drops the references that the
		// adapter and loader hold to this activity and the listeners pointing back to it.
		adapter.loader.cancelled = true;
		selectAllCheckBox.setOnTouchListener(null);
		adapter.loader.recycleAll();
		adapter.activity = null;
		adapter.loader.activity = null;
		folderList.setOnItemClickListener(null);
        super.onDestroy();
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if (keyCode == KeyEvent.KEYCODE_MENU) {
	        // Consuming the menu key stops the default menu handling.
	        return true;
	    }	    
	    return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:			
			// Runs on ACTION_UP before the check box handles the touch itself, so isChecked still
			// holds the old state: unchecked means select everything, and checked means clear
			// everything. The total is rebuilt from zero by summing each folder's photo count.
			if (v == selectAllCheckBox) {
				// reset selected photos
				globals.activityHelper.maxTiles = 0;
				if (!selectAllCheckBox.isChecked()) {
					for (int i = 0; i < globals.activityHelper.folderItems.size(); i++) {
						globals.activityHelper.folderItems.get(i).setSelected(true);
						globals.activityHelper.maxTiles += globals.activityHelper.folderItems.get(i).getPhotoCount();						
					}
					selectedCount = globals.activityHelper.folderItems.size();
					// Same 300-photo warning as updateSelection, checked against the new total.
					if (globals.mosaicSettings.quality == 1 && globals.activityHelper.maxTiles > 300) { 
				    	lastToast = Toast.makeText(this, R.string.new_mosaic_limit_fast_exceeded, Toast.LENGTH_LONG);
				    	lastToast.setGravity(Gravity.CENTER, 0, 0);
				    	lastToast.show();
					}					
				} else {
					for (int i = 0; i < globals.activityHelper.folderItems.size(); i++) {
						globals.activityHelper.folderItems.get(i).setSelected(false);						
					}
					globals.activityHelper.maxTiles = 0;
					selectedCount = 0;
				}
				adapter.notifyDataSetChanged();
				String text = getResources().getString(R.string.select_folders_total_photos) + " " + Integer.toString(globals.activityHelper.maxTiles);
			    totalPhotosText.setText(text);
			}
			break;
		}
		return false; // allow further processing
	}	
	
}
