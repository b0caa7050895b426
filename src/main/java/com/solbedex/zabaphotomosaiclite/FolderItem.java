package com.solbedex.zabaphotomosaiclite;

/**
 * A plain holder. selected is package-visible, so classes in this package can change it without
 * calling setSelected.
 */
public class FolderItem {
	
    private String path; 
    private String name;
    private int photoCount;
    boolean selected;

    public FolderItem(String filePath, String name, int photoCount, boolean isSelected) {
        this.path = filePath;
        this.name = name;
        this.photoCount = photoCount;
        this.selected = isSelected;
    }

    public String getPath() {
		return path;
	}

	public void setSelected(boolean isSelected) {
		this.selected = isSelected;
	}

    public String getName() {
        return name;
    }

    public int getPhotoCount() {
        return this.photoCount;
    }

	public boolean isSelected() {
		return selected;
	}

}
