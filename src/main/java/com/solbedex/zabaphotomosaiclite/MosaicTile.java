package com.solbedex.zabaphotomosaiclite;

public class MosaicTile {
	
	static int DEFAULT_CAPACITY;
	
	int count, sizeMode, sizeOption;
	String query, sourceName;
	public int[] redSums, greenSums, blueSums, counts, indexes, errors;
	public int usedCount;
	long timestamp;
	boolean full;

	/**
	 * The array length comes from sizeOption and sizeMode: 200/60/15 when sizeOption is 1,
	 * otherwise 120/30/5. Mode 4 and any other value use DEFAULT_CAPACITY. The fields of the same
	 * names are not set here.
	 */
	public MosaicTile(GlobalVariables globalVariables) {
		int size = DEFAULT_CAPACITY;
		int sizeOption = globalVariables.mosaicSettings.sizeOption;
		int sizeMode = globalVariables.mosaicSettings.sizeMode;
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
					size = MosaicTile.DEFAULT_CAPACITY;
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
					size = MosaicTile.DEFAULT_CAPACITY;
					break;
			}
		}	
		this.redSums = new int[size];
		this.greenSums = new int[size];
		this.blueSums = new int[size];
		this.counts = new int[size];
		this.indexes = new int[size];
		this.errors = new int[size];
		this.usedCount = 0;
		this.full = false;
	}
}
