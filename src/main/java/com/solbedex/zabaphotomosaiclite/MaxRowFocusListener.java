/*
 * Checks a number typed into a settings field when the field loses focus, and stores it as both
 * gridWidth and gridHeight of the shared mosaic settings, so the grid stays square. Out-of-range
 * input shows a row-limit toast and non-numeric input shows a numeric-input toast, both centred;
 * neither changes the settings.
 */
package com.solbedex.zabaphotomosaiclite;

import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

class MaxRowFocusListener implements View.OnFocusChangeListener{

    final MosaicSettingsAdapter holder;

    MaxRowFocusListener(MosaicSettingsAdapter holder){

        this.holder = holder;

    }

    public void onFocusChange(View vw, boolean hasFocus){
        if(!hasFocus){
            try{

                // Any exception here, such as from empty or non-integer text, goes to the catch
                // and its numeric-input toast.
                int number = Integer.parseInt(((EditText)vw).getText().toString());
                // Accepts 1 to 1000. gridHeight is updated together with gridWidth.
                if((number > 0) && (number <= 1000)) {
                    this.holder.globals.mosaicSettings.gridWidth = number;
                    this.holder.globals.mosaicSettings.gridHeight = this.holder.globals.mosaicSettings.gridWidth;
                }
                else{
                    Toast toast = Toast.makeText(this.holder.activity.getApplicationContext(), R.string.settings_error_max_thumbnails_row, Toast.LENGTH_SHORT);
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
