/*
 * Starts the licence screen and then the main screen under Robolectric with native graphics, runs
 * the main looper's pending work after each, and saves a drawing of each screen as a PNG under
 * target/, asserting the file exists.
 */
package com.solbedex.zabaphotomosaiclite;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's start: launches the app in its host, Robolectric, and writes a screenshot of each
 * screen under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	/**
	 * A dialog has its own window, so the decor view alone misses it: the latest dialog, when
	 * showing, is drawn over the screen centred, so a 400-wide dialog on a 480-wide screen is
	 * shifted 40 pixels right. The path is relative to the working directory, so target/ must
	 * exist.
	 */
	static File screenshot(Activity activity, String name) throws Exception {
		View screen = activity.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(shot);
		screen.draw(canvas);
		if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
			View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
			canvas.translate((shot.getWidth() - dialog.getWidth()) / 2f, (shot.getHeight() - dialog.getHeight()) / 2f);
			dialog.draw(canvas);
		}
		File file = new File("target", name + ".png");
		FileOutputStream out = new FileOutputStream(file);
		shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}

	@Test
	public void start() throws Exception {
		TestSupport.device();
		Activity licence = Robolectric.setupActivity(LicenseActivity.class);
		// Runs work posted to the main looper before the screen is drawn.
		TestSupport.idle();
		assertTrue(screenshot(licence, "start-licence").isFile());
		// Behind the licence check, which always refuses here:
		Activity main = Robolectric.setupActivity(NewMosaicActivity.class);
		TestSupport.idle();
		assertTrue(screenshot(main, "start-new-mosaic").isFile());
	}
}
