package com.solbedex.zabaphotomosaiclite;

import java.util.ArrayList;
import java.util.List;

public class ActivityHelper {
	
	ArrayList items = new ArrayList();
	List selectedNames;
	int selectedIndex = 0;
	
	/**
	 * Rebuilds the list from enabled entries only, in item order. items must hold FolderItem
	 * objects.
	 */
	public void collectSelectedNames() {
		this.selectedNames = new ArrayList();
		for (int i = 0; i < this.items.size(); i++) {
			if (((FolderItem) items.get(i)).isEnabled()) {
				this.selectedNames.add(((FolderItem) this.items.get(i)).getPath());
			}
		}
	}

}
