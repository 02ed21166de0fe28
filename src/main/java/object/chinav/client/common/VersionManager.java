/*
 * Asks the server for a newer app build and, on wifi, offers at most one upgrade prompt per
 * calendar day. getLatestVersion cancels any pending check, resets the check state and sends the
 * installed version code. handleVersionResponse stores the reply's message, download URL and
 * latest version, sets the state to a string resource and may show the confirm dialog. The
 * dialog's button starts UpgradeService with the stored URL. Only one check is in flight at a
 * time, held in mVersionLoader.
 */
package object.chinav.client.common;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import object.chinav.client.R;
import object.chinav.client.UpgradeService;
import object.chinav.client.utils.AndroidUtils;
import object.chinav.client.widget.BaseActivity;
import object.chinav.client.widget.BaseDialogListener;

import org.json.JSONObject;

/**
 * 检查最新版本信息
 */
public class VersionManager extends VisionManager {

	private static VersionManager sInstance;

	public static final String KEY_APP_VERSION = "app_apk_version";
	public static final String KEY_APP_VERSION_INFO = "msg";// 更新信息
	public static final String KEY_APP_URL = "url";// 下载地址
	public static final String KEY_APP_LATEST_VERSION = "latest";// 服务器最新版本

	public static VersionManager shareInstance(Context context) {
		if (sInstance == null) {
			sInstance = new VersionManager(context);
		}
		return sInstance;
	}

	private int mLatestVersion;// 服务器最新版本
	private String mDownloadUrl;// 下载地址
	private String mVersionInfo;// 版本更新信息;

	/**
	 * Holds 0 while a check is pending or before the first one. Otherwise it holds the string
	 * resource id R.string.version_is_last or R.string.version_has_new, not a count.
	 */
	private int mVersionCheckState;

	private BaseAsyncTask mVersionLoader;

	private VersionManager(Context context) {
		super(context);
	}

	public void close() {
		if (mVersionLoader != null) {
			mVersionLoader.cancel(true);
			mVersionLoader = null;
		}
	}

	public BaseAsyncTask doCheckFirmwareVersion(String version, LoaderCallback listener) {
		StringBuilder sb = getApiBaseURL("v/firmware");
		appendParam(sb, "version", version);
		return asyncLoad(sb.toString(), listener);
	}

	public BaseAsyncTask doGetLatestAppVersion(int version, LoaderCallback listener) {
		StringBuilder sb = getApiBaseURL("v/app");
		appendAuthParams(sb);
		appendParam(sb, "os", "android");
		appendParam(sb, "version", version);
		return asyncLoad(sb.toString(), listener);
	}

	private String getUpgradeTimeValue() {
		Date date = new Date();
		// Day granularity in the default locale's calendar. Two checks on the same local day
		// produce the same string, so isNewUpgradeTime is false for the second one.
		final String timePattern = "yyyy_MM_dd";
		SimpleDateFormat format = new SimpleDateFormat(timePattern, Locale.getDefault());
		return format.format(date);
	}

	public int getVersionCheckState() {
		return mVersionCheckState;
	}

	/**
	 * Returns -1 when there is no message or context, 0 when the installed build is current and 1
	 * when a newer one exists. A missing latest field reads as 0, so any install counts as
	 * current. For example, local 12 against latest 15 sets version_has_new; on wifi with no
	 * prompt yet today, it records today and shows the dialog.
	 */
	private int handleVersionResponse(JSONObject msg, BaseActivity activity) {
		if (msg == null) {
			return -1;
		}

		Context context = getContext();
		if (context == null) {
			return -1;
		}

		mVersionInfo = msg.optString(KEY_APP_VERSION_INFO);// 更新信息
		mDownloadUrl = msg.optString(KEY_APP_URL);// 下载地址
		mLatestVersion = msg.optInt(KEY_APP_LATEST_VERSION);// 服务器app最新版本

		int localVersion = AndroidUtils.getAppVersionCode(context);
		if (localVersion >= mLatestVersion) {
			setVersionCheckState(R.string.version_is_last);
			return 0;
		} else {
			setVersionCheckState(R.string.version_has_new);
			// 当前有Wifi
			if (AndroidUtils.isWifiActive(context) && isNewUpgradeTime()) {
				// 记录升级最新时间
				setLastUpgradeTime();
				// 提示确认升级
				showUpgradeConfirmDialog(activity);
			}
			return 1;
		}
	}

	/**
	 * 是否新时间
	 */
	public boolean isNewUpgradeTime() {
		String value = getCacheString("last_upgrade_time");
		// A null cache value means no prompt has been recorded yet.
		if (value == null || !value.equals(getUpgradeTimeValue())) {
			return true;
		}
		return false;
	}

	public void getLatestVersion(final BaseActivity activity, final LoaderCallback listener) {
		if (mVersionLoader != null) {
			mVersionLoader.cancel(true);
			mVersionLoader = null;
		}

		LoaderCallback loaderCallback = new LoaderCallback() {

			@Override
			public void onLoadFinished(int request, int code, JSONObject msg) {
				// Cleared before the response is handled, so a later close() does not cancel a
				// task that has already finished.
				mVersionLoader = null;
				handleVersionResponse(msg, activity);
				if (listener != null) {
					listener.onLoadFinished(request, code, msg);
				}
			}
		};

		// Reset before the request is sent, so getVersionCheckState reads 0 until the reply
		// arrives.
		setVersionCheckState(0);

		int versionCode = AndroidUtils.getAppVersionCode(getContext());

		mVersionLoader = doGetLatestAppVersion(versionCode, loaderCallback);
	}

	/**
	 * 记录最新升级时间
	 */
	private void setLastUpgradeTime() {
		String value = getUpgradeTimeValue();
		putCacheValue("last_upgrade_time", value);
	}

	private void setVersionCheckState(int state) {
		mVersionCheckState = state;
	}

	public void showUpgradeConfirmDialog(final BaseActivity activity) {
		activity.showConfirmDialog(R.string.version_upgrade_confirm, mVersionInfo,
				new BaseDialogListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startUpgradeService(activity);
					}
				});
	}

	/***
	 * 升级服务
	 */
	public void startUpgradeService(BaseActivity activity) {
		activity.showToast(R.string.version_upgrade_now);
		Intent intent = new Intent(getContext(), UpgradeService.class);
		// mDownloadUrl comes from the last handled response and stays null before any response has
		// been handled.
		intent.putExtra("serverAddress", mDownloadUrl);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startService(intent);
	}

}
