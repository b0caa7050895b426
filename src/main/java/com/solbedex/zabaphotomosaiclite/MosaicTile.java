/*
 * Holds a tile's colour, path and name fields and six int arrays of equal length. The arrays are
 * sized from the mosaic type and quality in the shared settings, and usedCount starts at 0 and
 * full at false.
 */
package com.solbedex.zabaphotomosaiclite;

public class MosaicTile {
	
	/**
	 * Shared by all tiles and read at construction, so it must be set before tiles are built with
	 * a quality outside 1 to 3.
	 */
	static int usageLimit;
	
	int red, green, blue;
	String path, displayName;
	public int[] gridX, gridY, redDiff, greenDiff, blueDiff, brightnessDiff;
	public int usedCount;
	long id;
	boolean full;

	/**
	 * The array length comes from type and quality: 200/60/15 when type is 1, otherwise
	 * 120/30/5. Quality 4 and any other value use usageLimit.
	 */
	public MosaicTile(GlobalVariables globalVariables) {
		int size = usageLimit;
		int type = globalVariables.mosaicSettings.type;
		int quality = globalVariables.mosaicSettings.quality;
		if (type == 1) {
			switch (quality) {
				case 1:
					size = 200;
					break;
				case 2:
					size = 60;
					break;
				case 3:
					size = 15;
					break;
				case 4:
					size = MosaicTile.usageLimit;
					break;
			}
		} else {
			switch (quality) {
				case 1:
					size = 120;
					break;
				case 2:
					size = 30;
					break;
				case 3:
					size = 5;
					break;
				case 4:
					size = MosaicTile.usageLimit;
					break;
			}
		}	
		// With type 2 and quality 2, each array gets 30 slots. All six share one length, so any
		// index is valid in each.
		this.gridX = new int[size];
		this.gridY = new int[size];
		this.redDiff = new int[size];
		this.greenDiff = new int[size];
		this.blueDiff = new int[size];
		this.brightnessDiff = new int[size];
		this.usedCount = 0;
		this.full = false;
	}
}
