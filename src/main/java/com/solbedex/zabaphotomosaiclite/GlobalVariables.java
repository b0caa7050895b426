/*
 * Holds the app-wide storage locations, the mosaic settings and the per-device purchase-key logic.
 * The constructor finds external storage and an optional SD card folder. On first run it builds
 * the whole folder tree with a default config file and empty RGB files; otherwise it recreates any
 * missing piece and loads the saved config. loadConfig copies the text properties into the shared
 * MosaicSettings object, and on any failure it falls back to writeDefaultConfig plus
 * resetSettings; saveConfig writes the settings back. buildKey derives keys from the Android ID,
 * and checkKey marks a purchase when the stored key matches.
 */
package com.solbedex.zabaphotomosaiclite;

import android.app.Application;
import android.os.Environment;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class GlobalVariables extends Application{
	
	//PERSISTENT FOLDERS
	public File mosaicFolder;
	/**
	 * Active output folder. It starts as defaultMosaicsFolder and may be replaced by the
	 * MosaicsFolder path that loadConfig reads.
	 */
	public File mosaicsFolder;
	public File databaseFolder;
	public File provvFolder;
	
	/**
	 * Mirrors the PopUpStart config entry, where "1" means true.
	 */
	public boolean popUpStart;
	
	//PERSISTENT FILES
	public File configFile;
	public File rgbFile;
	public File databaseRgbFile;
	/**
	 * Backing table for .Config.txt. Properties.load merges into it, and saveConfig reads the file
	 * into it again before overwriting keys.
	 */
	Properties configProperties;
	/**
	 * Neither RGB table is filled anywhere in this class, so the constructor writes both .rgb.txt
	 * files from empty tables.
	 */
	Properties rgbProperties;
	Properties databaseRgbProperties;
	
	//OBJECT FOR ALL THE MOSAIC SETTINGS AND THE IN APP PURCHASE KEYS
	public MosaicSettings mosaicSettings;
	
	//SUPPORT OBJECTS
	public PurchaseManager purchaseManager;
	public ActivityHelper activityHelper; 
	File externalStorageFolder;
	File externalSdCardFolder;
	File defaultMosaicsFolder;
	File mosaicsFolderInSdCard;
	
	//VARIABLES NEEDED TO GENERATE THE INAPP PURCHASE-KEYS 
	private final static String keyChunksPrimary[] = new String[] {"5gg","94g58","*g","d5f3","\u00a3f\u00a3"," rehv","21e","><kow","P","43c?"};
	private final static String keyChunksSecondary[] = new String[] {"ddw2","\u00a3a.d","21%=? "," ","6&(","46","k","54|1W","67",";nY"};
	
	public GlobalVariables(){
		
		//PERSISTENT FOLDERS
		externalStorageFolder = Environment.getExternalStorageDirectory();
		// externalStorageFolder must already be set, because findExternalSdCard walks up from that
		// path.
		externalSdCardFolder = findExternalSdCard();
		mosaicFolder = new File(externalStorageFolder , "ZaBa Photo Mosaic");
		defaultMosaicsFolder = new File(mosaicFolder, "Mosaics");
	
		// Creates the SD-card Mosaics folder when a card was found. The result is ignored here,
		// and mosaicsFolder stays on the internal default.
		ensureMosaicFolders();
		
		this.mosaicsFolder = defaultMosaicsFolder;
		
		this.databaseFolder = new File(this.mosaicFolder , ".PhotosDatabase");
		this.provvFolder = new File(this.mosaicFolder , ".PhotosProvvFolder");
		
			
		//PERSISTENT FILES
		this.configFile = new File(this.mosaicFolder , ".Config.txt");
		this.rgbFile = new File(this.mosaicFolder , ".rgb.txt");
		this.databaseRgbFile = new File(this.databaseFolder , ".rgb.txt");
		this.configProperties = new Properties();
		this.rgbProperties = new Properties();
		this.databaseRgbProperties = new Properties();
		
		this.mosaicSettings = new MosaicSettings();
		
		//IF FOLDERS ARE MISSING, CREATE THEM
		if (!hasDirectory(this.mosaicFolder, this.externalStorageFolder)){
			this.mosaicFolder.mkdir(); 
			this.mosaicsFolder.mkdir();
			this.databaseFolder.mkdir();
			this.provvFolder.mkdir();
						
			//CREATE DEFAULT CONFIG.TXT FILE
			writeDefaultConfig(); 
										
			//CREATE RGB.TXT FILE
			saveRgbProperties();			
			saveDatabaseRgbProperties();
			
			//Settings with default values
			this.resetSettings(false);
		}
		else{ 
			try {			
				//IF SOME FOLDERS OR FILES ARE MISSING, RECREATE THEM
				if (!hasDirectory(this.databaseFolder, this.mosaicFolder)){			        
					this.databaseFolder.mkdir();
				}
				if (!hasDirectory(this.mosaicsFolder, this.mosaicFolder)){			        
					this.mosaicsFolder.mkdir();
				}
				if (!hasDirectory(this.provvFolder, this.mosaicFolder)){
					this.provvFolder.mkdir();
					
				}
				if (!hasFile(this.configFile, this.mosaicFolder)){
					writeDefaultConfig();					
				}
				if (!hasFile(this.rgbFile, this.mosaicFolder)){
					saveRgbProperties();
				}
				if (!hasFile(this.databaseRgbFile, this.databaseFolder)){
					saveDatabaseRgbProperties();
				}
				// Any exception from the repair steps skips loadConfig and leaves the defaults in
				// memory only.
				this.loadConfig();			
			}
			catch (Exception e){
				this.resetSettings(false);
			}			
		}
	}
	
	/**
	 * Matches by name only among the direct children of mainDir, not by full path. listFiles
	 * returns null when mainDir is missing, is not a directory or cannot be read, and the method
	 * then answers false.
	 */
	static boolean hasDirectory(File searchDir, File mainDir)
	{
	    boolean has=false;
	    File[] searchResult=mainDir.listFiles();
	    if (searchResult == null) return false;
	    for (int k=0;k<searchResult.length;k++)
	        if (searchResult[k].isDirectory() && (searchResult[k].getName().compareTo(searchDir.getName()) == 0))
	        {
	            has=true;
	            break;
	        }
	    return has;
	}
	
	/**
	 * Same lookup as hasDirectory, but only non-directory entries count.
	 */
	static boolean hasFile(File searchDir, File mainDir)
	{
	    boolean has=false;
	    File[] searchResult=mainDir.listFiles();
	    if (searchResult == null) return false;
	    for (int k=0;k<searchResult.length;k++)
	        if (!searchResult[k].isDirectory() && (searchResult[k].getName().compareTo(searchDir.getName()) == 0))
	        {
	            has=true;
	            break;
	        }
	    return has;
	}
	
	/**
	 * Changes memory only; nothing is written to disk until saveConfig runs.
	 */
	public void resetSettings(boolean keepInAppPurchases){
		this.mosaicsFolder = defaultMosaicsFolder;
		this.popUpStart = true;
		this.mosaicSettings.type = 1;
		this.mosaicSettings.quality = 1;
		this.mosaicSettings.gridWidth = 60;
		this.mosaicSettings.gridHeight = this.mosaicSettings.gridWidth;
		this.mosaicSettings.tileWidth = 200;
		// int arithmetic runs left to right: 200*3 = 600, then 600/4 = 150. A width of 201 also
		// gives 603/4 = 150.
		this.mosaicSettings.tileHeight = this.mosaicSettings.tileWidth * 3/4;
		this.mosaicSettings.blendMode = 1;
		this.mosaicSettings.outputType = 1;
		this.mosaicSettings.sourceType = 2;
		this.mosaicSettings.brightnessFactor = 0.70;
		this.mosaicSettings.brightnessThreshold = 10;
		this.mosaicSettings.maxUses = 5;
		this.mosaicSettings.proximityRadius = 6;
		this.mosaicSettings.encodeOption = 5;
		// loadConfig passes true for old config versions, so paid keys survive a reset.
		if (keepInAppPurchases == false){
			this.mosaicSettings.inAppHighKey = "";
			this.mosaicSettings.inAppVeryHighKey = "";
		}
		this.mosaicSettings.version = 10;
	}
		
	/**
	 * dataId 1 selects the primary chunks and table; any other value selects the secondary ones.
	 * Each chunk is followed by one slice of the Android ID, and the joined string is then
	 * remapped character by character.
	 */
	public String buildKey(int dataId){
		String key = "";
		
		String temp = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
		
		if (dataId == 1){
			for(int i=0; i<keyChunksPrimary.length; i++) {
				// The slice length is length/10, truncated. A 16-character ID gives one-character
				// slices at indices 0 to 9, so its last six characters are never used. An ID
				// shorter than 10 characters gives empty slices.
				String bloc = temp.substring(i*(temp.length()/keyChunksPrimary.length), (i+1)*(temp.length()/keyChunksPrimary.length));
				key = key.concat(keyChunksPrimary[i]).concat(bloc);
			}
			key = this.mapCharsPrimary(key);
		}
		else{
			for(int i=0; i<keyChunksSecondary.length; i++) {
				String bloc = temp.substring(i*(temp.length()/keyChunksSecondary.length), (i+1)*(temp.length()/keyChunksSecondary.length));
				key = key.concat(keyChunksSecondary[i]).concat(bloc);
			}
			key = this.mapCharsSecondary(key);
		}	
		
		return key;
	}
	
	/**
	 * Produces one output byte per input character through the table. Unlisted characters are cast
	 * to byte, which keeps only the low 8 bits: '£' (U+00A3) becomes 0xA3. The bytes are decoded
	 * with the platform default charset, so non-ASCII values may not come back as the same
	 * characters.
	 */
	private String mapCharsPrimary(String temp){
		byte x;
		
		byte[] b = new byte[temp.length()];
		
		for (int i=0; i<temp.length(); i++){
			x = 0;
			switch (temp.charAt(i)){
				case '0':{x = 56; break;}
				case '1':{x = 104; break;}
				case '2':{x = 68; break;}
				case '3':{x = 55; break;}
				case '4':{x = 103; break;}
				case '5':{x = 102; break;}
				case '6':{x = 101; break;}
				case '7':{x = 54; break;}
				case '8':{x = 65; break;}
				case '9':{x = 83; break;}
				case 'A':{x = 69; break;}
				case 'B':{x = 111; break;}
				case 'C':{x = 109; break;}
				case 'D':{x = 110; break;}
				case 'E':{x = 84; break;}
				case 'F':{x = 67; break;}
				case 'G':{x = 72; break;}
				case 'H':{x = 112; break;}				
				
				case 'L':{x = 116; break;}
				case 'M':{x = 78; break;}
				case 'N':{x = 77; break;}
				case 'O':{x = 48; break;}
				case 'P':{x = 113; break;}
				case 'Q':{x = 98; break;}
				case 'R':{x = 115; break;}
				case 'S':{x = 76; break;}
				case 'T':{x = 85; break;}
				case 'U':{x = 114; break;}
				case 'V':{x = 97; break;}
				
				case 'Z':{x = 57; break;}
				case 'a':{x = 66; break;}
				case 'b':{x = 53; break;}
				case 'c':{x = 90; break;}
				case 'd':{x = 52; break;}
				case 'e':{x = 122; break;}
				case 'f':{x = 81; break;}
				case 'g':{x = 86; break;}
				case 'h':{x = 71; break;}
				case 'i':{x = 80; break;}
				
				case 'l':{x = 99; break;}
				case 'm':{x = 117; break;}
				case 'n':{x = 108; break;}
				case 'o':{x = 100; break;}
				case 'p':{x = 70; break;}
				case 'q':{x = 50; break;}
				case 'r':{x = 51; break;}
				case 's':{x = 105; break;}
				case 't':{x = 79; break;}
				case 'u':{x = 82; break;}
				case 'v':{x = 118; break;}
				
				case 'z':{x = 49; break;}
				
				default: {x = (byte)temp.charAt(i); break;}
			}
			b[i] = x;
		}	
		
		return (new String(b));
	}
	
	/**
	 * Same scheme as mapCharsPrimary with its own table. Stored keys are compared against this
	 * output, so any change to the table or the chunks makes existing keys stop matching.
	 */
	private String mapCharsSecondary(String temp){
		byte x;
		
		byte[] b = new byte[temp.length()];
		
		for (int i=0; i<temp.length(); i++){
			x = 0;
			switch (temp.charAt(i)){
				case '0':{x = 51; break;}
				case '1':{x = 99; break;}
				case '2':{x = 65; break;}
				case '3':{x = 114; break;}
				case '4':{x = 122; break;}
				case '5':{x = 101; break;}
				case '6':{x = 49; break;}
				case '7':{x = 80; break;}
				case '8':{x = 82; break;}
				case '9':{x = 100; break;}
				case 'A':{x = 118; break;}
				case 'B':{x = 82; break;}
				case 'C':{x = 86; break;}
				case 'D':{x = 70; break;}
				case 'E':{x = 81; break;}
				case 'F':{x = 71; break;}
				case 'G':{x = 102; break;}
				case 'H':{x = 84; break;}				
				
				case 'L':{x = 72; break;}
				case 'M':{x = 77; break;}
				case 'N':{x = 53; break;}
				case 'O':{x = 110; break;}
				case 'P':{x = 68; break;}
				case 'Q':{x = 69; break;}
				case 'R':{x = 103; break;}
				case 'S':{x = 97; break;}
				case 'T':{x = 57; break;}
				case 'U':{x = 52; break;}
				case 'V':{x = 111; break;}
				
				case 'Z':{x = 109; break;}
				case 'a':{x = 79; break;}
				case 'b':{x = 115; break;}
				case 'c':{x = 56; break;}
				case 'd':{x = 67; break;}
				case 'e':{x = 48; break;}
				case 'f':{x = 55; break;}
				case 'g':{x = 108; break;}
				case 'h':{x = 116; break;}
				case 'i':{x = 105; break;}
				case 'l':{x = 83; break;}
				case 'm':{x = 66; break;}
				case 'n':{x = 54; break;}
				case 'o':{x = 78; break;}
				case 'p':{x = 117; break;}
				case 'q':{x = 112; break;}
				case 'r':{x = 113; break;}
				case 's':{x = 104; break;}
				case 't':{x = 76; break;}
				case 'u':{x = 85; break;}
				case 'v':{x = 98; break;}
				
				case 'z':{x = 50; break;}
				
				default: {x = (byte)temp.charAt(i); break;}
			}
			b[i] = x;
		}
		return (new String(b));
	}
	
	/**
	 * store writes a date comment line even for an empty table. An IOException is dropped
	 * silently, which can leave the file absent or partial.
	 */
	public void saveRgbProperties(){
		try (FileOutputStream out = new FileOutputStream(this.rgbFile.getAbsolutePath())) {
			this.rgbProperties.store(out, null);
		} catch (IOException e) {
		}
	}
	
	public void saveDatabaseRgbProperties(){
		try (FileOutputStream out = new FileOutputStream(this.databaseRgbFile.getAbsolutePath())) {
			this.databaseRgbProperties.store(out, null);
		} catch (IOException e) {
		}
	}
	
	/**
	 * Can only set a purchased flag to true, never clear it. It needs non-null stored keys, which
	 * loadConfig and resetSettings(false) leave in place.
	 */
	public void checkKey(int keyId){
		String key = buildKey(keyId);
		
		if (keyId == 1){
			if (this.mosaicSettings.inAppHighKey.compareTo(key) == 0)
				this.mosaicSettings.highPurchased = true;
		}
		else{
			if (this.mosaicSettings.inAppVeryHighKey.compareTo(key) == 0)
				this.mosaicSettings.veryHighPurchased = true;
		}			
	}
	
	/**
	 * Any missing or non-numeric entry throws, and the catch replaces the whole file and all
	 * settings with defaults. So one bad value loses every saved setting except what a later
	 * saveConfig writes.
	 */
	public void loadConfig(){
		//READS PROPERTIES FROM THE CONFIG FILE
		try (FileInputStream in = new FileInputStream(this.configFile.getAbsolutePath())) {
			this.configProperties.load(in);
			//CREATES VARIABLES FOR CURRENT MOSAIC SETTINGS			
			this.mosaicsFolder = new File(this.configProperties.getProperty("MosaicsFolder"));
			// The decision depends on the SD-card Mosaics folder that ensureMosaicFolders builds,
			// not on the path just read. A false result falls back to the internal default.
			if (this.ensureMosaicFolders() == false){
				this.mosaicsFolder = this.defaultMosaicsFolder;
			}
			if (Integer.parseInt(this.configProperties.getProperty("PopUpStart")) == 1)
				this.popUpStart = true;
			else
				this.popUpStart = false;
			this.mosaicSettings.type = Integer.parseInt(this.configProperties.getProperty("Type"));
			this.mosaicSettings.quality = Integer.parseInt(this.configProperties.getProperty("Quality"));
			this.mosaicSettings.gridWidth = Integer.parseInt(this.configProperties.getProperty("BlockNumW"));
			this.mosaicSettings.gridHeight = this.mosaicSettings.gridWidth;
			this.mosaicSettings.tileWidth = Integer.parseInt(this.configProperties.getProperty("PhotoSmallW"));
			this.mosaicSettings.tileHeight = this.mosaicSettings.tileWidth * 3/4;
			this.mosaicSettings.blendMode = Integer.parseInt(this.configProperties.getProperty("ColorType"));
			this.mosaicSettings.outputType = Integer.parseInt(this.configProperties.getProperty("RotationType"));			
			this.mosaicSettings.sourceType = Integer.parseInt(this.configProperties.getProperty("ThumbnailsType"));
			
			// PercAdjust 70 becomes 70f/100 = 0.7 as a float, then widens to a double of about
			// 0.69999999.
			this.mosaicSettings.brightnessFactor = ((float)Integer.parseInt(this.configProperties.getProperty("PercAdjust"))) / 100;
			// Always forced to 10; no config key feeds it.
			this.mosaicSettings.brightnessThreshold = 10;
			this.mosaicSettings.maxUses = Integer.parseInt(this.configProperties.getProperty("NumRepetitions"));
			this.mosaicSettings.proximityRadius = Integer.parseInt(this.configProperties.getProperty("DistRepetitions"));
			this.mosaicSettings.encodeOption = Integer.parseInt(this.configProperties.getProperty("PNGcompression"));
			this.mosaicSettings.inAppHighKey = this.configProperties.getProperty("InAppHigh");
			this.mosaicSettings.inAppVeryHighKey = this.configProperties.getProperty("InAppVeryHigh");
			// The explicit throw sends missing purchase keys into the same catch as parse errors.
			if (this.mosaicSettings.inAppHighKey == null || this.mosaicSettings.inAppVeryHighKey == null)
			{
				throw new NullPointerException();
			}
			else{
				this.mosaicSettings.version = Integer.parseInt(this.configProperties.getProperty("Version"));
				// An older file gets defaults with its keys kept, but only in memory; the file
				// keeps its old values until saveConfig runs.
				if (this.mosaicSettings.version < 10)
					this.resetSettings(true);
			}
								
		} catch (Exception e) {
			//IF AN EXCEPTION OCCURS, DELETE CONFIG FILE AND RECREATES IT WITH DEFAULT SETTINGS
			
			//RECREATES FILE		
			if (hasFile(this.configFile, this.mosaicFolder) == true)
				this.configFile.delete();
			// Overwrites every key this class reads. resetSettings(false) then clears the
			// in-memory keys to match the empty ones just written.
			writeDefaultConfig();
			//RESETS VARIABLES			
			this.resetSettings(false);		
		}
	}
	
	/**
	 * Its values must stay in step with resetSettings: 60, 200, PercAdjust 70 for 0.70, and so on.
	 * It sets popUpStart but leaves mosaicSettings alone, and write errors are ignored.
	 */
	public void writeDefaultConfig(){
		this.popUpStart = true;
		this.configProperties.setProperty("MosaicsFolder", this.defaultMosaicsFolder.getAbsolutePath());		
		this.configProperties.setProperty("PopUpStart", "1");
		this.configProperties.setProperty("Type", "1");
		this.configProperties.setProperty("Quality", "1");
		this.configProperties.setProperty("BlockNumW", "60");
		this.configProperties.setProperty("PhotoSmallW", "200");
		this.configProperties.setProperty("ColorType", "1");
		this.configProperties.setProperty("RotationType", "1");
		this.configProperties.setProperty("ThumbnailsType", "2");
		this.configProperties.setProperty("PercAdjust", "70");
		this.configProperties.setProperty("NumRepetitions", "5");
		this.configProperties.setProperty("DistRepetitions", "6");
		this.configProperties.setProperty("PNGcompression", "5");
		this.configProperties.setProperty("InAppHigh", "");
		this.configProperties.setProperty("InAppVeryHigh", "");
		this.configProperties.setProperty("Version", Integer.toString(10));
		
		try (FileOutputStream out = new FileOutputStream(this.configFile.getAbsolutePath())) {
			this.configProperties.store(out, null);
		} catch (IOException e) {}
	}
	
	/**
	 * Reads the file first. If it cannot be read, the method returns without writing, so it cannot
	 * recreate a deleted config; the constructor and loadConfig do that.
	 */
	public void saveConfig(){
		
		try (FileInputStream in = new FileInputStream(this.configFile.getAbsolutePath())) {
			this.configProperties.load(in);
		} catch (Exception e) {
			return;
		}
		this.configProperties.setProperty("MosaicsFolder", this.mosaicsFolder.getAbsolutePath());
		if (this.popUpStart == true)
			this.configProperties.setProperty("PopUpStart", "1");
		else
			this.configProperties.setProperty("PopUpStart", "0");
		this.configProperties.setProperty("Type", Integer.toString(this.mosaicSettings.type));
		this.configProperties.setProperty("Quality", Integer.toString(this.mosaicSettings.quality));
		this.configProperties.setProperty("BlockNumW", Integer.toString(this.mosaicSettings.gridWidth));
		this.configProperties.setProperty("PhotoSmallW", Integer.toString(this.mosaicSettings.tileWidth));
		this.configProperties.setProperty("ColorType", Integer.toString(this.mosaicSettings.blendMode));
		this.configProperties.setProperty("RotationType", Integer.toString(this.mosaicSettings.outputType));
		this.configProperties.setProperty("ThumbnailsType", Integer.toString(this.mosaicSettings.sourceType));
		// 0.7f widened gives 69.99999880..., and Math.round brings it back to 70, absorbing the
		// float error from loadConfig.
		this.configProperties.setProperty("PercAdjust", Integer.toString((int)Math.round(100.0 * this.mosaicSettings.brightnessFactor)));
		this.configProperties.setProperty("NumRepetitions", Integer.toString(this.mosaicSettings.maxUses));
		this.configProperties.setProperty("DistRepetitions", Integer.toString(this.mosaicSettings.proximityRadius));
		this.configProperties.setProperty("PNGcompression", Integer.toString(this.mosaicSettings.encodeOption));
		this.configProperties.setProperty("InAppHigh", this.mosaicSettings.inAppHighKey);
		this.configProperties.setProperty("InAppVeryHigh", this.mosaicSettings.inAppVeryHighKey);
		this.configProperties.setProperty("Version", Integer.toString(this.mosaicSettings.version));
		
		try (FileOutputStream out = new FileOutputStream(this.configFile.getAbsolutePath())) {
			this.configProperties.store(out, null);
		} catch (IOException e) {
		}
	}
	
	/**
	 * Returns the first child named external_sd or extSdCard (case ignored) found in any ancestor
	 * of external storage, or null when none is found or an exception occurs.
	 */
	private File findExternalSdCard(){
		File sdCard = null;
		String folderName[] = new String[]{"external_sd", "extSdCard"};
		
		try{
			
			String externalStoragePath = externalStorageFolder.getAbsolutePath();
			int i=0;
			int slashPosition = externalStoragePath.lastIndexOf('/');
			
			//WALKS UP THE STORAGE PATH LOOKING FOR A KNOWN SD CARD FOLDER
			while (slashPosition != -1 && i < 100){
				externalStoragePath = externalStoragePath.substring(0, slashPosition);
				File externalStorageCurrent = new File(externalStoragePath);
				String[] externalStorageFilesCurrent = externalStorageCurrent.list();
				if(externalStorageFilesCurrent != null){
					for (int j=0; j<externalStorageFilesCurrent.length; j++){
						if (externalStorageFilesCurrent[j].compareToIgnoreCase(folderName[0]) == 0 || externalStorageFilesCurrent[j].compareToIgnoreCase(folderName[1]) == 0){
							externalStorageCurrent = new File(externalStoragePath + "/" + externalStorageFilesCurrent[j]);
							sdCard = externalStorageCurrent;
							return sdCard;
						}
					}	
				}
				// Position 1 means the root "/" was just scanned, so the walk ends.
				if (slashPosition == 1){
					break;
				}
				slashPosition = externalStoragePath.lastIndexOf('/');
				// From "/storage" the next slash is at 0, and substring(0, 0) would be empty.
				// Remapping to 1 makes the next pass scan "/" and stop. Trace:
				// "/storage/emulated/0" scans "/storage/emulated", then "/storage", then "/".
				if (slashPosition == 0){
					slashPosition = 1;
				}
				i++;
			}
		}
		catch(Exception e){
			
		}
		return sdCard;
	}
	
	/**
	 * Works only on the SD-card tree, creating each level if missing with the parent first, and
	 * stores mosaicsFolderInSdCard as a side effect. The result reports whether that Mosaics
	 * folder now exists.
	 */
	public boolean ensureMosaicFolders()
	{
		try{
			File sdCard = new File(externalSdCardFolder, "ZaBa Photo Mosaic");
			mosaicsFolderInSdCard = new File(sdCard, "Mosaics");
			// When no card was found, listing the null parent throws, and the catch returns false.
			if (!hasDirectory(sdCard, externalSdCardFolder)){	//Non esiste
				sdCard.mkdir();
			}
			if (!hasDirectory(mosaicsFolderInSdCard, sdCard)){	//Non esiste
				mosaicsFolderInSdCard.mkdir();
			}
			return mosaicsFolderInSdCard.isDirectory();
		}
		catch(Exception e){
			return false;
		}
	}
}
