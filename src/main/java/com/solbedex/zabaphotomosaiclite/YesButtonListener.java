package com.solbedex.zabaphotomosaiclite;

import android.content.DialogInterface;
import android.content.Intent;

import java.io.File;

/**
 * Delete the mosaic image file and reload the list of mosaics if the user selects to delete a mosaic.
 */
class YesButtonListener implements DialogInterface.OnClickListener{

    final ViewMosaicsItemLongClickListener owner;

    YesButtonListener(ViewMosaicsItemLongClickListener owner){
        this.owner = owner;
    }

    public void onClick(DialogInterface iface, int ind){

        // Delete the photo
        File file = new File((String)this.owner.activity.loader.paths.get(this.owner.activity.selectedIndex));
        // A file is deleted only when it lies inside the default mosaics folder or, if that folder
        // can be ensured, the SD card mosaics folder.
        if(GlobalVariables.hasFile(file, this.owner.activity.globals.defaultMosaicsFolder)){
            file.delete();
        }
        else if(this.owner.activity.globals.ensureMosaicFolders() == true){
            if(GlobalVariables.hasFile(file, this.owner.activity.globals.mosaicsFolderInSdCard)){
                file.delete();
            }
        }

        // Refresh the loader
        Intent intent = new Intent(this.owner.activity.activity, ViewMosaicsActivity.class);
        this.owner.activity.activity.startActivity(intent);
        this.owner.activity.finish();

    }
}
