/*
 * Turns MediaStore audio rows for one folder into Audio beans. getList queries by path prefix,
 * keeps only direct children, and returns the matches as Media.
 */
package cn.com.brasarix.multiscreen.provider;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import cn.com.brasarix.multiscreen.bean.Audio;
import cn.com.brasarix.multiscreen.bean.Media;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads audio files from the MediaStore.
 */
public class AudioProvider {
	/**
	 * Used only for its content resolver.
	 */
	private Context context;

	public AudioProvider(Context context) {
		this.context = context;
	}

	/**
	 * The audio files directly in folderPath (not in its subfolders), sorted by file name, each an
	 * Audio with its display name and path. The list is a new ArrayList the caller may change;
	 * empty when there are none.
	 */
	public List<Media> getList(String folderPath) {
		List<Media> list = new ArrayList<Media>();
		String[] projection = { MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.DATA };
		// LIKE narrows the query to paths under the folder; the parent check below keeps only the
		// files directly in it.
		Cursor cursor = context.getContentResolver().query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
				MediaStore.Audio.Media.DATA + " LIKE ?",
				new String[] { folderPath + File.separator + "%" },
				MediaStore.Audio.Media.DISPLAY_NAME);
		// A null cursor, when the query cannot run, leaves the list empty.
		if (cursor != null) {
			int nameIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME);
			int dataIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
			while (cursor.moveToNext()) {
				String path = cursor.getString(dataIndex);
				// Example with folderPath /sdcard/Music: /sdcard/Music/a.mp3 is kept and
				// /sdcard/Music/Live/b.mp3 is skipped. This check also drops rows that matched
				// only because _ or % in the folder name act as LIKE wildcards. folderPath must
				// have no trailing separator, or no parent will equal it.
				if (!folderPath.equals(new File(path).getParent())) {
					continue;
				}
				Audio audio = new Audio();
				audio.setDisplayName(cursor.getString(nameIndex));
				audio.setPath(path);
				list.add(audio);
			}
			cursor.close();
		}
		return list;
	}
}
