package com.solbedex.zabaphotomosaiclite;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;

/**
 * Adapter for a list of thumbnail images. It loads the images on the cellphone memory or SD card
 * on a separate thread and adjust them to fill the given space. If an image cannot be retrieved,
 * it is replaced just by a blank space.
 */
public class ImageListAdapter extends BaseAdapter implements Runnable {

    /* Activity which sets this adapter */
    public Activity activity;

    /* Counter of the objects in the list */
    private int count;

    /* Thumbnails which are shown */
    Bitmap[] thumbnails;

    /* Blank image shown when image does not load */
    Bitmap emptyBitmap;

    /* Width and height of the screen. */
    int screenWidth;
    int screenHeight;

    /* List of addresses of the images which have been retrieved from the file system. They may not
    have been shown yet. */
    ArrayList paths;

    /* Reference to the shared data in the application */
    GlobalVariables app;

    /* Flag to control whether the refresher is loading images or not. */
    boolean running;

    /* Flag to stop loading the images. */
    boolean cancelled;

    /**
     * Builds an adapter without measurements.
     *
     * @param a       Activity that calls this adapter.
     * @param sizeObj Number of objects in the list.
     */
    public ImageListAdapter(Activity a, int sizeObj) {

        this.activity = a;
        this.paths = new ArrayList();
        this.count = sizeObj;
        // Set the image holders
        this.thumbnails = new Bitmap[sizeObj];
        this.emptyBitmap = BitmapFactory.decodeResource(this.activity.getResources(), R.drawable.mosaics_empty);

        // Capture the width and height of the screen
        DisplayMetrics metrics = new DisplayMetrics();
        a.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        this.screenWidth = metrics.widthPixels;
        this.screenHeight = metrics.heightPixels;

        // Get the shared data
        this.app = ((GlobalVariables) a.getApplication());

    }

    /**
     * Transforms density-independent pixels to pixels.
     *
     * @param dp Density independent pixels.
     */
    public int dpToPx(int dp) {
        // This uses xdpi, the screen's physical horizontal density, rather than the density
        // bucket. For example, at 320 xdpi, 5 dp gives 10 px.
        return Math.round(activity.getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT * dp);
    }

    /**
     * Frees all the object from the memory.
     */
    public void recycleAll() {
        for (int i = 0; i < this.count; i++) {
            if (this.thumbnails[i] != null) {
                this.thumbnails[i].recycle();
            }
        }

        this.emptyBitmap.recycle();
    }

    /**
     * Returns the number of elements in the list.
     *
     * @return Number of elements in the list.
     */
    public int getCount() {
        return this.count;
    }

    /**
     * Returns the position of the row as a string.
     *
     * @param pos Position of the row that has to be loaded.
     * @return Identifier for the row in the list.
     */
    public Object getItem(int pos) {
        return Integer.toString(pos);
    }

    /**
     * Returns the position of the row as its identifier.
     *
     * @param pos Position of the row that has to be loaded.
     * @return Identifier for the row in the list.
     */
    public long getItemId(int pos) {
        return pos;
    }

    /**
     * Loads the information needed to fill a row in the list.
     *
     * @param position    Position of the element in the list.
     * @param convertView View in the list in case an old one is to be recycled.
     * @param parent      Parent view to add to the new row in the list.
     * @return The view of the row to add to the list of images.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            // Build a layout parameter to show the image in the grid of the activity.
            ImageView image = new ImageView(this.activity.getApplication());
            int gridMargin = dpToPx(5);
            int gridSpacing = dpToPx(3);
            // Three columns across the screen, minus the margins and spacing. Each cell is 3:4,
            // height to width.
            int width = (this.screenWidth - (2 * gridMargin) - (2 * gridSpacing)) / 3;
            image.setLayoutParams(new AbsListView.LayoutParams(width, width * 3 / 4));
            // Scale the image correctly
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            v = image;
        }

        // Cells with no loaded thumbnail show the empty image, so the grid can be drawn before
        // loading finishes.
        if (this.thumbnails[position] == null) {
            // If the mosaic image for this has not been read yet, show the the standard empty one.
            ((ImageView) v).setImageBitmap(this.emptyBitmap);

        }
        else {
            // If the mosaic image for this has been read, show it.
            ((ImageView) v).setImageBitmap(this.thumbnails[position]);

        }

        return v;

    }

    /**
     * Loads the thumbnails of the mosaics from the media store.
     */
    public void run() {
        this.running = true;
        this.cancelled = false;

        try {
            String[] projeccion = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATA};
            Cursor cursor = this.activity.getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    projeccion,
                    "",
                    null,
                    MediaStore.Images.Media.BUCKET_DISPLAY_NAME);

            // Determine the indexes of the columns.
            int indiceId = cursor.getColumnIndex(MediaStore.Images.Media._ID);
            int indiceDisplayName = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
            int indicePath = cursor.getColumnIndex(MediaStore.Images.Media.DATA);

            // Get the location of the default and alternative mosaics folders:
            String mosaicsDefaultFolder = this.app.defaultMosaicsFolder.getAbsolutePath() + "/";
            String mosaicsAlternativeFolder = null;
            if (this.app.ensureMosaicFolders() == true) {
                mosaicsAlternativeFolder = this.app.mosaicsFolderInSdCard.getAbsolutePath() + "/";
            }

            // Read the thumbnails with a sample size of 5.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 5;
            int ind = 0;

            if (cursor.moveToFirst()) {

                // Get all the results on the cursor.
                do {

                    try {

                        // Get the retrieved values from the cursor for the file path, its identifier, and its name
                        long idImg = cursor.getLong(indiceId);
                        String displayName = cursor.getString(indiceDisplayName);
                        String path = cursor.getString(indicePath);
                        // The folder is the path with the display name cut off and keeps the
                        // trailing slash, which is why the folder strings above end in "/".
                        String folder = path.substring(0, path.length() - displayName.length());
                        boolean addPath = false;

                        // only add the image if it is in the mosaics folder
                        if ((folder.compareTo(mosaicsDefaultFolder) == 0) || (mosaicsAlternativeFolder != null) && (folder.compareTo(mosaicsAlternativeFolder) == 0)) {
                            File f = new File(path);

                            if (GlobalVariables.hasFile(f, this.app.defaultMosaicsFolder) || ((mosaicsAlternativeFolder != null) && GlobalVariables.hasFile(f, this.app.mosaicsFolderInSdCard))) {
                                try {

                                    // Delete the stored thumbnail of the current mosaic and its preview
                                    if (this.app.purchaseManager != null) {
                                        // Stored thumbnails of images named after the current
                                        // mosaic or its preview are deleted, so the thumbnail
                                        // fetched next is made again from the current file.
                                        if ((this.app.purchaseManager.mosaicFileName != null) && (displayName.compareTo(this.app.purchaseManager.mosaicFileName) == 0) || (this.app.purchaseManager.previewFileName != null) && (displayName.compareTo(this.app.purchaseManager.previewFileName) == 0)) {
                                            try {
                                                this.activity.getContentResolver().delete(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, MediaStore.Images.Thumbnails.IMAGE_ID + " = ?", new String[]{idImg + ""});

                                            } catch (Exception e) {
                                                // Do nothing if it does not work.
                                            }
                                        }
                                    }

                                    // Rotate portrait thumbnails to landscape.
                                    thumbnails[ind] = MediaStore.Images.Thumbnails.getThumbnail(this.activity.getContentResolver(), idImg, MediaStore.Images.Thumbnails.MINI_KIND, options);
                                    // If getThumbnail returns null, this throws, and the inner
                                    // catch skips the image without adding its path.
                                    int width = thumbnails[ind].getWidth();
                                    int height = thumbnails[ind].getHeight();
                                    if (height > width) {
                                        Matrix matrix = new Matrix();
                                        matrix.postRotate(90);
                                        thumbnails[ind] = Bitmap.createBitmap(thumbnails[ind], 0, 0, width, height, matrix, true);

                                    }

                                    // The path is added only after the thumbnail is stored, so
                                    // paths and thumbnails share the same index.
                                    addPath = true;

                                } catch (Exception e) {

                                }

                            }

                        }

                        if (addPath) {
                            // Add the location of the resulting file to array of paths.
                            paths.add(path);

                            // Indicate that one image was read successfully.
                            ind++;

                            // Exit if the task has been cancelled.
                            if (this.cancelled) {
                                break;
                            }

                            // Refresh the grid on the UI thread.
                            if (this.activity != null) {
                                this.activity.runOnUiThread(new ViewMosaicsRefresher(this));
                            }

                            // Exit if all images have already been retrieved.
                            if (ind >= this.count) {
                                break;
                            }
                        }

                    } catch (Exception e) {

                    }

                } while (cursor.moveToNext());

            }
            cursor.close();

        } catch (Exception e) {

        }

        this.running = false;

    }

}
