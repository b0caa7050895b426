/*
 * Runs mosaic creation end to end under Robolectric with native graphics. The setup makes two
 * solid 40x30 tile pictures in a Tiles folder, starts the main screen so the folder list is
 * loaded, and hands a PurchaseManager a 400x300 target, red left and blue right, to be saved as
 * Test.png. run builds CreateMosaicActivity, keeps its generator, waits for the worker thread and
 * then idles the main looper so the screen's final updates apply. Tests check output pixels and
 * PNG row data, open files, the unbought-quality limit, cancellation, double-back exit and
 * MosaicFileWriter directly.
 */
package com.solbedex.zabaphotomosaiclite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.InflaterInputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import mediastore.MediaStoreProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CreateMosaicActivityTest {
	GlobalVariables globals;
	ActivityController<CreateMosaicActivity> controller;
	CreateMosaicActivity activity;
	File mosaic;

	/** A media store that holds the tile reads once the mosaic file exists, until released. */
	public static class GatedMediaStore extends MediaStoreProvider {
		/**
		 * These static fields are shared between the test thread and the thread reading tiles;
		 * each latch fires once, so the gate holds only one read.
		 */
		static File gate;
		static CountDownLatch held = new CountDownLatch(1);
		static CountDownLatch released = new CountDownLatch(1);

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// The gate opens once the mosaic file exists, after the writer has created it: the
			// first tile read after that signals held and waits for released. After release, await
			// returns at once for every later read.
			if (gate != null && gate.exists()) {
				held.countDown();
				try {
					released.await();
				} catch (InterruptedException e) {
				}
			}
			return super.openFile(uri, mode);
		}
	}

	@Before
	public void job() throws Exception {
		globals = TestSupport.device();
		TestSupport.picture("Tiles", "red.png", Color.RED, 40, 30);
		TestSupport.picture("Tiles", "blue.png", Color.BLUE, 40, 30);
		// Starting the main screen loads the media store folders into activityHelper, where
		// selectTiles finds the Tiles folder.
		Robolectric.setupActivity(NewMosaicActivity.class);
		// The target: red on the left, blue on the right.
		Bitmap target = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		target.eraseColor(Color.BLUE);
		Paint red = new Paint();
		red.setColor(Color.RED);
		// The left 200 of the 400 columns are red.
		new Canvas(target).drawRect(0, 0, 200, 300, red);
		File original = new File(globals.provvFolder, "Photo_1.jpeg");
		// The file passed as the original is a 4x3 grey picture; the mosaic is made from the
		// target bitmap, not from it.
		TestSupport.write(original, Color.GRAY, 4, 3);
		// The mosaic goes to Test.png and the original's copy to Test_original.jpg, both in
		// mosaicsFolder as the tests check.
		globals.purchaseManager = new PurchaseManager("Test.png", original.getAbsolutePath(), "Test_original.jpg", target);
		mosaic = new File(globals.mosaicsFolder, "Test.png");
	}

	private void selectTiles() {
		// Tiles is the only folder, at index 0; allowing as many tiles as it holds, two, lets both
		// be used.
		FolderItem tiles = globals.activityHelper.folderItems.get(0);
		tiles.setSelected(true);
		globals.activityHelper.maxTiles = tiles.getPhotoCount();
		globals.activityHelper.collectSelectedNames();
	}

	/** Runs the job; the generator is taken before the screen's last update lets go of it. */
	private MosaicGenerator run() throws Exception {
		// create() alone builds the screen and its generator without running the rest of the
		// lifecycle.
		controller = Robolectric.buildActivity(CreateMosaicActivity.class).create();
		activity = controller.get();
		MosaicGenerator job = activity.elaborationTask;
		controller.start().resume().visible();
		// Waits up to two minutes for the worker thread, then runs what it posted to the main
		// looper.
		activity.elaborationThread.join(120000);
		TestSupport.idle();
		return job;
	}

	/** The bytes that the PNG's IDAT chunks inflate to, less those its header declares. */
	private static long extraScanlineBytes(File png) throws Exception {
		DataInputStream in = new DataInputStream(new FileInputStream(png));
		// Skips the 8-byte PNG signature; each chunk is then a length, a 4-byte type, the data and
		// a 4-byte CRC that is skipped.
		in.skipBytes(8);
		ByteArrayOutputStream idat = new ByteArrayOutputStream();
		long declared = 0;
		while (in.available() > 0) {
			byte[] data = new byte[in.readInt()];
			byte[] type = new byte[4];
			in.readFully(type);
			in.readFully(data);
			in.skipBytes(4);
			if (new String(type).equals("IHDR")) {
				DataInputStream header = new DataInputStream(new ByteArrayInputStream(data));
				// Width then height are read in that order; each row of 8-bit RGB holds 3 bytes
				// per pixel plus one filter byte, so a 2x1 image declares (2 * 3 + 1) * 1 = 7
				// bytes.
				declared = (header.readInt() * 3L + 1) * header.readInt();
			} else if (new String(type).equals("IDAT")) {
				idat.write(data);
			}
		}
		in.close();
		// All IDAT data form one zlib stream, inflated together and counted; zero means the file
		// holds exactly the declared rows.
		InflaterInputStream rows = new InflaterInputStream(new ByteArrayInputStream(idat.toByteArray()));
		byte[] buffer = new byte[1 << 16];
		long inflated = 0;
		for (int n; (n = rows.read(buffer)) > 0;) {
			inflated += n;
		}
		return inflated - declared;
	}

	/** This process's open files that lie in the folder. */
	private static List<String> openFilesIn(File folder) throws Exception {
		List<String> open = new ArrayList<String>();
		Path inside = folder.getCanonicalFile().toPath();
		// On Linux each entry of /proc/self/fd is a link to an open file of this process.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			// A descriptor closed between listing and reading throws and is skipped.
			try {
				Path target = Files.readSymbolicLink(fd.toPath());
				if (target.startsWith(inside)) open.add(target.toString());
			} catch (Exception gone) {
			}
		}
		return open;
	}

	private void tap(View view) {
		long now = SystemClock.uptimeMillis();
		// An ACTION_UP event at 0,0 sent straight to the screen's touch handler.
		activity.onTouch(view, MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	private void back() {
		// Only the key-down reaches the screen, straight through onKeyDown.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	/**
	 * Clicks the positive button of the latest dialog, then runs what that click posted.
	 */
	private void answerYes() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
	}

	@Test
	public void fastRunMakesTheMosaicFromThePhotosAndActsOnIt() throws Exception {
		selectTiles();
		run();
		Bitmap png = BitmapFactory.decodeFile(mosaic.getAbsolutePath());
		// Fast quality with micro thumbnails: 48 x 36 blocks of 32 x 32 pixels.
		assertEquals(48 * 32, png.getWidth());
		assertEquals(36 * 32, png.getHeight());
		// Block centres are block * 32 + 16: block (5, 10) lies in the red left half, block (40,
		// 30) is past column 24 and in the blue right half.
		assertEquals(Color.RED, png.getPixel(5 * 32 + 16, 10 * 32 + 16));
		assertEquals(Color.BLUE, png.getPixel(40 * 32 + 16, 30 * 32 + 16));
		assertEquals(View.VISIBLE, activity.previewView.getVisibility());
		assertEquals(activity.getString(R.string.create_mosaic_mosaic_saved), ShadowToast.getTextOfLatestToast());
		assertTrue(new File(globals.mosaicsFolder, "Test_original.jpg").isFile());

		// The first tap on the original button disables sharing and the second restores it; a
		// handler for PNG sends is registered so the chooser can be started.
		tap(activity.originalButton);
		assertFalse(activity.shareButton.isEnabled());
		tap(activity.originalButton);
		TestSupport.handler(new Intent(Intent.ACTION_SEND).setType("image/png"));
		tap(activity.shareButton);
		// The chooser wraps the share intent, whose stream URI points at the saved mosaic.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(mosaic.getAbsolutePath(), ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());

		// Deleting after a yes removes the file and closes the screen; after destroy, provvFolder
		// holds one file.
		tap(activity.deleteButton);
		answerYes();
		assertFalse(mosaic.exists());
		assertTrue(activity.isFinishing());
		controller.pause().stop().destroy();
		assertEquals(1, globals.provvFolder.list().length);
	}

	@Test
	public void rotatedTilesWithAnOddGridHeightWriteTheDeclaredRows() throws Exception {
		selectTiles();
		// Standard quality with micro thumbnails: 60 x 45 blocks.
		globals.mosaicSettings.quality = 2;
		// Rotated tiles; with 45 rows the PNG must still inflate to exactly the rows its header
		// declares.
		globals.mosaicSettings.outputType = 2;
		run();
		assertEquals(activity.getString(R.string.create_mosaic_mosaic_saved), ShadowToast.getTextOfLatestToast());
		assertEquals(0, extraScanlineBytes(mosaic));
	}

	@Test
	public void cachedTilesLeaveNoFileOpen() throws Exception {
		selectTiles();
		// Own cache as tile source: one _MICRO.jpg copy per tile, two in all, lands in
		// databaseFolder.
		globals.mosaicSettings.sourceType = 1;
		run();
		assertEquals(2, globals.databaseFolder.list(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.endsWith("_MICRO.jpg");
			}
		}).length);
		// The render reads the micro copies through the host's decoder; the full copies are only written.
		for (String open : openFilesIn(globals.databaseFolder)) {
			assertTrue(open, open.endsWith("_MICRO.jpg"));
		}
	}

	@Test
	public void unboughtVeryHighShowsThePreviewButKeepsNoFile() throws Exception {
		selectTiles();
		// Very high quality not bought, on a 4 by 4 grid: the preview shows, the completed toast
		// replaces the saved one, no file is kept and share shows the lite limit.
		globals.mosaicSettings.quality = 4;
		globals.mosaicSettings.gridWidth = globals.mosaicSettings.gridHeight = 4;
		run();
		assertEquals(activity.getString(R.string.create_mosaic_mosaic_completed), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.previewView.getDrawable() != null);
		assertFalse(mosaic.exists());
		tap(activity.shareButton);
		assertEquals(activity.getString(R.string.creation_mosaic_lite_limit), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void noPhotosWarnsAndDrawsTheTargetColours() throws Exception {
		// No folder selected: the generator ends with the err_8 message, yet the saved mosaic
		// still shows red at the top left and blue at the top right, from the target's colours.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.new_mosaic_err_8), run().phaseMessage);
		Bitmap png = BitmapFactory.decodeFile(mosaic.getAbsolutePath());
		assertEquals(Color.RED, png.getPixel(16, 16));
		assertEquals(Color.BLUE, png.getPixel(png.getWidth() - 16, 16));
	}

	@Test
	public void backWhileRunningCancelsAndRemovesThePartialFile() throws Exception {
		selectTiles();
		// Registers the gated store for the media authority before the screen starts its worker.
		Robolectric.setupContentProvider(GatedMediaStore.class, "media");
		GatedMediaStore.gate = mosaic;
		controller = Robolectric.buildActivity(CreateMosaicActivity.class).setup();
		activity = controller.get();
		// Waits until the mosaic file exists and a tile read is held, so back arrives mid-run.
		assertTrue(GatedMediaStore.held.await(60, TimeUnit.SECONDS));
		assertTrue(mosaic.exists());
		back();
		answerYes();
		// Released only after the cancel is confirmed; once the worker ends, the partial file is
		// gone and the screen is finishing.
		GatedMediaStore.released.countDown();
		activity.elaborationThread.join(60000);
		assertFalse(mosaic.exists());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void doubleBackLeavesAfterTheRun() throws Exception {
		// With nothing selected the run ends quickly; the first back only toasts the double-back
		// hint, and the second, a full down and up pair, finishes.
		run();
		back();
		assertFalse(activity.isFinishing());
		assertEquals(activity.getString(R.string.exit_double_back), ShadowToast.getTextOfLatestToast());
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void greyAndSepiaFilesHoldTheirColours() throws Exception {
		int[] row = { Color.WHITE, Color.RED };
		// White and red written as grey and as sepia must read back as these RGB values, three per
		// pixel.
		int[][] expected = { { 254, 254, 254, 75, 75, 75 }, { 255, 255, 237, 99, 88, 68 } };
		int[] modes = { MosaicFileWriter.MODE_GREY, MosaicFileWriter.MODE_SEPIA };
		for (int m = 0; m < 2; m++) {
			File file = new File(globals.provvFolder, "mode" + m + ".png");
			MosaicFileWriter writer = new MosaicFileWriter(file.getAbsolutePath(), 2, 1);
			writer.setColorType(modes[m]);
			writer.open();
			writer.writeRows(row, true);
			writer.close();
			Bitmap png = BitmapFactory.decodeFile(file.getAbsolutePath());
			for (int x = 0; x < 2; x++) {
				int pixel = png.getPixel(x, 0);
				assertEquals(Color.rgb(expected[m][3 * x], expected[m][3 * x + 1], expected[m][3 * x + 2]), pixel);
			}
		}
	}

	@Test
	public void aFailedRowWriteIsReported() throws Exception {
		MosaicFileWriter writer = new MosaicFileWriter(new File(globals.provvFolder, "lost.png").getAbsolutePath(), 1, 1);
		// open succeeds, so the header is written; closing fileOut under the writer makes the next
		// row write fail and return false.
		assertTrue(writer.open());
		// The disk gives out after the header.
		writer.fileOut.close();
		assertFalse(writer.writeRows(new int[] { Color.RED }, true));
	}
}
