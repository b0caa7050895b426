package com.solbedex.zabaphotomosaiclite;

import android.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

/**
 * Listener for long clicks on the elements of the view of the mosaics.
 */
class ViewMosaicsItemLongClickListener implements AdapterView.OnItemLongClickListener {

    final ViewMosaicsActivity activity;

    ViewMosaicsItemLongClickListener(ViewMosaicsActivity activity){
        this.activity = activity;
    }

    /**
     * Handles a long click on one of the images in the list of mosaics.
     *
     * @param listView List of mosaics.
     * @param view     Image which was long clicked in the list of mosaics.
     * @param index    Index of the long clicked image in the list of mosaics.
     * @param id       Id of the long clicked image in the list of mosaics.
     * @return Always true, the long click is consumed.
     */
    public boolean onItemLongClick(AdapterView<?> listView, View view, int index, long id){
        // The index is stored on the activity because the Yes button reads it later to choose the
        // file to delete.
        this.activity.selectedIndex = index;

        // If there is a loaded image at this index, ask about deleting it.
        if(this.activity.selectedIndex < this.activity.loader.paths.size()){

            // Build an alert to ask the user if he really wants to delete the image.
            this.activity.dialogBuilder = new AlertDialog.Builder(this.activity.activity);
            this.activity.dialogBuilder.setTitle(this.activity.getResources().getString(R.string.view_mosaics_cancel_photo_title));
            this.activity.dialogBuilder.setMessage(this.activity.getResources().getString(R.string.view_mosaics_cancel_photo));
            this.activity.dialogBuilder.setIcon(R.drawable.ic_launcher);
            this.activity.dialogBuilder.setNegativeButton(this.activity.getResources().getString(R.string.no), new NoButtonListener(this));
            this.activity.dialogBuilder.setPositiveButton(this.activity.getResources().getString(R.string.yes), new YesButtonListener(this));
            this.activity.dialogBuilder.show();
        }
        // The image was not found:
        else{
            this.activity.toast = Toast.makeText(this.activity.getApplicationContext(), R.string.view_mosaics_image_not_found, Toast.LENGTH_SHORT);
            this.activity.toast.setGravity(Gravity.CENTER,0,0);
            this.activity.toast.show();
        }

        return true;

    }

}
