package com.solbedex.zabaphotomosaiclite;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.io.FileOutputStream;

import mediastore.MediaStoreProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** What a device has before the app starts: a media store and an ANDROID_ID. */
class TestSupport {

	/**
	 * Call before starting any activity. It registers the media store under authority "media" and
	 * sets an ANDROID_ID, so activities find both at start.
	 */
	static GlobalVariables device() {
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		// The cast needs the test application to be GlobalVariables.
		GlobalVariables globals = (GlobalVariables) RuntimeEnvironment.getApplication();
		Settings.Secure.putString(globals.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		return globals;
	}

	/** A solid picture written as a PNG file under the external storage directory. */
	static File picture(String folder, String name, int color, int width, int height) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), folder + "/" + name);
		// Creates the folder so that the picture can be written into it.
		file.getParentFile().mkdirs();
		write(file, color, width, height);
		return file;
	}

	static void write(File file, int color, int width, int height) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		FileOutputStream out = new FileOutputStream(file);
		// PNG is lossless, so the quality of 100 is ignored.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	/** Stands in an app of the host that handles this intent. */
	static void handler(Intent intent) {
		// Without a resolve info the shadow package manager resolves no activity for this intent,
		// so a check for a handler would find none.
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "host.app";
		info.activityInfo.name = "host.app.Main";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
