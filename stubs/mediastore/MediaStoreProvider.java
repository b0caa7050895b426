// Stand-in for the phone's media store, which Robolectric lacks. Registered for authority "media",
// it lists the image files found under the external storage directory (hidden folders aside),
// ordered by bucket, keeps one id per file while it lives, opens a file by its item uri and
// deletes one on request.
package mediastore;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaStoreProvider extends ContentProvider {
	static final String[] COLUMNS = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME,
			MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME };

	final Map<String, Long> ids = new HashMap<String, Long>();
	final Map<Long, File> files = new HashMap<Long, File>();
	long nextId = 1;

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		List<File> images = new ArrayList<File>();
		collect(Environment.getExternalStorageDirectory(), images);
		Collections.sort(images, new Comparator<File>() {
			public int compare(File a, File b) {
				int byBucket = a.getParentFile().getName().compareTo(b.getParentFile().getName());
				return byBucket != 0 ? byBucket : a.getPath().compareTo(b.getPath());
			}
		});
		String[] columns = projection != null ? projection : COLUMNS;
		MatrixCursor cursor = new MatrixCursor(columns);
		for (File image : images) {
			Object[] row = new Object[columns.length];
			for (int c = 0; c < columns.length; c++) {
				row[c] = value(columns[c], image);
			}
			cursor.addRow(row);
		}
		return cursor;
	}

	private Object value(String column, File image) {
		switch (column) {
			case MediaStore.Images.Media._ID: return idOf(image);
			case MediaStore.Images.Media.DISPLAY_NAME: return image.getName();
			case MediaStore.Images.Media.DATA: return image.getAbsolutePath();
			case MediaStore.Images.Media.BUCKET_DISPLAY_NAME: return image.getParentFile().getName();
			default: return null;
		}
	}

	private long idOf(File image) {
		Long id = ids.get(image.getAbsolutePath());
		if (id == null) {
			id = nextId++;
			ids.put(image.getAbsolutePath(), id);
			files.put(id, image);
		}
		return id;
	}

	private static void collect(File folder, List<File> images) {
		File[] children = folder.listFiles();
		if (children == null) return;
		for (File child : children) {
			String name = child.getName().toLowerCase();
			if (name.startsWith(".")) continue;
			if (child.isDirectory()) collect(child, images);
			else if (name.matches(".*\\.(jpg|jpeg|png|gif|bmp)")) images.add(child);
		}
	}

	private synchronized File fileOf(Uri uri) {
		try {
			return files.get(ContentUris.parseId(uri));
		} catch (RuntimeException e) {
			return null;
		}
	}

	@Override
	public String getType(Uri uri) {
		File image = fileOf(uri);
		if (image == null) return null;
		String name = image.getName().toLowerCase();
		String extension = name.substring(name.lastIndexOf('.') + 1);
		return "image/" + (extension.equals("jpg") ? "jpeg" : extension);
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		File image = fileOf(uri);
		if (image == null || !image.isFile()) throw new FileNotFoundException(uri.toString());
		// Here mode is ignored and the file is always opened read-only, while the platform
		// provider honours write modes.
		return ParcelFileDescriptor.open(image, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
		File image = fileOf(uri);
		if (image == null || !image.delete()) return 0;
		files.remove(ContentUris.parseId(uri));
		ids.remove(image.getAbsolutePath());
		return 1;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
