/*
 * Keeps the user's private camera list in memory, fills it from the server or from a cached copy
 * of the last good reply, and sends add, edit, list and delete requests for those cameras.
 * loadCameras and loadCamerasFromCache both pass a reply through loadCamerasResponse. That method
 * replaces the whole list under a lock on it, tags every entry as a private camera and calls
 * notifyDataSetChanged. The load time it records drives getReloadFlag, which asks for a reload
 * once five minutes have passed or after clear.
 */
package object.chinav.client.common;

import android.content.Context;
import android.text.TextUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import object.chinav.client.common.model.CameraEntity;
import object.chinav.client.utils.LogUtil;

import org.json.JSONObject;

public class PrivateManager extends VisionManager {
	private static PrivateManager sInstance;
	public static final String KEY_PERSON_LIST = "person_list"; // 用于加载缓存的键
	protected LogUtil log = LogUtil.getLog(getClass());
	/**
	 * Copy-on-write, so callers of getCameras can iterate while a reload replaces the contents;
	 * writers also lock on it so the clear-and-refill and the change notice happen as one step.
	 */
	private List<CameraEntity> mCameras = new CopyOnWriteArrayList<CameraEntity>();
	private long mLastLoadTime = 0;
	/**
	 * A value of 1 asks callers to reload; clear sets it back to 1, and getReloadFlag reports 1
	 * anyway after five minutes.
	 */
	private int mReloadFlag = 1;

	/*
	 * 单例实现 
	 */
	public static PrivateManager shareInstance(Context context) {
		if (sInstance == null) {
			sInstance = new PrivateManager(context);
		}
		return sInstance;
	}

	public PrivateManager(Context context) {
		super(context);
	}

	public void clear() {
		synchronized (mCameras) {
			mCameras.clear();
			notifyDataSetChanged();
		}
		setReloadFlag(1);
	}

	public boolean containsCamera(String uid) {
		boolean flag = false;
		// An empty uid is never found; otherwise the in-memory list is checked first and the local
		// camera store is asked only on a miss.
		if (TextUtils.isEmpty(uid)) {
			flag = false;
		} else if (getCamera(uid) != null) {
			flag = true;
		} else {
			LocalManager localManager = LocalManager.shareInstance(getContext());
			flag = localManager.containsCamera(uid);
		}
		return flag;
	}

	public BaseAsyncTask doPersonCameraAdd(CameraEntity info, LoaderCallback from) {
		BaseAsyncTask task = null;
		// Returns null and sends nothing when info is null or its uid is empty.
		if (info != null) {
			if (TextUtils.isEmpty(info.uid)) {
				log.w("doPersonCameraAdd: empty uid!");
			} else {
				StringBuilder sb = getApiBaseURL("p/add");
				appendAuthParams(sb);
				appendParam(sb, "name", info.name);// 摄像头名称
				appendParam(sb, "password", info.password);// 密码
				appendParam(sb, "uid", info.uid);// Uid摄像头序列号
				appendParam(sb, "uri", info.uri);// 设备的URI,接入点地址
				appendParam(sb, "username", info.username);// 摄像头用户名
				task = asyncLoad(sb.toString(), from);
			}
		}
		return task;
	}

	public BaseAsyncTask doPersonCameraEdit(CameraEntity info, LoaderCallback from) {
		BaseAsyncTask task;
		if (info == null) {
			task = null;
		} else {
			// An empty uid is only logged; the request is still built and sent.
			if (TextUtils.isEmpty(info.uid)) {
				log.w("doPersonCameraEdit: empty uid!");
			}
			StringBuilder sb = getApiBaseURL("p/edit");
			appendAuthParams(sb);
			appendParam(sb, "name", info.name);// 摄像头名称
			appendParam(sb, "password", info.password);// 设备登陆密码
			appendParam(sb, "uid", info.uid);// Uid摄像头序列号
			appendParam(sb, "uri", info.uri);// 设备的URI,接入点地址
			task = asyncLoad(sb.toString(), from);
		}
		return task;
	}

	public BaseAsyncTask doPersonCameraList(LoaderCallback from) {
		StringBuilder sb = getApiBaseURL("p/list_person");
		appendAuthParams(sb);
		return asyncLoad(sb.toString(), from);
	}

	public BaseAsyncTask doPersonCameraRemove(String uid, LoaderCallback from) {
		if (TextUtils.isEmpty(uid))
			log.w("doPersonCameraRemove: empty uid!");
		StringBuilder sb = getApiBaseURL("p/del");
		appendAuthParams(sb);
		appendParam(sb, "uid", uid);// 设备序列号
		return asyncLoad(sb.toString(), from);
	}

	public CameraEntity getCamera(String uid) {
		CameraEntity matched = null;
		if (uid != null) {
			synchronized (mCameras) {
				for (CameraEntity camera : mCameras) {
					if (uid.equals(camera.uid)) {
						matched = camera;
						break;
					}
				}
			}
		}
		return matched;
	}

	public int getCameraCount() {
		return mCameras == null ? 0 : mCameras.size();
	}

	public List<CameraEntity> getCameras() {
		return mCameras;
	}

	public int getReloadFlag() {
		long now = System.currentTimeMillis();
		// 300000 ms is five minutes, so a list loaded at time t reports 1 from t + 300001 on.
		// Because mLastLoadTime starts at 0, it also reports 1 until the first reply parses, and
		// Math.abs covers a clock set backwards.
		if (Math.abs(now - mLastLoadTime) > 300000) {
			return 1;
		}
		return mReloadFlag;
	}

	public void loadCameras(final LoaderCallback listener) {
		LoaderCallback callback = new LoaderCallback() {
			@Override
			public void onLoadFinished(int requestCode, int code, JSONObject result) {
				loadCamerasResponse(code, result);
				// A good raw reply is cached so loadCamerasFromCache can rebuild the list without a
				// request.
				if (result != null && code >= 0) {
					putCacheValue(KEY_PERSON_LIST, result.toString());
				}
				if (listener != null) {
					listener.onLoadFinished(requestCode, code, result);
				}
			}
		};
		doPersonCameraList(callback);
	}

	public boolean loadCamerasFromCache() {
		boolean flag;
		JSONObject result = getCacheJsonValue(KEY_PERSON_LIST);
		if (result == null) {
			flag = false;
		} else {
			// The cached reply is parsed as a success with code 0; true is returned whenever a
			// cache entry exists, even if parsing yields no list.
			loadCamerasResponse(0, result);
			flag = true;
		}
		return flag;
	}

	private void loadCamerasResponse(int code, JSONObject result) {
		if ((result == null) || (code < 0)) {
			return;
		}
		List<CameraEntity> list = CameraEntity.parseCameraList(result);
		// A null parse result leaves both the list and the load time untouched, so an unparsable
		// reply keeps the old cameras.
		if (list != null) {
			mLastLoadTime = System.currentTimeMillis();
			synchronized (mCameras) {
				mCameras.clear();
				for (CameraEntity info : list) {
					info.type = CameraEntity.CAMERA_TYPE_PERSON; // 私有摄像头
					mCameras.add(info);
				}
				notifyDataSetChanged();
			}
		}
	}

	public void removeCamera(String uid) {
		if (!TextUtils.isEmpty(uid)) {
			// The lookup runs before the lock is taken; notifyDataSetChanged fires only when a
			// matching camera was removed.
			CameraEntity camera = getCamera(uid);
			synchronized (mCameras) {
				if (camera != null) {
					mCameras.remove(camera);
					notifyDataSetChanged();
				}
			}
		}
	}

	public void setReloadFlag(int reloadFlag) {
		mReloadFlag = reloadFlag;
	}

}
