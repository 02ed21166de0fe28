/*
 * Keeps a per-user SQLite table of recently used cameras, turning CameraEntity objects into rows
 * and back. The table name lives in mTableName, starts as the user-0 table and is switched by
 * setTableName, which also creates that table; every public method works on whichever table is
 * current when it is called. Writes and the uid lookup go through private insert, update, delete
 * and query wrappers that log and swallow exceptions, while loadRecentCameras and setTableName let
 * them propagate. Rows are matched by camera_uid, and camera_meta carries the like flag that sorts
 * liked cameras first.
 */
package object.chinav.client.common.database;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import object.chinav.client.common.model.CameraEntity;
import object.chinav.client.utils.LogUtil;

public class RecentDataHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "p2p_camera_database";
	private static final int DATABASE_VERSION = 1;
	/**
	 * The number fills the per-user slot, e.g. setTableName(42) gives vision_recent_u42_v1; until
	 * that call every method uses the user-0 table.
	 */
	private String mTableName = String.format("vision_recent_u%d_v1", 0);
	protected LogUtil log = LogUtil.getLog(getClass());
	
	public RecentDataHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	/**
	 * Each call inserts a new row, even when a row with the same uid is already stored, and
	 * returns the new row id or -1. camera_username holds the camera's URI, not its login name:
	 * the entity's uri if set, otherwise one built by CameraEntity.getURI. camera_meta always
	 * starts at 0 whatever isLike says; updateRecentLike or updateRecentCamea change it later.
	 */
	public long addRecentCamera(CameraEntity camera) {
		long updated = System.currentTimeMillis();
		String URI = camera.uri;
		String password = camera.password;
		if(TextUtils.isEmpty(URI)) {
			URI = CameraEntity.getURI(camera);
		}
		ContentValues values = new ContentValues();
		values.put("camera_uid", camera.uid);
		values.put("camera_name", camera.name);
		values.put("camera_password", password);
		values.put("camera_username", URI);
		values.put("camera_last_time", updated);
		values.put("camera_type", camera.type);
		values.put("camera_id", camera.deviceId);
		values.put("camera_desc", camera.description);
		values.put("camera_group_id", camera.groupId);
		values.put("camera_meta", 0);
		return insert(mTableName, values);
	}

	/**
	 * Returns true only when at least one row was removed, so an empty table, an unknown uid or a
	 * caught exception, which is logged, all give false.
	 */
	private boolean delete(String table, String whereClause, String[] whereArgs) {
		boolean success = false;
		try {
			SQLiteDatabase db = getWritableDatabase();
			int numRows = db.delete(table, whereClause, whereArgs);
			if(numRows > 0) success = true;
		}catch(Exception e) {
			log.w(e.getMessage(), e);
		}
		return success;
	}

	/**
	 * Reads columns by position, so the cursor must carry the column order of onCreateTable: ID at
	 * 0 (skipped), camera_uid at 1 through camera_meta at 10. The camera_username column, which
	 * holds the URI, lands in the entity's username field, and camera_meta equal to 1 becomes
	 * isLike. The cursor must already sit on a row; it is neither moved nor closed here.
	 */
	public CameraEntity getRecentCamera(Cursor cursor) {
		CameraEntity camera = new CameraEntity();
		camera.uid = cursor.getString(1);
		camera.name = cursor.getString(2);
		camera.password = cursor.getString(3);
		camera.username = cursor.getString(4);
		camera.updated = cursor.getLong(5);
		camera.type = cursor.getInt(6);
		camera.deviceId = cursor.getInt(7);
		camera.description = cursor.getString(8);
		camera.groupId = cursor.getInt(9);
		camera.isLike = (cursor.getInt(10) == 1);
		return camera;
	}

	/**
	 * Returns the first row whose camera_uid equals uid, or null when none matches or the query
	 * failed; the loop returns on its first pass, and the finally block closes the cursor on every
	 * path.
	 */
	public CameraEntity getRecentCamera(String uid) {
		Cursor cursor = null;
		try {
			String whereClause = "camera_uid=?";
			String[] whereArgs = new String[] { uid };
			cursor = query(mTableName, null, whereClause, whereArgs);
			if(cursor == null) return null;
			while(cursor.moveToNext()) {
				return getRecentCamera(cursor);
			}
		}finally {
			if(cursor != null) cursor.close();
			cursor = null;
		}
		return null;
	}
	
	/**
	 * -1 means failure, both as SQLiteDatabase.insert reports it and when an exception is caught
	 * and logged.
	 */
	private long insert(String table, ContentValues values) {
		long id = -1;
		try {
			SQLiteDatabase db = getWritableDatabase();
			id = db.insert(table, null, values);
		}catch(Exception e) {
			log.w(e.getMessage(), e);
		}
		return id;
	}
	
	/**
	 * @param limitCount limitCount > 0为返回最近的limitCount个相机列表，<=0为返回最近所有相机
	 */
	public List<CameraEntity> loadRecentCameras(int limitCount) {
		Cursor cursor = null;
		try {
			List<CameraEntity> desList = new ArrayList<CameraEntity>();
			SQLiteDatabase db = getWritableDatabase();
			StringBuffer buffer = new StringBuffer();
			buffer.append("SELECT * FROM ").append(mTableName);
			// Liked rows (camera_meta 1) come before the rest, and within each set the newest
			// camera_last_time comes first; e.g. limitCount 5 appends LIMIT 5, while 0 or a
			// negative value loads every row.
			buffer.append(" ORDER BY camera_meta DESC, camera_last_time DESC");
			if(limitCount > 0){
				buffer.append(" LIMIT ").append(limitCount);
			}
			cursor = db.rawQuery(buffer.toString(), null);
			if (cursor == null) return desList;
			while (cursor.moveToNext()) {
				CameraEntity camera = getRecentCamera(cursor);
				desList.add(camera);
				String URI = camera.username;
				// username holds the stored URI at this point; when it is null or lacks the pppp:
				// prefix a URI is rebuilt from uid, username and password, and either way the
				// result is stored in uri.
				if (URI == null || ! URI.startsWith("pppp:")) {
					URI = CameraEntity.getURI(camera);
				}
				camera.uri = URI;
			}
			return desList;
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
	}
	
    /**
     * Runs only when the database file is first created, and creates just the table named by
     * mTableName at that moment; other users' tables come from setTableName.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    	onCreateTable(db);
    }

	/**
	 * IF NOT EXISTS makes repeated calls harmless, which setTableName relies on.
	 * getRecentCamera(Cursor) reads this column order by index, so adding or moving a column means
	 * changing that method too.
	 */
	public void onCreateTable(SQLiteDatabase db) {
    	final String CREATE_RECENT_PEOPLES_TABLE = "CREATE TABLE IF NOT EXISTS "
    			+ mTableName
    			+ " (ID INTEGER PRIMARY KEY AUTOINCREMENT, camera_uid TEXT, camera_name TEXT, camera_password TEXT, camera_username TEXT, camera_last_time INT, camera_type INT, camera_id INT, camera_desc TEXT, camera_group_id INT, camera_meta TEXT)";
    	db.execSQL(CREATE_RECENT_PEOPLES_TABLE);
    }

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        log.w("Upgrading database from version " + oldVersion + " to "
                + newVersion);
	}
	
	/**
	 * Returns null instead of throwing when the query fails; callers must check for null and close
	 * any cursor they get.
	 */
	private Cursor query(String table, String[] columns, String selection, String[] selectionArgs) {
		Cursor cursor = null;
		try {
			SQLiteDatabase db = getWritableDatabase();
			cursor = db.query(table, columns, selection, selectionArgs, null, null, null);
		}catch (Exception e) {
			log.w(e.getMessage(), e);
		}
		return cursor;
	}

	public boolean removeAllRecent() {
		return delete(mTableName, null, null);
	}
	
	public boolean removeRecent(String uid) {
		String whereClause = "camera_uid=?";
		String[] whereArgs = new String[] { uid };
		return delete(mTableName, whereClause, whereArgs);
	}
	
	@SuppressLint("DefaultLocale")
	public void setTableName(int userId) {
		// The name is set before the database is opened so that, if opening triggers onCreate, the
		// new user's table is the one created; the onCreateTable call that follows covers an
		// existing database file.
		mTableName = String.format("vision_recent_u%d_v1", userId);
		SQLiteDatabase db = getWritableDatabase();
		onCreateTable(db);
	}
	
	/**
	 * The count of changed rows is dropped and exceptions are only logged, so callers cannot tell
	 * whether any row matched.
	 */
	private void update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		try {
			SQLiteDatabase db = getWritableDatabase();
			db.update(table, values, whereClause, whereArgs);
		}catch(Exception e) {
			log.w(e.getMessage(), e);
		}
	}

	/**
	 * Rewrites every stored column except camera_uid on the rows matching camera.uid, stamping
	 * camera_last_time with the current time and camera_meta from isLike. The URI is chosen as in
	 * addRecentCamera, and nothing is inserted when the uid is absent.
	 */
	public void updateRecentCamea(CameraEntity camera) {
		long updated = System.currentTimeMillis();
		String URI = camera.uri;
		String password = camera.password;
		if(TextUtils.isEmpty(URI)) {
			URI = CameraEntity.getURI(camera);
		}
		ContentValues values = new ContentValues();
		values.put("camera_name", camera.name);
		values.put("camera_password", password);
		values.put("camera_username", URI);
		values.put("camera_last_time", updated);
		values.put("camera_type", camera.type);
		values.put("camera_id", camera.deviceId);
		values.put("camera_desc", camera.description);
		values.put("camera_group_id", camera.groupId);
		values.put("camera_meta", camera.isLike ? 1 : 0);
		String whereClause = "camera_uid=?";
		String[] whereArgs = new String[]{ camera.uid };
		update(mTableName, values, whereClause, whereArgs);
	}

	/**
	 * Setting camera_meta to 1 or 0 moves the camera into or out of the front group in
	 * loadRecentCameras.
	 */
	public void updateRecentLike(String uid, boolean liked) {
		ContentValues values = new ContentValues();
		values.put("camera_meta", liked ? 1 : 0);
		String whereClause = "camera_uid=?";
		String[] whereArgs = new String[]{ uid };
		update(mTableName, values, whereClause, whereArgs);
	}
	
	/**
	 * Bumping camera_last_time to now moves the camera to the top of its group in
	 * loadRecentCameras.
	 */
	public void updateRecentTime(String uid) {
		ContentValues values = new ContentValues();
		values.put("camera_last_time", System.currentTimeMillis());
		String whereClause = "camera_uid=?";
		String[] whereArgs = new String[]{ uid };
		update(mTableName, values, whereClause, whereArgs);
	}
}
