/*
 * Shows the mosaic settings list through MosaicSettingsAdapter, with item taps going to a
 * SettingItemClickListener, and starts in-app billing through BillingHelper once the layout is
 * set. Billing results return through onActivityResult to the helper, and queryPurchases asks the
 * helper for purchases using the stored purchaseListener. Pressing back saves the configuration
 * held by the application object, then tears down the listeners and the billing helper before the
 * default back handling runs.
 */
package com.solbedex.zabaphotomosaiclite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.Toast;

import com.app.billing.util.BillingHelper;
import com.app.billing.util.ConsumeListener;
import com.app.billing.util.InventoryListener;
import com.app.billing.util.PurchaseListener;

public class AdvancedSettingActivity extends Activity {

	ListView settingsList;
	MosaicSettingsAdapter settingsAdapter;
	GlobalVariables globals;
	InputMethodManager inputMethodManager;
	Toast toast;
	int selection;
	
	BillingHelper billingHelper;
	
	InventoryListener inventoryListener;
	
	PurchaseListener purchaseListener;
	
	ConsumeListener consumeListener;

	
	/**
	 * Clears the list's click listener and the adapter's references to this activity and its
	 * inflater, then disposes the billing helper. The field is nulled afterwards, so later code
	 * that reaches billingHelper finds no helper.
	 */
	private void releaseResources()
	{
		settingsList.setOnItemClickListener(null);
		settingsAdapter.activity=null;
		settingsAdapter.inflater=null;
		
		if(billingHelper!=null)
			billingHelper.dispose();
		
		billingHelper = null;
	}
	
	private void initialize()
	{
		globals = (GlobalVariables) getApplication();

		inputMethodManager = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		selection=0;
		
		settingsList = (ListView) findViewById(R.id.listView_settings);
		settingsAdapter = new MosaicSettingsAdapter(AdvancedSettingActivity.this);
		settingsList.setAdapter(settingsAdapter);
		settingsList.setOnItemClickListener(new SettingItemClickListener(this));
		
		// Setup is started with a BillingInitListener that receives this activity. The three
		// listeners are created just after and kept in fields for later billing calls.
		billingHelper = new BillingHelper(
				AdvancedSettingActivity.this,
				"BASE64_PUBLIC_KEY_PLACEHOLDER");
		billingHelper.startSetup(new BillingInitListener(this));
		
		inventoryListener = new PurchaseQueryListener(this);
		
		purchaseListener = new SkuDetailsListener(this);
		
		consumeListener = new PurchaseResponseListener(this);
		
	}
	
	
	public void queryPurchases()
	{
		 billingHelper.queryPurchases(purchaseListener);
	}
	
	/**
	 * The billing helper gets the first chance at every result. Only results it reports as not
	 * handled reach the default Activity handling.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	      // Pass on the activity result to the helper for handling
	      if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) 
	        super.onActivityResult(requestCode, resultCode, data);

	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_advanced_setting);
		initialize();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.advanced_setting, menu);
		return true;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
			
			// The menu key is consumed, so no options menu opens. Back saves the config and
			// releases resources, then falls through to super, which performs the normal back
			// action.
			if (keyCode == KeyEvent.KEYCODE_MENU){
				return true;
			}
			else if (keyCode == KeyEvent.KEYCODE_BACK) {

				globals.saveConfig();
				releaseResources();
			}
	
			return super.onKeyDown(keyCode, event);
		
	}



}
