/*
 * Persists locally added cameras, with uid, name, login name and password, in one SQLite table.
 * Rows come back as CameraEntity objects of type CAMERA_TYPE_LOCAL, with the URI rebuilt by
 * CameraEntity.getURI. Update and removal find rows by camera_uid, while ID only orders the list.
 * Every method catches and logs its own exceptions and returns -1, null or false, or nothing at
 * all, instead of throwing.
 */
package object.chinav.client.common.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import object.chinav.client.common.model.CameraEntity;
import object.chinav.client.utils.LogUtil;

/**
 * Stores the cameras added on this device while logged out.
 */
public class CameraDataHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "p2p_camera_local";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE_NAME = "vision_local_cameras_v1";
	protected LogUtil log = LogUtil.getLog(getClass());

	public CameraDataHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Returns the new row ID, or -1 when the insert fails.
	 */
	public long addCamera(String uid, String name, String username, String password) {
		ContentValues values = new ContentValues();
		values.put("camera_uid", uid);
		values.put("camera_name", name);
		values.put("camera_username", username);
		values.put("camera_password", password);
		long id = -1;
		try {
			SQLiteDatabase db = getWritableDatabase();
			// camera_uid has no UNIQUE constraint, so adding the same uid twice stores two rows.
			id = db.insert(TABLE_NAME, null, values);
		} catch (Exception e) {
			log.w(e.getMessage(), e);
		}
		return id;
	}

	/**
	 * In insertion order; null when the query fails.
	 */
	public List<CameraEntity> getCameras() {
		Cursor cursor = null;
		try {
			SQLiteDatabase db = getWritableDatabase();
			// This column order fixes the getString indexes below: 0 uid, 1 name, 2 username, 3
			// password.
			cursor = db.query(TABLE_NAME, new String[] { "camera_uid", "camera_name", "camera_username",
					"camera_password" }, null, null, null, null, "ID");
			List<CameraEntity> cameras = new ArrayList<CameraEntity>();
			while (cursor.moveToNext()) {
				CameraEntity camera = new CameraEntity();
				camera.uid = cursor.getString(0);
				camera.name = cursor.getString(1);
				camera.username = cursor.getString(2);
				camera.password = cursor.getString(3);
				// Type and URI are not stored: every row is read back as a local camera, and its
				// URI is recomputed from the loaded entity.
				camera.type = CameraEntity.CAMERA_TYPE_LOCAL;
				camera.uri = CameraEntity.getURI(camera);
				cameras.add(camera);
			}
			return cameras;
		} catch (Exception e) {
			log.w(e.getMessage(), e);
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME
				+ " (ID INTEGER PRIMARY KEY AUTOINCREMENT, camera_uid TEXT, camera_name TEXT, camera_username TEXT, camera_password TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		log.w("Upgrading database from version " + oldVersion + " to " + newVersion);
	}

	public boolean removeCamera(String uid) {
		boolean success = false;
		try {
			SQLiteDatabase db = getWritableDatabase();
			// Deletes every row with this uid, duplicates included; true when at least one row
			// went.
			success = db.delete(TABLE_NAME, "camera_uid=?", new String[] { uid }) > 0;
		} catch (Exception e) {
			log.w(e.getMessage(), e);
		}
		return success;
	}

	/**
	 * A null argument leaves that column as it is.
	 */
	public void updateCamera(String uid, String name, String username, String password) {
		ContentValues values = new ContentValues();
		if (name != null) {
			values.put("camera_name", name);
		}
		if (username != null) {
			values.put("camera_username", username);
		}
		if (password != null) {
			values.put("camera_password", password);
		}
		// With all three arguments null there is nothing to write, so the database is not opened.
		if (values.size() == 0) {
			return;
		}
		try {
			SQLiteDatabase db = getWritableDatabase();
			// Every row with the uid gets the new values, and no matching row is not an error.
			db.update(TABLE_NAME, values, "camera_uid=?", new String[] { uid });
		} catch (Exception e) {
			log.w(e.getMessage(), e);
		}
	}
}
