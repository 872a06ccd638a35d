/*
 * Base bean of media list entries: a display name behind accessors plus a public isSeleted flag
 * read and written without accessors.
 */
package cn.com.brasarix.multiscreen.bean;

/**
 * An entry of a media list: the name shown and whether it is selected.
 */
public class Media {
	private String displayName;
	public boolean isSeleted;

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
}
