package com.solbedex.zabaphotomosaiclite;

import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

class SettingItemClickListener implements AdapterView.OnItemClickListener
{
	final AdvancedSettingActivity activity;

	SettingItemClickListener (AdvancedSettingActivity outer)
	{
		activity = outer;
	}

	@Override
	public void onItemClick (AdapterView l, View v, int position, long id)
	{
		switch (position)
		{
			case 4:
				activity.globals.mosaicSettings.quality = 1;
				activity.inputMethodManager.hideSoftInputFromWindow (activity.getCurrentFocus().getWindowToken(), 0);
				break;
			case 5:
				activity.globals.mosaicSettings.quality = 2;
				activity.inputMethodManager.hideSoftInputFromWindow (activity.getCurrentFocus().getWindowToken(), 0);
				break;
			case 6:
				activity.globals.mosaicSettings.quality = 3;
				activity.inputMethodManager.hideSoftInputFromWindow (activity.getCurrentFocus().getWindowToken(), 0);
				if (!activity.globals.mosaicSettings.highPurchased)
				{
					// Alert the user that the High quality requires a Full Version purchase
					activity.toast = Toast.makeText (activity.getApplicationContext (),
							R.string.full_version_only, Toast.LENGTH_LONG);
					activity.toast.setGravity (Gravity.CENTER, 0, 0);
					activity.toast.show ();
				}
				break;
			case 7:
				activity.globals.mosaicSettings.quality = 4;
				if (activity.globals.mosaicSettings.sourceType == 2)
				{
					// Micro thumbnails not allowed with Very High: switch to Mini
					activity.globals.mosaicSettings.sourceType = 3;
				}
				activity.inputMethodManager.showSoftInput (activity.getCurrentFocus(), 0);
				if (!activity.globals.mosaicSettings.veryHighPurchased)
				{
					// Alert the user that the Very High quality requires a Full Version purchase
					activity.toast = Toast.makeText (activity.getApplicationContext (),
						R.string.full_version_only, Toast.LENGTH_LONG);
					activity.toast.setGravity (Gravity.CENTER, 0, 0);
					activity.toast.show ();
				}
				break;
			case 11:
				activity.globals.mosaicsFolder = activity.globals.defaultMosaicsFolder;
				activity.inputMethodManager.hideSoftInputFromWindow (activity.getCurrentFocus().getWindowToken(), 0);
				break;
			case 12:
				// Checks the external storage each time the option is selected
				if (activity.globals.ensureMosaicFolders ())
				{
					activity.globals.mosaicsFolder = activity.globals.mosaicsFolderInSdCard;
				} else
				{
					// Alert the user that the external folder is not available
					activity.toast = Toast.makeText (activity.getApplicationContext (),
									R.string.settings_list_extsd_not_found, Toast.LENGTH_SHORT);
					activity.toast.setGravity (Gravity.CENTER, 0, 0);
					activity.toast.show ();
				}
				activity.inputMethodManager.hideSoftInputFromWindow (activity.getCurrentFocus().getWindowToken(), 0);
				break;
			case 14:
				activity.globals.mosaicSettings.sourceType = 1;
				activity.inputMethodManager.hideSoftInputFromWindow (activity.getCurrentFocus().getWindowToken(), 0);
				// Inform the user about the Manual thumbnail mode
				activity.toast = Toast.makeText (activity.getApplicationContext (),
					R.string.advanced_setting_manual_thumb, Toast.LENGTH_SHORT);
				activity.toast.setGravity (Gravity.CENTER, 0, 0);
				activity.toast.show ();
				break;
			case 15:
				// Avoid micro thumbnails if Very High quality
				if (activity.globals.mosaicSettings.quality != 4)
				{
					activity.globals.mosaicSettings.sourceType = 2;
					activity.inputMethodManager.hideSoftInputFromWindow (activity.getCurrentFocus().getWindowToken(), 0);
					// Inform the user about the Micro thumbnail mode
					activity.toast = Toast.makeText (activity.getApplicationContext (),
									R.string.advanced_setting_micro_thumb, Toast.LENGTH_SHORT);
					activity.toast.setGravity (Gravity.CENTER, 0, 0);
					activity.toast.show ();
				}
				break;
			case 16:
				activity.globals.mosaicSettings.sourceType = 3;
				activity.inputMethodManager.hideSoftInputFromWindow (activity.getCurrentFocus().getWindowToken(), 0);
				// Inform the user about the Mini thumbnail mode
				activity.toast = Toast.makeText (activity.getApplicationContext (),
					R.string.advanced_setting_mini_thumb, Toast.LENGTH_SHORT);
				activity.toast.setGravity (Gravity.CENTER, 0, 0);
				activity.toast.show ();
				break;
			case 1:
				activity.globals.mosaicSettings.type = 1;
				activity.inputMethodManager.hideSoftInputFromWindow (activity.getCurrentFocus().getWindowToken(), 0);
				// Inform the user about the photographic mode
				activity.toast = Toast.makeText (activity.getApplicationContext (),
					R.string.advanced_setting_photographic, Toast.LENGTH_SHORT);
				activity.toast.setGravity (Gravity.CENTER, 0, 0);
				activity.toast.show ();
				break;
			case 2:
				activity.globals.mosaicSettings.type = 2;
				activity.inputMethodManager.hideSoftInputFromWindow (activity.getCurrentFocus().getWindowToken(), 0);
				// Inform the user about the print mode
				activity.toast = Toast.makeText (activity.getApplicationContext (),
					R.string.advanced_setting_print, Toast.LENGTH_SHORT);
				activity.toast.setGravity (Gravity.CENTER, 0, 0);
				activity.toast.show ();
				break;
		}

		// Updates the list according to the changes
		activity.settingsAdapter.notifyDataSetChanged ();
	}
		
}
