/*
 * On creation, reads the device ID and builds the LicenseCallback policy and the checker, then
 * starts the check at once. openNewMosaic opens the mosaic screen and closes this one. onDestroy
 * calls the checker's no-argument method.
 */
package com.solbedex.zabaphotomosaiclite;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import com.google.a.a.a.a_2;
import com.google.a.a.a.i;
import com.google.a.a.a.m;
import com.google.a.a.a.t;

public class LicenseActivity extends Activity {
	private i licenseChecker;
	private m licensePolicy;
	private static final byte[] salt = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	
	private void verifyLicense() {
		licenseChecker.a(licensePolicy);
	}
	
	final void openNewMosaic(){
		Intent newMosaicForwardIntent = new Intent(LicenseActivity.this, NewMosaicActivity.class);
		startActivity(newMosaicForwardIntent);
		// Finishing removes this activity from the back stack, so Back does not return here.
		LicenseActivity.this.finish();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Combined with the salt and package name for the a_2 object.
		String deviceId = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
		
		licensePolicy = new LicenseCallback(this, this); // Construct the license callback.
        licenseChecker = new i(this, // Construct the license checker.
        		new t(this, new a_2(salt, getPackageName(), deviceId)), 
        		"MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA0CP25xUWOERuFRPkViENKC4NNMDQYthafCTS+thUlOXxVG2+f4e+/EGaX8BHb/uYrMic5deNnYOb3mdRgLTjDZ0Wxio6E0tsP95IQz1htLnjDgZE/kbkFjzBiFpboY8O72V6rYnmquaUrZpWu8Y9qpn77xIu/wqYsAZ6urUQGOstCVG0VczvfzLtq+9v12ABZlyxoRfyXR2yVloAXsivAqUjQ2XhCVOCZ/TuVbzXrj8hUXiajF6gfE/1VenAFcWsfmejU2elBpx6aFihcOdyMSG7YSOMWHMHmj1aT31Vn4VEvEXSG4J2uxrtlxyglwN9B/a1mv2Y+on2I/8y1NGOyQIDAQAB" ); 
        // Must run after both fields are assigned, because verifyLicense uses them.
        verifyLicense();
	}

	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    licenseChecker.a(); 
	}
}
