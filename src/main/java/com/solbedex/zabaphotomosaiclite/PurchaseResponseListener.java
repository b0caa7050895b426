/*
 * Callback that, when result.c() is true, records the purchase for the tier in the activity's
 * selection. A selection of 1 sets the High flag, its key from buildKey(1) and quality 3, while
 * any other value sets the Very High flag, buildKey(2) and quality 4. The settings list is then
 * refreshed. Otherwise it only shows a centred in-app problem toast and leaves the settings and
 * list unchanged.
 */
package com.solbedex.zabaphotomosaiclite;

import android.view.Gravity;
import android.widget.Toast;

//
// Response from the Billing helper
//
class PurchaseResponseListener implements com.app.billing.util.ConsumeListener
{
	final AdvancedSettingActivity activity;

	PurchaseResponseListener (AdvancedSettingActivity outer)
	{
		activity = outer;
	}

	@Override
	public void a (com.a.a.a.r purchase, com.a.a.a.p result)
	{
		if (result.c ())
		{
			// Saves the information about the purchase
			if (activity.selection == 1)
			{
				activity.globals.mosaicSettings.highPurchased = true;
				activity.globals.mosaicSettings.inAppHighKey = activity.globals.buildKey (1);
				activity.globals.mosaicSettings.quality = 3;
			}
			else
			{
				activity.globals.mosaicSettings.veryHighPurchased = true;
				activity.globals.mosaicSettings.inAppVeryHighKey = activity.globals.buildKey (2);
				activity.globals.mosaicSettings.quality = 4;
			}
			activity.settingsAdapter.notifyDataSetChanged ();
		}
		else
		{
			// Show that the quality level was not selected
			activity.toast = Toast.makeText (activity.getApplicationContext (),
					R.string.advanced_setting_in_app_problem, Toast.LENGTH_SHORT);
			activity.toast.setGravity (Gravity.CENTER, 0, 0);
			activity.toast.show ();
		}
	}
}
