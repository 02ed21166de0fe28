/*
 * Base class for the managers. It builds API request URLs as a query string on API_BASE_URL, runs
 * GET and upload requests on BaseAsyncTask's thread pool, and reports results through
 * LoaderCallback. It also gives access to CacheManager and to a DataSetObservable for change
 * notifications. Subclasses start with getApiBaseURL, add parameters with appendParam and
 * appendAuthParams, then call asyncLoad or asyncUpload. Both return the started task so callers
 * can cancel it.
 */
package object.chinav.client.common;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.util.Map;

import object.chinav.client.utils.AndroidUtils;
import object.chinav.client.utils.LogUtil;

import org.json.JSONObject;

/***
 *
 * 管理类的基类
 *
 */
public class VisionManager {

	/**
	 * Read once at class load from the chinav.api.url system property, with a built-in default.
	 * Every URL built in this class starts from it.
	 */
	public static final String API_BASE_URL = System.getProperty("chinav.api.url", "http://api.camera.example/cloud/");

	private static VisionManager sInstance;

	public static VisionManager get(Context context) {
		if (sInstance == null) {
			sInstance = new VisionManager(context);
		}
		return sInstance;
	}

	public static String getCameraCoverURL(String uid, String path) {
		String baseUrl = API_BASE_URL + "cover/";
		if (TextUtils.isEmpty(path) || "null".equals(path)) {
			// With no usable path, including the literal string "null", the URL is the uid plus a
			// day count (milliseconds divided by 86,400,000) as cache buster, so it changes once a
			// day. Otherwise the path is appended to the cover base unchanged.
			long nowTime = System.currentTimeMillis() / (1000 * 60 * 60 * 24);
			return baseUrl + uid + ".jpg?q=" + nowTime;
		}
		return baseUrl + path;
	}

	protected LogUtil log = LogUtil.getLog(getClass());

	private final DataSetObservable mDataSetObservable = new DataSetObservable();

	private Context mContext;

	private CommentLoader mCommentLoader;

	public VisionManager(Context context) {
		// Only the application context is kept, so the singletons built on this class never hold
		// an Activity.
		mContext = context.getApplicationContext();
	}

	/**
	 * With nobody logged in, these are openid 0 and an empty openkey. Both are still appended,
	 * since 0 is not -1 and "" is not null.
	 */
	protected void appendAuthParams(StringBuilder sb) {
		String clientId = AndroidUtils.getDeviceId(mContext);
		UserManager userManager = UserManager.shareInstance(mContext);
		int openid = userManager.getLoginUserId();
		String openkey = userManager.getLoginOpenKey();
		appendParam(sb, "openid", openid);
		appendParam(sb, "client_id", clientId);
		appendParam(sb, "openkey", openkey);
	}

	protected void appendParam(StringBuilder sb, String key, int value) {
		// -1 means "omit this parameter". Any other int, including 0, is appended without
		// encoding.
		if (value != -1) {
			sb.append("&");
			sb.append(encode(key));
			sb.append("=");
			sb.append(value);
		}
	}

	/**
	 * Null values are skipped. Others are written through toString and URL-encoded, so key
	 * about_me with "hi there" appends &about_me=hi+there.
	 */
	protected void appendParam(StringBuilder sb, String key, Object value) {
		if (value != null) {
			sb.append("&");
			sb.append(encode(key));
			sb.append("=");
			sb.append(encode(value.toString()));
		}
	}

	protected BaseAsyncTask asyncLoad(final String url, final LoaderCallback callback) {
		BaseAsyncTask asyncTask = new BaseAsyncTask() {

			@Override
			protected JSONObject doInBackground(Void... params) {
				return syncGet(url);
			}

			@Override
			protected void onPostExecute(boolean cancelled, JSONObject message) {
				// A cancelled task or a null response reports code 0, with whatever message there
				// was. The loaderId passed to the callback is always 0.
				int code = 0;
				if (!cancelled && message != null) {
					code = getResultCode(message);
				}
				if (callback != null) {
					callback.onLoadFinished(0, code, message);
				}
			}

		};
		asyncTask.executeOnExecutor(BaseAsyncTask.THREAD_POOL_EXECUTOR);
		return asyncTask;
	}

	protected BaseAsyncTask asyncUpload(final String url, final Map<String, String> postData, final Bitmap bitmap,
			final ByteBuffer videoData, final LoaderCallback callback) {
		BaseAsyncTask asyncTask = new BaseAsyncTask() {

			@Override
			protected JSONObject doInBackground(Void... params) {
				JSONObject message = syncUpload(url, postData, bitmap, videoData);
				// The bitmap is recycled on the background thread as soon as the upload returns.
				// Callers hand over ownership and must not draw it afterwards.
				if (bitmap != null) {
					bitmap.recycle();
				}
				return message;
			}

			@Override
			protected void onPostExecute(boolean cancelled, JSONObject message) {
				int code = 0;
				if (!cancelled && message != null) {
					code = getResultCode(message);
				}
				if (callback != null) {
					callback.onLoadFinished(0, code, message);
				}
			}

		};
		asyncTask.executeOnExecutor(BaseAsyncTask.THREAD_POOL_EXECUTOR);
		return asyncTask;
	}

	protected String encode(String url) {
		// Returns an empty string if the encoder throws.
		String result = "";
		try {
			result = URLEncoder.encode(url, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		return result;
	}

	public String getAboutURL() {
		return API_BASE_URL + "about.php";
	}

	public StringBuilder getApiBaseURL(String api) {
		StringBuilder sb = new StringBuilder();
		sb.append(API_BASE_URL);
		// The api name is the first query parameter and is appended without encoding. appendParam
		// adds the rest with '&', so u/forgot becomes ?api=u/forgot&email= followed by the encoded
		// address.
		sb.append("?api=");
		sb.append(api);
		return sb;
	}

	public JSONObject getCacheJsonValue(String key) {
		CacheManager cacheManager = CacheManager.get(getContext());
		return cacheManager.getAsJsonObject(key);
	}

	public String getCacheString(String key) {
		CacheManager cacheManager = CacheManager.get(getContext());
		return cacheManager.getAsString(key);
	}

	public String getCameraShareURL(int cameraID) {
		String format = "%spublic_camera.php?id=%d";
		// %d needs an int id, which gives public_camera.php?id= followed by that id under the base
		// URL.
		return String.format(format, API_BASE_URL, cameraID);
	}

	public CommentLoader getCommentLoader() {
		if (mCommentLoader == null) {
			mCommentLoader = new CommentLoader(getContext());
		}
		return mCommentLoader;
	}

	public Context getContext() {
		return mContext;
	}

	public String getFeedbackURL() {
		return API_BASE_URL + "feedback.php";
	}

	public String getHelpURL() {
		return API_BASE_URL + "help/";
	}

	public void notifyDataSetChanged() {
		mDataSetObservable.notifyChanged();
	}

	public void notifyDataSetInvalidated() {
		mDataSetObservable.notifyInvalidated();
	}

	public void putCacheValue(String key, String value) {
		CacheManager cacheManager = CacheManager.get(getContext());
		cacheManager.put(key, value);
	}

	public void registerDataSetObserver(DataSetObserver observer) {
		// DataSetObservable throws when registering a null or already-registered observer, and
		// when unregistering one it does not hold. Those exceptions are logged here rather than
		// rethrown.
		try {
			mDataSetObservable.registerObserver(observer);
		} catch (Exception e) {
			log.w(e.getMessage(), e);
		}
	}

	public void unregisterDataSetObserver(DataSetObserver observer) {
		try {
			mDataSetObservable.unregisterObserver(observer);
		} catch (Exception e) {
			log.w(e.getMessage(), e);
		}
	}

	public interface LoaderCallback {
		void onLoadFinished(int loaderId, int code, JSONObject msg);
	}
}
