/*
 * Manages the user account. It builds request URLs for login, registration, password and profile
 * changes and cover upload, and sends them through the base class's asyncLoad and asyncUpload. The
 * logged-in profile lives in a private SharedPreferences file: onLoginSuccess writes it, including
 * id and openkey, and isLogin, getLoginUserId and getLoginOpenKey read it back. The base class's
 * appendAuthParams adds id and openkey to every authenticated request. clear() drops only openkey
 * and id, which is enough to make isLogin false.
 */
package object.chinav.client.common;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import object.chinav.client.utils.AndroidUtils;
import object.chinav.client.utils.LogUtil;

import org.json.JSONObject;
import org.garritia.utils.NumberUtils;
import org.garritia.utils.StringUtils;

/***
 * 用户管理类
 * 	1 提供退出登录，上传背景图，修改密码API
 * 	2 用户信息数据管理
 *
 */
public class UserManager extends VisionManager {

	public static final String PREFS_FILE = "user_info";
	public static final String ADMIN_NAME = "admin";
	public static final String BROADCAST_ACCOUNT_LOGIN = "com.chinav.login";
	public static final String BROADCAST_ACCOUNT_LOGOUT = "com.chinav.logout";

	/**
	 * Created on the first shareInstance call and reused afterwards. The base constructor keeps
	 * only the application context, so the first caller's Context is not retained.
	 */
	private static UserManager sInstance;

	public static boolean isLogin(Context context) {
		return shareInstance(context).isLogin();
	}

	public static UserManager shareInstance(Context context) {
		if (sInstance == null) {
			sInstance = new UserManager(context);
		}
		return sInstance;
	}

	protected LogUtil log = LogUtil.getLog(getClass());

	private SharedPreferences mPreferences;

	public UserManager(Context context) {
		super(context);

		// Every profile value is stored as a string, including the numeric id, and getProfileInt
		// parses it back.
		mPreferences = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
	}

	/**
	 * Leaves name, email, mobile, about_me and avatar_url in place. Reads through getProfileString
	 * keep returning the previous user's values until the next onLoginSuccess overwrites them.
	 */
	public void clear() {
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.remove("openkey");
		editor.remove("id");
		editor.commit();
	}

	/***
	 * 修改用户密码
	 *
	 */
	public BaseAsyncTask asyncEditPassword(String password, String newpassword, LoaderCallback listener) {
		StringBuilder sb = getApiBaseURL("u/edit_password");
		appendAuthParams(sb);
		appendParam(sb, "old_password", password);
		appendParam(sb, "new_password", newpassword);
		return asyncLoad(sb.toString(), listener);
	}

	/**
	 * 编辑个人资料
	 *
	 */
	public BaseAsyncTask asyncEditProfile(String email, String mobile, String description, LoaderCallback listener) {
		StringBuilder sb = getApiBaseURL("u/edit");
		appendAuthParams(sb);
		appendParam(sb, "email", email);
		appendParam(sb, "mobile", mobile);
		appendParam(sb, "about_me", description);
		return asyncLoad(sb.toString(), listener);
	}

	/***
	 * 找回密码
	 *
	 */
	public BaseAsyncTask asyncForgot(String email, LoaderCallback listener) {
		StringBuilder sb = getApiBaseURL("u/forgot");
		appendParam(sb, "email", email);
		return asyncLoad(sb.toString(), listener);
	}

	/***
	 * 获取用户信息
	 *
	 */
	public BaseAsyncTask asyncGetInfo(int userId, LoaderCallback listener) {
		StringBuilder sb = getApiBaseURL("u/get_info");
		appendAuthParams(sb);
		appendParam(sb, "user_id", userId);
		return asyncLoad(sb.toString(), listener);
	}

	/**
	 * Sends the stored id and openkey to the login endpoint, with the device name and version, to
	 * confirm an existing session. asyncLogin instead sends a username and password and no auth
	 * parameters.
	 */
	public BaseAsyncTask asyncIsLogin(LoaderCallback listener) {
		String deviceName = AndroidUtils.getDeviceName(getContext());
		String deviceVersion = AndroidUtils.getDeviceVersion(getContext());

		StringBuilder sb = getApiBaseURL("u/login");
		appendAuthParams(sb);
		appendParam(sb, "client_version", deviceVersion);
		appendParam(sb, "client_name", deviceName);
		return asyncLoad(sb.toString(), listener);
	}

	/***
	 * 用户登录
	 *
	 */
	public BaseAsyncTask asyncLogin(String username, String password, LoaderCallback listener) {
		String deviceName = AndroidUtils.getDeviceName(getContext());
		String deviceVersion = AndroidUtils.getDeviceVersion(getContext());

		StringBuilder sb = getApiBaseURL("u/login");
		appendParam(sb, "client_id", getClientId());
		appendParam(sb, "client_version", deviceVersion);
		appendParam(sb, "client_name", deviceName);
		appendParam(sb, "username", username);
		appendParam(sb, "password", password);
		return asyncLoad(sb.toString(), listener);
	}

	/***
	 * 用户退出登录
	 *
	 */
	public BaseAsyncTask asyncLogout(String username, String password, LoaderCallback listener) {
		StringBuilder sb = getApiBaseURL("u/logout");
		appendAuthParams(sb);
		appendParam(sb, "username", username);
		appendParam(sb, "password", password);
		return asyncLoad(sb.toString(), listener);
	}

	public BaseAsyncTask asyncMobileValidatore(String mobile, LoaderCallback listener) {
		StringBuilder sb = getApiBaseURL("u/validator");
		appendParam(sb, "client_id", getClientId());
		appendParam(sb, "mobile", mobile);
		return asyncLoad(sb.toString(), listener);
	}

	/***
	 * 使用邮箱注册
	 *
	 */
	public BaseAsyncTask asyncRegisterWithEmail(String username, String email, String password,
			LoaderCallback listener) {
		// The password goes out as its MD5 digest from StringUtils rather than as typed.
		String secretPwd = StringUtils.getMD5(password);
		StringBuilder sb = getApiBaseURL("u/register");
		appendParam(sb, "client_id", getClientId());
		appendParam(sb, "name", username);
		appendParam(sb, "password", secretPwd);
		appendParam(sb, "email", email);
		return asyncLoad(sb.toString(), listener);
	}

	/**
	 * 使用手机注册
	 *
	 */
	public BaseAsyncTask asyncRegisterWithMobile(String mobile, String code, LoaderCallback listener) {
		StringBuilder sb = getApiBaseURL("u/register");
		appendParam(sb, "client_id", getClientId());
		appendParam(sb, "code", code);
		appendParam(sb, "mobile", mobile);
		return asyncLoad(sb.toString(), listener);
	}

	/***
	 * 上传个人背景图
	 *
	 */
	public BaseAsyncTask asyncUploadCover(Bitmap coverBitmap, LoaderCallback listener) {
		// Returns null without starting a task when there is no bitmap, so callers must handle a
		// null task.
		if (coverBitmap == null) {
			log.w("doUserUploadCover: null bitmap");
			return null;
		}

		StringBuilder sb = getApiBaseURL("u/upload_cover");
		appendAuthParams(sb);

		Map<String, String> params = new HashMap<String, String>();
		params.put("t", "12345678");

		// The cover is scaled to 640 by 360 without filtering. asyncUpload recycles the bitmap it
		// receives once the upload returns, so the scaled bitmap must not be used afterwards.
		Bitmap smallBmp = Bitmap.createScaledBitmap(coverBitmap, 640, 360, false);
		if (smallBmp == null) {
			log.w("doUserUploadCover: null scaled bitmap");
			return null;
		}
		return asyncUpload(sb.toString(), params, smallBmp, null, listener);

	}

	public String getUserAvatarURL() {
		String url = null;
		if (isLogin()) {
			int openid = getLoginUserId();
			// Dividing milliseconds by 3,600,000 gives whole hours since the epoch, so the q
			// parameter changes once an hour and forces a fresh fetch. For example, user 42 gets
			// cover/users/user_42_64p.jpg?q= followed by that hour count. Returns null when nobody
			// is logged in.
			long nowTime = System.currentTimeMillis() / (1000 * 60 * 60);
			url = API_BASE_URL + "cover/users/user_" + openid + "_64p.jpg?q=" + nowTime;
		}
		return url;
	}

	public String getClientId() {
		return AndroidUtils.getDeviceId(getContext());
	}

	public String getLoginOpenKey() {
		return getProfileString("openkey");
	}

	public int getLoginUserId() {
		return getProfileInt("id");
	}

	public int getProfileInt(String key) {
		// A missing key reads as "0". The stored id comes from the login response as a string, so
		// "17" parses to 17.
		return NumberUtils.parseInt(getProfileString(key, "0"));
	}

	public String getProfileString(String key) {
		return getProfileString(key, "");
	}

	public String getProfileString(String key, String defVal) {
		return mPreferences.getString(key, defVal);
	}

	public boolean isAdmin() {
		// Admin status is only a match of the stored name against ADMIN_NAME, checked only while
		// an openkey is stored.
		if (isLogin()) {
			String username = getProfileString("name");
			return ADMIN_NAME.equals(username);
		}
		return false;
	}

	public boolean isLogin() {
		// A session exists exactly when a non-empty openkey is stored.
		String openkey = getProfileString("openkey");
		return !TextUtils.isEmpty(openkey);
	}

	/**
	 * Each field falls back to "" when the response lacks it, overwriting any earlier value. A
	 * response without openkey therefore leaves the user logged out. commit() writes
	 * synchronously, so isLogin sees the new key as soon as this returns.
	 */
	public void onLoginSuccess(JSONObject msg) {
		if (msg != null) {
			SharedPreferences.Editor editor = mPreferences.edit();
			editor.putString("id", msg.optString("id", ""));
			editor.putString("name", msg.optString("name", ""));
			editor.putString("email", msg.optString("email", ""));
			editor.putString("openkey", msg.optString("openkey", ""));
			editor.putString("about_me", msg.optString("about_me", ""));
			editor.putString("mobile", msg.optString("mobile", ""));
			editor.putString("avatar_url", msg.optString("avatar_url", ""));
			editor.commit();
		}
	}

	/**
	 * 保存用户信息
	 */
	public void onSaveUserInfo(JSONObject msg) {
		// Unlike onLoginSuccess, this leaves id, email and openkey untouched, so saving profile
		// info never changes the session.
		if (msg != null) {
			SharedPreferences.Editor editor = mPreferences.edit();
			// 用户姓名，关于我，用户手机号码，用户自定义头像URL
			editor.putString("name", msg.optString("name", ""));
			editor.putString("about_me", msg.optString("about_me", ""));
			editor.putString("mobile", msg.optString("mobile", ""));
			editor.putString("avatar_url", msg.optString("avatar_url", ""));
			editor.commit();
		}
	}

	public void putProfileString(String key, String value) {
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putString(key, value);
		editor.commit();
	}

	/***
	 * 发送账户变更广播
	 *
	 *
	 */
	public void sendBroadcast(String action) {
		Intent intent = new Intent();
		// The intent carries only an action and no extras, so receivers learn that the account
		// changed but must query UserManager for details.
		intent.setAction(action);// com.chinav.login、com.chinav.logout
		getContext().sendBroadcast(intent);
	}

}
