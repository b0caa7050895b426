/*
 * Builds preview images for a list of folder items on a background thread, one slot per folder.
 * The UI calls getThumbnail, which returns a placeholder for an unbuilt slot and records that
 * index. Each pass of run builds the recorded slot first and otherwise walks the slots in order,
 * so a folder on screen is built before the rest. A preview is a folder-back image with up to
 * three of the folder's photos drawn rotated on it and a folder-front image over them, scaled to a
 * square. After each build a refresher is posted to the UI thread, and setting cancelled ends the
 * loop.
 */
package com.solbedex.zabaphotomosaiclite;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;

import java.io.File;
import java.util.ArrayList;

public class ThumbnailLoader implements Runnable {

    /**
     * One slot per folder, in the same order as folders. A slot stays null until run builds it.
     */
    public Bitmap[] thumbnails;
    public Activity activity;
    public ArrayList folders;
    private Runtime r;
    /**
     * Last slot that getThumbnail found unbuilt. It is written on the UI thread and read by run,
     * and it starts at 0, so the first folder is built first.
     */
    int requestedIndex;
    public Bitmap emptyBitmap;
    /**
     * True while run executes; reset at the end of run, also after an exception.
     */
    boolean running;
    /**
     * Set from another thread to stop run. Being volatile, a change is seen by the loop on its
     * next check.
     */
    volatile boolean cancelled;

    /**
     * The thumbnail array is sized once from the folder list, so the list must not change size
     * while this loader is in use.
     */
    public ThumbnailLoader(Activity activity, ArrayList folders){

        this.activity = activity;
        this.folders = folders;
        this.thumbnails = new Bitmap[this.folders.size()];
        this.r = Runtime.getRuntime();
        // Placeholder returned for unbuilt slots and for photos that fail to decode; recycleAll
        // recycles it as well.
        this.emptyBitmap = BitmapFactory.decodeResource(this.activity.getResources(), R.drawable.folders_trasp);
        running = false;
        cancelled = false;

    }

    /**
     * index must lie within the folder list, or the array access throws.
     */
    public Bitmap getThumbnail(int index){
        if(thumbnails[index] == null){
            // Records the slot so that run builds it on its next pass.
            this.requestedIndex = index;
            return this.emptyBitmap;
        }

        return thumbnails[index];
    }

    /**
     * Decodes a photo at reduced resolution and turns portrait results to landscape; returns the
     * placeholder when the file cannot be decoded.
     */
    public Bitmap decodeSampled(String fileName){

        // Target size for the sampled decode: 400 on the long side and 300 on the short side.
        final int REQW = 400;
        final int REQH = 300;

        BitmapFactory.Options o = new BitmapFactory.Options();
        // This first pass reads only the image size into outWidth and outHeight, without decoding
        // any pixels.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(fileName, o);

        int width = o.outWidth;
        int height = o.outHeight;

        int inSampleSize;
        // The sample size is the average of the two side ratios, using integer division. A
        // 4000x3000 landscape gives (10+10)/2 = 10, and a 3000x4000 portrait gives the same.
        // Anything smaller than the target gives 0, which the decoder treats as 1, so the image is
        // decoded at full size.
        if (height > width) {
            inSampleSize = ((height / REQW) + (width / REQH)) / 2;
        }
        else{
            inSampleSize = ((width / REQW) + (height / REQH)) / 2;
        }

        o = new BitmapFactory.Options();
        o.inSampleSize = inSampleSize;
        Bitmap result = BitmapFactory.decodeFile(fileName, o);

        // A file that cannot be read yields the shared placeholder, never null, so callers can
        // draw the result without a check.
        if(result == null) { result = this.emptyBitmap; }
        else{
            // Square images are rotated too, because the test uses <=. Rotating by 90 degrees
            // swaps width and height, so a portrait result becomes landscape.
            if(result.getWidth() <= result.getHeight()) {
                Matrix matrix = new Matrix();
                matrix.postRotate(90);
                result = Bitmap.createBitmap(result, 0, 0, result.getWidth(), result.getHeight(), matrix, true);
            }
        }

        return result;
    }

    /**
     * Returns a width-by-width preview for a folder. For a path that is not a folder, or a folder
     * with no matching image files, it returns the plain placeholder resource at its own size.
     * Only the files at positions 0 to 2 of the listFiles result are drawn.
     */
    public Bitmap buildFolderThumbnail(String fileName, int width){

        Bitmap result = null;
        File f = new File(fileName);

        // It's not a folder
        if(!f.isDirectory()){
            result = BitmapFactory.decodeResource(this.activity.getResources(), R.drawable.folders_trasp);
        }
        // It is a folder
        else{

            // Take image files
            File[] fileNames = f.listFiles(new ImageFileFilter(this));

            // Empty folder
            if(fileNames == null || fileNames.length == 0){
                result = BitmapFactory.decodeResource(this.activity.getResources(), R.drawable.folders_trasp);
            }
            // Full folder
            else{
                // Build back folder block
                Bitmap backFolder = BitmapFactory.decodeResource(this.activity.getResources(), R.drawable.backfolder);
                // Canvas needs a mutable bitmap, so a blank one the size of the back image is
                // made. The back image is drawn first, as the bottom layer.
                Bitmap block = Bitmap.createBitmap(backFolder.getWidth(), backFolder.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas cBlock = new Canvas(block);
                cBlock.drawBitmap(backFolder, 0, 0, null);

                BitmapFactory.Options o1 = new BitmapFactory.Options();
                o1.inSampleSize = 5;
                Bitmap i1, i2, i3;

                // At least three photos inside:
                if(fileNames.length > 2){
                    // Third photo
                    i3 = decodeSampled(fileNames[2].getAbsolutePath());
                    // Photos are drawn from the third to the first, so the first ends up on top.
                    // Each is rotated about its centre, scaled so its width becomes half the back
                    // image's width, then moved by fixed pixel offsets.
                    Matrix matrix3 = new Matrix();
                    matrix3.setRotate(30, i3.getWidth()/2, i3.getHeight()/2);
                    matrix3.postScale((backFolder.getWidth()/(2*(float)i3.getWidth())), (backFolder.getWidth()/(2*(float)i3.getWidth())));
                    matrix3.postTranslate(140, 105);
                    cBlock.drawBitmap(i3, matrix3, null);

                    // Second photo
                    i2 = decodeSampled(fileNames[1].getAbsolutePath());
                    Matrix matrix2 = new Matrix();
                    matrix2.setRotate(0, i2.getWidth()/2, i2.getHeight()/2);
                    matrix2.postScale((backFolder.getWidth()/(2*(float)i2.getWidth())), (backFolder.getWidth()/(2*(float)i2.getWidth())));
                    matrix2.postTranslate(80, 70);
                    cBlock.drawBitmap(i2, matrix2, null);

                    // First photo
                    i1 = decodeSampled(fileNames[0].getAbsolutePath());
                    Matrix matrix1 = new Matrix();
                    matrix1.setRotate(-30, i1.getWidth()/2, i1.getHeight()/2);
                    matrix1.postScale((backFolder.getWidth()/(2*(float)i1.getWidth())), (backFolder.getWidth()/(2*(float)i1.getWidth())));
                    matrix1.postTranslate(20, 50);
                    cBlock.drawBitmap(i1, matrix1, null);

                }
                // Just two photos inside
                else if(fileNames.length == 2){

                    // Second photo
                    i2 = decodeSampled(fileNames[1].getAbsolutePath());
                    Matrix matrix2 = new Matrix();
                    matrix2.setRotate(20, i2.getWidth()/2, i2.getHeight()/2);
                    // With two photos, each is scaled to the back width divided by 1.75. For
                    // example, a back image 350 wide gives photos 200 wide.
                    matrix2.postScale((backFolder.getWidth()/((float)1.75*i2.getWidth())), (backFolder.getWidth()/((float)1.75*i2.getWidth())));
                    matrix2.postTranslate(100, 80);
                    cBlock.drawBitmap(i2, matrix2, null);

                    // First photo
                    i1 = decodeSampled(fileNames[0].getAbsolutePath());
                    Matrix matrix1 = new Matrix();
                    matrix1.setRotate(-5, i1.getWidth()/2, i1.getHeight()/2);
                    matrix1.postScale((backFolder.getWidth()/((float)1.75*i1.getWidth())), (backFolder.getWidth()/((float)1.75*i1.getWidth())));
                    matrix1.postTranslate(30, 50);
                    cBlock.drawBitmap(i1, matrix1, null);

                }
                // Just one photo inside
                else{

                    // First photo
                    i1 = decodeSampled(fileNames[0].getAbsolutePath());
                    Matrix matrix1 = new Matrix();
                    // A single photo is rotated 12 degrees about its centre and scaled to two
                    // thirds of the back image's width.
                    matrix1.postRotate(12, i1.getWidth()/2, i1.getHeight()/2);
                    matrix1.postScale((backFolder.getWidth()/((float)1.5*i1.getWidth())), (backFolder.getWidth()/((float)1.5*i1.getWidth())));
                    matrix1.postTranslate(50, 60);
                    cBlock.drawBitmap(i1, matrix1, null);

                }

                // Draw front folder block
                Bitmap frontFolder = BitmapFactory.decodeResource(this.activity.getResources(), R.drawable.frontfolder);
                // The front image is drawn after the photos, so it lies over them.
                cBlock.drawBitmap(frontFolder, 0, 0, null);

                // Create final image
                result = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(result);
                Matrix matrix = new Matrix();
                // The block is scaled evenly by width divided by block width; for example, a
                // 400-wide block drawn at 200 is halved on both sides. A block taller than it is
                // wide is cut off at the bottom of the square.
                matrix.postScale((width/((float)block.getWidth())), (width/((float)block.getWidth())));
                c.drawBitmap(block, matrix, null);

                // Clean up
                r.gc();

            }
        }

        return result;
    }

    /**
     * Recycles every built slot and the placeholder. Call it only when nothing will draw them
     * again, since a recycled bitmap cannot be drawn.
     */
    public void recycleAll(){
        for(int i = 0; i < this.folders.size(); i++){
            if(this.thumbnails[i] != null){
                this.thumbnails[i].recycle();
            }
        }

        this.emptyBitmap.recycle();
    }

    @Override
    public void run() {

        this.running = true;

        try{

            // built counts only slots this loop fills, and next is the position of the in-order
            // walk.
            int built = 0;
            int next = 0;

            // built counts only built thumbnails. The loop ends once every slot has been filled,
            // or when it is cancelled.
            while( (built < this.folders.size()) && !cancelled) {
                boolean updateUI = false;

                try {

                    // Requested thumbnail, read once: the UI thread may change it meanwhile
                    int requested = this.requestedIndex;
                    // If the requested slot is already built, the pass falls through to the
                    // in-order walk, so an old requestedIndex does not hold up the loop.
                    if (this.thumbnails[requested] == null) {
                        this.thumbnails[requested] = buildFolderThumbnail(((FolderItem)this.folders.get(requested)).getPath(), 200);

                        built++;
                        updateUI = true;
                    }
                    // Linear item
                    else {

                        // Slots already built on request are skipped without counting. This way
                        // built reaches the folder count exactly when every slot is filled.
                        if (this.thumbnails[next] == null) {
                            this.thumbnails[next] = buildFolderThumbnail(((FolderItem) this.folders.get(next)).getPath(), 200);

                            built++;
                            updateUI = true;
                        }

                        next++;
                    }
                }
                catch(Exception e){
                    // Any failure stops the whole loader rather than skipping one item; an image
                    // that cannot be decoded is drawn as the placeholder and is no failure.
                    break;
                }

                // Ask the UI to be refreshed
                if(updateUI && !cancelled) {
                    if(this.activity != null) {
                        this.activity.runOnUiThread(new SelectPhotosRefresher(this));
                    }
                }

            }

            // Final refresh
            if(!cancelled) {
                // Runs after a break caused by an exception too, as long as cancelled is not set.
                if(this.activity != null) {
                    this.activity.runOnUiThread(new SelectPhotosDoneRefresher(this));
                }
            }

        }
        catch(Exception e){

        }

        this.running = false;

    }

}
