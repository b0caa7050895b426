/*
 * Keeps a list of folder entries and, once collectSelectedNames has run, the paths of the selected
 * entries.
 */
package com.solbedex.zabaphotomosaiclite;

import java.util.ArrayList;
import java.util.List;

public class ActivityHelper {
	
	ArrayList<FolderItem> folderItems = new ArrayList<FolderItem>();
	/**
	 * Raw list of path strings. It is null until collectSelectedNames first runs, and each call
	 * replaces it.
	 */
	List selectedFolders;
	int maxTiles = 0;
	
	/**
	 * Rebuilds the list from selected entries only, in item order.
	 */
	public void collectSelectedNames() {
		this.selectedFolders = new ArrayList();
		for (int i = 0; i < this.folderItems.size(); i++) {
			if (folderItems.get(i).isSelected()) {
				this.selectedFolders.add(this.folderItems.get(i).getPath());
			}
		}
	}

}
