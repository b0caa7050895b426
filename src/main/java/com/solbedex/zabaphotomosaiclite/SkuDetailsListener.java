/*
 * Callback for a billing helper query. When result.d() is true it only shows a centred in-app
 * problem toast. Otherwise it takes from the returned object the entry for the tier in the
 * activity's selection, the high id for 1 and the very_high id for any other value. It passes that
 * entry with the activity's consumeListener to billingHelper.a.
 */
package com.solbedex.zabaphotomosaiclite;

import android.view.Gravity;
import android.widget.Toast;

//
// Purchase details query from Billing helper
//
class SkuDetailsListener implements com.app.billing.util.PurchaseListener
{
	final AdvancedSettingActivity activity;
	
	SkuDetailsListener (AdvancedSettingActivity outer)
	{

		activity = outer;
	}
	
	@Override
	public void a (com.a.a.a.p result, com.a.a.a.q purchase)
	{
		if (result.d ())
		{
			// Show that the quality level was not selected
			activity.toast = Toast.makeText (activity.getApplicationContext (),
					R.string.advanced_setting_in_app_problem, Toast.LENGTH_SHORT);
			activity.toast.setGravity (Gravity.CENTER, 0, 0);
			activity.toast.show ();
		}
		else
		{
			if (activity.selection == 1)
			{
				activity.billingHelper.a (purchase.a ("solbedex.zabaphotomosaiclite.high"),
							activity.consumeListener);
			}
			else
			{
				activity.billingHelper.a (purchase.a ("solbedex.zabaphotomosaiclite.very_high"),
							activity.consumeListener);				
			}
		}
	}

}
