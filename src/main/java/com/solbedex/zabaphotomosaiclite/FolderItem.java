package com.solbedex.zabaphotomosaiclite;

/**
 * A plain holder. enabled is package-visible, so classes in this package can change it without
 * calling setEnabled.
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

	public void setEnabled(boolean isEnabled) {
		this.enabled = isEnabled;
	}

    public String getLabel() {
        return label;
    }

    public int getCount() {
        return this.count;
    }

	public boolean isEnabled() {
		return enabled;
	}

}
