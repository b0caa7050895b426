/*
 * Drives the new-mosaic screen under Robolectric with native graphics, so bitmaps decode and hold
 * real pixels. Before each test, TestSupport.device() prepares the device and the activity is
 * built and set up. A picture source is chosen by tapping the target image and then a button of
 * the source dialog. The started intent is answered with receiveResult, and the resulting
 * targetBitmap is checked by the colour of one pixel. Other tests cover the start pop-up's
 * setting, the web source that reads an address from the clipboard on resume, and creating with no
 * picture.
 */
package com.solbedex.zabaphotomosaiclite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.content.ContentUris;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewMosaicActivityTest {
	GlobalVariables globals;
	/**
	 * Kept beside activity so that a test can pause and resume the same instance.
	 */
	ActivityController<NewMosaicActivity> controller;
	NewMosaicActivity activity;

	@Before
	public void start() {
		// Runs before the activity is built, so the media provider and ANDROID_ID are in place
		// when it is created.
		globals = TestSupport.device();
		controller = Robolectric.buildActivity(NewMosaicActivity.class).setup();
		activity = controller.get();
	}

	/** Taps the target picture, then the source button at this index of the source dialog. */
	private Intent chooseSource(int index) {
		activity.targetImageView.performClick();
		((ViewGroup) shadowOf((AlertDialog) activity.sourceDialog).getView()).getChildAt(index).performClick();
		return shadowOf(activity).getNextStartedActivity();
	}

	/**
	 * Scans every row of the media provider for the file's absolute path and returns that row's
	 * id, or -1 when the file is not listed. The empty selection filters nothing.
	 */
	private long mediaId(File file) {
		Cursor cursor = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA }, "", null, null);
		while (cursor.moveToNext()) {
			if (cursor.getString(1).equals(file.getAbsolutePath())) return cursor.getLong(0);
		}
		return -1;
	}

	@Test
	public void startPopUpCheckBoxSavesPopUpStart() throws Exception {
		// Right after setup, the start pop-up is the latest dialog, and its custom view is the
		// don't-show checkbox itself.
		AlertDialog popUp = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(popUp.isShowing());
		CheckBox dontShow = (CheckBox) shadowOf(popUp).getView();
		// A single click must both clear globals.popUpStart and write PopUpStart=0 to the config
		// file, which is then read back to check.
		dontShow.performClick();
		assertFalse(globals.popUpStart);
		Properties config = new Properties();
		config.load(new FileInputStream(globals.configFile));
		assertEquals("0", config.getProperty("PopUpStart"));
	}

	@Test
	public void galleryPickIsShownNamedAndCreated() throws Exception {
		// The 40x30 red PNG is listed by the media provider because it lies under external
		// storage.
		File photo = TestSupport.picture("Pictures", "red.png", Color.RED, 40, 30);
		// Registers a handler for the pick intent so that it resolves to an activity.
		TestSupport.handler(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI));
		Intent pick = chooseSource(0);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The result data is the item uri the provider gives the photo, so the activity reads the
		// picture back through the provider's openFile.
		Uri picked = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mediaId(photo));
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
		// (20, 15) is the centre of the 40x30 picture.
		assertEquals(Color.RED, activity.targetBitmap.getPixel(20, 15));
		assertEquals("", activity.targetHintText.getText().toString());

		// Robolectric tracks no window focus: the host's part is stood in here.
		shadowOf(activity).setCurrentFocus(activity.focusView);
		// Pressing Done on the name field must turn "Holiday" into "Holiday.png".
		activity.fileNameEdit.setText("Holiday");
		activity.fileNameEdit.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("Holiday.png", activity.mosaicFileName);

		// With a picture set, create must start CreateMosaicActivity and fill
		// globals.purchaseManager. It should hold the mosaic name, a preview name made of the base
		// name plus _original.jpg, an original file that exists, and the same bitmap.
		activity.createButton.performClick();
		assertEquals(CreateMosaicActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		PurchaseManager job = globals.purchaseManager;
		assertEquals("Holiday.png", job.mosaicFileName);
		assertEquals("Holiday_original.jpg", job.previewFileName);
		assertTrue(new File(job.originalPath).isFile());
		assertEquals(activity.targetBitmap, job.sourceBitmap);
		assertNotNull(globals.activityHelper.selectedFolders);
	}

	@Test
	public void cameraCaptureAndCropAreShown() throws Exception {
		// The device reports a camera before the camera source is chosen.
		shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		TestSupport.handler(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
		Intent capture = chooseSource(1);
		// The capture is answered by writing a 40x30 blue PNG to the file named by EXTRA_OUTPUT,
		// then returning RESULT_OK with no data.
		Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		TestSupport.write(new File(output.getPath()), Color.BLUE, 40, 30);
		shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
		assertEquals(Color.BLUE, activity.targetBitmap.getPixel(20, 15));

		// Crop is registered for activity.imageUri, the captured picture, so it is chosen after
		// the capture.
		TestSupport.handler(new Intent("com.android.camera.action.CROP").setDataAndType(activity.imageUri, "image/*"));
		Intent crop = chooseSource(3);
		// The cropped output is 20x30 green, so a width of 20 instead of 40 shows the crop
		// replaced the target.
		TestSupport.write(new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), Color.GREEN, 20, 30);
		shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, null);
		assertEquals(20, activity.targetBitmap.getWidth());
		assertEquals(Color.GREEN, activity.targetBitmap.getPixel(10, 15));
	}

	@Test
	public void webPictureIsDownloadedFromTheCopiedAddress() throws Exception {
		File served = TestSupport.picture("served", "green.png", Color.GREEN, 40, 30);
		// Port 0 lets the system pick a free port; getAddress reads it back to build the copied
		// address.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/green.png", exchange -> {
			byte[] body = Files.readAllBytes(served.toPath());
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			TestSupport.handler(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.it/imghp?hl=it&tab=wi")));
			assertEquals(Intent.ACTION_VIEW, chooseSource(2).getAction());
			// Pause, set the clipboard, resume: this order puts the address on the clipboard while
			// the activity is away, before it returns.
			controller.pause();
			ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setPrimaryClip(ClipData.newPlainText("", "http://127.0.0.1:" + server.getAddress().getPort() + "/green.png"));
			controller.resume();
			// Polls up to 100 times with 50 ms sleeps, about 5 seconds, idling the main looper
			// each round until targetBitmap is set.
			for (int i = 0; i < 100 && activity.targetBitmap == null; i++) {
				Thread.sleep(50);
				TestSupport.idle();
			}
			assertEquals(Color.GREEN, activity.targetBitmap.getPixel(20, 15));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void emptyClipboardOffersRetry() {
		TestSupport.handler(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.it/imghp?hl=it&tab=wi")));
		chooseSource(2);
		// With nothing copied, the resume must show the no-address dialog, and its positive button
		// starts a view intent again.
		controller.pause().resume();
		AlertDialog retry = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.new_mosaic_web_no_address), shadowOf(retry).getMessage().toString());
		retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void createWithoutPictureOnlyToasts() {
		// With no picture, create only shows the no-target toast and starts nothing, so the next
		// started activity is null.
		activity.createButton.performClick();
		assertEquals(activity.getString(R.string.new_mosaic_no_target), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
