/*
 * Base for background HTTP tasks that funnels both normal completion and cancellation into a
 * single onPostExecute(boolean, JSONObject) hook, logging any exception that hook throws.
 * Subclasses run their request in the background step through syncGet or syncUpload, which
 * delegate to a per-task VisionHttpClient. The static helpers read the "error" text and "ret" code
 * from a result object.
 */
package object.chinav.client.common;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Map;

import object.chinav.client.utils.VisionHttpClient;

import org.json.JSONObject;

public abstract class BaseAsyncTask extends AsyncTask<Void, Void, JSONObject> {

	protected static final String TAG = "BaseAsyncTask";
	
	public static String getErrorText(JSONObject result) {
		return result==null? "":result.optString("error");
	}

	/**
	 * A null result gives -1, which keeps it apart from a response that simply lacks "ret"; that
	 * case gives 0.
	 */
	public static int getResultCode(JSONObject result) {
		return result==null? -1 : result.optInt("ret", 0);
	}
	public static JSONObject parseResult(String content) {
		return VisionHttpClient.parseResult(content);
	}
	
	private VisionHttpClient mHttpClient = new VisionHttpClient();

	private int mTimeout = 10 * 1000;	// 10 SEC

	public int getTimeout() {
		return mTimeout;
	}
	
	/**
	 * Subclasses override this single hook; isCancelled is true only when it is reached through
	 * onCancelled.
	 */
	@SuppressWarnings("static-method")
	protected void onPostExecute(boolean isCancelled, JSONObject result){}
	
	@Override
	protected void onCancelled(JSONObject result) {
		try {
			onPostExecute(true, result);
		} catch (Exception e) {
			Log.w(TAG, "onCancelled:" + e.getMessage());
		}
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		try {
			onPostExecute(false, result);
		} catch (Exception e) {
			Log.w(TAG, "onPostExecute:" + e.getMessage(), e);
		}
	}

	/**
	 * Sets both the stored value and the client's timeout, so getTimeout matches what requests
	 * use.
	 */
	public void setTimeout(int timeout) {
		mTimeout = timeout;
		mHttpClient.setTimeout(timeout);
	}

	public JSONObject syncGet(String url) {
		return mHttpClient.syncGet(url);
	}
	public JSONObject syncUpload(String url, Map<String, String> postData,
			Bitmap bitmap, ByteBuffer videoData) {
		return mHttpClient.syncUpload(url, postData, bitmap, videoData);
	}
}
