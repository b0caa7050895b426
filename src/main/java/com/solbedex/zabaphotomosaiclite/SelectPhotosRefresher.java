/*
 * Runnable that ThumbnailLoader posts to the UI thread after each new thumbnail, so the
 * SelectPhotosActivity list redraws with it.
 */
package com.solbedex.zabaphotomosaiclite;

class SelectPhotosRefresher implements Runnable {

    final ThumbnailLoader loader;

    SelectPhotosRefresher(ThumbnailLoader loader) {
        this.loader = loader;
    }

    public void run() {
        if(this.loader.activity != null){
            ((SelectPhotosActivity)this.loader.activity).adapter.notifyDataSetChanged();
        }

    }
}
