/*
 * Callback that updates the purchase flag, stored key and quality in the shared mosaic settings
 * for the tier in the activity's selection: 1 picks High with quality 3, any other value Very High
 * with quality 4. When result.d() is true, code 7 from result.a() marks the tier as bought; any
 * other code clears it and shows a toast. Otherwise the activity queries purchases again if
 * purchase.b() is one of the two tier ids. The settings list is refreshed in every case.
 */
package com.solbedex.zabaphotomosaiclite;

import android.view.Gravity;
import android.widget.Toast;

//
// Purchase result from Billing helper
//
class PurchaseQueryListener implements com.app.billing.util.InventoryListener
{
	final AdvancedSettingActivity activity;

	PurchaseQueryListener (AdvancedSettingActivity outer)
	{

		activity = outer;
	}

	@Override
	public void a (com.a.a.a.p result, com.a.a.a.r purchase)
	{
		if (result.d ())
		{
			switch (result.a ())
			{
				case 7:
					// The item was already purchased
					if (activity.selection == 1)
					{
						activity.globals.mosaicSettings.highPurchased = true;
						// buildKey gets 1 for the High tier and 2 for the Very High tier, matching
						// the selection.
						activity.globals.mosaicSettings.inAppHighKey = activity.globals.buildKey (1);
						activity.globals.mosaicSettings.quality = 3;
					} else
					{
						activity.globals.mosaicSettings.veryHighPurchased = true;
						activity.globals.mosaicSettings.inAppVeryHighKey = activity.globals.buildKey (2);
						activity.globals.mosaicSettings.quality = 4;
					}
					break;
				default:
					if (activity.selection == 1)
					{
						activity.globals.mosaicSettings.highPurchased = false;
						// Clearing the flag also blanks the stored key, so the two stay in step.
						activity.globals.mosaicSettings.inAppHighKey = "";
					} else
					{
						activity.globals.mosaicSettings.veryHighPurchased = false;
						activity.globals.mosaicSettings.inAppVeryHighKey = "";
					}
					// Show that the quality level was not selected
					activity.toast = Toast.makeText (activity.getApplicationContext (),
							R.string.advanced_setting_in_app_problem, Toast.LENGTH_SHORT);
					activity.toast.setGravity (Gravity.CENTER, 0, 0);
					activity.toast.show ();
					break;
			}
		} else
		{
			// Any other id leaves the settings as they were before the list refresh.
			if (purchase.b ().equals ("solbedex.zabaphotomosaiclite.high") ||
							purchase.b ().equals ("solbedex.zabaphotomosaiclite.very_high"))
			{
				// Query the purchases
				activity.queryPurchases ();
			}
		}

		activity.settingsAdapter.notifyDataSetChanged ();
	}
}
