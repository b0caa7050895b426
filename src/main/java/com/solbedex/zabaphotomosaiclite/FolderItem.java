package com.solbedex.zabaphotomosaiclite;

/**
 * A plain holder. enabled is package-visible, so classes in this package can change it without
 * calling setSelected.
 */
public class FolderItem {
	
    private String path; 
    private String label;
    private int count;
    boolean enabled;

    public FolderItem(String filePath, String label, int count, boolean isEnabled) {
        this.path = filePath;
        this.label = label;
        this.count = count;
        this.enabled = isEnabled;
    }

    public String getPath() {
		return path;
	}

	public void setSelected(boolean isEnabled) {
		this.enabled = isEnabled;
	}

    public String getName() {
        return label;
    }

    public int getPhotoCount() {
        return this.count;
    }

	public boolean isSelected() {
		return enabled;
	}

}
