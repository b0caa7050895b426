/*
 * Downloads an image from a URL on its own thread in two passes, first reading only its size and
 * then decoding it subsampled, and hands the outcome to the UI thread through UiPostRunnable.
 * Callers read bitmap, which stays null on any failure, and loading, which is true while run
 * executes.
 */
package com.solbedex.zabaphotomosaiclite;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class BitmapDownloader extends Thread {

	Activity activity;
	String url;		
	boolean loading;
	Bitmap bitmap;

	public BitmapDownloader(Activity activity, String url) {
		this.url = url;	    
		this.activity = activity;
		this.loading = false;
		this.bitmap = null;
	}

    /**
     * Skipped when activity is null, so clearing that field drops the result.
     */
    private void postResult() {  
		if (this.activity != null)
			this.activity.runOnUiThread(new UiPostRunnable(this));
    }	    
    
	@Override
	public void run() {	
		loading = true;		
	    try {	    	
	        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();            
	        connection.setDoInput(true);            
	        connection.connect();            
	        InputStream input = connection.getInputStream();
	        if (input == null) {
	        	postResult();
	        	loading = false;
	        	return;
	        }	        
	        BitmapFactory.Options options = new BitmapFactory.Options();
	        // A bounds-only decode returns no pixels but fills outWidth and outHeight; the stream
	        // is then used up, so a second connection is opened below.
	        options.inJustDecodeBounds = true;
	        // read bounds	        	        	        
	        BitmapFactory.decodeStream(input, null, options);
	        input.close();
	        connection.disconnect();
	        int scaleFactor;
	        int photoW = options.outWidth;
	        int photoH = options.outHeight;	  	              
	        // Example: 3264x2448 gives (3264/800 + 2448/600)/2 = (4+4)/2 = 4; a 640x480 image
	        // gives 0, which BitmapFactory treats as 1.
	        if (photoH > photoW)
	        	scaleFactor = (photoH / 800 + photoW / 600)/2;
	        else
	        	scaleFactor = (photoW / 800 + photoH / 600)/2;        		        	
	        // decode with scaling	          
	        connection = (HttpURLConnection) new URL(url).openConnection();            
	        connection.setDoInput(true);            
	        connection.connect();            
	        input = connection.getInputStream();
	        if (input == null) {
	        	postResult();
	        	loading = false;
	        	return;
	        }	            
	        BitmapFactory.Options options2 = new BitmapFactory.Options();
	        options2.inSampleSize = scaleFactor;
			bitmap = BitmapFactory.decodeStream(input, null, options2);	        
			input.close();
			connection.disconnect();
			postResult();
			loading = false;
			return;					
	    } catch (Exception e) {
        	postResult();
        	loading = false;
        	return;
	    }			
	}
	
}
