/*
 * Binds FolderItem entries to rows of the folders list, each row showing a thumbnail, the folder
 * name, a photo count and a selection check box. The constructor starts a ThumbnailLoader on its
 * own thread over the same list, and getView asks that loader for each row's bitmap by position.
 * Rows are recycled through a FolderRowHolder kept as the view tag, so findViewById runs only when
 * a row is first inflated.
 */
package com.solbedex.zabaphotomosaiclite;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

//
// Handles the Folders list view
//
public class FolderListAdapter extends ArrayAdapter
{
    public Activity activity;
    public ThumbnailLoader loader;
    private ArrayList items;
    public Thread loaderThread;

    public FolderListAdapter (Activity activity, int textViewResourceId, ArrayList objects)
    {
        super (activity.getApplicationContext (), textViewResourceId, objects);
        this.activity = activity;
        // The same list object is passed to the loader, so the positions getView uses match the
        // ones the loader works on.
        this.items = objects;

        // Start the thread that fetches the thumbnails
        loader = new ThumbnailLoader(activity, items);
        loaderThread = new Thread(loader);
        loaderThread.setPriority(Thread.NORM_PRIORITY);
        loaderThread.start();
    }

    @Override
    public View getView (int position, View convertView, ViewGroup parent)
    {
        View v = convertView;
        FolderRowHolder holder;

        if (v == null)
        {
            LayoutInflater vi = (LayoutInflater)
                            (activity.getApplicationContext ().getSystemService (Context.LAYOUT_INFLATER_SERVICE));
            v = vi.inflate (R.layout.folders_for_database_list_row, null);

            holder = new FolderRowHolder (this);
            holder.thumbnail = (ImageView) v.findViewById (R.id.imageView1);
            holder.titleView = (TextView) v.findViewById (R.id.textView1);
            holder.countView = (TextView) v.findViewById (R.id.textView2);
            holder.checkBox = (CheckBox) v.findViewById (R.id.checkBox1);
            v.setTag (holder);
        }
        else
        {
            holder = (FolderRowHolder) v.getTag();
        }

        final FolderItem item = (FolderItem) items.get (position);
        holder.thumbnail.setImageBitmap (loader.getThumbnail (position));

        holder.titleView.setText (item.getName ());
        // Each view is tagged with its FolderItem, so handlers on these views can get the item
        // without a position.
        holder.titleView.setTag (item);

        // The count text is the resource string, a space, then the number: 12 photos give the
        // label followed by " 12".
        String title = activity.getResources ().getString (R.string.select_folders_num_photos)
                + " " + Integer.toString (item.getPhotoCount ());
        holder.countView.setText (title);
        holder.countView.setTag (item);

        // Set on every bind, because a recycled row still shows the previous item's check state.
        holder.checkBox.setChecked (item.isSelected ());
        holder.checkBox.setTag (item);

        return v;
    }
}
