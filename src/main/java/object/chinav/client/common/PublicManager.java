/*
 * Sends requests about public cameras to the server and keeps two uid-keyed caches of them. One
 * holds list entries registered through addCamera and addAll; the other holds full details built
 * from get_info replies. It also supplies the fixed table of public categories used for browsing.
 * Requests follow the usual pattern of base URL, auth parameters, query parameters, then asyncLoad
 * or asyncUpload. getCameraDetailInfo wraps its callback so the reply is parsed into the detail
 * cache, and a city in it starts a weather load, before the caller hears back.
 */
package object.chinav.client.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import object.chinav.client.R;
import object.chinav.client.common.model.CameraEntity;
import object.chinav.client.common.model.CategoryEntity;

import org.json.JSONObject;

public class PublicManager extends VisionManager {

	protected static final String TAG = PublicManager.class.getSimpleName();

	private static PublicManager sInstance;

	public static final int CATEGORY_ALL = -1; // 全部
	public static final int CATEGORY_MORE = 0; // 更多
	public static final int CATEGORY_TOP = 10000;

	public static final String ORDER_HOTS = "hots"; // 热门
	public static final String ORDER_LATEST = "latest"; // 最新
	public static final String ORDER_SCORE = "score"; // 分数

	/*
	 * 获取公共类别中的部分类别
	 */
	public static List<CategoryEntity> getCategories() {
		// Entries are picked by position in getPublicCategorys, so that list's order must stay in
		// step with these indices; index 11, the last, is the entry whose id is CATEGORY_MORE.
		List<CategoryEntity> categorys = getPublicCategorys();
		List<CategoryEntity> list = new ArrayList<CategoryEntity>();
		list.add(categorys.get(1));// 住宅小区
		list.add(categorys.get(2));// 宠物天地
		list.add(categorys.get(3));// 房产
		list.add(categorys.get(4));// 教育
		list.add(categorys.get(7));// 生活
		list.add(categorys.get(8));// 风景
		list.add(categorys.get(9));// 商品展示
		list.add(categorys.get(11));// 其他
		return list;
	}

	/*
	 * 获得固定的公共类别
	 */
	public static List<CategoryEntity> getPublicCategorys() {
		// image_ids and typeNames are parallel arrays read with the same index, so both need the
		// same length and order.
		int[] image_ids = new int[] { R.drawable.gridview_all, R.drawable.gridview_10, R.drawable.gridview_11, R.drawable.gridview_1, R.drawable.gridview_4, R.drawable.gridview_5, R.drawable.gridview_8,
				R.drawable.gridview_7, R.drawable.gridview_3, R.drawable.gridview_6, R.drawable.gridview_2, R.drawable.gridview_more };
		String[] typeNames = new String[] { "全部", "住宅小区", "宠物天地", "房产", "教育", "医疗", "娱乐", "生活", "风景", "商品展示", "名胜景区", "其他" };

		List<CategoryEntity> list = new ArrayList<CategoryEntity>();
		for (int i = 0, icount = typeNames.length; i < icount; i++) {
			// The id is the position except at both ends: index 0 gets CATEGORY_ALL (-1), the last
			// index, 11, gets CATEGORY_MORE (0), and index 3 keeps id 3.
			int id = i;
			if (i == 0) {
				id = CATEGORY_ALL;
			} else if (i == typeNames.length - 1) {
				id = CATEGORY_MORE;
			}
			CategoryEntity category = new CategoryEntity();
			category.imageId = image_ids[i];
			category.name = typeNames[i];
			category.id = id;
			list.add(category);
		}
		return list;
	}

	/*
	 * 单例实现 
	 */
	public static PublicManager shareInstance(Context context) {
		if (sInstance == null) {
			sInstance = new PublicManager(context);
		}
		return sInstance;
	}

	/**
	 * Keyed by uid and filled from list replies through addCamera; mDetailCache is filled only by
	 * getCameraDetailInfoResponse.
	 */
	private Map<String, CameraEntity> mCameraCache = new ConcurrentHashMap<String, CameraEntity>(); // 设备缓存
	private Map<String, CameraEntity> mDetailCache = new ConcurrentHashMap<String, CameraEntity>(); // 详细设备缓存

	public PublicManager(Context context) {
		super(context);
	}

	public void addAll(List<CameraEntity> list) {
		if (list != null) {
			for (CameraEntity info : list) {
				addCamera(info);
			}
		}
	}

	/*
	 * 加入摄像头列表中
	 */
	public void addCamera(CameraEntity info) {
		// Entries without a uid are skipped, and a later entry with the same uid replaces the
		// earlier one. Every stored entry is marked public.
		if ((info != null) && (!TextUtils.isEmpty(info.uid))) {
			info.type = CameraEntity.CAMERA_TYPE_PUBLIC; // 公共摄像头
			mCameraCache.put(info.uid, info);
		}
	}

	public BaseAsyncTask asyncAdd(String uid, CameraEntity info, LoaderCallback from) {
		StringBuilder sb = getApiBaseURL("p/add_public");
		appendAuthParams(sb);
		appendParam(sb, "uid", uid);
		// Adding a public camera always sends "public" as both username and password, whereas
		// asyncEdit sends info.password.
		appendParam(sb, "password", "public");
		appendParam(sb, "name", info.name);
		appendParam(sb, "username", "public");
		appendParam(sb, "description", info.description);
		appendParam(sb, "category", info.category);
		appendParam(sb, "privacy", info.privacy);
		appendParam(sb, "city", info.city);
		appendParam(sb, "address", info.address);
		appendParam(sb, "phone", info.phone);
		appendParam(sb, "webpage", info.webpage);
		return asyncLoad(sb.toString(), from);
	}

	public BaseAsyncTask asyncEdit(String uid, CameraEntity info, LoaderCallback from) {
		BaseAsyncTask task = null;
		if ((info != null) && (uid != null)) {
			StringBuilder sb = getApiBaseURL("p/edit_public");
			appendAuthParams(sb);
			appendParam(sb, "uid", uid);
			appendParam(sb, "password", info.password);
			appendParam(sb, "name", info.name);
			appendParam(sb, "description", info.description);
			appendParam(sb, "category", info.category);
			appendParam(sb, "privacy", info.privacy);
			appendParam(sb, "city", info.city);
			appendParam(sb, "address", info.address);
			appendParam(sb, "phone", info.phone);
			appendParam(sb, "webpage", info.webpage);
			UserManager um = UserManager.shareInstance(getContext());
			// Views and sort_order are sent only when UserManager reports the current user as an
			// admin.
			if (um.isAdmin()) {
				appendParam(sb, "views", info.views);
				appendParam(sb, "sort_order", info.order);
			}
			task = asyncLoad(sb.toString(), from);
		}
		return task;
	}

	/*
	 * 获得设备详情根据id标识
	 */
	public BaseAsyncTask asyncGetInfo(int id, LoaderCallback from) {
		StringBuilder sb = getApiBaseURL("p/get_info");
		appendAuthParams(sb);
		appendParam(sb, "id", id);
		return asyncLoad(sb.toString(), from);
	}

	/*
	 * 获得设备详情根据uid
	 */
	public BaseAsyncTask asyncGetInfo(String uid, LoaderCallback from) {
		StringBuilder sb = getApiBaseURL("p/get_info");
		appendAuthParams(sb);
		appendParam(sb, "uid", uid);
		return asyncLoad(sb.toString(), from);
	}

	public BaseAsyncTask asyncList(int category, String keyword, String order, LoaderCallback from) {
		// This overload sends -1 for both page and count in place of a page window.
		return asyncList(category, keyword, order, -1, -1, from);
	}

	/*
	 * 获得搜索的监控列表
	 */
	public BaseAsyncTask asyncList(int categoryId, String keyword, String order, int page, int count, LoaderCallback from) {
		StringBuilder sb = getApiBaseURL("p/list_public");
		appendAuthParams(sb);
		appendParam(sb, "category", categoryId); // 类别
		appendParam(sb, "keyword", keyword); // 关键字
		appendParam(sb, "page", page); // 页码
		appendParam(sb, "order", order); // 排序
		appendParam(sb, "count", count); // 返回信息数量
		return asyncLoad(sb.toString(), from);
	}

	/*
	 * 删除公共监控
	 */
	public BaseAsyncTask asyncRemove(String uid, String password, LoaderCallback from) {
		StringBuilder sb = getApiBaseURL("p/del_public");
		appendAuthParams(sb);
		appendParam(sb, "uid", uid);
		appendParam(sb, "password", password);
		return asyncLoad(sb.toString(), from);
	}

	/*
	 * 上载公共摄像头封面
	 */
	public BaseAsyncTask asyncUploadCover(String uid, Bitmap bitmap, LoaderCallback from) {
		StringBuilder sb = getApiBaseURL("p/upload_pic");
		appendAuthParams(sb);
		appendParam(sb, "uid", uid);
		Map<String, String> extra = new HashMap<String, String>();
		extra.put("uid", uid);
		// The cover is resized to exactly 640 by 360 without filtering, whatever the source aspect
		// ratio. The uid goes both in the URL and in the extra form fields.
		Bitmap scaleBitmap = Bitmap.createScaledBitmap(bitmap, 640, 360, false);
		return asyncUpload(sb.toString(), extra, scaleBitmap, null, from);
	}

	public void clearAll() {
		mDetailCache.clear();
		mCameraCache.clear();
	}

	public int getCacheSize() {
		return mCameraCache.size();
	}

	/*
	 * 获得摄像头详细信息
	 */
	public BaseAsyncTask getCameraDetailInfo(final String uid, final LoaderCallback listener) {
		LoaderCallback callback = new LoaderCallback() {
			@Override
			public void onLoadFinished(int requestCode, int code, JSONObject result) {
				// Any non-null reply is parsed, whatever its code, and the listener then gets 0
				// for both requestCode and code together with the raw reply.
				if (result != null) {
					getCameraDetailInfoResponse(uid, result);
				}

				if (listener != null) {
					listener.onLoadFinished(0, 0, result);
				}
			}

		};
		return asyncGetInfo(uid, callback);
	}

	/*
	 * 获得摄像头详细信息的应答
	 */
	private void getCameraDetailInfoResponse(String uid, JSONObject result) {
		JSONObject entry = result.optJSONObject("data");
		if (entry == null) {
			return;
		}
		Bundle bb = new Bundle();
		// The data object is copied into a Bundle through BundleWrapper so that each field can be
		// read with a typed getter.
		BundleWrapper b = new BundleWrapper(bb);
		b.put(entry);

		CameraEntity info = new CameraEntity();
		info.name = b.getString("name");
		info.password = b.getString("password");
		info.city = b.getString("city");
		info.views = b.getInt("views");
		info.likes = b.getInt("likes");
		info.isLike = b.getInt("is_like") > 0;
		info.address = b.getString("address");
		info.phone = b.getString("phone");
		info.webpage = b.getString("webpage");
		info.lat = b.getDouble("lat");
		info.lng = b.getDouble("lng");
		info.privacy = b.getInt("privacy");
		info.description = b.getString("description");
		info.username = b.getString("username");
		// The uid comes from the request, not the reply, so the cache key matches what the caller
		// asked for; deviceId and id both take the reply's "id".
		info.uid = uid;
		info.disabled = b.getInt("disabled");
		info.uri = b.getString("uri");
		info.deviceId = b.getInt("id");
		info.id = b.getInt("id");

		mDetailCache.put(uid, info);

		// Weather is loaded only when the reply names a non-empty city.
		if (!TextUtils.isEmpty(info.city)) {
			WeatherManager wm = WeatherManager.shareInstance(getContext());
			wm.loadCityWeather(info.city);
		}
	}

	/*
	 * 根据uid获得缓存中的摄像头信息
	 */
	public CameraEntity getCameraInfo(String uid) {
		// Returns null for a uid that was never added or has since been removed.
		return mCameraCache.get(uid);
	}

	/*
	 * 获得详细信息
	 */
	public CameraEntity getDetailInfo(String uid) {
		return mDetailCache.get(uid);
	}

	/*
	 * 从缓存中移除摄像头
	 */
	public void removeCamera(String uid) {
		// Only the list cache is touched; any detail entry for this uid stays until clearAll.
		if (!TextUtils.isEmpty(uid)) {
			mCameraCache.remove(uid);
		}
	}

}
