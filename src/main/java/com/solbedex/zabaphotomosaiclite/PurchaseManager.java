/*
 * Carries a mosaic's file names, source path and bitmaps, plus three colour grids that prepareGrid
 * allocates.
 */
package com.solbedex.zabaphotomosaiclite;

import android.graphics.Bitmap;

public class PurchaseManager {
	
	String mosaicFileName;
	String originalPath;
	String previewFileName;
    Bitmap mosaicBitmap;
	Bitmap sourceBitmap;
    public int[] redGrid;
    public int[] greenGrid;
    public int[] blueGrid;
	
	public PurchaseManager(String mosaicFileName, String originalPath, String previewFileName, Bitmap sourceBitmap) {
		this.mosaicFileName = mosaicFileName;
		this.originalPath = originalPath;
		this.previewFileName = previewFileName;
		this.sourceBitmap = sourceBitmap;
	}
	
	/**
	 * The grids are flat with one entry per cell, so 4 by 3 gives 12 ints each. Calling again
	 * replaces earlier grids with zeroed ones.
	 */
	public void prepareGrid(int width, int height) {
		int size = width * height;
		this.redGrid = new int[size];
		this.greenGrid = new int[size];
		this.blueGrid = new int[size];
	}

}
