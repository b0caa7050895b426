package com.solbedex.zabaphotomosaiclite;

public class MosaicTile {
	
	static int usageLimit;
	
	int red, green, blue;
	String path, displayName;
	public int[] gridX, gridY, redDiff, greenDiff, blueDiff, brightnessDiff;
	public int usedCount;
	long id;
	boolean full;

	/**
	 * The array length comes from sizeOption and sizeMode: 200/60/15 when sizeOption is 1,
	 * otherwise 120/30/5. Mode 4 and any other value use usageLimit.
	 */
	public MosaicTile(GlobalVariables globalVariables) {
		int size = usageLimit;
		int sizeOption = globalVariables.mosaicSettings.type;
		int sizeMode = globalVariables.mosaicSettings.quality;
		if (sizeOption == 1) {
			switch (sizeMode) {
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
			switch (sizeMode) {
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
