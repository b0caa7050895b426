package com.solbedex.zabaphotomosaiclite;

import android.content.DialogInterface;

/**
 * Do nothing if the user selects not to delete a mosaic.
 */
class NoButtonListener implements DialogInterface.OnClickListener {

    final ViewMosaicsItemLongClickListener owner;

    NoButtonListener(ViewMosaicsItemLongClickListener owner){
        this.owner = owner;
    }

    /**
     * Dismissing the dialog is enough. Nothing has been changed at this point.
     */
    public void onClick(DialogInterface iface, int ind){
        // Nothing
    }

}
