/*
 * Builds the 21-row settings list from the shared mosaic settings in GlobalVariables. Each getView
 * call first drops a recycled view whose holder type cannot serve the position. It then either
 * inflates the row's layout and tags it with a fresh holder, or reuses the tagged holder, and
 * finally fills that holder from the current settings. Rows take four shapes: section titles,
 * radio rows, radio rows with a purchase button, and labelled number fields whose edits go to
 * per-row focus listeners. Listeners created here are handed this adapter.
 */
package com.solbedex.zabaphotomosaiclite;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

public class MosaicSettingsAdapter extends BaseAdapter {

	/**
	 * Created from the activity in the constructor and used for every row layout.
	 */
	public LayoutInflater inflater = null;	
	public Activity activity;
	/**
	 * Application-wide state read on each bind: purchase flags, quality, source type, numeric
	 * options and the mosaics folders.
	 */
	GlobalVariables globals;
	private int itemCount;

	/**
	 * Expects the activity's Application to be GlobalVariables; otherwise the cast throws
	 * ClassCastException.
	 */
	public MosaicSettingsAdapter(Activity context) {
		this.globals = (GlobalVariables) context.getApplication();
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.activity = context;
		// Fixed at 21 to match positions 0 to 20, which the inflate and setup switches in getView
		// cover; changing it means adding cases there.
		this.itemCount = 21;
	}
	
	/**
	 * Returns the position as text, e.g. 5 gives "5"; rows carry no separate data object.
	 */
	public String itemText(int position) {
		return Integer.toString(position);
	}

	@Override
	public int getCount() {
		return itemCount;
	}

	@Override
	public Object getItem(int position) {
		return itemText(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids equal positions because the list is fixed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// view starts as the recycled view. convertView may be cleared below, and view keeps the
		// old view until the inflate branch replaces it.
		View view = convertView;		
		// A fresh holder of each kind is made on every call; only the one matching the row gets
		// filled, and the rest stay empty.
		TextRowHolder textHolder = new TextRowHolder(this);
		RadioHolder radioHolder = new RadioHolder(this);
		RadioButtonRowHolder radioButtonRowHolder = new RadioButtonRowHolder(this);
		EditRowHolder editHolder = new EditRowHolder(this);

		// A recycled view is kept only if its holder type fits the row. Title holders serve 0, 3,
		// 10 and 13; radio holders serve 1, 2, 4, 5, 11, 12 and 14 to 16; edit holders serve 8, 9
		// and 17 to 20. Any other pairing clears convertView so a new layout is inflated.
		if (convertView != null) {
			if (convertView.getTag() instanceof TextRowHolder) {
				switch (position) {
				case 1:
				case 2:
				case 4:
				case 5:
				case 6:
				case 7:
				case 8:
				case 9:
				case 11:
				case 12:
				case 14:
				case 15:
				case 16:
				case 17:
				case 18:
				case 19:
				case 20:
					convertView = null;
				}
			} else if (convertView.getTag() instanceof RadioHolder) {
				switch (position) {
				case 0:				
				case 3:				
				// Rows 6 and 7 are never reused, even with a radio holder, because their layout
				// depends on the purchase flags checked at inflate time.
				case 6:
				case 7:
				case 8:
				case 9:
				case 10:
				case 13:
				case 17:
				case 18:
				case 19:
				case 20:
					convertView = null;
				}
			} else if (convertView.getTag() instanceof RadioButtonRowHolder) {
				// Purchase-button rows are never reused, so rows 6 and 7 always get a fresh layout
				// chosen by the current flags.
				convertView = null;
			} else if (convertView.getTag() instanceof EditRowHolder) {
				switch (position) {
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
				case 10:
				case 11:
				case 12:
				case 13:
				case 14:
				case 15:
				case 16:
					convertView = null;
				}
			}
		}
		
		// Inflates the row's layout and tags it with the matching holder so a later call can reuse
		// it; view is reassigned for every position, so the old recycled view is dropped.
		if (convertView == null) {
			switch (position) {
			case 0:
				view = inflater.inflate(R.layout.settings_title_list, null);
				textHolder.label = (TextView) view.findViewById(R.id.settings_list_title);			
				view.setTag(textHolder);
				break;
			case 1:
			case 2:
				view = inflater.inflate(R.layout.settings_radio_button, null);
				radioHolder.radioButton = (RadioButton) view.findViewById(R.id.radioButton1);			
				view.setTag(radioHolder);
				break;
			case 3:
				view = inflater.inflate(R.layout.settings_title_list, null);
				textHolder.label = (TextView) view.findViewById(R.id.settings_list_title);			
				view.setTag(textHolder);
				break;
			case 4:
			case 5:
				view = inflater.inflate(R.layout.settings_radio_button, null);
				radioHolder.radioButton = (RadioButton) view.findViewById(R.id.radioButton1);			
				view.setTag(radioHolder);
				break;
			case 6:
				// Without the purchase, row 6 uses the in-app layout whose button gets
				// HighQualityClickListener; its radio and button sit in a RadioButtonRowHolder
				// instead of a RadioHolder.
				if (globals.mosaicSettings.highPurchased) {
					view = inflater.inflate(R.layout.settings_radio_button, null);
					radioHolder.radioButton = (RadioButton) view.findViewById(R.id.radioButton1);			
					view.setTag(radioHolder);
				} else {
					view = inflater.inflate(R.layout.settings_radio_button_in_app, null);
					radioButtonRowHolder.radioButton = (RadioButton) view.findViewById(R.id.radioButton1);			
					radioButtonRowHolder.button = (Button) view.findViewById(R.id.buttonInApp);
					radioButtonRowHolder.button.setOnClickListener(new HighQualityClickListener(this));
					view.setTag(radioButtonRowHolder);					
				}				
				break;
			case 7:
				// Same split as row 6, with VeryHighQualityClickListener on the button.
				if (globals.mosaicSettings.veryHighPurchased) {
					view = inflater.inflate(R.layout.settings_radio_button, null);
					radioHolder.radioButton = (RadioButton) view.findViewById(R.id.radioButton1);			
					view.setTag(radioHolder);			
				} else {
					view = inflater.inflate(R.layout.settings_radio_button_in_app, null);
					radioButtonRowHolder.radioButton = (RadioButton) view.findViewById(R.id.radioButton1);			
					radioButtonRowHolder.button = (Button) view.findViewById(R.id.buttonInApp);
					radioButtonRowHolder.button.setOnClickListener(new VeryHighQualityClickListener(this));
					view.setTag(radioButtonRowHolder);
				}
				break;
			case 8:
			case 9:
				// Edit rows pair a label with an EditText; rows 8, 9 and 17 to 20 share this
				// layout.
				view = inflater.inflate(R.layout.settings_text_edit, null);
				editHolder.label = (TextView) view.findViewById(R.id.textView1);			
				editHolder.input = (EditText) view.findViewById(R.id.editText1);			
				view.setTag(editHolder);			
				break;
			case 10:
				view = inflater.inflate(R.layout.settings_title_list, null);
				textHolder.label = (TextView) view.findViewById(R.id.settings_list_title);			
				view.setTag(textHolder);
				break;
			case 11:
			case 12:
				view = inflater.inflate(R.layout.settings_radio_button, null);
				radioHolder.radioButton = (RadioButton) view.findViewById(R.id.radioButton1);			
				view.setTag(radioHolder);
				break;
			case 13:
				view = inflater.inflate(R.layout.settings_title_list, null);
				textHolder.label = (TextView) view.findViewById(R.id.settings_list_title);			
				view.setTag(textHolder);
				break;
			case 14:
			case 15:
			case 16:
				view = inflater.inflate(R.layout.settings_radio_button, null);
				radioHolder.radioButton = (RadioButton) view.findViewById(R.id.radioButton1);			
				view.setTag(radioHolder);
				break;
			case 17:
			case 18:
			case 19:
			case 20:
				view = inflater.inflate(R.layout.settings_text_edit, null);
				editHolder.label = (TextView) view.findViewById(R.id.textView1);			
				editHolder.input = (EditText) view.findViewById(R.id.editText1);			
				view.setTag(editHolder);			
				break;								
			}
		} else { // view != null
			// Reuse branch: picks up the holder tagged at inflate time. The type checks above
			// leave only tagged views whose holder matches the row, and rows 6 and 7 never reach
			// here.
			switch (position) {		
			case 0:
			case 3:
			case 10:
			case 13:
				textHolder = (TextRowHolder) view.getTag();
				break;				
			case 1:
			case 2:
			case 4:
			case 5:
			case 11:
			case 12:
			case 14:
			case 15:
			case 16:
				radioHolder = (RadioHolder) view.getTag();
				break;										
			case 8:
				editHolder = (EditRowHolder) view.getTag();
				break;
			case 9:
				editHolder = (EditRowHolder) view.getTag();
				break;				
			case 17:
			case 18:
			case 19:
			case 20:
				editHolder =  (EditRowHolder) view.getTag(); 
				break;
			}
		}

		// Setup		
		switch (position) {
		// Every bind fills the row from the current settings, because reused views still show the
		// last row's text and state.
		case 0: // list mode type
			textHolder.label.setText(activity.getResources().getString(R.string.settings_list_title_type));									
			break;
		case 1: // photo mode
			radioHolder.radioButton.setText(activity.getResources().getString(R.string.settings_list_mode_photo));	
			radioHolder.radioButton.setEnabled(true);
			// Rows 1 and 2 show type values 1 and 2; if type holds neither value, both stay
			// unchecked.
			if (globals.mosaicSettings.type == 1) {
				radioHolder.radioButton.setChecked(true);
			} else {
				radioHolder.radioButton.setChecked(false);				
			}
			break;
		case 2: // print mode
			radioHolder.radioButton.setText(activity.getResources().getString(R.string.settings_list_mode_print));		
			radioHolder.radioButton.setEnabled(true);
			if (globals.mosaicSettings.type == 2) {
				radioHolder.radioButton.setChecked(true);
			} else {
				radioHolder.radioButton.setChecked(false);				
			}
			break;			
		case 3: // quality
			textHolder.label.setText(activity.getResources().getString(R.string.settings_list_title_quality));							
			break;
		case 4: // fast quality
			radioHolder.radioButton.setEnabled(true);
			radioHolder.radioButton.setText(activity.getResources().getString(R.string.settings_list_quality_fast));
			// Rows 4 to 7 map quality values 1 to 4 onto one radio each.
			if (globals.mosaicSettings.quality == 1) {
				radioHolder.radioButton.setChecked(true);				
			} else {
				radioHolder.radioButton.setChecked(false);
			}			
			break;
		case 5: // standard quality
			radioHolder.radioButton.setEnabled(true);
			radioHolder.radioButton.setText(activity.getResources().getString(R.string.settings_list_quality_standard));
			if (globals.mosaicSettings.quality == 2) {
				radioHolder.radioButton.setChecked(true);							
			} else {
				radioHolder.radioButton.setChecked(false);
			}						
			break;
		case 6: // high quality
			// The holder used must match the layout chosen at inflate time, which read the same
			// flag; both branches show the same text and checked state.
			if (globals.mosaicSettings.highPurchased) {
				radioHolder.radioButton.setText(activity.getResources().getString(R.string.settings_list_quality_high));
				radioHolder.radioButton.setEnabled(true);
				if (globals.mosaicSettings.quality == 3) {
					radioHolder.radioButton.setChecked(true);								
				} else {
					radioHolder.radioButton.setChecked(false);				
				}	
			} else {
				radioButtonRowHolder.radioButton.setText(activity.getResources().getString(R.string.settings_list_quality_high));
				radioButtonRowHolder.radioButton.setEnabled(true);
				if (globals.mosaicSettings.quality == 3) {
					radioButtonRowHolder.radioButton.setChecked(true);								
				} else {
					radioButtonRowHolder.radioButton.setChecked(false);				
				}				
			}
			break;			
		case 7: // very high quality
			if (globals.mosaicSettings.veryHighPurchased) {
				radioHolder.radioButton.setText(activity.getResources().getString(R.string.settings_list_quality_very_high));
				radioHolder.radioButton.setEnabled(true);
				if (globals.mosaicSettings.quality == 4) {
					radioHolder.radioButton.setChecked(true);								
				} else {
					radioHolder.radioButton.setChecked(false);				
				}				
			} else {
				radioButtonRowHolder.radioButton.setText(activity.getResources().getString(R.string.settings_list_quality_very_high));
				radioButtonRowHolder.radioButton.setEnabled(true);
				if (globals.mosaicSettings.quality == 4) {
					radioButtonRowHolder.radioButton.setChecked(true);								
				} else {
					radioButtonRowHolder.radioButton.setChecked(false);				
				}				
			}
			break;				
		case 8: // rows/blocks
			editHolder.label.setText(activity.getResources().getString(R.string.settings_list_rows_blocks));
			editHolder.input.setText(Integer.toString(globals.mosaicSettings.gridWidth));
			// Numeric fields in rows 8, 9 and 17 to 20 are editable only at quality 4 and are
			// shown greyed otherwise.
			if (globals.mosaicSettings.quality == 4) {
				editHolder.label.setEnabled(true);
				editHolder.input.setEnabled(true);
			} else {
				editHolder.label.setEnabled(false);
				editHolder.input.setEnabled(false);	
			}						
			// setOnFocusChangeListener replaces any listener left from an earlier bind, so a
			// recycled field reports only to this row's listener.
			editHolder.input.setOnFocusChangeListener(new MaxRowFocusListener(this));
			break;
		case 9: // photo mini width
			editHolder.label.setText(activity.getResources().getString(R.string.settings_list_photo_mini_width));
			editHolder.input.setText(Integer.toString(globals.mosaicSettings.tileWidth));
			if (globals.mosaicSettings.quality == 4) {
				editHolder.label.setEnabled(true);
				editHolder.input.setEnabled(true);
			} else {
				editHolder.label.setEnabled(false);
				editHolder.input.setEnabled(false);			
			}			
			editHolder.input.setOnFocusChangeListener(new MaxWidthFocusListener(this));
			break;		
		case 10: // mosaics folder
			textHolder.label.setText(activity.getResources().getString(R.string.settings_list_title_mosaics_folder));							
			break;
		case 11: // sdcard internal memory
			radioHolder.radioButton.setText(activity.getResources().getString(R.string.settings_list_sd));
			radioHolder.radioButton.setEnabled(true);
			// Folders are compared as absolute path strings; row 11 is checked exactly when
			// mosaicsFolder equals defaultMosaicsFolder.
			if (globals.mosaicsFolder.getAbsolutePath().compareTo(globals.defaultMosaicsFolder.getAbsolutePath()) == 0) {
				radioHolder.radioButton.setChecked(true);								
			} else {
				radioHolder.radioButton.setChecked(false);				
			}			
			break;
		case 12: // sdcard external memory
			radioHolder.radioButton.setText(activity.getResources().getString(R.string.settings_list_extsd));
			radioHolder.radioButton.setEnabled(true);
			// Row 12 is enabled only when ensureMosaicFolders() returns true. It is then checked
			// whenever the current folder is not the default, the opposite of row 11; otherwise it
			// is cleared and disabled.
			if (globals.ensureMosaicFolders()) {
				if (globals.mosaicsFolder.getAbsolutePath().compareTo(globals.defaultMosaicsFolder.getAbsolutePath()) == 0) {
					radioHolder.radioButton.setChecked(false);								
				} else {
					radioHolder.radioButton.setChecked(true);
				}
			} else {
				radioHolder.radioButton.setChecked(false);
				radioHolder.radioButton.setEnabled(false);
			}			
			break;						
		case 13: // Advanced Settings
			textHolder.label.setText(activity.getResources().getString(R.string.settings_list_title_advanced));							
			break;
		case 14: // Thumbnails Manual
			radioHolder.radioButton.setText(activity.getResources().getString(R.string.settings_list_thumbnails_manual));
			radioHolder.radioButton.setEnabled(true);
			// Rows 14 to 16 show sourceType values 1, 2 and 3.
			if (globals.mosaicSettings.sourceType == 1) {
				radioHolder.radioButton.setChecked(true);								
			} else {
				radioHolder.radioButton.setChecked(false);				
			}			
			break;
		case 15: // Thumbnails Android Micro
			radioHolder.radioButton.setText(activity.getResources().getString(R.string.settings_list_thumbnails_micro_android));
			radioHolder.radioButton.setEnabled(true);
			// At quality 4 this row is unchecked and disabled, and a sourceType of 2 is rewritten
			// to 3 in the shared settings. Binding this row therefore changes the setting as well
			// as showing it.
			if (globals.mosaicSettings.quality == 4) {
				radioHolder.radioButton.setChecked(false);				
				radioHolder.radioButton.setEnabled(false);
				if (globals.mosaicSettings.sourceType == 2) {
					globals.mosaicSettings.sourceType = 3;
				}
			} else {
				if (globals.mosaicSettings.sourceType == 2) {
					radioHolder.radioButton.setChecked(true);								
				} else {
					radioHolder.radioButton.setChecked(false);				
				}								
			}
			break;
		case 16: // Thumbnails Android Mini
			radioHolder.radioButton.setText(activity.getResources().getString(R.string.settings_list_thumbnails_mini_android));
			radioHolder.radioButton.setEnabled(true);
			// Reads sourceType as it stands when bound; if row 15 has already rewritten 2 to 3,
			// this row shows as checked.
			if (globals.mosaicSettings.sourceType == 3) {
				radioHolder.radioButton.setChecked(true);								
			} else {
				radioHolder.radioButton.setChecked(false);				
			}			
			break;		
		case 17: // % adjustment
			editHolder.label.setText(activity.getResources().getString(R.string.settings_list_perc_adjust));
			// brightnessFactor is held as a fraction and shown as a percent, e.g. 0.15 shows as 15.
			editHolder.input.setText(Integer.toString((int)Math.round(100.0 * globals.mosaicSettings.brightnessFactor)));	
			if (globals.mosaicSettings.quality == 4) {
				editHolder.label.setEnabled(true);
				editHolder.input.setEnabled(true);
			} else {
				editHolder.label.setEnabled(false);
				editHolder.input.setEnabled(false);	
			}						
			editHolder.input.setOnFocusChangeListener(new PercentFocusListener(this));
			break;
		case 18: // Repetition Number
			editHolder.label.setText(activity.getResources().getString(R.string.settings_list_repetition_number));
			editHolder.input.setText(Integer.toString(globals.mosaicSettings.maxUses));
			if (globals.mosaicSettings.quality == 4) {
				editHolder.label.setEnabled(true);
				editHolder.input.setEnabled(true);
			} else {
				editHolder.label.setEnabled(false);
				editHolder.input.setEnabled(false);	
			}			
			editHolder.input.setOnFocusChangeListener(new DistanceFocusListener(this));
			break;
		case 19: // Repetition Distance
			editHolder.label.setText(activity.getResources().getString(R.string.settings_list_distance_repetition));
			// Row 19 attaches DistanceFocusListener2, a different class from row 18's
			// DistanceFocusListener; each field has its own listener class.
			editHolder.input.setText(Integer.toString(globals.mosaicSettings.proximityRadius));
			if (globals.mosaicSettings.quality == 4) {
				editHolder.label.setEnabled(true);
				editHolder.input.setEnabled(true);
			} else {
				editHolder.label.setEnabled(false);
				editHolder.input.setEnabled(false);	
			}			
			editHolder.input.setOnFocusChangeListener(new DistanceFocusListener2(this));
			break;			
		case 20: // Png Compression level
			editHolder.label.setText(activity.getResources().getString(R.string.settings_list_png_compression));
			editHolder.input.setText(Integer.toString(globals.mosaicSettings.encodeOption));
			if (globals.mosaicSettings.quality == 4) {
				editHolder.label.setEnabled(true);
				editHolder.input.setEnabled(true);
			} else {
				editHolder.label.setEnabled(false);
				editHolder.input.setEnabled(false);	
			}			
			editHolder.input.setOnFocusChangeListener(new PngCompressionFocusListener(this));
			break;			
		}
		// Always a view inflated or reused above, since every position from 0 to 20 assigns one.
		return view;
	}

}
