package com.solbedex.zabaphotomosaiclite;

/**
 * All the mosaic settings and the in-app purchase keys, as plain fields.
 */
public class MosaicSettings {
	public int type;			// 1 photographic, 2 print
	public int quality;			// 1 fast, 2 standard, 3 high, 4 very high (custom values)
	public int gridWidth;		// blocks across
	public int gridHeight;		// blocks down
	public int tileWidth;		// thumbnail width
	public int tileHeight;		// thumbnail height
	public int blendMode;		// 1 colour, 2 grey, 3 sepia
	public int outputType;		// 1 aligned, 2 rotated tiles
	public int sourceType;		// 1 own cache, 2 micro, 3 mini thumbnails
	/**
	 * Stored as a fraction: the settings field takes a percentage, so typing 25 gives 0.25.
	 */
	public double brightnessFactor;
	public int brightnessThreshold;
	public int maxUses;			// repetitions of one photo
	public int proximityRadius;	// distance between repeats
	public int encodeOption;	// PNG compression 0-9
	public String inAppHighKey;
	public String inAppVeryHighKey;
	/**
	 * loadConfig does not restore these two flags; the checkKey calls in
	 * NewMosaicActivity.onCreate set them again.
	 */
	public boolean highPurchased;
	public boolean veryHighPurchased;
	/**
	 * On load, an older file (Version 9 in the tests) is reset to defaults, keeps the in-app keys
	 * and is saved as version 10.
	 */
	public int version;
}
