/*
 * Runnable that ThumbnailLoader posts to the UI thread once its loop ends without cancellation, so
 * the SelectPhotosActivity list redraws.
 */
package com.solbedex.zabaphotomosaiclite;

class SelectPhotosDoneRefresher implements Runnable {

    final ThumbnailLoader loader;

    SelectPhotosDoneRefresher(ThumbnailLoader loader) {
        this.loader = loader;
    }

    public void run() {
        if(this.loader.activity != null){
            ((SelectPhotosActivity)this.loader.activity).adapter.notifyDataSetChanged();
        }
    }
}
