/*
 * Pages through public cameras for one category and sort order. It appends each reply's cameras to
 * its own list and registers them in PublicManager's uid cache. query asks for the page after the
 * last one accepted, and loadCamerasResponse advances the page only when the reply names that
 * page. reset rewinds to page zero so that the next reply replaces the list.
 */
package object.chinav.client.common;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import object.chinav.client.common.model.CameraEntity;

import org.json.JSONObject;

public class PublicLoader {
	private Context mContext;
	private PublicManager mPublicManager;

	private List<CameraEntity> mCameraList = new CopyOnWriteArrayList<CameraEntity>(); // 加载的数据

	public PublicLoader(Context context) {
		this.mContext = context;
		this.mPublicManager = PublicManager.shareInstance(context);
	}

	private int mCategoryId; // 类别标识

	private boolean mIsLoading;
	private int mLimitCount = 50;
	private String mOrder = "";
	private int mPage;

	private BaseAsyncTask mCameraLoader;
	private int mTotal;

	public List<CameraEntity> getCameras() {
		return mCameraList;
	}

	public int getCategoryId() {
		return mCategoryId;
	}

	public Context getContext() {
		return mContext;
	}

	public int getCount() {
		return mCameraList.size();
	}

	public int getLimitCount() {
		return mLimitCount;
	}

	public String getOrder() {
		return mOrder;
	}

	public PublicManager getPublicManager() {
		return mPublicManager;
	}

	public int getTotal() {
		return mTotal;
	}

	public boolean isLoading() {
		return mIsLoading;
	}

	/*
	 * 加载设备的响应结果
	 */
	protected void loadCamerasResponse(JSONObject result) {
		if (result == null) {
			return;
		}

		List<CameraEntity> list = CameraEntity.parseCameraList(result);
		if (list != null) {
			// mPage is still 0 for the first reply after reset, so reset itself keeps the old
			// cameras until that reply arrives and clears them.
			if (mPage == 0) { // 第一页时清空旧数据
				mCameraList.clear();
			}
			// 公共库的设备类型设为公共摄像头
			for (CameraEntity info : list) {
				info.type = CameraEntity.CAMERA_TYPE_PUBLIC;
			}
			mCameraList.addAll(list);
			mPublicManager.addAll(list);// 当前搜索的设备加入列表中
		}

		mTotal = result.optInt("total"); // 解析设备总数
		int page = result.optInt("page"); // 设备的页面

		// 设置设备的页码
		if (page == mPage + 1) {
			mPage = page;
		}
	}

	public void query(final VisionManager.LoaderCallback listener) {
		// Any earlier request task is cancelled and dropped before a new one starts, so
		// mCameraLoader refers to at most the latest task.
		if (mCameraLoader != null) {
			mCameraLoader.cancel(true);
			mCameraLoader = null;
		}

		setLoading(true);
		VisionManager.LoaderCallback callback = new VisionManager.LoaderCallback() {
			@Override
			public void onLoadFinished(int requestCode, int code, JSONObject result) {
				mCameraLoader = null;
				setLoading(false);
				// Loading ends whatever the code; only non-negative codes touch the list or the
				// page, and the listener always gets the raw reply.
				if (code >= 0) {
					loadCamerasResponse(result);
				}

				if (listener != null) {
					listener.onLoadFinished(requestCode, code, result);
				}
			}
		};

		int page = mPage + 1; // 设备的页面累加1
		mCameraLoader = mPublicManager.asyncList(mCategoryId, null, mOrder, page, mLimitCount, callback);
	}

	/*
	 * 重置列表数据
	 */
	public void reset() {
		if (mCameraLoader != null) {
			mCameraLoader.cancel(true);
			mCameraLoader = null;
		}
		mPage = 0;
		mTotal = 0;
	}

	public void setCategoryId(int categoryId) {
		this.mCategoryId = categoryId;
	}

	public void setLimitCount(int count) {
		this.mLimitCount = count;
	}

	public void setLoading(boolean isLoading) {
		this.mIsLoading = isLoading;
	}

	public void setOrder(String order) {
		this.mOrder = order;
	}

}
