/*
 * Opens the clicked mosaic in another app. The click position indexes the list of paths the
 * activity's image loader has read so far, and the file is sent as an ACTION_VIEW intent with an
 * image MIME type. A position with no path, or no app able to view images, gets a centred toast
 * instead.
 */
package com.solbedex.zabaphotomosaiclite;

import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import java.io.File;

class ViewMosaicsItemClickListener implements AdapterView.OnItemClickListener {

    final ViewMosaicsActivity activity;

    ViewMosaicsItemClickListener(ViewMosaicsActivity activity){
        this.activity = activity;
    }

    public void onItemClick(AdapterView<?> list, View v, int position, long id){

        // paths only grows as images load, so a cell past its end has no file yet and gets the
        // not-found toast.
        if(position < this.activity.loader.paths.size()) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(new File((String) this.activity.loader.paths.get(position))), "image/*");
            // Checks first that some activity can handle the intent, since startActivity throws
            // when none can.
            if (this.activity.getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
                this.activity.startActivity(intent);
            } else {
                this.activity.toast = Toast.makeText(this.activity.getApplicationContext(), R.string.problem_intent, Toast.LENGTH_SHORT);
                this.activity.toast.setGravity(Gravity.CENTER, 0, 0);
                this.activity.toast.show();
            }
        }
        else{
            this.activity.toast = Toast.makeText(this.activity.getApplicationContext(), R.string.view_mosaics_image_not_found, Toast.LENGTH_SHORT);
            this.activity.toast.setGravity(Gravity.CENTER,0,0);
            this.activity.toast.show();
        }

    }

}
