package com.solbedex.zabaphotomosaiclite;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

//
// Holds the information of a row of the Folders list view
//
class FolderRowHolder
{
	final FolderListAdapter adapter;
	TextView titleView;
	TextView countView;
	ImageView thumbnail;
	CheckBox checkBox;

	FolderRowHolder (FolderListAdapter adapter)
	{
		this.adapter = adapter;
	}
}
