/*
 * Drives the settings screen under Robolectric and checks what each action leaves in the shared
 * MosaicSettings, the toasts it shows and the config file it saves. Each test starts from
 * TestSupport.device(), then reaches rows by their list position: row builds a fresh view from the
 * adapter, click sends an item click, and type fills a custom field and leaves it by calling its
 * focus listener. Saved values are checked by pressing back and reloading with loadConfig.
 */
package com.solbedex.zabaphotomosaiclite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AdvancedSettingActivityTest {
	GlobalVariables globals;
	ActivityController<AdvancedSettingActivity> controller;
	AdvancedSettingActivity activity;

	@Before
	public void open() {
		// Fresh application state and config file for every test.
		globals = TestSupport.device();
		controller = Robolectric.buildActivity(AdvancedSettingActivity.class).setup();
		activity = controller.get();
		// Robolectric tracks no window focus: the host's part is stood in here.
		shadowOf(activity).setCurrentFocus(activity.settingsList);
	}

	/**
	 * Back is sent as a down and up pair, as a device does; the lifecycle is then taken to destroy
	 * so the screen's teardown runs before a test reloads the config.
	 */
	private void back() {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
		controller.pause().stop().destroy();
	}

	/**
	 * A new view on each call, so it shows the settings as they are now rather than a recycled
	 * row.
	 */
	private View row(int position) {
		return activity.settingsAdapter.getView(position, null, activity.settingsList);
	}

	private void click(int position) {
		// No row view is passed; the position doubles as the item id.
		activity.settingsList.performItemClick(null, position, position);
	}

	/** Types a value into the custom field at this position and leaves it. */
	private void type(int position, String value) {
		EditText input = (EditText) row(position).findViewById(R.id.editText1);
		input.setText(value);
		// Robolectric moves no focus, so losing it is signalled by hand; that is when the field's
		// value is read.
		input.getOnFocusChangeListener().onFocusChange(input, false);
	}

	private String toast() {
		String text = ShadowToast.getTextOfLatestToast();
		// Cleared after reading, so the next call sees only a newer toast or null.
		ShadowToast.reset();
		return text;
	}

	@Test
	public void rowsShowTheCurrentValues() {
		// Defaults as the screen shows them: row 1's radio is checked and row 2's is not, row 6
		// holds a buy button, the blocks field at row 8 reads 60 and is disabled, and row 17 reads
		// 70.
		assertEquals(activity.getString(R.string.settings_list_title_type), ((TextView) row(0).findViewById(R.id.settings_list_title)).getText().toString());
		assertTrue(((RadioButton) row(1).findViewById(R.id.radioButton1)).isChecked());
		assertFalse(((RadioButton) row(2).findViewById(R.id.radioButton1)).isChecked());
		assertNotNull(row(6).findViewById(R.id.buttonInApp));
		EditText blocks = (EditText) row(8).findViewById(R.id.editText1);
		assertEquals("60", blocks.getText().toString());
		assertFalse(blocks.isEnabled());
		assertEquals("70", ((EditText) row(17).findViewById(R.id.editText1)).getText().toString());
		assertTrue(((RadioButton) row(15).findViewById(R.id.radioButton1)).isChecked());
	}

	/**
	 * Row 2 sets type 2 with the print toast. Row 7 sets quality 4, switches the source to 3 with
	 * the full-version toast and enables the blocks field. Row 15 keeps source 3, row 14 sets it
	 * to 1. Row 12 asks for the external card, finds none, keeps the default mosaics folder and
	 * disables its radio.
	 */
	@Test
	public void itemClicksChangeTheSettings() {
		click(2);
		assertEquals(2, globals.mosaicSettings.type);
		assertEquals(activity.getString(R.string.advanced_setting_print), toast());
		click(7);
		assertEquals(4, globals.mosaicSettings.quality);
		assertEquals(3, globals.mosaicSettings.sourceType);
		assertEquals(activity.getString(R.string.full_version_only), toast());
		assertTrue(row(8).findViewById(R.id.editText1).isEnabled());
		click(15);
		assertEquals(3, globals.mosaicSettings.sourceType);
		click(14);
		assertEquals(1, globals.mosaicSettings.sourceType);
		assertEquals(activity.getString(R.string.advanced_setting_manual_thumb), toast());
		click(12);
		assertEquals(activity.getString(R.string.settings_list_extsd_not_found), toast());
		assertEquals(globals.defaultMosaicsFolder, globals.mosaicsFolder);
		assertFalse(row(12).findViewById(R.id.radioButton1).isEnabled());
	}

	/**
	 * Row 8 sets both grid sides, 120 giving 120 by 120, and 1001 is refused. A width of 10 at row
	 * 9 gives a tile height of 7. Row 17 reads a percentage, 25 becoming 0.25. Row 19 takes 120
	 * but refuses 121, row 18 refuses 0, and non-numeric text at row 20 leaves the encode option
	 * at 5.
	 */
	@Test
	public void customFieldsTakeOnlyTheirRanges() {
		type(8, "120");
		assertEquals(120, globals.mosaicSettings.gridWidth);
		assertEquals(120, globals.mosaicSettings.gridHeight);
		type(8, "1001");
		assertEquals(activity.getString(R.string.settings_error_max_thumbnails_row), toast());
		type(9, "10");
		assertEquals(7, globals.mosaicSettings.tileHeight);
		type(17, "25");
		assertEquals(0.25, globals.mosaicSettings.brightnessFactor, 1e-6);
		type(18, "0");
		assertEquals(activity.getString(R.string.settings_error_thumbnails_distance), toast());
		type(19, "121");
		assertEquals(activity.getString(R.string.settings_error_dist_thumbnails), toast());
		type(19, "120");
		assertEquals(120, globals.mosaicSettings.proximityRadius);
		type(20, "x");
		assertEquals(activity.getString(R.string.settings_error_numeric_input), toast());
		assertEquals(5, globals.mosaicSettings.encodeOption);
	}

	/**
	 * Row 5 picks quality 2; after back, a fresh MosaicSettings filled by loadConfig reads 80
	 * blocks down and a brightness of 40 percent.
	 */
	@Test
	public void backSavesWhatLoadConfigReads() {
		click(5);
		type(8, "80");
		type(17, "40");
		back();
		globals.mosaicSettings = new MosaicSettings();
		globals.loadConfig();
		assertEquals(2, globals.mosaicSettings.quality);
		assertEquals(80, globals.mosaicSettings.gridHeight);
		assertEquals(0.40, globals.mosaicSettings.brightnessFactor, 1e-6);
	}

	/**
	 * A config whose Version is 9 loads as defaults, quality 1, yet keeps the stored InAppHigh key
	 * and is stamped version 10.
	 */
	@Test
	public void oldSettingsFileIsResetKeepingPurchases() throws Exception {
		Properties config = new Properties();
		config.load(new java.io.FileInputStream(globals.configFile));
		config.setProperty("Quality", "2");
		config.setProperty("InAppHigh", "kept");
		config.setProperty("Version", "9");
		config.store(new FileOutputStream(globals.configFile), null);
		globals.loadConfig();
		assertEquals(1, globals.mosaicSettings.quality);
		assertEquals("kept", globals.mosaicSettings.inAppHighKey);
		assertEquals(10, globals.mosaicSettings.version);
	}

	/**
	 * External storage pointed at a folder that was never made: a new GlobalVariables still comes
	 * up with quality 1 and 60 blocks across.
	 */
	@Test
	public void storageThatCannotBeListedStartsWithDefaults() {
		ShadowEnvironment.setExternalStorageDirectory(new File(globals.mosaicFolder, "unmounted").toPath());
		GlobalVariables started = new GlobalVariables();
		assertEquals(1, started.mosaicSettings.quality);
		assertEquals(60, started.mosaicSettings.gridWidth);
	}

	/**
	 * With nothing owned, the high-quality buy button shows the problem toast and records neither
	 * the flag nor a key.
	 */
	@Test
	public void unpaidBuyBuysNothing() {
		((Button) row(6).findViewById(R.id.buttonInApp)).performClick();
		assertEquals(activity.getString(R.string.advanced_setting_in_app_problem), toast());
		assertFalse(globals.mosaicSettings.highPurchased);
		assertEquals("", globals.mosaicSettings.inAppHighKey);
	}

	/**
	 * Once the very-high product is owned, its buy button unlocks with no toast, sets quality 4
	 * and the row loses the button. loadConfig alone then reports it unbought; starting
	 * NewMosaicActivity, whose onCreate checks both keys, sets it again and leaves the high flag
	 * false.
	 */
	@Test
	public void ownedProductUnlocksAndStaysUnlocked() {
		activity.billingHelper.markOwned("solbedex.zabaphotomosaiclite.very_high");
		((Button) row(7).findViewById(R.id.buttonInApp)).performClick();
		assertNull(ShadowToast.getLatestToast());
		assertTrue(globals.mosaicSettings.veryHighPurchased);
		assertEquals(4, globals.mosaicSettings.quality);
		assertNull(row(7).findViewById(R.id.buttonInApp));
		back();

		globals.mosaicSettings = new MosaicSettings();
		globals.loadConfig();
		assertFalse(globals.mosaicSettings.veryHighPurchased);
		Robolectric.setupActivity(NewMosaicActivity.class);
		assertTrue(globals.mosaicSettings.veryHighPurchased);
		assertFalse(globals.mosaicSettings.highPurchased);
	}
}
