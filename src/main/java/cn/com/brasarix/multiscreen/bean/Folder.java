/*
 * Plain holder for a folder's count, name and path; setNumOfTracks and getNumOfTracks store and
 * read song_num, and the folder-path accessors use the floderpath field.
 */
package cn.com.brasarix.multiscreen.bean;

public class Folder {
	private int song_num;
	private String foldername;
	private String floderpath;

	public void setNumOfTracks(int song_num) {

		this.song_num = song_num;

	}

	public void setFolderName(String foldername) {

		this.foldername = foldername;

	}

	public void setFolderPath(String folderpath) {

		this.floderpath = folderpath;

	}

	public int getNumOfTracks() {

		return song_num;

	}

	public String getFolderName() {

		return foldername;

	}

	public String getFolderPath() {

		return floderpath;

	}

	@Override
	public String toString() {
		return "Folder [song_num=" + song_num + ", foldername=" + foldername + ", floderpath=" + floderpath + "]";
	}

}
