/*
 * Runnable that the mosaic image adapter posts to the UI thread after each loaded image, so the
 * ViewMosaicsActivity grid redraws. It does nothing when the adapter has no activity.
 */
package com.solbedex.zabaphotomosaiclite;

class ViewMosaicsRefresher implements Runnable {

    final ImageListAdapter adapterOwner;

    ViewMosaicsRefresher(ImageListAdapter adapter) {
        adapterOwner = adapter;
    }

    public void run() {
        if(this.adapterOwner.activity != null){
            ((ViewMosaicsActivity)this.adapterOwner.activity).loader.notifyDataSetChanged();
        }

    }
}
