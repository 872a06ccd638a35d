/*
 * Static helpers built on java.io.File: a depth-first delete, and a lookup of a file's extension
 * in three fixed lists that map to the transfer type constants.
 */
package cn.com.brasarix.multiscreen.util;

import cn.com.brasarix.multiscreen.bean.Constants;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * File helpers: recursive delete and the transfer type of a file.
 */
public class FileUtils {
	private static final List<String> IMAGE_EXTS = Arrays.asList("jpg", "jpeg",
			"png", "gif", "bmp", "webp");
	private static final List<String> AUDIO_EXTS = Arrays.asList("mp3", "wav",
			"wma", "ogg", "aac", "m4a", "flac", "amr", "mid", "midi", "ape");
	private static final List<String> VIDEO_EXTS = Arrays.asList("mp4", "3gp",
			"avi", "mkv", "wmv", "rm", "rmvb", "flv", "mov", "mpg", "mpeg",
			"m4v", "webm");

	/**
	 * Deletes file; a directory is deleted with everything in it. A missing file is left alone.
	 */
	public static void delete(File file) {
		// Children are deleted first because File.delete does not remove a non-empty directory.
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					delete(child);
				}
			}
		}
		file.delete();
	}

	/**
	 * The Constants.History FILE_TYPE_* of path, chosen by its extension (case ignored): image,
	 * audio or video; any other file, with or without extension, is FILE_TYPE_DOCUMENT.
	 */
	public static int getFileType(String path) {
		// Taking the name first stops a dot in a folder, as in dir.v2/readme, from being read as
		// an extension.
		String name = new File(path).getName();
		int dot = name.lastIndexOf('.');
		// Examples: Song.MP3 gives mp3 (audio), archive.tar.gz gives gz (document), and readme
		// gives an empty extension (document).
		String ext = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.US);
		if (IMAGE_EXTS.contains(ext)) {
			return Constants.History.FILE_TYPE_IMAGE;
		} else if (AUDIO_EXTS.contains(ext)) {
			return Constants.History.FILE_TYPE_AUDIO;
		} else if (VIDEO_EXTS.contains(ext)) {
			return Constants.History.FILE_TYPE_VIDEO;
		}
		return Constants.History.FILE_TYPE_DOCUMENT;
	}
}
