/*
 * Starts the in-app purchase of the very-high-quality item when a view is clicked, using the
 * billing helper of the AdvancedSettingActivity that owns the adapter. Any exception from starting
 * the purchase is shown as a centred toast.
 */
package com.solbedex.zabaphotomosaiclite;

import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

class VeryHighQualityClickListener implements View.OnClickListener{

    final MosaicSettingsAdapter holder;

    VeryHighQualityClickListener(MosaicSettingsAdapter holder){

        this.holder = holder;

    }

    public void onClick(View v) {
        // Buy Very High Quality to continue
        ((AdvancedSettingActivity)this.holder.activity).selection = 2;

        // selection is already 2 before this call, and it stays 2 even if the call throws.
        try {
            ((AdvancedSettingActivity)this.holder.activity).billingHelper.purchaseItem(this.holder.activity,
                    "solbedex.zabaphotomosaiclite.very_high", 2, ((AdvancedSettingActivity)this.holder.activity).inventoryListener, "");
        } catch (Exception e) {
            Toast toast = Toast.makeText(this.holder.activity.getApplicationContext(), R.string.advanced_setting_in_app_problem, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }

    }

}
