/*
 * Toggles the selected state of the clicked folder item and makes the list redraw through the
 * activity's adapter. It then reports the new state and the item's photo count to the activity.
 */
package com.solbedex.zabaphotomosaiclite;

import android.view.View;
import android.widget.AdapterView;

class SelectPhotoItemClickListener implements AdapterView.OnItemClickListener {

    final SelectPhotosActivity activity;

    SelectPhotoItemClickListener(SelectPhotosActivity activity){
        this.activity = activity;
    }

    public void onItemClick(AdapterView<?> list, View v, int position, long id){
        FolderItem item = (FolderItem)list.getItemAtPosition(position);
        item.setSelected(!item.isSelected());
        this.activity.adapter.notifyDataSetChanged();
        // Called after the toggle, so the activity receives the new state.
        this.activity.updateSelection(item.isSelected(), item.getPhotoCount());
    }

}
