/*
 * A Media entry that also carries the file path of its audio.
 */
package cn.com.brasarix.multiscreen.bean;

/**
 * An audio file of a media list.
 */
public class Audio extends Media {
	private String path;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}
}
