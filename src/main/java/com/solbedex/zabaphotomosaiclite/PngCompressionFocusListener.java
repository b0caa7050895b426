/*
 * When its EditText loses focus, parses the typed PNG compression level and stores it in the
 * shared mosaic settings as encodeOption if it lies between 0 and 9 inclusive. An out-of-range
 * number or text that is not an integer only shows a centred toast, leaving the earlier value in
 * place.
 */
package com.solbedex.zabaphotomosaiclite;

import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

//
// Sets the PNG compression level @ Focus change
//
class PngCompressionFocusListener implements View.OnFocusChangeListener
{
	final MosaicSettingsAdapter owner;

	PngCompressionFocusListener (MosaicSettingsAdapter outer)
	{
		owner = outer;
	}

	@Override
	public void onFocusChange (final View v, final boolean hasFocus)
	{
		// Activated only at loss focus (focus=false)
		if (!hasFocus)
		{
			try
			{
				String text = ((EditText) v).getText ().toString ();
				int newValue = Integer.parseInt (text);
				// For example 0 and 9 are stored, while -1 or 10 shows the range error.
				if (newValue >= 0 && newValue <= 9)
				{
					owner.globals.mosaicSettings.encodeOption = newValue;
				} else
				{
					Toast toast = Toast.makeText (owner.activity.getApplicationContext (),
									R.string.settings_error_png_compression, Toast.LENGTH_SHORT);
					toast.setGravity (Gravity.CENTER, 0, 0);
					toast.show ();
				}
			}
			catch (Exception e)
			{
				Toast toast = Toast.makeText (owner.activity.getApplicationContext (),
								R.string.settings_error_numeric_input, Toast.LENGTH_SHORT);
				toast.setGravity (Gravity.CENTER, 0, 0);
				toast.show ();
			}
		}
	}

}
