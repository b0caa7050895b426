/*
 * Checks a number typed into a settings field when the field loses focus, and stores it as the
 * tile width in the shared mosaic settings, with the height derived from it. Out-of-range input
 * shows a width-limit toast and non-numeric input a numeric-input toast; neither changes the
 * settings.
 */
package com.solbedex.zabaphotomosaiclite;

import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

class MaxWidthFocusListener implements View.OnFocusChangeListener{

    final MosaicSettingsAdapter holder;

    MaxWidthFocusListener(MosaicSettingsAdapter holder){

        this.holder = holder;

    }

    public void onFocusChange(View vw, boolean hasFocus){
        if(!hasFocus){
            try{

                int number = Integer.parseInt(((EditText)vw).getText().toString());
                // Accepts 1 to 400.
                if((number > 0) && (number <= 400)) {
                    this.holder.globals.mosaicSettings.tileWidth = number;
                    // tileHeight keeps a 4:3 ratio with integer division. For example, width 100
                    // gives height 75, width 10 gives 7, and width 1 gives 0.
                    this.holder.globals.mosaicSettings.tileHeight = this.holder.globals.mosaicSettings.tileWidth * 3 / 4;
                }
                else{
                    Toast toast = Toast.makeText(this.holder.activity.getApplicationContext(), R.string.settings_error_max_thumbnails_width, Toast.LENGTH_SHORT);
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
