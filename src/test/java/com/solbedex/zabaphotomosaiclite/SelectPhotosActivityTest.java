/*
 * Tests the folder-selection screen against photos written under external storage before each
 * test: Beach with 2, Cats with 1 and Dogs with 3. The media provider lists these by folder name,
 * so the rows are Beach 0, Cats 1, Dogs 2. A NewMosaicActivity is then set up, leaving
 * globals.activityHelper with the folder list these tests read and extend. The tests check row
 * text and thumbnails, that an undecodable picture leaves the other thumbnails intact, how row
 * taps and select-all change activityHelper.maxTiles, and the toast given above 300 photos at fast
 * quality.
 */
package com.solbedex.zabaphotomosaiclite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SelectPhotosActivityTest {
	GlobalVariables globals;
	File single;

	@Before
	public void photos() throws Exception {
		globals = TestSupport.device();
		TestSupport.picture("Beach", "1.png", Color.YELLOW, 40, 30);
		TestSupport.picture("Beach", "2.png", Color.CYAN, 40, 30);
		// Kept so that single.getParentFile().getParentFile() gives the storage root.
		single = TestSupport.picture("Cats", "1.png", Color.RED, 40, 30);
		TestSupport.picture("Dogs", "1.png", Color.BLUE, 40, 30);
		TestSupport.picture("Dogs", "2.png", Color.BLUE, 40, 30);
		TestSupport.picture("Dogs", "3.png", Color.BLUE, 40, 30);
		Robolectric.setupActivity(NewMosaicActivity.class);
	}

	private SelectPhotosActivity open() {
		return Robolectric.setupActivity(SelectPhotosActivity.class);
	}

	/**
	 * Reproduces a tap in two steps: onTouch gets an ACTION_UP, then the box is toggled as the
	 * click would do.
	 */
	private void touchSelectAll(SelectPhotosActivity activity) {
		long now = SystemClock.uptimeMillis();
		activity.onTouch(activity.selectAllCheckBox, MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
		activity.selectAllCheckBox.toggle();
	}

	@Test
	public void foldersAreListedWithCountsAndThumbnails() throws Exception {
		SelectPhotosActivity activity = open();
		assertEquals(3, activity.adapter.getCount());
		View row = activity.adapter.getView(1, null, activity.folderList);
		assertEquals("Cats", ((TextView) row.findViewById(R.id.textView1)).getText().toString());
		assertEquals(activity.getString(R.string.select_folders_num_photos) + " 1", ((TextView) row.findViewById(R.id.textView2)).getText().toString());
		// Thumbnails are made on the adapter's loader thread; join waits up to 10 seconds before
		// one is read.
		activity.adapter.loaderThread.join(10000);
		Bitmap thumbnail = activity.adapter.loader.getThumbnail(1);
		assertEquals(200, thumbnail.getWidth());
		// The photo shows between the back and the front folder art.
		assertEquals(Color.RED, thumbnail.getPixel(100, 80));
	}

	@Test
	public void anUndecodablePhotoLeavesTheOtherFoldersTheirThumbnails() throws Exception {
		// The file has a .jpg name but text contents. Its folder is inserted at position 0, which
		// moves Cats from position 1 to position 2.
		File broken = new File(single.getParentFile().getParentFile(), "Album/1.jpg");
		broken.getParentFile().mkdirs();
		Files.write(broken.toPath(), "not a picture".getBytes());
		globals.activityHelper.folderItems.add(0, new FolderItem(broken.getParent() + "/", "Album", 1, false));
		SelectPhotosActivity activity = open();
		activity.adapter.loaderThread.join(10000);
		assertEquals(Color.RED, activity.adapter.loader.getThumbnail(2).getPixel(100, 80));
	}

	@Test
	public void tapAndSelectAllKeepTheTotal() {
		SelectPhotosActivity activity = open();
		// Tapping row 2, Dogs, selects its 3 photos.
		activity.folderList.performItemClick(null, 2, 2);
		assertEquals(3, globals.activityHelper.maxTiles);
		assertTrue(((CheckBox) activity.adapter.getView(2, null, activity.folderList).findViewById(R.id.checkBox1)).isChecked());
		globals.activityHelper.collectSelectedNames();
		assertEquals(Arrays.asList(new File(single.getParentFile().getParentFile(), "Dogs").getAbsolutePath() + "/"), globals.activityHelper.selectedFolders);

		touchSelectAll(activity);
		// Select-all adds Beach 2 and Cats 1 to Dogs 3, giving 6.
		assertEquals(6, globals.activityHelper.maxTiles);
		assertTrue(activity.selectAllCheckBox.isChecked());
		activity.folderList.performItemClick(null, 0, 0);
		// Unticking Beach (2 photos) leaves 4 and clears the select-all box.
		assertEquals(4, globals.activityHelper.maxTiles);
		assertFalse(activity.selectAllCheckBox.isChecked());
		// The first tap ticks every folder again and the second unticks them all, leaving 0.
		touchSelectAll(activity);
		touchSelectAll(activity);
		assertEquals(0, globals.activityHelper.maxTiles);
		assertEquals(activity.getString(R.string.select_folders_total_photos) + " 0", activity.totalPhotosText.getText().toString());
	}

	@Test
	public void fastQualityWarnsAbove300Photos() {
		// Big, with 301 photos, is appended at position 3, after the three real folders.
		globals.activityHelper.folderItems.add(new FolderItem("/nowhere/", "Big", 301, false));
		globals.mosaicSettings.quality = 2;
		SelectPhotosActivity activity = open();
		activity.folderList.performItemClick(null, 3, 3);
		// At quality 2, selecting Big gives no toast.
		assertNull(ShadowToast.getLatestToast());
		activity.folderList.performItemClick(null, 3, 3);
		// The second tap above deselected Big, so this third tap selects it again, now at quality
		// 1, and must give the fast-limit toast.
		globals.mosaicSettings.quality = 1;
		activity.folderList.performItemClick(null, 3, 3);
		assertEquals(activity.getString(R.string.new_mosaic_limit_fast_exceeded), ShadowToast.getTextOfLatestToast());
	}
}
