/*
 * Caches bitmaps as JPEG files in a "snapshots" folder under the app cache directory, and string
 * values in a database table accessed through CacheDataHelpler. getAsJsonObject parses a stored
 * string with BaseAsyncTask.parseResult. The shared instance is created on the first get(context)
 * call and keeps that first context. The table name is the login user id read when the helper is
 * first needed, and it stays the same for the life of this object.
 */
package object.chinav.client.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import object.chinav.client.common.database.CacheDataHelpler;
import object.chinav.client.utils.LogUtil;

import org.json.JSONObject;

public class CacheManager {

	/**
	 * Creation is lazy and unsynchronized, and contexts passed on later calls are ignored.
	 */
	public static CacheManager get(Context context) {
		if (sInstance == null) {
			sInstance = new CacheManager(context);
		}
		
		return sInstance;
	}

	private static CacheManager	sInstance;
	
	protected LogUtil	log	= LogUtil.getLog(getClass());

	private Context mContext;
	
	public CacheManager(Context context) {
		mContext = context;
	}

	public Bitmap getAsBitmap(String file) {
		Bitmap result = null;
		
		if (!TextUtils.isEmpty(file)) {
			File cacheFile = getCacheFile(file);
			if (cacheFile.exists()) {
				result = BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
			}
		}
		
		return result;
	}

	private CacheDataHelpler mCacheDataHelpler;

	private CacheDataHelpler getCacheDataHelpler() {
		if (mCacheDataHelpler != null) {
			return mCacheDataHelpler;
		}
		
		mCacheDataHelpler = new CacheDataHelpler(getContext());
		// Chosen once, so values written under one user id stay in that user's table.
		mCacheDataHelpler.setTableName(getUserId());
		
		return mCacheDataHelpler;
	}

	private File getCacheFile(String url) {
		if (TextUtils.isEmpty(url)) {
			return null;
		}
		
		File cacheDir = getContext().getCacheDir();
		
		File dir = new File(cacheDir, "snapshots");
		if (!dir.exists()) {
			dir.mkdirs();
		}

		// getAsBitmap and put(String, Bitmap) both use this key-to-file mapping, so a bitmap
		// stored under a key is read back from the same file.
		return new File(dir, url + ".jpg");
	}

	public JSONObject getAsJsonObject(String key)
	{
		String value = getAsString(key);
		// A missing or empty stored value returns null without being parsed.
		return TextUtils.isEmpty(value) ? null : BaseAsyncTask.parseResult(value);
	}

	public String getAsString(String key)
	{
		if (TextUtils.isEmpty(key)) {
			log.w("getCacheValue: empty key!");
			return null;
		}

		CacheDataHelpler dataHelper = getCacheDataHelpler();
		return dataHelper.getStringValue(key);
	}

	private Context getContext() {
		return mContext;
	}

	private int getUserId() {
		UserManager userManager = UserManager.shareInstance(getContext());
		return userManager.getLoginUserId();
	}

	public void put(String key, Bitmap bitmap) {
		// An empty key or a null bitmap writes nothing.
		if (TextUtils.isEmpty(key) || bitmap == null) {
			return;
		}
		
		File file = getCacheFile(key);
		
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);

			Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
			int quality = 80;
			// JPEG at quality 80; the stream is flushed only if compression succeeds. It is always
			// closed in finally, and errors are only logged.
			if (bitmap.compress(format, quality, fos)) {
				fos.flush();
			}
			
			log.d("saveSnapshot:"+ file.getAbsolutePath());
		} catch (Exception e) {
			log.e(e.getMessage(), e);
		}finally{
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public void put(String key, String value) {
		if (TextUtils.isEmpty(key)) {
			log.w("putCacheValue: empty key!");
			return;
		}

		CacheDataHelpler dataHelper = getCacheDataHelpler();
		// A null value deletes the entry. Otherwise a lookup decides between insert and update, so
		// each key keeps at most one row.
		if (value == null) {
			dataHelper.removeCacheValue(key);
		} else {
			String preVlaue = dataHelper.getStringValue(key);
			if (preVlaue == null) {
				dataHelper.addValue(key, value);
			}else{
				dataHelper.updateValue(key, value);
			}
		}
	}
}
