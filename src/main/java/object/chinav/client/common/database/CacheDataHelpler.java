/*
 * Wraps a SQLite key-value store in which each key is unique within its table and every value is a
 * string. setTableName switches which table all later calls use and creates that table on the
 * spot; calls made before it use the user-0 table created in onCreate. The read and write methods
 * catch exceptions, log them and return a neutral value instead of throwing, but setTableName does
 * not.
 */
package object.chinav.client.common.database;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import object.chinav.client.utils.LogUtil;

/**
 * Stores cached strings by key in one SQLite table per user. Every public method works on the
 * table currently named by mTableName.
 */
public class CacheDataHelpler extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "p2p_camera_cache";
	private static final int DATABASE_VERSION = 1;
	/**
	 * Points at the table for user 0 until setTableName switches it.
	 */
	private String mTableName = String.format("vision_cache_u%d_v1", 0);
	protected LogUtil log = LogUtil.getLog(getClass());

	public CacheDataHelpler(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Returns the new row ID, or -1 when the insert fails.
	 */
	public long addValue(String key, String value) {
		ContentValues values = new ContentValues();
		values.put("cache_key", key);
		values.put("cache_value", value);
		long id = -1;
		try {
			SQLiteDatabase db = getWritableDatabase();
			// cache_key is UNIQUE, so inserting a key that already exists fails and returns -1;
			// updateValue is the way to change a stored value.
			id = db.insert(mTableName, null, values);
		} catch (Exception e) {
			log.w(e.getMessage(), e);
		}
		return id;
	}

	/**
	 * Null when the key is absent or the query fails.
	 */
	public String getStringValue(String key) {
		String value = null;
		Cursor cursor = null;
		try {
			// A writable handle is opened even for reads, and the first open runs onCreate.
			SQLiteDatabase db = getWritableDatabase();
			cursor = db.query(mTableName, new String[] { "cache_value" }, "cache_key=?",
					new String[] { key }, null, null, null);
			// At most one row can match, because cache_key is UNIQUE.
			if (cursor.moveToFirst()) {
				value = cursor.getString(0);
			}
		} catch (Exception e) {
			log.w(e.getMessage(), e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return value;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		onCreateTable(db);
	}

	/**
	 * IF NOT EXISTS lets setTableName call this on every user switch.
	 */
	public void onCreateTable(SQLiteDatabase db) {
		// The table name is concatenated rather than bound, because SQL parameters cannot stand
		// for identifiers. Here it comes only from the format string and an int.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + mTableName
				+ " (ID INTEGER PRIMARY KEY AUTOINCREMENT, cache_key TEXT UNIQUE, cache_value TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Nothing is migrated, and with DATABASE_VERSION at 1 no upgrade is requested.
		log.w("Upgrading database from version " + oldVersion + " to " + newVersion);
	}

	/**
	 * Gives true only when a row was removed.
	 */
	public boolean removeCacheValue(String key) {
		boolean success = false;
		try {
			SQLiteDatabase db = getWritableDatabase();
			success = db.delete(mTableName, "cache_key=?", new String[] { key }) > 0;
		} catch (Exception e) {
			log.w(e.getMessage(), e);
		}
		return success;
	}

	@SuppressLint("DefaultLocale")
	public void setTableName(int userId) {
		// For example, userId 42 gives vision_cache_u42_v1. The table is created right away.
		mTableName = String.format("vision_cache_u%d_v1", userId);
		// This open is outside any try/catch, so a failure to open the database reaches the
		// caller.
		SQLiteDatabase db = getWritableDatabase();
		onCreateTable(db);
	}

	public void updateValue(String key, String value) {
		ContentValues values = new ContentValues();
		values.put("cache_value", value);
		try {
			SQLiteDatabase db = getWritableDatabase();
			// Only changes an existing row; for a missing key nothing is written and no error is
			// raised.
			db.update(mTableName, values, "cache_key=?", new String[] { key });
		} catch (Exception e) {
			log.w(e.getMessage(), e);
		}
	}
}
