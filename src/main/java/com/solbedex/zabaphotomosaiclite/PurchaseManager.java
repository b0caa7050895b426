package com.solbedex.zabaphotomosaiclite;

import android.graphics.Bitmap;

public class PurchaseManager {
	
	String title;
	String filePath;
	String label;
    Bitmap preview;
	Bitmap bitmap;
    public int[] red;
    public int[] green;
    public int[] blue;
	
	public PurchaseManager(String title, String filePath, String label, Bitmap bitmap) {
		this.title = title;
		this.filePath = filePath;
		this.label = label;
		this.bitmap = bitmap;
	}
	
	/**
	 * Replaces the three channel arrays with width*height entries each. For example, 640x480 gives
	 * 307200 ints per channel.
	 */
	public void allocateChannels(int width, int height) {
		int size = width * height;
		this.red = new int[size];
		this.green = new int[size];
		this.blue = new int[size];
	}

}
