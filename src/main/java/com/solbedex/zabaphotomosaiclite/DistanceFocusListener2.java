/*
 * Checks the thumbnail distance typed into an EditText when the field loses focus, and stores it
 * in the shared mosaic settings as proximityRadius. A value outside 1 to the larger of gridWidth
 * and tileWidth, or text that does not parse as an integer, only raises a centred toast and leaves
 * the setting as it was.
 */
package com.solbedex.zabaphotomosaiclite;

import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

//
// Sets the distance between pairs of thumbnails @ Focus change
//
class DistanceFocusListener2 implements View.OnFocusChangeListener
{
	final MosaicSettingsAdapter owner;

	DistanceFocusListener2 (MosaicSettingsAdapter outer)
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
				// Example: with gridWidth 40 and tileWidth 25 the limit is 40, so 40 is stored
				// while 0 or 41 shows the distance error.
				if (newValue > 0 && newValue <= Math.max (owner.globals.mosaicSettings.gridWidth,
								owner.globals.mosaicSettings.tileWidth))
				{
					owner.globals.mosaicSettings.proximityRadius = newValue;
				} else
				{
					Toast toast = Toast.makeText (owner.activity.getApplicationContext (),
									R.string.settings_error_dist_thumbnails, Toast.LENGTH_SHORT);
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
