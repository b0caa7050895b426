/*
 * Checks a number typed into a settings field when the field loses focus, and stores it as a
 * brightness factor from 0 to 1 in the shared mosaic settings. Out-of-range or non-numeric input
 * leaves the factor unchanged and shows a centred toast.
 */
package com.solbedex.zabaphotomosaiclite;

import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

class PercentFocusListener implements View.OnFocusChangeListener{

    final MosaicSettingsAdapter holder;

    PercentFocusListener(MosaicSettingsAdapter holder){

        this.holder = holder;

    }

    public void onFocusChange(View vw, boolean hasFocus){
        if(!hasFocus){
            try{

                int number = Integer.parseInt(((EditText)vw).getText().toString());
                // Unlike the other fields, 0 is accepted here.
                if((number >= 0) && (number <= 100)) {
                    // The cast comes before the division so the result is not cut to an integer.
                    // For example, 75 gives 0.75 and 100 gives 1.0.
                    this.holder.globals.mosaicSettings.brightnessFactor = ((float)number)/100;
                }
                else{
                    Toast toast = Toast.makeText(this.holder.activity.getApplicationContext(), R.string.settings_error_percent, Toast.LENGTH_SHORT);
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
