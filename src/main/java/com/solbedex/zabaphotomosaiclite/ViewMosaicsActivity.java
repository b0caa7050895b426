/*
 * Shows saved mosaics in a grid. On creation it counts image files in the default mosaics folder
 * and, when available, in the mosaics folder on the SD card, stopping at 99. It passes the count
 * to an ImageListAdapter, which also runs as a Runnable on its own thread. Item and long clicks go
 * to listener classes that receive this activity. onDestroy stops the loader and drops listener
 * and dialog references.
 */
package com.solbedex.zabaphotomosaiclite;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.GridView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

public class ViewMosaicsActivity extends Activity {
	
	ImageListAdapter loader;
	GlobalVariables globals;
	GridView mosaicGrid;
	Toast toast;
	Activity activity;	
	ArrayList entries;
	private String[] imageExtensions;
	Thread loaderThread;	
	AlertDialog.Builder dialogBuilder;	
	int selectedIndex;
	/**
	 * Number of files at which countMosaics stops counting and shows a limit toast.
	 */
	private static int MAX_PHOTOS = 99;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view_mosaics);
		initViews();
	}

	private void initViews() {
		globals = (GlobalVariables) getApplication();		
		activity = this;		
		imageExtensions = new String[] { "jpg", "png", "gif", "jpeg"};
		entries = new ArrayList(); 		
		mosaicGrid = (GridView) findViewById(R.id.gridViewMosaics);		
		// globals and imageExtensions must be set before countMosaics runs, because it reads both.
		loader = new ImageListAdapter(this, countMosaics());
		loaderThread = new Thread(loader);	
		// MAX_PRIORITY is 10, so the loader runs at priority 8.
		loaderThread.setPriority(Thread.MAX_PRIORITY - 2);
		loaderThread.start();
		mosaicGrid.setAdapter(loader);
		mosaicGrid.setOnItemClickListener(new ViewMosaicsItemClickListener(this));
		mosaicGrid.setOnItemLongClickListener(new ViewMosaicsItemLongClickListener(this));		
	}

	private int countMosaics() {
		int count = 0;		
		File mosaicsFolder = globals.defaultMosaicsFolder;		
		File[] files = mosaicsFolder.listFiles();
	    // A file counts once even if several extensions match, because of the break. Matching is
	    // on the ending of the lowercased name, so both JPG and Jpeg count.
	    for (int i = 0; files != null && i < files.length; i++) {
	    	for (String extension: imageExtensions) {
	    		if (files[i].getName().toLowerCase().endsWith(extension)) {
	    			count ++;
	    			break;
	    		}		    				    			
	    	}
	    	if (count >= MAX_PHOTOS) {
	    		toast = Toast.makeText(getApplicationContext(), R.string.view_mosaic_photos_num_max, Toast.LENGTH_SHORT);
	    		toast.setGravity(Gravity.CENTER, 0, 0);
	    		toast.show();
	    		break;
	    	}
	    }
	    // search ext sdcard
	    if (count < MAX_PHOTOS && globals.ensureMosaicFolders()) {
	    	mosaicsFolder = globals.mosaicsFolderInSdCard;		
	    	files = mosaicsFolder.listFiles();
		    for (int i = 0; i < files.length; i++) {
		    	for (String extension: imageExtensions) {
		    		if (files[i].getName().toLowerCase().endsWith(extension)) {
		    			count ++;
		    			break;
		    		}		    				    			
		    	}
		    	// count carries over from the internal folder; this loop runs only below 99.
		    	if (count >= MAX_PHOTOS) {
		    		toast = Toast.makeText(getApplicationContext(), R.string.view_mosaic_photos_num_max, Toast.LENGTH_SHORT);
		    		toast.setGravity(Gravity.CENTER, 0, 0);
		    		toast.show();
		    		break;
		    	}
		    }	    	
	    }
	    if (count == 0) {
			toast = Toast.makeText(getApplicationContext(), R.string.view_mosaics_no_mosaics, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();	    	
	    }
	    return count;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.view_mosaics, menu);
		return true;
	}
	
	@Override
    protected void onDestroy() {		
		// The cancel flag is set only while the loader reports running; recycleAll runs in either
		// case.
		if (loader.running)
			loader.cancelled = true;			
		loader.recycleAll();
		loader.activity = null;
		mosaicGrid.setOnItemClickListener(null);
		mosaicGrid.setOnItemLongClickListener(null);
		if (dialogBuilder != null) {
			dialogBuilder.setPositiveButton(null, null);
			dialogBuilder.setNegativeButton(null, null);
			dialogBuilder = null;
		}
        super.onDestroy();
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Consumes the menu key so no default menu action runs.
	    if (keyCode == KeyEvent.KEYCODE_MENU) {
	        return true;
	    }	    
	    return super.onKeyDown(keyCode, event);
	}
	
    @Override
    protected void onResume() {
    	resumeLoading();
        super.onResume();
    }

    private void resumeLoading() {   
    }
	
    @Override
    protected void onPause() {
    	pauseLoading();
        super.onPause();
    }

    private void pauseLoading() {
    }	
	
}
