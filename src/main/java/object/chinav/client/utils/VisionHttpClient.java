/*
 * Sends blocking HTTP requests (GET, form POST and multipart upload) through one shared Apache
 * client and carries cookies from each response into the next request via the mHttpCookie field.
 * Each call installs the saved cookie store and the current connection timeout, executes, then
 * stores the client's cookie store back. GET and upload turn the response text into a JSONObject
 * through parseResult; POST returns the raw text. Errors are not thrown: each method substitutes a
 * JSON-style error string whose "ret" is negative.
 */
package object.chinav.client.utils;

import android.graphics.Bitmap;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class VisionHttpClient {

	private static final String TAG = "VisionHttpClient";
	private DefaultHttpClient mHttpClient = new DefaultHttpClient();
	/**
	 * Null until the first request completes; reassigned after every successful execute so cookies
	 * persist across calls.
	 */
	private CookieStore mHttpCookie;
	private int mTimeout;
	private ResponseHandler<String> mResponseHandler = new BasicResponseHandler();

	public VisionHttpClient() {
		this.mTimeout = 10000;
		// Browser-compatible cookie policy makes the client accept cookies under looser parsing
		// rules.
		HttpClientParams.setCookiePolicy(this.mHttpClient.getParams(),
				CookiePolicy.BROWSER_COMPATIBILITY);
	}

	public void setTimeout(int timeout) {
		// Read at the start of each request, so a change applies from the next call on.
		this.mTimeout = timeout;
	}

	public JSONObject syncGet(String sUrl) {
		Log.e(TAG, sUrl);
		String sResult = "";
		try {
			HttpGet httpGet = new HttpGet(sUrl);
			this.mHttpClient.setCookieStore(this.mHttpCookie);
			this.mHttpClient.getParams().setParameter(
					"http.connection.timeout", this.mTimeout);
			sResult = this.mHttpClient.execute(httpGet, this.mResponseHandler);
			this.mHttpCookie = this.mHttpClient.getCookieStore();
			// Skip any leading bytes before the JSON body
			int startPos = sResult.indexOf('{');
			// Only trims when '{' is past index 0, so "xx{...}" becomes "{...}", while text with
			// no '{' (index -1) passes through unchanged.
			if (startPos > 0)
				sResult = sResult.substring(startPos);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			// Single-quoted keys are accepted by org.json's parser; if the message itself contains
			// a quote that breaks parsing, parseResult turns it into a -409 object instead.
			sResult = String.format("{'ret': -408, 'error': '%s'}", e.getMessage());
		}

		return parseResult(sResult);
	}

	public String syncPost(String url, Map<String, String> params) {
		String result = "";
		try {
			HttpPost httpPost = new HttpPost(url);
			this.mHttpClient.setCookieStore(this.mHttpCookie);
			this.mHttpClient.getParams().setParameter(
					"http.connection.timeout", this.mTimeout);
			// A null or empty map sends the POST with no body.
			if ((params != null) && (!params.isEmpty())) {
				List<NameValuePair> httpParams = new ArrayList<NameValuePair>();
				for(Entry<String, String> item : params.entrySet()) {
					String value = item.getValue();
					NameValuePair pair = new BasicNameValuePair(item.getKey(), value);
					httpParams.add(pair);
				}
				UrlEncodedFormEntity entity = new UrlEncodedFormEntity(httpParams, "UTF-8");
				httpPost.setEntity(entity);
			}

			ResponseHandler<String> responseHandler = new BasicResponseHandler();

			result = this.mHttpClient.execute(httpPost, responseHandler);

			this.mHttpCookie = this.mHttpClient.getCookieStore();

		}catch(Exception e) {
			// Returned as text, not parsed, so callers must handle this error shape themselves.
			result = String.format("{'ret':-1, 'error': {'code':'001', 'message':'%s'}}", e.getMessage());
		}
		return result;
	}
	
	
	public JSONObject syncUpload(String url, Map<String, String> params, Bitmap image, ByteBuffer video) {
		String result = "";
		Log.w(TAG, "syncUpload:" + url);
		try {
			HttpPost httpPost = new HttpPost(url);
			this.mHttpClient.setCookieStore(this.mHttpCookie);
			int timeout = mTimeout;
			this.mHttpClient.getParams().setParameter("http.connection.timeout", timeout);
			// Image and video are only attached when params is non-null; with null params the POST
			// carries no body at all.
			if (null != params) {
				Multipart mulit_part = new Multipart(1024 * 1024 * 2);
				mulit_part.write(params);
				if (null != image) {
					mulit_part.writeImageFile(image);					
				}
				if (null != video) {
					mulit_part.writeVideoFile(video);
					// Video uploads get twice the connection timeout
					timeout *= 2;
					this.mHttpClient.getParams().setParameter("http.connection.timeout", timeout);
				}
				// Closes the multipart body, so it must follow every part write and precede
				// reading the content type and entity.
				mulit_part.writeEnd();
				
				httpPost.setHeader("Content-Type", mulit_part.getContentType());		
				httpPost.setEntity(mulit_part.toByteEntiry());
			}
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			result = mHttpClient.execute(httpPost, responseHandler);
			mHttpCookie = mHttpClient.getCookieStore();
		}catch (Exception e) {
			result = String.format("{'ret':-1, 'error': {'code':'001', 'message':'%s'}}", e.getMessage());
		}
		return parseResult(result);
	}

	/**
	 * Any text that fails to parse yields an object with "ret" -409 and the parser's message under
	 * "error".
	 */
	public static JSONObject parseResult(String result) {
		JSONObject json = null;
		try {
			json = new JSONObject(result);
        } catch (JSONException e) {
            Log.d(TAG, e.getMessage(), e);
            json = new JSONObject();
            try {
				json.put("ret", -409);
				json.put("error", e.getMessage());
			} catch (Exception e1) {}
        }
		return json;
	}
	
}
