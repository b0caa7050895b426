/*
 * Runs the main screen, where the user picks a target picture, gets a default mosaic name and
 * starts creation. onCreate wires every button to onClick, restores purchase flags and, once per
 * process, fills the shared activityHelper with the media store's image folders. A picture arrives
 * by one of two paths: gallery, camera and crop return through onActivityResult, while a web
 * search returns through onResume, which reads an address from the clipboard and hands it to
 * BitmapDownloader. createMosaic saves the target as a JPEG in provvFolder, places a
 * PurchaseManager in the application object and opens CreateMosaicActivity. imageUri,
 * photoFileName and mosaicFileName are shared by these paths and must agree before createMosaic
 * runs.
 */
package com.solbedex.zabaphotomosaiclite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Main screen: choose the target picture, name the mosaic, and open the other screens.
 */
public class NewMosaicActivity extends Activity implements View.OnClickListener {

	/**
	 * Request codes told apart in onActivityResult: a pick result carries the picture's URI, while
	 * capture and crop results are read back from the file in provvFolder named by photoFileName.
	 */
	static final int REQUEST_PICK_IMAGE = 1;
	static final int REQUEST_CAPTURE_IMAGE = 2;
	static final int REQUEST_CROP_IMAGE = 3;

	GlobalVariables globalVariables;
	InputMethodManager inputMethodManager;
	ImageView targetImageView;
	TextView targetHintText;
	EditText fileNameEdit;
	View focusView;
	Button selectPhotosButton;
	Button settingsButton;
	Button mosaicsButton;
	Button createButton;
	Dialog sourceDialog;
	Toast toast;
	Intent intent;
	/**
	 * Last picture from the gallery, camera or crop; a web download sets it to null, which leaves
	 * the crop button disabled the next time the source dialog opens.
	 */
	Uri imageUri;
	/**
	 * Name of the target's JPEG in provvFolder; pick and web search give it a fresh
	 * millisecond-stamped name, while capture and crop results reuse the value it already holds.
	 */
	String photoFileName;
	/**
	 * Ends in ".png" once setDefaultName has run; createMosaic cuts those four characters off to
	 * name the copy of the original.
	 */
	String mosaicFileName;
	/**
	 * Stays null until a picture decodes; createMosaic shows a toast and stops while it is null.
	 */
	Bitmap targetBitmap;
	/**
	 * When true, the next onResume clears it and looks for a picture address on the clipboard.
	 */
	boolean webSearchOpened;
	/**
	 * Blocks repeated createMosaic calls from the moment one starts until BusyFlagResetTask runs
	 * about a second later.
	 */
	boolean busy;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_mosaic);
		// The cast needs the application class to be GlobalVariables, which holds the state shared
		// with the other screens.
		globalVariables = (GlobalVariables) getApplication();
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		targetImageView = (ImageView) findViewById(R.id.imageViewTarget);
		targetHintText = (TextView) findViewById(R.id.textViewTargetHint);
		fileNameEdit = (EditText) findViewById(R.id.editTextFileName);
		focusView = findViewById(R.id.focusView);
		selectPhotosButton = (Button) findViewById(R.id.buttonSelectPhotos);
		settingsButton = (Button) findViewById(R.id.buttonSettings);
		mosaicsButton = (Button) findViewById(R.id.buttonViewMosaics);
		createButton = (Button) findViewById(R.id.buttonCreate);
		targetImageView.setOnClickListener(this);
		selectPhotosButton.setOnClickListener(this);
		settingsButton.setOnClickListener(this);
		mosaicsButton.setOnClickListener(this);
		createButton.setOnClickListener(this);
		fileNameEdit.setOnEditorActionListener(new FileNameEditorListener(this));

		// RESTORE THE QUALITIES BOUGHT ON THIS DEVICE
		globalVariables.checkKey(1);
		globalVariables.checkKey(2);
		// activityHelper lives in the application object, so the folder scan runs only on the
		// first creation of this screen in a process, not on each rotation or return.
		if (globalVariables.activityHelper == null) {
			globalVariables.activityHelper = new ActivityHelper();
			loadFolders();
		}
		// The start pop-up carries a checkbox for not showing it again; its close button goes to
		// NewMosaicCancelListener.
		if (globalVariables.popUpStart) {
			CheckBox dontShow = new CheckBox(this);
			dontShow.setText(R.string.new_mosaic_pop_up_dont_show);
			dontShow.setOnClickListener(new ToggleCheckBoxListener(this));
			new AlertDialog.Builder(this).setTitle(R.string.new_mosaic_pop_up_start_title).setMessage(R.string.new_mosaic_pop_up_start)
					.setView(dontShow).setPositiveButton(R.string.new_mosaic_close, new NewMosaicCancelListener(this)).show();
		}
	}

	/**
	 * One unselected FolderItem per media store folder that holds images, its path ending in "/".
	 */
	private void loadFolders() {
		// Reads bucket name, file name and full path of every external image, ordered by bucket
		// name; the empty selection string filters nothing.
		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {
				MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATA },
				"", null, MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
		// Without a cursor no folder is added.
		if (cursor == null) return;
		// LinkedHashMap keeps folders in first-seen order, which follows the query's sort by
		// bucket name.
		Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
		Map<String, String> names = new HashMap<String, String>();
		while (cursor.moveToNext()) {
			String path = cursor.getString(2);
			// The folder is the path with the file name cut off its end, keeping the slash:
			// "/sdcard/Tiles/red.png" minus "red.png" gives "/sdcard/Tiles/". Two buckets with the
			// same display name in different places stay apart this way.
			String folder = path.substring(0, path.length() - cursor.getString(1).length());
			Integer count = counts.get(folder);
			// The first image in a folder stores 1, each later one adds 1.
			counts.put(folder, count == null ? 1 : count + 1);
			// The last bucket name seen for a folder is the one kept.
			names.put(folder, cursor.getString(0));
		}
		cursor.close();
		for (Map.Entry<String, Integer> folder : counts.entrySet()) {
			globalVariables.activityHelper.folderItems.add(new FolderItem(folder.getKey(), names.get(folder.getKey()), folder.getValue(), false));
		}
	}

	@Override
	public void onClick(View view) {
		// The source dialog is built afresh on every tap of the target picture, so the crop
		// button's enabled state follows the current imageUri.
		if (view == targetImageView) {
			LinearLayout sources = new LinearLayout(this);
			sources.setOrientation(LinearLayout.VERTICAL);
			addSourceButton(sources, R.string.new_mosaic_source_gallery, new PickImageListener(this));
			addSourceButton(sources, R.string.new_mosaic_source_camera, new CameraCaptureListener(this));
			addSourceButton(sources, R.string.new_mosaic_source_web, new WebSearchListener(this));
			// Crop works on the last picture taken from the gallery or the camera.
			addSourceButton(sources, R.string.new_mosaic_source_crop, new CropImageListener(this)).setEnabled(imageUri != null);
			sourceDialog = new AlertDialog.Builder(this).setView(sources).show();
		} else if (view == selectPhotosButton) {
			startActivity(new Intent(this, SelectPhotosActivity.class));
		} else if (view == settingsButton) {
			startActivity(new Intent(this, AdvancedSettingActivity.class));
		} else if (view == mosaicsButton) {
			startActivity(new Intent(this, ViewMosaicsActivity.class));
		} else if (view == createButton) {
			createMosaic();
		}
	}

	/**
	 * Returns the button so the caller can change it after it has been added, as the crop entry's
	 * setEnabled does.
	 */
	private Button addSourceButton(LinearLayout sources, int text, View.OnClickListener listener) {
		Button button = new Button(this);
		button.setText(text);
		button.setOnClickListener(listener);
		sources.addView(button);
		return button;
	}

	private void createMosaic() {
		// While a previous start is still within its one-second window, the tap does nothing.
		if (busy) return;
		if (targetBitmap == null) {
			toast = Toast.makeText(getApplicationContext(), R.string.new_mosaic_no_target, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			return;
		}
		// Set only after the missing-target check, so the toast case does not lock the button.
		busy = true;
		// The original is kept in provvFolder whatever the picture's source.
		File original = new File(globalVariables.provvFolder, photoFileName);
		// A failure to write the JPEG is caught and the mosaic still starts, with the original's
		// path passed on as it is.
		try {
			FileOutputStream out = new FileOutputStream(original);
			// Quality 90 JPEG of the downscaled target, not of the picture's full-size source.
			targetBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		} catch (Exception e) {
		}
		// Strips the ".png" suffix: "Test.png" gives "Test", so the original's copy is named
		// "Test_original.jpg".
		String name = mosaicFileName.substring(0, mosaicFileName.length() - ".png".length());
		globalVariables.purchaseManager = new PurchaseManager(mosaicFileName, original.getAbsolutePath(), name + "_original.jpg", targetBitmap);
		// Runs before the creation screen is started, the same order the tests follow after
		// changing the folder selection.
		globalVariables.activityHelper.collectSelectedNames();
		startActivity(new Intent(this, CreateMosaicActivity.class));
		// Posted on this thread's looper: taps in the next 1000 ms hit the busy check and are
		// ignored.
		new Handler().postDelayed(new BusyFlagResetTask(this), 1000);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or failed result leaves the current target, name and URI untouched.
		if (resultCode != RESULT_OK) return;
		if (requestCode == REQUEST_PICK_IMAGE) {
			// The gallery returns the chosen picture's content URI.
			imageUri = data.getData();
			photoFileName = "Photo_" + Long.toString(System.currentTimeMillis()) + ".jpeg";
		} else if (requestCode == REQUEST_CAPTURE_IMAGE || requestCode == REQUEST_CROP_IMAGE) {
			// The camera or crop app wrote its picture into provvFolder under the current
			// photoFileName, so the URI is built from that file.
			imageUri = Uri.fromFile(new File(globalVariables.provvFolder, photoFileName));
		} else {
			return;
		}
		// Decoding may give null; the view then shows nothing and createMosaic refuses until
		// another picture arrives.
		targetBitmap = decodeTarget(imageUri);
		targetImageView.setImageBitmap(targetBitmap);
		targetHintText.setText(R.string.empty_string);
		// Each new target gets a new time-stamped mosaic name.
		setDefaultName();
	}

	/**
	 * Decodes the picture downscaled to about 800x600, as BitmapDownloader does.
	 */
	private Bitmap decodeTarget(Uri uri) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first pass reads only the dimensions, allocating no pixels.
			options.inJustDecodeBounds = true;
			InputStream input = getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(input, null, options);
			input.close();
			int longSide = Math.max(options.outWidth, options.outHeight);
			int shortSide = Math.min(options.outWidth, options.outHeight);
			BitmapFactory.Options options2 = new BitmapFactory.Options();
			// Averages the two sides' ratios to 800 and 600: a 4000x3000 picture gives (5 + 5) / 2
			// = 5, a 1600x1200 one gives 2, and anything under 800x600 gives 0, which the decoder
			// treats as 1. The decoder rounds values that are not powers of two down, so 5 decodes
			// at a quarter of each side.
			options2.inSampleSize = (longSide / 800 + shortSide / 600) / 2;
			// The first stream was consumed by the bounds pass, so the picture is opened again.
			input = getContentResolver().openInputStream(uri);
			Bitmap bitmap = BitmapFactory.decodeStream(input, null, options2);
			input.close();
			return bitmap;
		} catch (Exception e) {
			// Any failure, such as an unreadable URI or a missing file, yields null.
			return null;
		}
	}

	private void setDefaultName() {
		// Time stamp to the second in the pattern yyyyMMdd_HHmmss, so two names made within the
		// same second are equal.
		String name = "Mosaic_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		fileNameEdit.setText(name);
		// The edit field shows the name without the extension; the field kept for saving has
		// ".png" added.
		mosaicFileName = name + ".png";
	}

	/**
	 * With the bitmap gone, createMosaic warns again that no target is set.
	 */
	void clearTargetImage() {
		targetBitmap = null;
		targetImageView.setImageDrawable(null);
	}

	/**
	 * Opens the web search again.
	 */
	void retry() {
		// Passes the target view as if the picture had been tapped.
		new WebSearchListener(this).onClick(targetImageView);
	}

	/**
	 * Back from the web search, the picture address copied to the clipboard is downloaded.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (webSearchOpened) {
			// Cleared first, so later resumes do not read the clipboard again.
			webSearchOpened = false;
			ClipData clip = ((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
			// Empty when the clipboard holds nothing; otherwise the first item as text, trimmed.
			String address = (clip == null || clip.getItemCount() == 0) ? "" : clip.getItemAt(0).coerceToText(this).toString().trim();
			if (address.length() > 0) {
				// A downloaded picture has no local URI, so crop stays disabled.
				imageUri = null;
				photoFileName = "Photo_" + Long.toString(System.currentTimeMillis()) + ".jpeg";
				setDefaultName();
				// The name fields above are set before the downloader starts with the address.
				new BitmapDownloader(this, address).start();
			} else {
				// No address found: the dialog offers to reopen the web search or to cancel.
				new AlertDialog.Builder(this).setTitle(R.string.new_mosaic_web_title).setMessage(R.string.new_mosaic_web_no_address)
						.setPositiveButton(R.string.new_mosaic_retry, new RetryActionListener(this))
						.setNegativeButton(R.string.new_mosaic_cancel, new CancelDialogListener2(this)).show();
			}
		}
	}
}
