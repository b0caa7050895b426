/*
 * Runs mosaic generation on a background thread and shows its progress, then lets the user view,
 * compare, share or delete the result. onCreate calls initViews, which shows the progress widgets,
 * disables the result buttons and calls startElaboration. startElaboration binds a MosaicGenerator
 * to this activity, takes a wake lock and starts the thread. updateProgress reads the task's
 * phaseTitle, phaseMessage, progress, running and finished fields; once running is false it swaps
 * to the preview, applies success or failure, detaches the task and releases the wake lock.
 * Bitmaps, paths and the file name come from the application object's purchaseManager, and quality
 * comes from mosaicSettings. onTouch dispatches taps on the preview and the four buttons, and
 * onDestroy undoes the listeners, the wake lock and the temporary files.
 */
package com.solbedex.zabaphotomosaiclite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

public class CreateMosaicActivity extends Activity implements
		OnTouchListener {

	// -------- UI VARIABLES --------
	TextView phaseView;
	TextView percentView;
	TextView phaseTextView;
	ProgressBar progressBar;
	ImageView previewView;
	Button mosaicsButton;
	Button originalButton;
	Button shareButton;
	Button deleteButton;

	// -------- OTHER VARIABLES --------
	PowerManager.WakeLock wakeLock;
	GlobalVariables globals;
	File mosaicFile;
	

	Intent intent;
	Toast toast;
	AlertDialog.Builder dialogBuilder;
	/**
	 * True while the preview shows the mosaic, when the toggle button offers the original. False
	 * while it shows the source image.
	 */
	boolean originalShown;
	/**
	 * Set by the first back press once no generation is running. Only a press while it is true
	 * reaches the default back handling.
	 */
	boolean backPressed;
	

	// ------- MULTI-TASKING ------
	Thread elaborationThread;
	/**
	 * Nulled once its result has been applied or the activity is destroyed. Every other reader
	 * checks for null first.
	 */
	MosaicGenerator elaborationTask;

	private void initViews() {
		globals = (GlobalVariables) getApplication();
		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				"Elaboration Thread Alive");
		// Expected location of the generated mosaic. hasFile checks on this path decide whether
		// viewing, sharing and deleting are offered.
		mosaicFile = new File(globals.mosaicsFolder, globals.purchaseManager.mosaicFileName );
		// -------- UI OBJECTS INITIALIZATION --------
		previewView = (ImageView) findViewById(R.id.imageViewPreview);
		previewView.setOnTouchListener(this);
		mosaicsButton = (Button) findViewById(R.id.buttonMosaics);
		mosaicsButton.setOnTouchListener(this);
		
		originalButton = (Button) findViewById(R.id.buttonOriginalMosaic);
		originalButton.setOnTouchListener(this);
		shareButton = (Button) findViewById(R.id.buttonShare);
		shareButton.setOnTouchListener(this);
		deleteButton = (Button) findViewById(R.id.buttonDelete);
		deleteButton.setOnTouchListener(this);
		
		phaseView = (TextView) findViewById(R.id.textViewPhase);
		percentView = (TextView) findViewById(R.id.textViewPercent);
		phaseTextView = (TextView) findViewById(R.id.textViewPhaseText);
		progressBar = (ProgressBar) findViewById(R.id.progressBarElab);

		// The progress widgets start visible and the preview hidden. The three result buttons stay
		// disabled until updateProgress sees a finished task.
		phaseView.setVisibility(View.VISIBLE);
		percentView.setVisibility(View.VISIBLE);
		phaseTextView.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.VISIBLE);
		previewView.setVisibility(View.INVISIBLE);
		originalButton.setText(R.string.creation_mosaic_original);
		originalButton.setEnabled(false);
		shareButton.setText(R.string.creation_mosaic_share);
		shareButton.setEnabled(false);
		deleteButton.setText(R.string.creation_mosaic_delete);
		deleteButton.setEnabled(false);
		
		
		// -------- THREAD INITIALIZATION --------
		originalShown=true;
		backPressed=false;
		startElaboration();
	}

	private void startElaboration() {
		elaborationTask = new MosaicGenerator(this);
		elaborationThread = new Thread(elaborationTask);
		// Priority 9 is one step below Thread.MAX_PRIORITY, which is 10.
		elaborationThread.setPriority(9);
		// The partial wake lock keeps the CPU running while the thread works. The screen is kept
		// on only for quality 1 or 2. Both are released in updateProgress or onDestroy, and only
		// if the lock is held.
		if (!wakeLock.isHeld()) {
			wakeLock.acquire();
			if(globals.mosaicSettings.quality==1 || globals.mosaicSettings.quality==2)
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		elaborationThread.start();
	}
	
	/**
	 * Deletes every file in the temporary folder except the one whose absolute path exactly equals
	 * originalPath, so the source image survives. For example, with originalPath "/x/a.jpg", the
	 * file "/x/a.jpg" stays and "/x/b.png" is removed.
	 */
	private void deleteOtherFiles()
	{
		File files[] = globals.provvFolder.listFiles();
		for(int i=0; i<files.length; i++)
		{
			if(globals.purchaseManager.originalPath.compareTo(files[i].getAbsolutePath())!=0)
			{
				files[i].delete();
			}
		}
	}

	/**
	 * Progress is rounded before display, so 42.6 becomes "43 %". Nothing beyond the texts changes
	 * while the task reports running true. When running is false, the finished flag picks the
	 * success or failure branch, and afterwards the task is detached and nulled so this result is
	 * applied once.
	 */
	public void updateProgress() {
		this.phaseView.setText(elaborationTask.phaseTitle);
		this.phaseTextView.setText(elaborationTask.phaseMessage);
		this.percentView.setText(Integer.toString((int) Math.round(elaborationTask.progress)) + " %");
		if (elaborationTask.running == false) {
			phaseTextView.setVisibility(View.INVISIBLE);
			phaseView.setVisibility(View.INVISIBLE);
			percentView.setVisibility(View.INVISIBLE);
			progressBar.setVisibility(View.INVISIBLE);
			previewView.setVisibility(View.VISIBLE);
			previewView.setEnabled(true);
			
			if (elaborationTask.finished) {
				previewView.setImageBitmap(globals.purchaseManager.mosaicBitmap);
				originalButton.setEnabled(true);
				shareButton.setEnabled(true);
				deleteButton.setEnabled(true);
				
				// Quality 3 and 4 get the "completed" message and the other levels get the "saved"
				// message. The same 3-or-4 split picks the limit message in onTouch when no mosaic
				// file exists.
				if(globals.mosaicSettings.quality==3 || globals.mosaicSettings.quality==4)
					toast = Toast.makeText(getApplicationContext(), R.string.create_mosaic_mosaic_completed,
							Toast.LENGTH_SHORT);
				else
					toast = Toast.makeText(getApplicationContext(), R.string.create_mosaic_mosaic_saved,
						Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
			else {
				// On failure the source image is shown, originalShown goes false to match it, and
				// any mosaic file already written is deleted.
				previewView.setImageBitmap(globals.purchaseManager.sourceBitmap);
				originalShown=false;
				
				if (globals.hasFile(mosaicFile,globals.mosaicsFolder)) {
					mosaicFile.delete();
				}
				
				toast = Toast.makeText(getApplicationContext(), R.string.create_mosaic_mosaic_failed,
						Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
			elaborationTask.activity=null;
			// The task's scanner is replaced by a connection built with a null context and client,
			// dropping its reference to the old connection.
			if(elaborationTask.scanner!=null)
				elaborationTask.scanner = new MediaScannerConnection(null,
						null);
			elaborationTask=null;
			// Undoes both the wake lock and the keep-screen-on flag taken in startElaboration.
			if (wakeLock.isHeld()) {
				wakeLock.release();
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}

		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_creation_mosaic);
		initViews();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.creation_mosaic, menu);
		return true;
	}
	
	@Override
	protected void onDestroy()
	{
		// If the activity is destroyed during generation, the task's activity field is cleared
		// here, just as in updateProgress, so the task no longer refers to this screen.
		if (elaborationTask != null) {
			elaborationTask.activity=null;
			if(elaborationTask.scanner!=null)
				elaborationTask.scanner = new MediaScannerConnection(null,
						null);
			elaborationTask=null;
		}

		if (wakeLock.isHeld()) {
			wakeLock.release();
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		
		// Runs on every destroy, removing temporary files other than the source image.
		deleteOtherFiles();
		if(dialogBuilder!=null)
		{
			// Setting the buttons with null listeners drops the builder's references to the
			// listener objects that hold this activity.
			dialogBuilder.setPositiveButton("", null);
			dialogBuilder.setNegativeButton("", null);
			dialogBuilder=null;
		}
		
		previewView.setOnTouchListener(null);
		mosaicsButton.setOnTouchListener(null);
		originalButton.setOnTouchListener(null);
		shareButton.setOnTouchListener(null);
		deleteButton.setOnTouchListener(null);

		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back during generation asks for confirmation, with yes handled by DeleteOnExitListener
		// and no by DismissDialogListener. Otherwise back needs two presses: the first only shows
		// a hint, sets backPressed and posts a ResetFlagRunnable to run after 2000 ms.
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			handled = true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (elaborationTask != null && elaborationTask.running==true) {		
				dialogBuilder = new AlertDialog.Builder(CreateMosaicActivity.this);
				dialogBuilder.setTitle(
						getResources()
								.getString(
										R.string.new_mosaic_pop_up_exit_title));
				dialogBuilder.setMessage(getResources().getString(
						R.string.new_mosaic_pop_up_exit));
				dialogBuilder.setIcon(R.drawable.ic_launcher);
				dialogBuilder.setPositiveButton(getResources()
						.getString(R.string.yes), new DeleteOnExitListener(this));
				dialogBuilder
						.setNegativeButton(getResources().getString(
								R.string.no), new DismissDialogListener(this));
				dialogBuilder.show();
			}
			else
			{
				if(backPressed)
					handled=super.onKeyDown(keyCode, event);
				else
				{
					backPressed=true;
					toast = Toast.makeText(getApplicationContext(), R.string.exit_double_back,
							Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
					new Handler().postDelayed(new ResetFlagRunnable(this), 2000);
				}
			}
		}
		else
			handled = super.onKeyDown(keyCode, event);
		return handled;
	}

	@Override
	protected void onResume() {
		// A task that has finished or failed but is still attached gets its result applied when
		// the screen returns to the foreground.
		if(elaborationTask!=null)
		{
			if (elaborationTask.finished==true || elaborationTask.failed==true) {
				updateProgress();
			}
		}

		super.onResume();
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {

		// Only ACTION_UP is acted on, and the method always returns false, so the touch is never
		// reported as consumed by this listener.
		switch (event.getAction()) {
		// when the finger is lift up
		case MotionEvent.ACTION_UP: {
			if (view == previewView) {
				// In mosaic mode a tap opens the saved mosaic in an image viewer if the file
				// exists in the mosaics folder. Without it, quality 3 or 4 gets the lite-limit
				// text and other levels the deleted text. In original mode the tap opens the file
				// at originalPath.
				if (originalShown) {
					if (globals.hasFile(mosaicFile,globals.mosaicsFolder)) {
						intent = new Intent();
						intent.setAction(Intent.ACTION_VIEW);
						intent.setDataAndType(
								Uri.parse("file://" + mosaicFile.getAbsolutePath()),
								"image/*");
						// Checking queryIntentActivities first avoids ActivityNotFoundException
						// when no app can view images; a toast is shown instead.
						if (getPackageManager()
								.queryIntentActivities(intent, 0).size() > 0)
							startActivity(intent);
						else {
							Toast toast = Toast.makeText(getApplicationContext(),
									R.string.problem_intent,
									Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
						}
					}
					else
					{
						if(globals.mosaicSettings.quality==3 || globals.mosaicSettings.quality==4)
						{
							toast = Toast.makeText(getApplicationContext(),
									R.string.creation_mosaic_lite_limit,
									Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
						}
						else
						{
							toast = Toast.makeText(getApplicationContext(),
									R.string.creation_mosaic_delete_mosaic,
									Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
						}
					}
					
				}
				else
				{
					intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					intent.setDataAndType(
							Uri.parse("file://" + globals.purchaseManager.originalPath),
							"image/*");
					if (getPackageManager()
							.queryIntentActivities(intent, 0).size() > 0)
						startActivity(intent);
					else {
						Toast toast = Toast.makeText(getApplicationContext(),
								R.string.problem_intent,
								Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}
				}
			}
			if (view == mosaicsButton) {
				intent = new Intent(this,ViewMosaicsActivity.class);
				startActivity(intent);
			}
			// Switching to the original disables delete and share. Switching back re-enables them
			// before mosaicBitmap is checked; if the bitmap is null, the buttons stay enabled,
			// originalShown stays false and only a quality-dependent message is shown.
			if (view == originalButton) {
				if(originalShown)
				{
					deleteButton.setEnabled(false);
					shareButton.setEnabled(false);
					previewView.setImageBitmap(globals.purchaseManager.sourceBitmap);
					originalButton.setText(R.string.creation_mosaic_mosaic);
					originalShown=false;
				}
				else
				{
					deleteButton.setEnabled(true);
					shareButton.setEnabled(true);
					if(globals.purchaseManager.mosaicBitmap != null)
					{
						previewView.setImageBitmap(globals.purchaseManager.mosaicBitmap);
						originalButton.setText(R.string.creation_mosaic_original);
						originalShown=true;
					}
					else
					{
						if(globals.mosaicSettings.quality==3 || globals.mosaicSettings.quality==4)
						{
							toast = Toast.makeText(getApplicationContext(),
									R.string.creation_mosaic_lite_limit,
									Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
						}
						else
						{
							toast = Toast.makeText(getApplicationContext(),
									R.string.creation_mosaic_delete_mosaic,
									Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
						}
					}
				}
			}
			// Sends the mosaic as image/png through a chooser, only when the file exists in the
			// mosaics folder. Otherwise the same quality-based message as the preview is shown.
			if (view == shareButton) {
				if (globals.hasFile(mosaicFile,globals.mosaicsFolder)) {
					intent = new Intent(android.content.Intent.ACTION_SEND);
					intent.setType("image/png");
					intent.putExtra(android.content.Intent.EXTRA_STREAM,
							Uri.parse("file://" + mosaicFile.getAbsolutePath()));
					if (getPackageManager()
							.queryIntentActivities(intent, 0).size() > 0)
						startActivity(Intent.createChooser(intent,
								getResources().getString(
										R.string.new_mosaic_share)));
					else {
						Toast toast = Toast.makeText(getApplicationContext(),
								R.string.problem_intent,
								Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}
				}
				else
				{
					if(globals.mosaicSettings.quality==3 || globals.mosaicSettings.quality==4)
					{
						toast = Toast.makeText(getApplicationContext(),
								R.string.creation_mosaic_lite_limit,
								Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}
					else
					{
						toast = Toast.makeText(getApplicationContext(),
								R.string.creation_mosaic_delete_mosaic,
								Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}
				}
			}
			// Asks for confirmation before deleting. Yes goes to DeleteMosaicListener and no to
			// CancelDialogListener, both given this activity. With no file present, only the
			// quality-based message is shown.
			if (view == deleteButton) {
				if (globals.hasFile(mosaicFile,globals.mosaicsFolder)) {
					dialogBuilder = new AlertDialog.Builder(CreateMosaicActivity.this);
					dialogBuilder.setTitle(
							getResources()
									.getString(
											R.string.view_mosaics_cancel_photo_title));
					dialogBuilder.setMessage(getResources().getString(
							R.string.view_mosaics_cancel_photo));
					dialogBuilder.setIcon(R.drawable.ic_launcher);
					dialogBuilder
							.setNegativeButton(getResources().getString(
									R.string.no), new CancelDialogListener(this));
					dialogBuilder.setPositiveButton(getResources()
							.getString(R.string.yes), new DeleteMosaicListener(this));
					dialogBuilder.show();
					
				}
				else
				{
					if(globals.mosaicSettings.quality==3 || globals.mosaicSettings.quality==4)
					{
						toast = Toast.makeText(getApplicationContext(),
								R.string.creation_mosaic_lite_limit,
								Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}
					else
					{
						toast = Toast.makeText(getApplicationContext(),
								R.string.creation_mosaic_delete_mosaic,
								Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}
				}
			}

			break;
		}

		}
		return false;
	}
}
