/*
 * Keeps a per-user list of recently viewed cameras in a database table, reached through a
 * RecentDataHelper that is created lazily. The helper's table is named after the logged-in user id
 * read from UserManager. Every operation goes through getDatabaseManager, and the helper stays
 * bound to that user's table until close() drops it.
 */
package object.chinav.client.common;

import android.content.Context;

import java.util.List;

import object.chinav.client.common.database.RecentDataHelper;
import object.chinav.client.common.model.CameraEntity;

public class RecentManager extends VisionManager {

	private static RecentManager sInstance;

	public static RecentManager shareInstance(Context context) {
		if (sInstance == null) {
			sInstance = new RecentManager(context);
		}
		return sInstance;
	}

	private List<CameraEntity> mCameras;
	private RecentDataHelper mRecentDataHelper;

	private RecentManager(Context context) {
		super(context);
	}

	/**
	 * Empties the list last returned by loadCameras. The caller holds that same list object, so
	 * the caller's list is emptied too, while the database rows are untouched.
	 */
	public void clear() {
		if (mCameras != null) {
			mCameras.clear();
		}
	}

	public void close() {
		if (mRecentDataHelper != null) {
			mRecentDataHelper.close();
			mRecentDataHelper = null;
		}
	}

	/**
	 * The table name is fixed when the helper is created. After the logged-in user changes,
	 * close() must run first, or later calls keep using the previous user's table.
	 */
	private RecentDataHelper getDatabaseManager() {
		RecentDataHelper helper;
		if (mRecentDataHelper != null) {
			helper = mRecentDataHelper;
		} else {
			helper = new RecentDataHelper(getContext());
			helper.setTableName(getUserId());
			mRecentDataHelper = helper;
		}
		return helper;
	}

	private int getUserId() {
		UserManager userManager = UserManager.shareInstance(getContext());
		return userManager.getLoginUserId();
	}

	public List<CameraEntity> loadCameras(int count) {
		RecentDataHelper helper = getDatabaseManager();
		mCameras = helper.loadRecentCameras(count);
		return mCameras;
	}

	public void removeAllCameras() {
		RecentDataHelper helper = getDatabaseManager();
		helper.removeAllRecent();
	}

	public void removeCamera(String uid) {
		RecentDataHelper helper = getDatabaseManager();
		helper.removeRecent(uid);
	}

	public void setTop(String uid, boolean isLike) {
		RecentDataHelper helper = getDatabaseManager();
		helper.updateRecentLike(uid, isLike);
	}

	public void updateCamera(CameraEntity cameraEntity) {
		CameraEntity camera = new CameraEntity();
		camera.copy(cameraEntity);
		RecentDataHelper helper = getDatabaseManager();
		// The update runs on a new CameraEntity filled by copy(), not on the caller's object.
		CameraEntity oldCamera = helper.getRecentCamera(camera.uid);
		if (oldCamera == null) {
			helper.addRecentCamera(camera);
		} else {
			// An existing row keeps its stored isLike, so refreshing a camera never resets a pin
			// set through setTop.
			camera.isLike = oldCamera.isLike;
			helper.updateRecentCamea(camera);
		}
	}

}
