/*
 * Holds the input field and label of one settings row, plus the adapter that created it.
 */
package com.solbedex.zabaphotomosaiclite;

import android.widget.EditText;
import android.widget.TextView;

//
// Row item based on EditText
//
class EditRowHolder
{
	final MosaicSettingsAdapter owner;

	EditRowHolder (MosaicSettingsAdapter outer)
	{
		owner = outer;
	}

	EditText input;
	TextView label;
}
