package cn.com.brasarix.multiscreen;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import org.robolectric.Robolectric;

import java.util.Arrays;

/**
 * Host part: the device's media store (authority "media"), answering the app's MediaStore queries
 * from rows the test inserts, with SQL as a device's media provider runs it. One table of files;
 * images, audio and video are its rows of media_type 1, 2 and 3 (an insert sets it).
 */
public class MediaHost extends ContentProvider {
	private SQLiteDatabase db;

	public static MediaHost install() {
		return Robolectric.setupContentProvider(MediaHost.class, "media");
	}

	@Override
	public boolean onCreate() {
		// A null path gives an in-memory database that lives as long as this provider.
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT,"
				+ " parent INTEGER, media_type INTEGER, bucket_id TEXT, bucket_display_name TEXT,"
				+ " _size INTEGER, date_added INTEGER, date_modified INTEGER)");
		return true;
	}

	/** media_type of content://media/external/{images,audio,video}/media; 0 for .../external/file. */
	private static int type(Uri uri) {
		return Arrays.asList("file", "images", "audio", "video").indexOf(uri.getPathSegments().get(1));
	}

	/** As a device's provider: SQLiteQueryBuilder, the caller's selection in parentheses. */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables("files");
		// Types 0 and -1 add no condition and see every row.
		if (type(uri) > 0) {
			qb.appendWhere("media_type = " + type(uri));
		}
		// The builder ANDs the caller's selection, in parentheses, with the media_type condition.
		return qb.query(db, projection, selection, args, null, null, order);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// The URI's type replaces any media_type the caller put in values.
		values.put("media_type", type(uri));
		// Appends the new row id to the URI; a failed insert returns -1, giving .../-1.
		return Uri.withAppendedPath(uri, String.valueOf(db.insert("files", null, values)));
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		throw new UnsupportedOperationException();
	}
}
