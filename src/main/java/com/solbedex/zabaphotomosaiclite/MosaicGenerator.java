/*
 * Builds a photo mosaic on a background thread from a source bitmap and a set of gallery images,
 * streaming the result to a file one row of tiles at a time. The constructor runs configure, which
 * fixes grid and tile sizes, loads the colour caches and sizes the tile array. run then calls
 * buildColorGrid, collectImages and assembleMosaic in that order, each only while the previous one
 * returned 0 and no cancel was seen. The phases share state through the Application's globals: the
 * source bitmap, the red, green and blue grids, and maxTiles. Progress is posted to the UI thread
 * whenever a phase updates its fields.
 */
package com.solbedex.zabaphotomosaiclite;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Debug;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Arrays;

/**
 * configure runs only from the constructor, while run replaces the shared source bitmap with its
 * cropped copy, so any later run would start from that cropped image.
 */
public class MosaicGenerator implements Runnable {

	/**
	 * The Application global variables
	 * 
	 *  @see GlobalVariables
	 */
	GlobalVariables globals;
	
	/**
	 * A reference to the activity which spawned this instance
	 */
	public Activity activity;
	
	/**
	 * Indicates whether the source bitmap is currently portrait oriented
	 */
	boolean portrait;
	
	/**
	 * A media scanner connection
	 */
	public MediaScannerConnection scanner;
	
	/**
	 * Title and message of the current phase, set before each publishProgress call; run overwrites
	 * phaseMessage with the outcome text.
	 */
	String phaseTitle;
	String phaseMessage;
	
	/**
	 * Code returned by the last phase that ran: 0 success, -1 cancelled, and 1 to 7 the failures
	 * and partial results that run maps to messages.
	 */
	int status;
	
	/**
	 * Percentage from 0 to 100 for the current phase, reset to 0 at the start of each phase.
	 */
	double progress;
	
	/**
	 * Candidate tiles in collection order; assembleMosaic only looks at indices below
	 * activityHelper.maxTiles, and slots that collection never filled stay null.
	 */
	MosaicTile[] tiles;
	
	/**
	 * maxTiles as it was before a quality 1 run, written back at the end of run because
	 * collectImages may lower it to 300.
	 */
	int savedTileCount;

	/**
	 * hasThumbCache covers the MediaStore thumbnail colour cache and hasMicroCache the cache for
	 * images copied into the database folder; each is true only when its properties file loaded in
	 * configure, and when false that cache is neither read nor saved.
	 */
	private boolean hasThumbCache;
	private boolean hasMicroCache;
	
	/**
	 * running spans a call to run; cancelled is polled by each phase between steps and makes it
	 * return -1; finished is set once the writer closes successfully; failed marks the outcomes
	 * run treats as errors.
	 */
	boolean running;
	boolean cancelled;
	boolean finished;
	boolean failed;
	
	/**
	 * Effective settings for this run: presets chosen by type, quality and source in configure,
	 * plus values copied from the user's settings.
	 */
	MosaicSettings config;
	
	/**
	 * Holds the most recent solid-colour fallback tile drawn by assembleMosaic.
	 */
	Bitmap tileBitmap;
	
	/**
	 * When true, each tile image is resampled to tileWidth x tileHeight before drawing; when false
	 * its decoded pixels are copied into a tile-sized bitmap as they are.
	 */
	boolean scaleTiles;

	
	/** 
	 * Creates a generator for the given activity
	 * 
	 * @param activity
	 * 			reference to the calling Activity
	 */
	public MosaicGenerator(Activity activity) {
		this.activity = activity;
		// configure reads globals.purchaseManager.sourceBitmap to detect orientation, so the
		// source image must be set on the Application before construction.
		configure();
		logMemoryUsage();
	}
	
	
	/**
	 * Crops an input Bitmap to constrain its proportions to a 4:3 display ratio (3:4 in portrait)
	 * 
	 * @param source
	 * 			input Bitmap to be cropped
	 * 
	 * @return
	 * 			a reference to a modified Bitmap, with proportions cropped to a 4:3 aspect ratio
	 */
	private Bitmap cropToFourThree(Bitmap source) {

		// An image already at the exact ratio comes back as the same Bitmap object; only the
		// branches below build a new one.
		Bitmap result = source;
		
		int w = source.getWidth();
		int h = source.getHeight();
		
		int[] sourcePixels = new int[w*h];
		
		// downscalePixels with a target no larger than the source and a block size of 1 acts as a
		// centred crop: for a 2000x1000 landscape source the target is 1333x1000, the column
		// offset is (2000 - 1333)/2 = 333 and every row maps to itself.
		if (portrait) {
			
			//the first image is taller - adjust the height
			if (((w*4)/3) < h) {
				source.getPixels(sourcePixels, 0, w, 0, 0, w, h);
				int[] tempPixels = downscalePixels(sourcePixels, w, h, w, (w*4)/3);
				result = Bitmap.createBitmap(tempPixels, w, (w*4)/3, Bitmap.Config.ARGB_8888);
			}
			//the first image is wider - adjust the width
			else if (((w*4)/3) > h) {
				source.getPixels(sourcePixels, 0, w, 0, 0, w, h);
				int[] tempPixels = downscalePixels(sourcePixels, w, h, (h*3)/4, h);
				result = Bitmap.createBitmap(tempPixels, (h*3)/4, h, Bitmap.Config.ARGB_8888);
			}
		}
		//landscape
		else {
			//the first image is wider - adjust the width
			if (((h*4)/3) < w) {
				source.getPixels(sourcePixels, 0, w, 0, 0, w, h);
				int[] tempPixels = downscalePixels(sourcePixels, w, h, (h*4)/3, h);
				result = Bitmap.createBitmap(tempPixels, (h*4)/3, h, Bitmap.Config.ARGB_8888);
				}
			//the first image is taller - adjust the height
			else if (((h*4)/3) > w) {
				source.getPixels(sourcePixels, 0, w, 0, 0, w, h);
				int[] tempPixels = downscalePixels(sourcePixels, w, h, w, (w*3)/4);
				result = Bitmap.createBitmap(tempPixels, w, (w*3)/4, Bitmap.Config.ARGB_8888);
			}
		}

		return result;
		
	}
	
	
	
	
	/**
	 * Returns the bitmap whose average colour represents one image, read from the source chosen by
	 * config.sourceType: 1 the file itself or its copies in databaseFolder, 2 a micro thumbnail,
	 * and 3 or any other value a mini thumbnail fetched from MediaStore by id.
	 */
	private Bitmap loadThumbnail(String path,long id) {

		Bitmap result = null;
		
		switch (config.sourceType) {
		
			case 1: {
				
				// Cached copies are named after the full path with each '/' turned into '-', so
				// /x/y/a.jpg is stored as -x-y-a.jpg and its tile-sized copy as -x-y-a_MICRO.jpg.
				if (isCachedFile(path)) {
					
					// Qualities 1 and 2 read the tile-sized copy; other qualities read the larger
					// copy.
					if (config.quality == 1 || config.quality == 2) {
						int i = path.lastIndexOf('.');
						String microPath = (new StringBuilder(path.substring(0, i))).append("_MICRO.jpg").toString();
						result = BitmapFactory.decodeFile(new StringBuilder(globals.databaseFolder.getAbsolutePath()).append("/").append(microPath.replace('/', '-')).toString());	
					} 
					else {
						result = BitmapFactory.decodeFile(new StringBuilder(globals.databaseFolder.getAbsolutePath()).append("/").append(path.replace('/', '-')).toString());					
					}
				}
				else {
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(path, options);		
					// inSampleSize is the mean of the two per-axis ratios to a 300x400 (portrait)
					// or 400x300 (landscape) target: a 4000x3000 photo gives (10 + 10)/2 = 10.
					int widthBy300 = options.outWidth/300;
					int heightBy400 = options.outHeight/400;
					int widthBy400 = options.outWidth/400;
					int heightBy300 = options.outHeight/300;
					int loss;
					if (options.outHeight > options.outWidth)
						loss = (widthBy300 + heightBy400)/2;
					else 
						loss = (widthBy400 + heightBy300)/2;
					
					
					BitmapFactory.Options options2 = new BitmapFactory.Options();
					options2.inSampleSize = loss;
					result = BitmapFactory.decodeFile(path, options2);

					// Portrait images are turned 90 degrees so every cached copy is landscape, the
					// same orientation the render pass gives portrait images before drawing them.
					if (result.getHeight() > result.getWidth()) {				
						Matrix matrix = new Matrix();
						matrix.postRotate(90);
						result = Bitmap.createBitmap(result, 0, 0, result.getWidth(), result.getHeight(), matrix,true);					
					}					
					
					try {
						// The larger copy is the name isCachedFile looks for on later runs; a
						// failed write is ignored and the bitmap in memory is still used.
						FileOutputStream out = new FileOutputStream(new File(globals.databaseFolder.getAbsolutePath(), path.replace('/', '-')));
						result.compress(Bitmap.CompressFormat.JPEG, 70, out);
						out.close();
					}
					catch (IOException e) {}

					int gw = result.getWidth();
					int gh = result.getHeight();
					int[] pixels = new int[gw*gh];
					result.getPixels(pixels, 0, gw, 0, 0, gw, gh);
					// The tile-sized copy is built from the already rotated image, so it is
					// exactly tileWidth x tileHeight.
					int[] tmpPixels2 = downscalePixels(pixels,gw,gh,config.tileWidth,config.tileHeight);
					Bitmap micro = Bitmap.createBitmap(tmpPixels2, config.tileWidth, config.tileHeight, Bitmap.Config.ARGB_8888);		
					
					try {
						int i = path.lastIndexOf('.');
						String microPath = (new StringBuilder(path.substring(0, i))).append("_MICRO.jpg").toString();
						FileOutputStream out = new FileOutputStream(new File(globals.databaseFolder.getAbsolutePath(), microPath.replace('/', '-')));
						micro.compress(Bitmap.CompressFormat.JPEG, 70, out);
						out.close();
					}
					catch (IOException e) {}
					
					// Qualities 1 and 2 average colour from the micro copy. This matches both
					// what the cached branch above loads and what is later drawn.
					if (config.quality == 1 || config.quality == 2) {
						result = micro;
					}
					
				}
				
				break;
			}
			
			case 2: {
				// If MediaStore returns null here, the getWidth call in loadTile throws and
				// collectImages treats the image as failed.
				result = MediaStore.Images.Thumbnails.getThumbnail(activity.getContentResolver(), id, MediaStore.Images.Thumbnails.MICRO_KIND, null);
				break;
			}
			
			case 3: {
				result = MediaStore.Images.Thumbnails.getThumbnail(activity.getContentResolver(), id, MediaStore.Images.Thumbnails.MINI_KIND, null);
				break;
			}
			
			default: {
				result = MediaStore.Images.Thumbnails.getThumbnail(activity.getContentResolver(), id, MediaStore.Images.Thumbnails.MINI_KIND, null);
				break;	
			}
		
		}
				
		return result;
	}
	
	
	
	/**
	 * Writes native heap and Java heap figures in MB to the debug log. The Runtime figures are
	 * divided as longs before formatting, so they show whole megabytes such as 12.00, while the
	 * native figures keep their fractions.
	 */
	public static void logMemoryUsage() {
		
		Double allocNative = new Double(Debug.getNativeHeapAllocatedSize())/new Double((1024*1024));
		Double maxNative = new Double(Debug.getNativeHeapSize())/1048576.0;
		Double freeNative = new Double(Debug.getNativeHeapFreeSize())/1048576.0;
		DecimalFormat df = new DecimalFormat();
		df.setMaximumFractionDigits(2);
		df.setMinimumFractionDigits(2);
		Log.d("tag", "debug. =================================");
		Log.d("tag", "debug.heap native: allocated " + df.format(allocNative) + "MB of " + df.format(maxNative) + "MB (" + df.format(freeNative) + "MB free)");
		Log.d("tag", "debug.memory: allocated: " + df.format(new Double(Runtime.getRuntime().totalMemory()/1048576)) + "MB of " + df.format(new Double(Runtime.getRuntime().maxMemory()/1048576)) + "MB (" + df.format(new Double(Runtime.getRuntime().freeMemory()/1048576)) + "MB free)");

	}

	
	
	
	/**
	 * Creates tiles[idx] for one gallery image and stores its average colour as 0-255 channels.
	 * The packed colour comes from a cache when one loaded, keyed by cache file name for
	 * sourceType 1 and by id plus thumbnail kind otherwise; on a miss it is computed from
	 * loadThumbnail and stored back into that cache.
	 */
	private void loadTile(int idx, String displayName, String path, long id) {

		int[] rgb = new int[1];
		
		// The tile is placed in the array before any decoding, so if a later step throws the slot
		// already holds a partly filled tile until collectImages reuses the index for the next
		// image.
		tiles[idx] = new MosaicTile(globals);
		tiles[idx].displayName = displayName;
		tiles[idx].path = path;
		tiles[idx].id = id;
		
		if (config.sourceType == 1) {
			
			if (hasMicroCache) {
				
				String lookupName;
				
				if (config.quality == 1 || config.quality == 2) {
					int i = path.lastIndexOf('.');
					// The cache key must match the file loadThumbnail reads for this quality.
					// Otherwise colour and drawn image would differ.
					lookupName = (new StringBuilder(path.substring(0, i))).append("_MICRO.jpg").toString().replace('/', '-');
				} 
				else {
					lookupName = path.replace('/', '-');
				}
				
				// A missing key means this image was never measured for this quality; a stored
				// value is the packed RGB written in decimal.
				String prop = globals.databaseRgbProperties.getProperty(lookupName);
				
			    if (prop == null) {
			    	
					Bitmap tmpBitmap = loadThumbnail(path,id);
					int[] tmpPixels = new int[tmpBitmap.getWidth()*tmpBitmap.getHeight()];
					tmpBitmap.getPixels(tmpPixels, 0, tmpBitmap.getWidth(), 0, 0, tmpBitmap.getWidth(), tmpBitmap.getHeight());
					rgb = averageColor(tmpPixels);
					
					globals.databaseRgbProperties.setProperty(lookupName, Integer.toString(rgb[0]));
			    }
			    else {
			    	rgb[0] = Integer.parseInt(prop);
			    }
				
			}
			else {
				// No cache file loaded: the thumbnail is measured directly and nothing is written
				// back.
				Bitmap tmpBitmap = loadThumbnail(path,id);
				int[] tmpPixels = new int[tmpBitmap.getWidth()*tmpBitmap.getHeight()];
				tmpBitmap.getPixels(tmpPixels, 0, tmpBitmap.getWidth(), 0, 0, tmpBitmap.getWidth(), tmpBitmap.getHeight());
				rgb = averageColor(tmpPixels);
			}
			
		}
		else {
			
			if (hasThumbCache) {
				
				String lookupName;
				
				if (config.sourceType == 2) {
					// Micro and mini thumbnails differ, so the kind is part of the key: id 42 with
					// sourceType 2 gives 42_MICRO.
					lookupName = (new StringBuilder(Long.toString(id))).append("_MICRO").toString();
				} 
				else {
					lookupName = (new StringBuilder(Long.toString(id))).append("_MINI").toString();
				}
				
				String prop = globals.rgbProperties.getProperty(lookupName);
				
			    if (prop == null) {
			    	
					Bitmap tmpBitmap = loadThumbnail(path,id);
					int[] tmpPixels = new int[tmpBitmap.getWidth()*tmpBitmap.getHeight()];
					tmpBitmap.getPixels(tmpPixels, 0, tmpBitmap.getWidth(), 0, 0, tmpBitmap.getWidth(), tmpBitmap.getHeight());
					rgb = averageColor(tmpPixels);	
					globals.rgbProperties.setProperty(lookupName, Integer.toString(rgb[0]));
					
			    }
			    else {
			    	rgb[0] =  Integer.parseInt(prop);
			    }
			    
			}
			else {
				Bitmap tmpBitmap = loadThumbnail(path,id);
				int[] tmpPixels = new int[tmpBitmap.getWidth()*tmpBitmap.getHeight()];
				tmpBitmap.getPixels(tmpPixels, 0, tmpBitmap.getWidth(), 0, 0, tmpBitmap.getWidth(), tmpBitmap.getHeight());
				rgb = averageColor(tmpPixels);
			}

		}
		
		
		// Unpacks the 0xRRGGBB value: 0x336699 gives red 51, green 102 and blue 153.
		tiles[idx].red =  (rgb[0] >> 16) & 0xFF;
		tiles[idx].green =  (rgb[0] >> 8) & 0xFF;
		tiles[idx].blue = rgb[0] & 0xFF;
		
		
	}
	
	/**
	 * Linear scan of the database folder listing for the path's cache name, in the same '/'-to-'-'
	 * form loadThumbnail writes; only the larger copy's name is checked, not the _MICRO one.
	 */
	private boolean isCachedFile(String path) {
		
		boolean result = false;
		String[] cachedTiles = globals.databaseFolder.list();
		String s = path.replace('/', '-');
		for (int i=0;i<cachedTiles.length;i++) {
			if (cachedTiles[i].compareTo(s) == 0) {
				result = true;
				break;
			}
		}
		
		return result;
	}
	
	
	
	/**
	 * Fixes config, portrait, scaleTiles, both cache flags and the tiles array, all of which the
	 * phases in run read.
	 */
	private void configure() {
		globals = ((GlobalVariables)activity.getApplication());
		config = new MosaicSettings();
		
		// Integer division runs before Math.ceil, so maxTiles 300 gives 100000/300 = 333; this
		// limit later caps config.maxUses for quality 4.
		if (globals.activityHelper.maxTiles > 0)
			MosaicTile.usageLimit = (int)Math.ceil(100000/globals.activityHelper.maxTiles);
		else
			MosaicTile.usageLimit = 100000;
		
		// Orientation is needed first because the presets below swap or reshape the grid for
		// portrait sources.
		detectOrientation();
		
		// Type 1 presets pair small tiles (32x32 for micro thumbnails, 40x30 or 52x39 otherwise)
		// with larger grids and always scale tiles; the other type uses bigger tiles and turns
		// scaling off for the 96x96 micro thumbnails and, at qualities 1 and 2, for sourceType 1,
		// whose cached _MICRO copy is already tile-sized.
		if (globals.mosaicSettings.type == 1) {
			
			switch (globals.mosaicSettings.quality) {
				case 1: {
					if (globals.mosaicSettings.sourceType == 2) {
						//micro thumbnails
						if (portrait) {
							config.gridWidth = 36;
							config.gridHeight= 48;
						}
						else {
							config.gridWidth = 48;
							config.gridHeight= 36;
						}
						config.tileWidth = 32;
						config.tileHeight = 32;
					}
					else {
						//mini thumbnails or cached images
						if (portrait) {
							// Portrait grids for 40x30 tiles are close to 9:16 and hold about as
							// many cells as the square landscape grid: 31x55 = 1705 against 40x40
							// = 1600.
							config.gridWidth = 31;
							config.gridHeight= 55;
						}
						else {
							config.gridWidth = 40;
							config.gridHeight= 40;
						}
						config.tileWidth = 40;
						config.tileHeight = 30;
						
					}
					
					config.brightnessFactor = 0.7D;
					config.brightnessThreshold = 40;
					config.maxUses = 200;
					config.proximityRadius = 1;
					config.encodeOption = 3;
					
					break;
				}
				
				case 2: {

					if (globals.mosaicSettings.sourceType == 2) {
						//micro thumbnails
						if (portrait) {
							config.gridWidth = 45;
							config.gridHeight= 60;
						}
						else {
							config.gridWidth = 60;
							config.gridHeight= 45;
						}
						config.tileWidth = 32;
						config.tileHeight = 32;
					}
					else {
						//mini thumbnails or cached images
						if (portrait) {
							config.gridWidth = 39;
							config.gridHeight= 69;
						}
						else {
							config.gridWidth = 52;
							config.gridHeight= 52;
						}
						config.tileWidth = 40;
						config.tileHeight = 30;
						
					}
					
					config.brightnessFactor = 0.7D;
					config.brightnessThreshold = 40;
					config.maxUses = 60;
					config.proximityRadius = 4;
					config.encodeOption = 3;
					
					break;
				}
				
				case 3: {

					if (globals.mosaicSettings.sourceType == 2) {
						//micro thumbnails
						if (portrait) {
							config.gridWidth = 60;
							config.gridHeight= 80;
						}
						else {
							config.gridWidth = 80;
							config.gridHeight= 60;
						}
						config.tileWidth = 32;
						config.tileHeight = 32;
					}
					else {
						//mini thumbnails or cached images
						if (portrait) {
							config.gridWidth = 53;
							config.gridHeight= 94;
						}
						else {
							config.gridWidth = 70;
							config.gridHeight= 70;
						}
						config.tileWidth = 52;
						config.tileHeight = 39;
						
					}
					
					config.brightnessFactor = 0.7D;
					config.brightnessThreshold = 30;
					config.maxUses = 15;
					config.proximityRadius = 6;
					config.encodeOption = 5;
					
					break;
				}
				
				// Custom quality: the grid comes from the user's settings and is narrowed by
				// shrinkGrid in portrait, and maxUses is capped by MosaicTile.usageLimit.
				case 4: {
					config.gridWidth = globals.mosaicSettings.gridWidth;
					config.gridHeight = globals.mosaicSettings.gridHeight;
					if (portrait) shrinkGrid();
					
					config.tileWidth = globals.mosaicSettings.tileWidth;
					config.tileHeight = globals.mosaicSettings.tileHeight;
					
					config.brightnessFactor = globals.mosaicSettings.brightnessFactor;
					config.brightnessThreshold = globals.mosaicSettings.brightnessThreshold;
					config.maxUses = Math.min(MosaicTile.usageLimit, globals.mosaicSettings.maxUses);
					config.proximityRadius = globals.mosaicSettings.proximityRadius;
					config.encodeOption = globals.mosaicSettings.encodeOption;
					break;
				}
				
			}
			scaleTiles = true;

		}
		else {
			
			switch (globals.mosaicSettings.quality) {
				case 1: {
					if (globals.mosaicSettings.sourceType == 2) {
						//micro thumbnails
						if (portrait) {
							config.gridWidth = 27;
							config.gridHeight= 36;
						}
						else {
							config.gridWidth = 36;
							config.gridHeight= 27;
						}
						config.tileWidth = 96;
						config.tileHeight = 96;
					}
					else {
						//mini thumbnails or cached images
						if (portrait) {
							config.gridWidth = 25;
							config.gridHeight= 44;
						}
						else {
							config.gridWidth = 30;
							config.gridHeight= 30;
						}
						config.tileWidth = 120;
						config.tileHeight = 90;
						
					}
					
					config.brightnessFactor = 0.7D;
					config.brightnessThreshold = 40;
					config.maxUses = 120;
					config.proximityRadius = 1;
					config.encodeOption = 3;

					if (globals.mosaicSettings.sourceType == 3) {
						scaleTiles = true;
					}
					else {
						scaleTiles = false;
					}
					
					
					break;
				}
				
				case 2: {

					if (globals.mosaicSettings.sourceType == 2) {
						//micro thumbnails
						if (portrait) {
							config.gridWidth = 30;
							config.gridHeight= 40;
						}
						else {
							config.gridWidth = 40;
							config.gridHeight= 30;
						}
						config.tileWidth = 96;
						config.tileHeight = 96;
					}
					else {
						//mini thumbnails or cached images
						if (portrait) {
							config.gridWidth = 26;
							config.gridHeight= 46;
						}
						else {
							config.gridWidth = 34;
							config.gridHeight= 34;
						}
						config.tileWidth = 120;
						config.tileHeight = 90;
						
					}
					
					config.brightnessFactor = 0.7D;
					config.brightnessThreshold = 40;
					config.maxUses = 30;
					config.proximityRadius = 4;
					config.encodeOption = 3;

					if (globals.mosaicSettings.sourceType == 3) {
						scaleTiles = true;
					}
					else {
						scaleTiles = false;
					}
					
					break;
				}
				
				case 3: {

					if (globals.mosaicSettings.sourceType == 2) {
						//micro thumbnails
						if (portrait) {
							config.gridWidth = 36;
							config.gridHeight= 48;
						}
						else {
							config.gridWidth = 48;
							config.gridHeight= 36;
						}
						config.tileWidth = 96;
						config.tileHeight = 96;
					}
					else {
						//mini thumbnails or cached images
						if (portrait) {
							config.gridWidth = 31;
							config.gridHeight= 55;
						}
						else {
							config.gridWidth = 40;
							config.gridHeight= 40;
						}
						config.tileWidth = 40;
						config.tileHeight = 30;
						
					}
					
					config.brightnessFactor = 0.7D;
					config.brightnessThreshold = 30;
					config.maxUses = 5;
					config.proximityRadius = 6;
					config.encodeOption = 5;
					
					if (globals.mosaicSettings.sourceType == 2) {
						scaleTiles = false;
					}
					else {
						scaleTiles = true;
					}
					
					break;
				}
				
				case 4: {
					// Custom grid with the tile size derived to fill 1600x1200: a 40x30 grid gives
					// 40x40 tiles. The divisions use the settings values, not the grid shrinkGrid
					// may have produced, so in portrait the tile size follows the landscape grid.
					config.gridWidth = globals.mosaicSettings.gridWidth;
					config.gridHeight = globals.mosaicSettings.gridHeight;
					if (portrait) shrinkGrid();
					
					config.tileWidth = 1600/globals.mosaicSettings.gridWidth;
					config.tileHeight = 1200/globals.mosaicSettings.gridHeight;
					
					config.brightnessFactor = globals.mosaicSettings.brightnessFactor;
					config.brightnessThreshold = globals.mosaicSettings.brightnessThreshold;
					config.maxUses = Math.min(MosaicTile.usageLimit, globals.mosaicSettings.maxUses);
					config.proximityRadius = globals.mosaicSettings.proximityRadius;
					config.encodeOption = globals.mosaicSettings.encodeOption;
					scaleTiles = true;
					break;
				}
				
			}
		}


		// Copied here because loadThumbnail, loadTile and the render pass read these values from
		// config rather than from globals.
		config.type = globals.mosaicSettings.type;
		config.quality = globals.mosaicSettings.quality;
		config.blendMode = globals.mosaicSettings.blendMode;
		config.outputType = globals.mosaicSettings.outputType;
		config.sourceType = globals.mosaicSettings.sourceType;

		// A missing or unreadable cache file leaves the flag false for this run, which also stops
		// collectImages from saving that cache.
		try (FileInputStream in = new FileInputStream(globals.rgbFile.getAbsolutePath())) {
			globals.rgbProperties.load(in);
			hasThumbCache = true;
		}
		catch (Exception e) {
			hasThumbCache = false;
		}
		
		try (FileInputStream in = new FileInputStream(globals.databaseRgbFile.getAbsolutePath())) {
			globals.databaseRgbProperties.load(in);
			hasMicroCache = true;
		}
		catch (Exception e) {
			hasMicroCache = false;
		}
		
		// Given the final grid size before buildColorGrid writes redGrid, greenGrid and blueGrid
		// at index y*gridWidth + x.
		globals.purchaseManager.prepareGrid(config.gridWidth, config.gridHeight);
		
		
		//set up the tiles array
		if (config.quality == 1) {
			
			// Quality 1 caps the run at 300 tiles and temporarily rewrites maxTiles. The
			// original is saved here and restored at the end of run().
			savedTileCount = globals.activityHelper.maxTiles;
			
			if (globals.activityHelper.maxTiles > 300)
				tiles = new MosaicTile[300];
			else
				tiles = new MosaicTile[globals.activityHelper.maxTiles];
			
		}
		else if (globals.activityHelper.maxTiles > 0) {
			tiles = new MosaicTile[globals.activityHelper.maxTiles];
		}
		else {
			tiles = new MosaicTile[1];
		}
		
		// Reset here rather than in run, which resets only status, running and cancelled.
		running = false;
		finished = false;
		failed = false;

	}
	
	
	
	/**
	 * Exact, case-sensitive match of a folder path, which ends in its separator as collectImages
	 * builds it, against the selected folder list.
	 */
	private boolean isFolderSelected(String path) {
		
		boolean result = false;
		for (int i=0;i<globals.activityHelper.selectedFolders.size();i++) {
			if (((String) globals.activityHelper.selectedFolders.get(i)).compareTo(path) == 0) {
				result = true;
				break;
			}
		}
		return result;
	}

	
	
	
	/**
	 * Reads the width and height of the default image and determines if it is in portrait mode 
	 */
	private void detectOrientation() {

		int w = globals.purchaseManager.sourceBitmap.getWidth();
		int h = globals.purchaseManager.sourceBitmap.getHeight();

		// A square source counts as landscape.
		if (h > w)
			portrait = true;
		else
			portrait = false;

	}
	
	
	/**
	 * Trades the user's grid for a 9:16 one with fewer cells. Starting from 40x40 (1600 cells),
	 * the width drops by one at a time and the height follows as round(width*16/9), stopping at
	 * 30x53 = 1590, the first shape below 1600. At most 30 steps are taken, so a very wide grid
	 * can end still above its original area.
	 */
	private void shrinkGrid() {
		
		int maxArea;
		
		maxArea = config.gridWidth * config.gridHeight;
		
		//narrow the grid to a 9:16 shape until it covers less than the original area
		for (int i=0;i<30;i++) {
			config.gridWidth = config.gridWidth - 1;
			config.gridHeight = Math.round(config.gridWidth*((float)16/9));
			if (config.gridWidth*config.gridHeight < maxArea) {
				break;
			}
		}
		
		
	}
	
	
	/**
	 * Phase 1 crops the source to 4:3 or 3:4, averages it into gridWidth x gridHeight cells, and
	 * fills the shared RGB grids. It returns 0 on success, -1 if cancelled, and 1 on any exception.
	 */
	private int buildColorGrid() {

		//the user has cancelled
		if (cancelled) return -1;
		
		phaseTitle = activity.getResources().getString(R.string.new_mosaic_phase_1);
		phaseMessage = activity.getResources().getString(R.string.new_mosaic_phase_1_text);
		progress = 0D;

		//notify the UI thread
		publishProgress();
		
		int result = 1;
		
		try {

			// The cropped image replaces the shared source bitmap, so the preview file written in
			// assembleMosaic is this 4:3 or 3:4 crop.
			globals.purchaseManager.sourceBitmap = cropToFourThree(globals.purchaseManager.sourceBitmap);
			
			int w = globals.purchaseManager.sourceBitmap.getWidth();
			int h = globals.purchaseManager.sourceBitmap.getHeight();
			
			
			int[] sourcePixels = new int[w*h];
			
			globals.purchaseManager.sourceBitmap.getPixels(sourcePixels, 0, w, 0, 0, w, h);
			// One averaged pixel per grid cell; for a 1333x1000 source and a 40x30 grid, each cell
			// averages a 33x33 chunk.
			int[] micro = downsamplePixels(sourcePixels,w,h,config.gridWidth,config.gridHeight);

			int r,g,b;
			
			for (int y=0;y<config.gridHeight;y++) {
				for (int x=0;x<config.gridWidth;x++) {
			  		r = (micro[(y*config.gridWidth) + x] >> 16) & 0xFF;
			  		g = (micro[(y*config.gridWidth) + x] >> 8) & 0xFF;
			  		b = micro[(y*config.gridWidth) + x] & 0xFF;
			  		
			  		globals.purchaseManager.redGrid[(y*config.gridWidth) + x] = r;
			  		globals.purchaseManager.greenGrid[(y*config.gridWidth) + x] = g;
			  		globals.purchaseManager.blueGrid[(y*config.gridWidth) + x] = b;
			  		
		  		}
				// Uses the index of the row just finished rather than y+1, so the last of 30 rows
				// reports (29*40*100)/(30*40) = 96.
				progress = Math.round(((y*config.gridWidth)*100)/(config.gridHeight*config.gridWidth));
				
				//user cancel
				if (cancelled) return -1;
				
			}
				
			}
		catch (Exception e) {
			// Any exception ends the phase with status 1, so run skips the later phases.
			return result;
		}

		//log current memory usage
		logMemoryUsage();
		

		
		return 0;
		
	}
	
	

	/**
	 * Phase 2 walks MediaStore images sorted by bucket and loads a tile for each image in a
	 * selected folder until maxTiles is reached. It returns 0, -1 if cancelled, or 2 if the query
	 * fails.
	 */
	private int collectImages() {
		
		//the user has cancelled
		if (cancelled) return -1;

		phaseTitle = activity.getResources().getString(R.string.new_mosaic_phase_2);
		phaseMessage = activity.getResources().getString(R.string.new_mosaic_phase_2_text);
		progress = 0;
		
		publishProgress();

		Cursor cursor = null;
		try {
		    String[] projection = new String[] {
		    		MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
		    		MediaStore.Images.Media.DISPLAY_NAME,
		            MediaStore.Images.Media.DATA,
		            MediaStore.Images.Media._ID,
		    };
		    
		    // An empty selection string adds no filter; sorting by bucket name keeps consecutive
		    // rows in the same folder, so isFolderSelected runs only when the folder changes.
		    cursor = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, "", null, MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
		    
		    String displayName;
		    String path;
		    long id;
		    String activeFolder = "";
		    int i = 0;
		    boolean activeSelection = false;
		    
		    if (cursor.moveToFirst()) {

		        int displayNameColumn = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
		        int pathColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
		        int idColumn = cursor.getColumnIndex(MediaStore.Images.Media._ID);
		        
		        
		        do {
		        	
		        	//the user has cancelled
		        	if (cancelled) return -1;
		        	
		        	try {
			        	
			        	displayName = cursor.getString(displayNameColumn);
			        	path = cursor.getString(pathColumn);
			        	id = cursor.getLong(idColumn);
				        
			        	// Strips the file name to get its folder with the trailing separator:
			        	// /x/y/a.jpg with name a.jpg gives /x/y/.
			        	String folder = path.substring(0, path.length() - displayName.length());
			        	
				        if (folder.compareTo(activeFolder) == 0) {
				        	if (activeSelection) {
				        		loadTile(i,displayName,path,id);
				        		i++;
				        	}
				        	
				        }
				        else {
				        	activeFolder = folder;
				        	activeSelection = isFolderSelected(folder);
				        	
				        	if (activeSelection) {
				        		loadTile(i,displayName,path,id);
				        		i++;
				        	}
				        }
						
				        // Progress is a share of the tile budget: the 300 cap at quality 1,
				        // maxTiles otherwise; a budget of 0 outside quality 1 leaves progress
				        // unchanged.
				        if (i%10 == 0) {
				        	if (config.quality == 1) {
					        	if (globals.activityHelper.maxTiles > 300)
					        		progress = ((i*100)/300);
					        	else
					        		progress = ((i*100)/globals.activityHelper.maxTiles);
				        	}
				        	else if (globals.activityHelper.maxTiles > 0)
				        		progress = ((i*100)/globals.activityHelper.maxTiles);
				        	
		                	publishProgress();
				        }

		                //have we reached the required cardinality
				        if (i == globals.activityHelper.maxTiles) break;
				        //quality 1 stops at 300 tiles
				        if (config.quality == 1 && i == 300) {
				        	// Lowering maxTiles makes assembleMosaic search only the 300 filled
				        	// slots; run restores the saved value afterwards.
				        	globals.activityHelper.maxTiles = 300;
				        	break;
				        }
				        
				    } catch (Exception ex) {
				    	// A failed image leaves i unchanged, so the next image reuses its slot,
				    	// and shrinks the budget by one, so the loop ends one image sooner.
				    	globals.activityHelper.maxTiles = globals.activityHelper.maxTiles - 1;
				    }
		        
		        	
		        } while (cursor.moveToNext());
		        
		    }
			
		}
		catch (Exception ex) {
			// A failed query, or a null cursor whose moveToFirst throws, ends the phase with
			// status 2.
			return 2;
		}
		finally {
			// Runs on every exit, including the cancel return inside the loop.
			if (cursor != null) cursor.close();
		}
		
		// The thumbnail colour cache is saved even after a cancel, keeping the colours measured so
		// far; the database cache below is saved only when collection was not cancelled.
		if (hasThumbCache) try (FileOutputStream out = new FileOutputStream(globals.rgbFile.getAbsolutePath())) {globals.rgbProperties.store(out, null);} 
		catch (IOException e) {}
		
		if (cancelled) 
			return -1;
		else {
			if (hasMicroCache) try (FileOutputStream out = new FileOutputStream(globals.databaseRgbFile.getAbsolutePath())) {globals.databaseRgbProperties.store(out, null);} 
			catch (IOException e) {}
			logMemoryUsage();
			return 0;
		}
		
	}
	

	/**
	 * Phase 3 has two passes. First, each grid cell is given the nearest-coloured tile in random
	 * cell order, so early cells do not claim every best match. Second, the image is rendered row
	 * by row and streamed to the writer. Return codes: 0 ok, -1 cancelled, 3 write failure, 4 some
	 * cells unmatched, 5 some tiles failed to load, 6 both 4 and 5, 7 preview or save failure.
	 */
	private int assembleMosaic() {
		
		int result = 0;
		
		//the user has cancelled
		if (cancelled) return -1;

		phaseTitle = activity.getResources().getString(R.string.new_mosaic_phase_3);
		phaseMessage = activity.getResources().getString(R.string.new_mosaic_phase_3_text);
		progress = 0;
		
		publishProgress();
		
		// fullGrid starts as the list of cell indices in order and is consumed from its end to
		// give a random visiting order.
		int fullGrid[] = new int[config.gridWidth*config.gridHeight];
		
		for (int i=0;i<fullGrid.length;i++) fullGrid[i] = i;

		// useGrid maps each cell to its tile index, or -1 when no tile could be matched;
		// useGridUsage records which of that tile's usage slots holds the cell's colour
		// differences.
		int useGrid[] = new int[config.gridWidth*config.gridHeight];
		int useGridUsage[] = new int[config.gridWidth*config.gridHeight];
		
		
		int rnd;
		
		for (int i=fullGrid.length-1;i>=0;i--) {
			
			//user has cancelled
			if (cancelled) return -1;
			
			//pick the grid cells in random order
			rnd = (int)(Math.random()*i);
			int cell = fullGrid[rnd];
			// Swap-remove: the picked position is filled with the last live entry, so after step i
			// only indices 0 to i-1 stay live and each cell is visited once; rnd lies in 0 to i-1,
			// and at i = 0 it is 0.
			fullGrid[rnd] = fullGrid[i];
		
			int r = globals.purchaseManager.redGrid[cell];
			int g = globals.purchaseManager.greenGrid[cell];
			int b = globals.purchaseManager.blueGrid[cell];

			// nearest tile by squared RGB distance
			try {
				
				// Starts above the largest possible squared distance, 3*255*255 = 195075, so any
				// eligible tile beats it.
				int distance = 100000000;
				int targetTile = -1;
				
				for (int k=0;k<globals.activityHelper.maxTiles;k++) {
						
					// The per-tile catch also skips null slots, left when collection found fewer
					// images than maxTiles.
					try{
						// Tiles at their usage cap, or already placed too close to this cell, are
						// not candidates.
						if (tiles[k].usedCount == config.maxUses || isTileNearby(k,cell)) {
							continue;
						}
						else {
			                // Squared RGB distance: tile (120, 110, 100) against cell (100, 100,
			                // 100) scores 400 + 100 + 0 = 500.
			                int temp = (int) (Math.pow((tiles[k].red-r),2D) + Math.pow((tiles[k].green-g),2D) + Math.pow((tiles[k].blue-b),2D));
			                if (temp < distance) {
			                    distance = temp;
			                    targetTile = k;
			                }
						}
					}
					catch(Exception e) {}
					
				}
				
				// If no tile was eligible, targetTile stays -1 and this index throws, which sends
				// the cell to the catch below.
				int a = tiles[targetTile].usedCount;

				// Positions are stored 1-based; isTileNearby converts cells the same way, so the
				// offset cancels out.
				int x = cell%config.gridWidth + 1;
				int y = cell/config.gridWidth + 1;

				tiles[targetTile].gridX[a] = x;
				tiles[targetTile].gridY[a] = y;
				
				tiles[targetTile].redDiff[a] = tiles[targetTile].red - r;
				tiles[targetTile].greenDiff[a] = tiles[targetTile].green - g;
				tiles[targetTile].blueDiff[a] = tiles[targetTile].blue - b;
				tiles[targetTile].usedCount = tiles[targetTile].usedCount + 1;
				
				// Mean of the signed channel differences: tile (150, 140, 130) over cell (100,
				// 100, 100) gives (50 + 40 + 30)/3 = 40, which later darkens the tile by 40 times
				// brightnessFactor.
				tiles[targetTile].brightnessDiff[a] = 
					(tiles[targetTile].redDiff[a] + tiles[targetTile].greenDiff[a] + tiles[targetTile].blueDiff[a])/3;
		
				useGrid[cell] = targetTile;
				useGridUsage[cell] = a;
				
				// Share of cells assigned so far; publishing only every 50 steps limits the number
				// of UI posts.
				progress = Math.round(((fullGrid.length-i)*100)/fullGrid.length);
				//display progress
				
				if (i%50 == 0)
					publishProgress();
				
			}
			catch (Exception e) {
				// The cell will be drawn as a solid block of its own average colour, and status 4
				// reports it.
				useGrid[cell] = -1;
				result = 4;
			}
			
		}
		
		logMemoryUsage();
		
		//user has cancelled
		if (cancelled) return -1;

		phaseTitle = activity.getResources().getString(R.string.new_mosaic_phase_4);
		phaseMessage = activity.getResources().getString(R.string.new_mosaic_phase_4_text);
		progress = 0;

		publishProgress();
		
		//mosaic width
		final int mw = (config.gridWidth * config.tileWidth);
		final int th = config.tileHeight;
		final int tw = config.tileWidth;
		final int gw = config.gridWidth;
		final int gh = config.gridHeight;
		final int mh;
		final int sx;
		final int sy;
		
		final int sr;
		
		final int[] zeroRow;
		final int[] subRow;
		
		
		int x;
		int y;
		int count;
		
		
		
		//page setup for rotated tiles
		if(config.outputType == 2) {
			
			// Rotated output adds margins for tiles tilted up to 15 degrees: with 40x30 tiles, sy
			// = (int)(40*sin 15° + 4) = 14 extra rows at the top and sx = (int)(30*sin 15° + 4) =
			// 11 extra columns, so the page is mw + 11 wide and 14 + gh*30 high.
			mh = (int)(tw * Math.sin(Math.PI/12) + 4) + (gh * th);
			sy = (int)(tw * Math.sin(Math.PI/12) + 4);
						
			sx = (int) (th * Math.sin(Math.PI/12) + 4);
			sr = mw + sx;
			
		}
		//page setup for aligned tiles
		else {
			
			
			mh = gh * th;
			
			sx = 0;
			sy = 0;
			
			sr = mw;
			
		}
		
		
		// The writer receives rows top to bottom and is told which call carries the final rows;
		// encodeOption sets its compression level, and blend modes 2 and 3 select grey or sepia
		// output.
		MosaicFileWriter writer;
		if(config.outputType == 2)
			writer = new MosaicFileWriter(globals.mosaicsFolder.getAbsolutePath() + "/" + globals.purchaseManager.mosaicFileName, sr, mh);
		else
			writer = new MosaicFileWriter(globals.mosaicsFolder.getAbsolutePath() + "/" + globals.purchaseManager.mosaicFileName, mw, mh);

		
		writer.setCompressionLevel(config.encodeOption);
		
		if(config.blendMode == 2)
			writer.setColorType(MosaicFileWriter.MODE_GREY);
		else if(config.blendMode == 3)
			writer.setColorType(MosaicFileWriter.MODE_SEPIA);
		
		
		try { 
			// A failure to open returns 3 before any tile is loaded.
			writer.open();
		} catch (Exception e1) { return 3; }
		
		//scanline render for rotated tiles
		if(config.outputType == 2) {
			
			
			
			// One random angle per cell in [-π/12, π/12), up to 15 degrees either way.
			float rotation[][] = new float[gh][gw];
			
			for (y=0;y<gh;y++) {
				for (x=0;x<gw;x++) {
					rotation[y][x] = (float) (((Math.random()-0.5d) * 2d) * (Math.PI/12d));
				}
			}
			
			Bitmap tmpBitmap;
			BitmapFactory.Options options;
			Bitmap tile;
			
			// zeroRow holds two grid rows, 2*th scanlines of width sr: even rows draw into its top
			// half and odd rows into its bottom half, while pixels tilted below those scanlines go
			// to subRow, sy scanlines deep. Filling with -1 makes every uncovered pixel opaque
			// white.
			zeroRow = new int[(sr*th)*2];
			subRow = new int[sr*sy];
			Arrays.fill(zeroRow, -1);
			Arrays.fill(subRow, -1);
			
			for (y=0;y<gh;y++) {

				for (x=0;x<gw;x++) {
					
					//user has cancelled
					if (cancelled) { writer.close(); return -1; }
					
					options = new BitmapFactory.Options();
					options.inMutable = true;
					options.inPreferredConfig = Bitmap.Config.ARGB_8888;
					
					count = y*gw + x;
					
			    	tile = null;

					if (useGrid[count] != -1) {
					
						try {

							switch (config.sourceType) {
							
								case 1: {

									// Type 1 sources are read back from the copies loadThumbnail
									// wrote, the same file whose colour was measured.
									if (config.quality == 1 || config.quality == 2) {
										int i = tiles[useGrid[count]].path.lastIndexOf('.');
										String microPath = (new StringBuilder(tiles[useGrid[count]].path.substring(0, i))).append("_MICRO.jpg").toString();
										tmpBitmap = BitmapFactory.decodeFile(new StringBuilder(globals.databaseFolder.getAbsolutePath()).append("/").append(microPath.replace('/', '-')).toString(),options);	
									} 
									else {
										tmpBitmap = BitmapFactory.decodeFile(new StringBuilder(globals.databaseFolder.getAbsolutePath()).append("/").append(tiles[useGrid[count]].path.replace('/', '-')).toString(), options);					
									}

									break;
								}
								
								case 2: {
									tmpBitmap = MediaStore.Images.Thumbnails.getThumbnail(activity.getContentResolver(), tiles[useGrid[count]].id, MediaStore.Images.Thumbnails.MICRO_KIND, options);
									break;
								}
								
								case 3: {
									tmpBitmap = MediaStore.Images.Thumbnails.getThumbnail(activity.getContentResolver(), tiles[useGrid[count]].id, MediaStore.Images.Thumbnails.MINI_KIND, options);
									break;
								}
								
								default: {
									tmpBitmap = MediaStore.Images.Thumbnails.getThumbnail(activity.getContentResolver(), tiles[useGrid[count]].id, MediaStore.Images.Thumbnails.MINI_KIND, options);
									break;	
								}
							
							}
							
							if (scaleTiles) {
								int w1 = tmpBitmap.getWidth();
								int h1 = tmpBitmap.getHeight();
								int[] pixels = new int[w1*h1];
								tmpBitmap.getPixels(pixels, 0, w1, 0, 0, w1, h1);
								int[] tmpPixels;
								
								// Portrait images are scaled into a th x tw block and turned 90
								// degrees into tw x th, the same orientation loadThumbnail gives
								// the cached copies.
								if (h1 > w1) {
									tmpPixels = downscalePixels(pixels,w1,h1,th,tw);
									Bitmap tmpBitmap2 = Bitmap.createBitmap(tmpPixels,th,tw,Bitmap.Config.ARGB_8888);
									Matrix matrix = new Matrix();
									matrix.postRotate(90);
									Bitmap.createBitmap(tmpBitmap2, 0, 0, th, tw, matrix,true).getPixels(tmpPixels, 0, tw, 0, 0, tw, th);
								}
								else 
									tmpPixels = downscalePixels(pixels,w1,h1,tw,th);

								tile = Bitmap.createBitmap(tw,th,Bitmap.Config.ARGB_8888);	
								tile.setPixels(tmpPixels, 0, tw, 0, 0, tw, th);
								
				
							}
							else {
								// Unscaled: the decoded pixels must number at least tw*th, as the
								// 96x96 micro thumbnails do for 96x96 tiles.
								int w1 = tmpBitmap.getWidth();
								int h1 = tmpBitmap.getHeight();
								int[] tmpPixels = new int[w1*h1];
								tmpBitmap.getPixels(tmpPixels, 0, w1, 0, 0, w1, h1);
								
								tile = Bitmap.createBitmap(tw,th,Bitmap.Config.ARGB_8888);	
								tile.setPixels(tmpPixels, 0, tw, 0, 0, tw, th);

							}
							
							// Brightness is corrected only when the tile's mean difference for
							// this usage exceeds the threshold, such as 40 against a threshold of
							// 30; smaller mismatches are drawn unchanged.
							if (config.brightnessFactor != 0D && Math.abs(tiles[useGrid[count]].brightnessDiff[useGridUsage[count]]) > config.brightnessThreshold)
								tile = adjustBrightness(tile,tiles[useGrid[count]].brightnessDiff[useGridUsage[count]]);
							
							
							int w1 = tile.getWidth();
							int h1 = tile.getHeight();
							int[] pixels = new int[w1*h1];
							tile.getPixels(pixels, 0, w1, 0, 0, w1, h1);
		
							// y%2 selects the half of zeroRow the tile is centred in.
							drawTile(zeroRow,subRow,pixels,y%2,x,rotation[y][x],tw,th,sr,sx,sy);
							
							
						}
						
						catch (Exception ex) {
							//set the error status
							if (result == 4)
								result = 6;
							else
								result = 5;
							
							// A tile that fails to load is replaced by the cell's average colour,
							// and the status becomes 5, or 6 when unmatched cells had already set
							// 4.
							tileBitmap = solidColorBitmap(globals.purchaseManager.redGrid[count],globals.purchaseManager.greenGrid[count],globals.purchaseManager.blueGrid[count]);
							int w1 = tileBitmap.getWidth();
							int h1 = tileBitmap.getHeight();
							int[] pixels = new int[w1*h1];
							tileBitmap.getPixels(pixels, 0, w1, 0, 0, w1, h1);
		
							drawTile(zeroRow,subRow,pixels,y%2,x,rotation[y][x],tw,th,sr,sx,sy);

						}
						
					}
					
					else {
						
						//set tile to default color
						tileBitmap = solidColorBitmap(globals.purchaseManager.redGrid[count],globals.purchaseManager.greenGrid[count],globals.purchaseManager.blueGrid[count]);
						int w1 = tileBitmap.getWidth();
						int h1 = tileBitmap.getHeight();
						int[] pixels = new int[w1*h1];
						tileBitmap.getPixels(pixels, 0, w1, 0, 0, w1, h1);
	
						drawTile(zeroRow,subRow,pixels,y%2,x,rotation[y][x],tw,th,sr,sx,sy);
						
					}

				}
				
				//write the finished rows
				if (y == gh-1) {
					
					// Last row odd: both halves of zeroRow are full, so they are written, followed
					// by the subRow overflow as the final call. The totals match the page height:
					// for gh = 4 the writes are 2*th, then 2*th + sy, giving mh.
					if (y%2 == 1) {
						
						try {
							if (!writer.writeRows(zeroRow,false) || !writer.writeRows(subRow,y == gh-1)) { writer.close(); return 3; }
						} catch (Exception e1) { writer.close(); return 3; }
						
					}
					else {
						//write scanlines: the even row and its margin, th+sy of the buffer's 2*th rows
						try {
							// For gh = 3 the writes are 2*th, then th + sy, again adding up to
							// 3*th + sy = mh.
							if (!writer.writeRows(Arrays.copyOf(zeroRow, sr*(th+sy)),y == gh-1)) { writer.close(); return 3; }
						} catch (Exception e1) { writer.close(); return 3; }
						
					}
					
				}
				else if (y%2 == 1) {
					
					//write scanlines
					try {
						// After each odd row the pair is complete: it is written, then the
						// overflow in subRow moves to the top of the cleared buffer, where the
						// next even row also draws.
						if (!writer.writeRows(zeroRow,false)) { writer.close(); return 3; }
					} catch (Exception e1) { writer.close(); return 3; }

					Arrays.fill(zeroRow, -1);
					
					//copy sub-row (offset zero row)
					System.arraycopy(subRow, 0, zeroRow, 0, subRow.length);
					
					Arrays.fill(subRow, -1);
					
				}
					
				// Uses y+1 so the last row reports 100.
				progress = Math.round(((y+1)*100)/config.gridHeight);

				publishProgress();


				
			}
			
			
		}
		
		//scanline render for aligned tiles
		else {
			
			// One strip of tiles th pixels high, reused for every grid row; each cell overwrites
			// its own tw-wide slot, so the strip is not cleared between rows.
			Bitmap rowStrip = Bitmap.createBitmap(mw,th,Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(rowStrip);
			
			BitmapFactory.Options options;
			Bitmap tmpBitmap;
			Bitmap tile;
			
			zeroRow = new int[mw*th];
			
			for (y=0;y<config.gridHeight;y++) {

				for (x=0;x<config.gridWidth;x++) {
					
					//user has cancelled
					if (cancelled) { writer.close(); return -1; }
					
					options = new BitmapFactory.Options();
					options.inMutable = true;
					options.inPreferredConfig = Bitmap.Config.ARGB_8888;
					
					count = y*config.gridWidth + x;
					
					if (useGrid[count] != -1) {

						try { 
							
						
							switch (config.sourceType) {
							
							case 1: {

								if (config.quality == 1 || config.quality == 2) {
									int i = tiles[useGrid[count]].path.lastIndexOf('.');
									String microPath = (new StringBuilder(tiles[useGrid[count]].path.substring(0, i))).append("_MICRO.jpg").toString();
									tmpBitmap = BitmapFactory.decodeFile(new StringBuilder(globals.databaseFolder.getAbsolutePath()).append("/").append(microPath.replace('/', '-')).toString(),options);	
								} 
								else {
									tmpBitmap = BitmapFactory.decodeFile(new StringBuilder(globals.databaseFolder.getAbsolutePath()).append("/").append(tiles[useGrid[count]].path.replace('/', '-')).toString(), options);					
								}

								break;
							}
							
							case 2: {
								tmpBitmap = MediaStore.Images.Thumbnails.getThumbnail(activity.getContentResolver(), tiles[useGrid[count]].id, MediaStore.Images.Thumbnails.MICRO_KIND, options);
								break;
							}
							
							case 3: {
								tmpBitmap = MediaStore.Images.Thumbnails.getThumbnail(activity.getContentResolver(), tiles[useGrid[count]].id, MediaStore.Images.Thumbnails.MINI_KIND, options);
								break;
							}
							
							default: {
								tmpBitmap = MediaStore.Images.Thumbnails.getThumbnail(activity.getContentResolver(), tiles[useGrid[count]].id, MediaStore.Images.Thumbnails.MINI_KIND, options);
								break;	
							}
						
							}
							

							
							if (scaleTiles) {
								int w1 = tmpBitmap.getWidth();
								int h1 = tmpBitmap.getHeight();
								int[] pixels = new int[w1*h1];
								tmpBitmap.getPixels(pixels, 0, w1, 0, 0, w1, h1);
								int[] tmpPixels;
								
								if (h1 > w1) {										
									tmpPixels = downscalePixels(pixels,w1,h1,th,tw);
									Bitmap tmpBitmap2 = Bitmap.createBitmap(tmpPixels,th,tw,Bitmap.Config.ARGB_8888);
									Matrix matrix = new Matrix();
									matrix.postRotate(90);
									Bitmap.createBitmap(tmpBitmap2, 0, 0, th, tw, matrix,true).getPixels(tmpPixels, 0, tw, 0, 0, tw, th);
									
								}
								else {
									tmpPixels = downscalePixels(pixels,w1,h1,tw,th);
								}

								tile = Bitmap.createBitmap(tw,th,Bitmap.Config.ARGB_8888);	
								tile.setPixels(tmpPixels, 0, tw, 0, 0, tw, th);
		
							}
							else {
								int w1 = tmpBitmap.getWidth();
								int h1 = tmpBitmap.getHeight();
								int[] pixels = new int[w1*h1];
								tmpBitmap.getPixels(pixels, 0, w1, 0, 0, w1, h1);
								
								tile = Bitmap.createBitmap(tw,th,Bitmap.Config.ARGB_8888);	
								tile.setPixels(pixels, 0, tw, 0, 0, tw, th);
							}
							
							if (config.brightnessFactor != 0D && Math.abs(tiles[useGrid[count]].brightnessDiff[useGridUsage[count]]) > config.brightnessThreshold)
								tile = adjustBrightness(tile,tiles[useGrid[count]].brightnessDiff[useGridUsage[count]]);
							
							canvas.drawBitmap(tile,tw*x,0,null);
						
						}
						catch (Exception ex) {
							//set the error status
							if (result == 4)
								result = 6;
							else
								result = 5;

							tileBitmap = solidColorBitmap(globals.purchaseManager.redGrid[count],globals.purchaseManager.greenGrid[count],globals.purchaseManager.blueGrid[count]);
							canvas.drawBitmap(tileBitmap,tw*x,0,null);
						}
						
					}
					
					else {
						tileBitmap = solidColorBitmap(globals.purchaseManager.redGrid[count],globals.purchaseManager.greenGrid[count],globals.purchaseManager.blueGrid[count]);
						canvas.drawBitmap(tileBitmap,tw*x,0,null);
					}
					
				}
				
				try {
					// The final flag is set only for the last grid row.
					rowStrip.getPixels(zeroRow, 0, mw, 0, 0, mw, th);
					//write pixel row to disk
					if (!writer.writeRows(zeroRow,y == config.gridHeight-1)) { writer.close(); return 3; }
	
				} catch (Exception e1) {
					writer.close();
					return 3;
				}
					
				progress = Math.round(((y+1)*100)/config.gridHeight);
				publishProgress();
					
			}
			
		}
		
		try {
			// A cancel after rendering still closes the writer but returns -1; finished is set
			// only after a successful close.
			if (cancelled) { writer.close(); return -1; }
			if (!writer.close()) return 3;
			finished = true;
		} catch (Exception e) {
			return 3;
		}
		
		
		try {
			
			File file = new File(globals.mosaicsFolder.getAbsoluteFile(),globals.purchaseManager.mosaicFileName);
		    
		    BitmapFactory.Options o = new BitmapFactory.Options();
		    o.inJustDecodeBounds = true;
		    BitmapFactory.decodeFile(file.getAbsolutePath(),o);
		    
		    // Preview sampling follows loadThumbnail with an 800x600 target: a 4800x3600 mosaic
		    // gives (6 + 6)/2 = 6.
		    int widthBy600 = o.outWidth/600;
		    int heightBy800 = o.outHeight/800;
		    int widthBy800 = o.outWidth/800;
		    int heightBy600 = o.outHeight/600;
		    int loss;
		    
		    if (o.outHeight > o.outWidth)
		    	loss = (widthBy600 + heightBy800)/2;
		    else
		    	loss = (widthBy800 + heightBy600)/2;
		    
		    BitmapFactory.Options o2 = new BitmapFactory.Options();
		    o2.inSampleSize = loss;
		    globals.purchaseManager.mosaicBitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), o2);
		    
		    
		    // In these qualities the full mosaic file is removed after the preview is decoded,
		    // unless that quality was bought. Otherwise it is handed to the media scanner.
		    if ((config.quality == 3 && globals.mosaicSettings.highPurchased == false) || (config.quality == 4 && globals.mosaicSettings.veryHighPurchased == false)) {
		    	if (GlobalVariables.hasFile(file, globals.mosaicsFolder.getAbsoluteFile()))
			        file.delete();

		    }
		    else {
		    	
		    	this.scanMediaFile(file);
		    }

		    
			// The file named as the preview receives the cropped source image from phase 1, not
			// the mosaic, at JPEG quality 70.
			File previewFile = new File(globals.mosaicsFolder.getAbsoluteFile(),globals.purchaseManager.previewFileName);
			FileOutputStream out = new FileOutputStream(previewFile);
			
			
			globals.purchaseManager.sourceBitmap.compress(Bitmap.CompressFormat.JPEG,70,out);
			out.close();
			
			this.scanMediaFile(previewFile);
			
	    } catch (Exception e) {
			// Failures after the mosaic file is closed give status 7, and finished stays true.
			result = 7;
	    }
		logMemoryUsage();
		
		return result;
		
		
	}
	
	
	
	
	/**
	 * Posts a DeferredMosaicStarter holding this generator to the UI thread, after the phase
	 * fields have been set. Nothing is posted once cancelled, including the final call in run, and
	 * posting errors are ignored.
	 */
	private void publishProgress() {
		if (cancelled) return;

		try {
			if (activity != null) {
				activity.runOnUiThread(new DeferredMosaicStarter(this));
			}
		} catch (Exception e) {}
	}
	

	/**
	 * Builds an opaque tileWidth x tileHeight fill of one colour: (51, 102, 153) gives every pixel
	 * 0xFF336699. Used for unmatched cells and for tiles whose image failed to load.
	 */
	Bitmap solidColorBitmap(int red, int green, int blue) {
		
		int c;
		int[] defaultTilePixels = new int[config.tileWidth*config.tileHeight];
		Bitmap solidBitmap = Bitmap.createBitmap(config.tileWidth, config.tileHeight, Bitmap.Config.ARGB_8888);
		  c = (255 & 0xff) << 24;
		  c |= (red & 0xff) << 16;
		  c |= (green & 0xff) << 8;
		  c |= blue & 0xff;
		  Arrays.fill(defaultTilePixels, c);
		  
		  solidBitmap.setPixels(defaultTilePixels, 0, config.tileWidth, 0, 0, config.tileWidth, config.tileHeight);
		
		return solidBitmap;
			
	}
	


	/**
	 * Shifts every channel down by round(brightnessDiff * brightnessFactor), clamped to 0..255, in
	 * place on the source bitmap, which must be mutable. With a diff of 50 and a factor of 0.7 the
	 * shift is 35, so (200, 150, 100) becomes (165, 115, 65); a negative diff brightens. Alpha is
	 * forced to 255.
	 */
	Bitmap adjustBrightness(Bitmap source, int brightnessDiff) {
		
		int[] pixels = new int[source.getWidth()*source.getHeight()];
		
		source.getPixels(pixels, 0, source.getWidth(), 0, 0, source.getWidth(), source.getHeight());
		
		int len = pixels.length;

		int r, g, b, a;
		  
		int value = (int)Math.round(brightnessDiff*config.brightnessFactor);
		  
		for (int i=0; i<len ; i++) {
		    	
			a = 255;
		    r = (pixels[i] >> 16) & 0xFF;
			g = (pixels[i] >> 8) & 0xFF;
			b = pixels[i] & 0xFF;
		    		
			r = r - value;
			g = g - value;
			b = b - value;
		    
		    if (r > 255) 
		    	r = 255;
		    else if (r < 0)
		    	r = 0;
		    
		    if (g > 255) 
		    	g = 255;
		    else if (g < 0)
		    	g = 0;
		    
		    if (b > 255) 
		    	b = 255;
		    else if (b < 0)
		    	b = 0;
		    
		    a = (a & 0xff) << 24;
		    a |= (r & 0xff) << 16;
		    a |= (g & 0xff) << 8;
		    a |= b & 0xff;
		    
		    pixels[i] = a;

		    
		}
		
		source.setPixels(pixels, 0, source.getWidth(), 0, 0, source.getWidth(), source.getHeight());

		return source;
		
	}

	
	/**
	 * Asks the media scanner, by broadcast, to index the file so that it appears in gallery
	 * queries.
	 */
	public void scanMediaFile(File file) {

		Uri uri = Uri.fromFile(file);
		Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
		activity.sendBroadcast(scanFileIntent);
		
	}
	
    /**
     * Forward-maps each tile pixel through a rotation about the tile centre into the row buffers.
     * The centre is column x*tw + sx/2 + tw/2 and row orientation*th + sy/2 + th/2 within the
     * two-row buffer; with rotation 0 the tile lands unrotated, its left edge at x*tw + sx/2.
     */
    public void drawTile(int[] zeroRow, int[] subRow, int[] tileBuffer, int orientation, int x, float rotation, int tw, int th, int sr, int sx, int sy) {
    	
    	int zx = (x*tw + sx/2) + (tw/2);
    	int zy = (orientation*th + sy/2) + (th/2);
    	
    	final int startX = -tw/2;
    	int ty = -th/2;
    	
    	final int tb = th*2;
    	
    	//16.16 fixed point rotation
    	int a = (int)(Math.cos(rotation)*65536d);
    	// a and b are cos and sin scaled by 65536, and each product sum is shifted right by 16 to
    	// return to pixels; at 15 degrees, a = 63302 and b = 16961.
    	int b = (int)(Math.sin(rotation)*65536d);
    	int tmpi = 0;
    	
    	if (orientation == 0) {

	    	for (int i=0;i<th;i++) {
	    		int tx = startX;
		    	for (int j=0;j<tw;j++) {
		    		int oy = zy + ((((-b*tx) + (a*ty)) >> 16));
		    		int ox =  zx + ((((a*tx) + (b*ty)) >> 16));
		    		// Each pixel is written at ox and at ox+1, which covers some of the holes a
		    		// forward-mapped rotation leaves between neighbouring pixels.
		    		zeroRow[(oy * sr) + ox] = tileBuffer[tmpi];
		    	    zeroRow[(oy * sr) + ox + 1] = tileBuffer[tmpi];
		    	    tmpi++;
		    	    tx++;
		    		
		    	}
		    	ty++;
	    	}
		    	
    	}
    	else {

	    	for (int i=0;i<th;i++) {
	    		int tx = startX;
		    	for (int j=0;j<tw;j++) {
		    	    
		    		int oy = zy + ((((-b*tx) + (a*ty)) >> 16));
		    		
		    		int ox =  zx + ((((a*tx) + (b*ty)) >> 16));
		    		//paint it to the top or bottom row? bottom
		    		if (oy >= tb) {
			    	    // Rows from tb = 2*th downwards belong to the next row pair and are stored
			    	    // in subRow at oy - tb.
			    	    subRow[((oy-tb) * sr) + ox] = tileBuffer[tmpi];
		    	    	subRow[((oy-tb) * sr) + ox + 1] = tileBuffer[tmpi];
		    	    }
		    		//top
		    	    else {
		    	    	zeroRow[(oy * sr) + ox] = tileBuffer[tmpi];
		    	    	zeroRow[(oy * sr) + ox + 1] = tileBuffer[tmpi];		    	    	
		    	    }
		    	    
		    	    tmpi++;
		    	    tx++;
		    		
		    	}
		    	ty++;
	    	}
	    	
    	}
    	
	    
    }
    
	/**
	 * True when the tile already covers a cell fewer than proximityRadius cells away on both axes,
	 * a square of side 2*radius - 1: radius 4 blocks a 7x7 area around the cell. Radius 1 blocks
	 * only the cell itself, which is never revisited, so it excludes nothing.
	 */
	boolean isTileNearby(int tile, int grid) {
		
		boolean result = false;
		
	    int x = grid%config.gridWidth + 1;
	    int y = grid/config.gridWidth + 1;
	    
	    for (int i=0;i<tiles[tile].usedCount;i++) {
	    	if (Math.abs(tiles[tile].gridX[i] - x) < config.proximityRadius && Math.abs(tiles[tile].gridY[i] - y) < config.proximityRadius) {
	    	result = true;
	    	break;
	    	} 
	    }
	    
	    return result;
	    
	}


	
	
	/**
	 * Returns the mean colour as one packed 0xRRGGBB value without alpha, wrapped in a one-element
	 * array.
	 */
	public int[] averageColor(int[] p) {
	
		int[] result = new int[1];
		int len = p.length;
		
		int r = 0;
		int g = 0;
		int b = 0;
		
		// The pixel count is rounded down to a multiple of eight: 1203 pixels give mod = 1200.
		int mod = (len>>3)<<3;
	
		//unrolled by 8 pixels; the trailing remainder is skipped
		for (int i = 0; i < mod; i+=8) {
			  r += (p[i] >> 16) & 0xff;
			  r += (p[i+1] >> 16) & 0xff;
			  r += (p[i+2] >> 16) & 0xff;
			  r += (p[i+3] >> 16) & 0xff;
			  r += (p[i+4] >> 16) & 0xff;
			  r += (p[i+5] >> 16) & 0xff;
			  r += (p[i+6] >> 16) & 0xff;
			  r += (p[i+7] >> 16) & 0xff;
				  
			  g += (p[i] >> 8) & 0xff;
			  g += (p[i+1] >> 8) & 0xff;
			  g += (p[i+2] >> 8) & 0xff;
			  g += (p[i+3] >> 8) & 0xff;
			  g += (p[i+4] >> 8) & 0xff;
			  g += (p[i+5] >> 8) & 0xff;
			  g += (p[i+6] >> 8) & 0xff;
			  g += (p[i+7] >> 8) & 0xff;
			  	  
			  b += p[i] & 0xff;
			  b += p[i+1] & 0xff;
			  b += p[i+2] & 0xff;
			  b += p[i+3] & 0xff;
			  b += p[i+4] & 0xff;
			  b += p[i+5] & 0xff;
			  b += p[i+6] & 0xff;
			  b += p[i+7] & 0xff;
			  	  

		}
			  
		r /= mod;
		g /= mod;
		b /= mod;
		
		result[0] = ((r & 0xff) << 16) + ((g & 0xff) << 8) + (b & 0xff);
					
		return result;
		
	}
	
	
    /**
     * Resamples a w x h pixel array to sw x sh by centre-cropping the relatively longer axis and
     * averaging square blocks. If the source is relatively wider, all rows are used and xOff trims
     * equal bands of columns; otherwise all columns are used and yOff trims rows. Every output
     * pixel is opaque.
     */
    public int[] downscalePixels(int[] p, int w, int h, int sw, int sh) {
    	
    	int xOff;
    	int yOff;

    	int xtra; 
    	int ytra;

    	int k; 
    	int l;

    	// Example, 600x300 to 40x30: 15 >= 10, so blocks are 300/30 = 10 pixels square, xOff =
    	// (600 - 400)/2 = 100, and output (dx, dy) averages the block starting at column 10*dx +
    	// 100 and row 10*dy.
    	if (w*1.0/sw >= h*1.0/sh) {
    		// Math.max keeps blocks at least one pixel wide when upscaling or when cropping 1:1,
    		// as cropToFourThree does.
    		xtra =  Math.max(h/sh,1);
    		ytra = xtra;
    		xOff = (w-((sw*h)/sh))/2;
    		yOff = 0;
    		k = h;
    		l = sh;
    	}
    	else {
    		ytra =  Math.max(w/sw,1);
    		xtra = ytra;
    		xOff = 0;
    		yOff = (h-((sh*w)/sw))/2;
    		k = w;
    		l = sw;
    	}
    	 
    	int[] result = new int[sw*sh];
    	int blockEnd = 0;
    	
    	int r = 0;
    	int g = 0;
    	int b = 0;
    	
    	int tmpValue;
    	
    	int blockArea = xtra * ytra;
    	
    	int blockStart;
    	int rowStart;
    	
    	for (int dy=0;dy<sh;dy++) {
    		rowStart = ((((dy*k)/l) + yOff) * w);
    		for (int dx=0;dx<sw;dx++) {
	    		r = 0;
	    		g = 0;
	    		b = 0;

    			blockStart = rowStart + ((dx*k)/l) + xOff;
	    		
	    		blockEnd = blockStart + (ytra * w);
	    		
	    		for (int i = blockStart; i < blockEnd; i += w) {
	    			for (int j = 0; j < xtra; j ++) {
	    				r += (p[i + j] >> 16) & 0xff;
	    			  	g += (p[i + j] >> 8) & 0xff;
	    			  	b += p[i + j] & 0xff;
	    			}
	    		}
	    		
	    		r /= blockArea;
	    		g /= blockArea;
	    		b /= blockArea;
	    		
	    	  	tmpValue = (255 & 0xff) << 24;
	    	  	tmpValue |= (r & 0xff) << 16;
	    	  	tmpValue |= (g & 0xff) << 8;
	    	  	tmpValue |= b & 0xff;
	    	  	
	    	  	result[dy * sw + dx] = tmpValue;    		
	    	}
    	}
		
		return result;
    	
    	
    }
    
    /**
    *
    * @param p The pixels of the original image (treated in sequence as if in a matrix[w,h] )
    * @param w Columns in the original image
    * @param h Rows in the original image
    * @param sw Columns desired for the micro color array (each chunk is w/sw pixels wide)
    * @param sh Rows desired for the micro color array (each chunk is h/sh pixels high)
    * @return the averaged chunk colors, row by row
    */
	public int[] downsamplePixels(int[] p, int w, int h, int sw, int sh) {
		
	    //width, height of each chunk to be averaged
	    int chunkWidth = w / sw;
	    // Chunk sizes are floored while chunk starts are proportional, so some source rows and
	    // columns fall between chunks: 1333 columns over 40 cells give 33-pixel chunks starting at
	    // x*1333/40.
	    int chunkHeight = h / sh;
	    
	  	int[] result = new int[sw*sh];

		int start;
		int end;
		int tmpValue;
		
		int r = 0;
		int g = 0;
		int b = 0;
		
		int chunkArea = chunkWidth * chunkHeight;
	
		//for each row of chunks in the miniature color array
		for (int y = 0; y < sh; y++){
			//for each column of chunks in the miniature color array
			for (int x = 0; x < sw; x++) {
				
				r = 0;
				g = 0;
				b = 0;
				
		  		// Evaluated left to right as ((y*h)/sh)*w + (x*w)/sw, the top-left pixel of chunk
		  		// (x, y).
		  		start = y*h/sh*w + x*w/sw;
		  		
		  		for (int row = chunkHeight; row > 0; row--) {
		  			end = start + chunkWidth;
		  			for (int i = start; i < end; i++) {
		  				
			  			r += (p[i] >> 16) & 0xff;
					  	g += (p[i] >> 8) & 0xff;
					  	b += p[i] & 0xff;	
					  	
		  			}
		  			start += w;
		  		}

				r /= chunkArea;
				g /= chunkArea;
				b /= chunkArea;
				
		    	  tmpValue = (255 & 0xff) << 24;
		    	  tmpValue |= (r & 0xff) << 16;
		    	  tmpValue |= (g & 0xff) << 8;
		    	  tmpValue |= b & 0xff;
		    	  
		    	  result[y * sw + x] = tmpValue;
			}	
		}
	  
		return result;

	}


	/**
	 * Runs the three phases in order, stopping at the first non-zero status or a cancel, then
	 * turns the status into progress, a phase message and the failed flag.
	 */
	@Override
	public void run() {
		
		status = 0;
		running = true;
		cancelled = false;
		
		try {
			
			//MAIN ENGINE TASKS!!
			if (status == 0 && cancelled == false) 
				status = this.buildColorGrid();
				
			if (status == 0 && cancelled == false) 
				status = this.collectImages();
							
			if (status == 0 && cancelled == false)
				status = this.assembleMosaic();
		
			
			// Codes 4 to 7 leave failed false because a mosaic file was still written, with gaps
			// in it or a problem after it closed.
			switch (status) {
			
			case -1:
				progress = 0;
				phaseMessage = activity.getResources().getString(R.string.new_mosaic_err_4);
				failed = true;
				break;
			case 0:
				progress = 100;
				phaseMessage = activity.getResources().getString(R.string.new_mosaic_no_err);
				break;
			case 1:
				progress = 0;
				phaseMessage = activity.getResources().getString(R.string.new_mosaic_err_5);
				failed = true;
				break;
			case 2:
				progress = 0;
				phaseMessage = activity.getResources().getString(R.string.new_mosaic_err_6);
				failed = true;
				break;
			case 3:
				progress = 0;
				phaseMessage = activity.getResources().getString(R.string.new_mosaic_err_7);
				failed = true;
				break;
			case 4:
				progress = 0;
				phaseMessage = activity.getResources().getString(R.string.new_mosaic_err_8);
				break;
			case 5:
				progress = 0;
				phaseMessage = activity.getResources().getString(R.string.new_mosaic_err_9);
				break;
			case 6:
				progress = 0;
				phaseMessage = activity.getResources().getString(R.string.new_mosaic_err_10);
				break;
			case 7:
				progress = 0;
				phaseMessage = activity.getResources().getString(R.string.new_mosaic_err_11);
				break;
			default:
				progress = 100;
				phaseMessage = activity.getResources().getString(R.string.new_mosaic_no_err);
				break;
				
			}
			
			
		}
		catch (Exception e) {
			
			// A failure while reporting a failure is ignored, so run still reaches the reset
			// below.
			try {
				failed = true;
				progress = 0;
				phaseMessage = activity.getResources().getString(R.string.new_mosaic_elab_fatal_error);

			}
			catch (Exception e2) {}
		}

		// Restores the tile count that quality 1 may have lowered to 300 during collection.
		if (config.quality == 1) globals.activityHelper.maxTiles = savedTileCount;
		
		// Cleared before the final publishProgress, which is skipped when the run was cancelled.
		running = false;

		this.publishProgress();
		
	}
	
	

}
