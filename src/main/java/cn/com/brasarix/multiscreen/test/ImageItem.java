/*
 * Bean that pairs an image path, fixed at construction, with a public selection flag that starts
 * false.
 */
package cn.com.brasarix.multiscreen.test;

/**
 * One image file in a list, with its selection flag.
 */
public class ImageItem {
	/** Whether the user has selected this image. */
	public boolean isSeleted;

	private String sdcardPath;

	public ImageItem(String path) {
		this.sdcardPath = path;
	}

	/** The image file's path. */
	public String getSdcardPath() {
		return sdcardPath;
	}
}
