/*
 * Walks a directory tree depth first and counts the audio files in each directory with
 * FileUtils.getFileType. It collects one Folder for each directory with at least one audio file.
 */
package cn.com.brasarix.multiscreen.util;

import cn.com.brasarix.multiscreen.bean.Constants;
import cn.com.brasarix.multiscreen.bean.Folder;

import java.io.File;
import java.util.ArrayList;

/**
 * Finds the folders that hold audio files by walking the file system.
 */
public class FolderUtil {

	/**
	 * Every folder under root (root included) that directly holds audio files (by extension, as
	 * FileUtils.getFileType judges), with its name, path and number of audio files. Folders the
	 * app cannot read are skipped.
	 */
	public ArrayList<Folder> getMusicFolders(String root) {
		ArrayList<Folder> folders = new ArrayList<Folder>();
		scan(new File(root), folders);
		return folders;
	}

	private void scan(File dir, ArrayList<Folder> folders) {
		File[] files = dir.listFiles();
		// listFiles gives null for a non-directory or an unreadable folder, so that branch is
		// skipped.
		if (files == null) {
			return;
		}
		int count = 0;
		for (File file : files) {
			if (file.isFile()
					&& FileUtils.getFileType(file.getPath()) == Constants.History.FILE_TYPE_AUDIO) {
				count++;
			}
		}
		if (count > 0) {
			Folder folder = new Folder();
			folder.setFolderName(dir.getName());
			folder.setFolderPath(dir.getAbsolutePath());
			folder.setNumOfTracks(count);
			folders.add(folder);
		}
		// Each folder is added before its subfolders, so a parent precedes its children in the
		// list.
		for (File file : files) {
			if (file.isDirectory()) {
				scan(file, folders);
			}
		}
	}
}
