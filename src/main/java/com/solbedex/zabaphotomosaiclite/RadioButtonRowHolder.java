/*
 * Holds the radio button and the extra button of one settings row, together with the adapter that
 * created it.
 */
package com.solbedex.zabaphotomosaiclite;

import android.widget.Button;
import android.widget.RadioButton;

//
// Radio button item with accompanied button
//
class RadioButtonRowHolder
{
	final MosaicSettingsAdapter owner;

	RadioButtonRowHolder (MosaicSettingsAdapter outer)
	{
		owner = outer;
	}

	RadioButton radioButton;
	Button button;

}
