/*
 * Keeps locally added cameras in an in-memory list and mirrors each add, update and remove to
 * CameraDataHelper storage. loadCameras replaces the list from storage and records when it did so;
 * getReloadFlag uses that time to report 1 once five minutes have passed. addCamera and
 * loadCameras open and close their own helper, while removeCamera and updateCamera share one
 * helper created lazily and kept in a field.
 */
package object.chinav.client.common;

import android.content.Context;
import android.text.TextUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import object.chinav.client.common.database.CameraDataHelper;
import object.chinav.client.common.model.CameraEntity;
import object.chinav.client.utils.LogUtil;

public class LocalManager extends VisionManager {
	protected LogUtil log = LogUtil.getLog(getClass());

	private static LocalManager sInstance;

	public static LocalManager shareInstance(Context context) {
		if (sInstance == null) {
			sInstance = new LocalManager(context);
		}
		return sInstance;
	}

	private CameraDataHelper mCameraDataHelpler;
	private List<CameraEntity> mCameras = new CopyOnWriteArrayList<CameraEntity>();

	/**
	 * Stays 0 until the first successful load, so getReloadFlag returns 1 until then.
	 */
	private long mLastLoadTime = 0;
	private int mReloadFlag = 1;

	public LocalManager(Context context) {
		super(context);
	}

	/**
	 * Calls with a null or empty uid are ignored. The camera joins the memory list before it is
	 * written to storage, and the helper is closed even if that write throws.
	 */
	public void addCamera(String uid, String name, String username, String password) {
		if (TextUtils.isEmpty(uid)) {
			return;
		}
		CameraEntity bean = new CameraEntity();
		bean.name = name;
		bean.uid = uid;
		bean.type = CameraEntity.CAMERA_TYPE_LOCAL;
		bean.username = username;
		bean.password = password;
		bean.uri = CameraEntity.getURI(bean);
		this.mCameras.add(bean);

		CameraDataHelper helper = new CameraDataHelper(this.getContext());
		try {
			helper.addCamera(uid, name, username, password);
		} finally {
			helper.close();
		}
	}

	public void clear() {
		this.mCameras.clear();
		this.setReloadFlag(1);
	}

	public boolean containsCamera(String uid) {
		return (!TextUtils.isEmpty(uid) && getCamera(uid) != null);
	}

	/**
	 * Returns the first camera whose uid matches, or null for an empty uid or no match.
	 */
	public CameraEntity getCamera(String uid) {
		if (!TextUtils.isEmpty(uid)) {
			CameraEntity matched = null;
			for (CameraEntity camera : this.mCameras) {
				if (uid.equals(camera.uid)) {
					matched = camera;
					break;
				}
			}
			return matched;
		}
		return null;
	}

	private CameraDataHelper getCameraDataHelper() {
		if (this.mCameraDataHelpler == null) {
			this.mCameraDataHelpler = new CameraDataHelper(this.getContext());
		}
		return this.mCameraDataHelpler;
	}

	public List<CameraEntity> getCameras() {
		return this.mCameras;
	}

	public int getReloadFlag() {
		long time = System.currentTimeMillis();
		long dif = time - this.mLastLoadTime;
		// Reports 1 once more than 300000 ms separate now from the last load; Math.abs also covers
		// a clock set backwards. Example: a load 6 minutes ago gives 360000 > 300000, so 1.
		return (Math.abs(dif) > 1000 * 60 * 5) ? 1 : this.mReloadFlag;
	}

	/**
	 * When storage returns null, the list and the load time are left unchanged and null is
	 * returned.
	 */
	public List<CameraEntity> loadCameras() {
		CameraDataHelper helper = new CameraDataHelper(this.getContext());
		List<CameraEntity> cameras = helper.getCameras();
		helper.close();
		if (cameras != null) {
			this.mLastLoadTime = System.currentTimeMillis();
			this.mCameras.clear();
			this.mCameras.addAll(cameras);
		}
		return cameras;
	}

	/**
	 * The storage delete runs even when no camera with that uid is in memory.
	 */
	public void removeCamera(String uid) {
		if (!TextUtils.isEmpty(uid)) {
			CameraEntity camera = getCamera(uid);
			if (camera != null) {
				this.mCameras.remove(camera);
			}
			CameraDataHelper helper = getCameraDataHelper();
			helper.removeCamera(uid);
		}
	}

	public void setReloadFlag(int flag) {
		this.mReloadFlag = flag;
	}

	public void updateCamera(String uid, String name, String username, String password) {
		// Runs only with a uid and a new name or password; a username change alone is not applied.
		// The storage update runs even when the camera is not in memory, with null fields passed
		// through as given.
		if (!TextUtils.isEmpty(uid) && (password != null || name != null)) {
			CameraEntity cam = getCamera(uid);
			if (cam != null) {
				if (name != null) {
					cam.name = name;
				}
				if (password != null) {
					cam.password = password;
				}
				if (username != null) {
					cam.username = username;
				}
				// The uri is rebuilt because it is derived from the fields just changed.
				cam.uri = CameraEntity.getURI(cam);
			}

			CameraDataHelper helper = getCameraDataHelper();
			helper.updateCamera(uid, name, username, password);
		}
	}
}
