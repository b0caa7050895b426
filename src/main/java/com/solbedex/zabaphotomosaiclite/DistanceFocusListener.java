/*
 * Checks a number typed into a settings field when the field loses focus, and stores it as maxUses
 * in the shared mosaic settings held by the adapter. Out-of-range or non-numeric input leaves the
 * setting unchanged and shows a short centred toast instead.
 */
package com.solbedex.zabaphotomosaiclite;

import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

class DistanceFocusListener implements View.OnFocusChangeListener{

    final MosaicSettingsAdapter holder;

    DistanceFocusListener(MosaicSettingsAdapter holder){

        this.holder = holder;

    }

    public void onFocusChange(View vw, boolean hasFocus){
        if(!hasFocus){
            try{

                // Empty or non-integer text throws here, and so does a view that is not an
                // EditText; the catch below reports any of these as a numeric-input error.
                int number = Integer.parseInt(((EditText)vw).getText().toString());
                // Accepts 1 to 100000.
                if((number > 0) && (number <= 100000)) {
                    this.holder.globals.mosaicSettings.maxUses = number;
                }
                else{
                    Toast toast = Toast.makeText(this.holder.activity.getApplicationContext(), R.string.settings_error_thumbnails_distance, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
            catch(Exception e){
                Toast toast = Toast.makeText(this.holder.activity.getApplicationContext(), R.string.settings_error_numeric_input, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }

        }
    }

}
