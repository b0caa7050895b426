/*
 * Holds the radio button of one settings row and the adapter that created it.
 */
package com.solbedex.zabaphotomosaiclite;

import android.widget.RadioButton;

//
// Radio button item
//
class RadioHolder
{
	final MosaicSettingsAdapter owner;

	RadioHolder (MosaicSettingsAdapter outer)
	{
		owner = outer;
	}

	RadioButton radioButton;

}
