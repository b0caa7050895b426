/*
 * Tests the mosaic gallery. Two 80x60 PNGs, red First and green Second, are written to
 * globals.defaultMosaicsFolder, then the activity is opened; the test waits for its loader thread
 * and idles the looper before reading the grid. Tapping a cell must start a view intent on that
 * cell's file. A long tap asks before deleting: no keeps both files, while yes deletes the file
 * and restarts the screen. With an empty folder the screen gives a toast, and tapping an empty
 * cell gives another.
 */
package com.solbedex.zabaphotomosaiclite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.widget.ImageView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewMosaicsActivityTest {
	GlobalVariables globals;
	File first;
	File second;

	@Before
	public void device() {
		globals = TestSupport.device();
	}

	private ViewMosaicsActivity openWithTwoMosaics() throws Exception {
		first = new File(globals.defaultMosaicsFolder, "First.png");
		second = new File(globals.defaultMosaicsFolder, "Second.png");
		TestSupport.write(first, Color.RED, 80, 60);
		TestSupport.write(second, Color.GREEN, 80, 60);
		ViewMosaicsActivity activity = Robolectric.setupActivity(ViewMosaicsActivity.class);
		// The join bounds the wait at 10 seconds; idle then runs any work queued on the main
		// looper before the grid is read.
		activity.loaderThread.join(10000);
		TestSupport.idle();
		return activity;
	}

	private void longTapAndAnswer(ViewMosaicsActivity activity, int position, int button) {
		// Calls the long-click listener directly, then presses the given button on the
		// confirmation dialog it opens.
		activity.mosaicGrid.getOnItemLongClickListener().onItemLongClick(activity.mosaicGrid, null, position, position);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		TestSupport.idle();
	}

	@Test
	public void gridShowsTheMosaicsAndTapOpensOne() throws Exception {
		ViewMosaicsActivity activity = openWithTwoMosaics();
		assertEquals(2, activity.loader.getCount());
		assertEquals(2, activity.loader.paths.size());
		ImageView cell = (ImageView) activity.loader.getView(1, null, activity.mosaicGrid);
		assertNotNull(activity.loader.thumbnails[1]);
		assertTrue(cell.getDrawable() != null);
		// The path is read back from the loader rather than assumed, so the test does not depend
		// on the order the files are listed in.
		String tapped = (String) activity.loader.paths.get(1);
		TestSupport.handler(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(tapped)), "image/*"));
		activity.mosaicGrid.performItemClick(null, 1, 1);
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(tapped, view.getData().getPath());
	}

	@Test
	public void longTapDeletesOnYesOnly() throws Exception {
		ViewMosaicsActivity activity = openWithTwoMosaics();
		File tapped = new File((String) activity.loader.paths.get(0));
		// No must leave both files in place.
		longTapAndAnswer(activity, 0, DialogInterface.BUTTON_NEGATIVE);
		assertTrue(first.exists() && second.exists());
		// Yes deletes only the tapped file; which of First and Second that is depends on the
		// loader's order, hence the OR in the next check.
		longTapAndAnswer(activity, 0, DialogInterface.BUTTON_POSITIVE);
		assertFalse(tapped.exists());
		assertTrue(first.exists() || second.exists());
		// After deleting, the screen starts ViewMosaicsActivity again and finishes itself.
		assertEquals(ViewMosaicsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void emptyFolderToastsAndEmptyCellIsNotFound() {
		ViewMosaicsActivity activity = Robolectric.setupActivity(ViewMosaicsActivity.class);
		assertEquals(activity.getString(R.string.view_mosaics_no_mosaics), ShadowToast.getTextOfLatestToast());
		// With no mosaics, position 0 has no file behind it, so the tap must give the not-found
		// toast.
		activity.mosaicGrid.getOnItemClickListener().onItemClick(activity.mosaicGrid, null, 0, 0);
		assertEquals(activity.getString(R.string.view_mosaics_image_not_found), ShadowToast.getTextOfLatestToast());
	}
}
