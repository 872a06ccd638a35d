/*
 * Mutable bean for one image folder. The setters fill its fields, and addImage is called once per
 * image found, so the count starts at zero.
 */
package cn.com.brasarix.multiscreen.test;

/**
 * A folder of images (a MediaStore bucket): its id, name, cover image path and image count.
 */
public class ImageDir {
	private String id;
	private String name;
	private String frontImage;
	/**
	 * Changes only through addImage; there is no setter.
	 */
	private int imageCount;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** Path of the image shown as the folder's cover. */
	public String getFrontImage() {
		return frontImage;
	}

	public void setFrontImage(String frontImage) {
		this.frontImage = frontImage;
	}

	/** Counts one more image in the folder. */
	public void addImage() {
		imageCount++;
	}

	/** Number of images counted by addImage. */
	public int getImageCount() {
		return imageCount;
	}
}
