package com.solbedex.zabaphotomosaiclite;

import android.widget.TextView;

//
// Row item based on TextView
//
class TextRowHolder
{
	final MosaicSettingsAdapter owner;

	TextRowHolder (MosaicSettingsAdapter outer)
	{
		owner = outer;
	}

	TextView label;
}
