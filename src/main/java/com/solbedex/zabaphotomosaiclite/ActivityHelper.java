package com.solbedex.zabaphotomosaiclite;

import java.util.ArrayList;
import java.util.List;

public class ActivityHelper {
	
	ArrayList<FolderItem> folderItems = new ArrayList<FolderItem>();
	List selectedFolders;
	int maxTiles = 0;
	
	/**
	 * Rebuilds the list from enabled entries only, in item order. folderItems must hold FolderItem
	 * objects.
	 */
	public void collectSelectedNames() {
		this.selectedFolders = new ArrayList();
		for (int i = 0; i < this.folderItems.size(); i++) {
			if (((FolderItem) folderItems.get(i)).isSelected()) {
				this.selectedFolders.add(((FolderItem) this.folderItems.get(i)).getPath());
			}
		}
	}

}
