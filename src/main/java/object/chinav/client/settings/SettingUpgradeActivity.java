/*
 * Compares a camera's firmware version with the latest one reported by the server, and starts an
 * upgrade. onCreate schedules a timeout, registers with PPPManager and asks the camera for its
 * status. onMessageNotify stores the camera version and posts MSG_GET_CAMERA_STATUS. handleMessage
 * then cancels the timeout, asks VersionManager for the server version and shows the camera
 * version. The server reply stores the download address, path and version, then posts a reload. An
 * upgrade passes checks in onCheckVersion, then a confirmation dialog, and then sends the firmware
 * command and closes.
 */
package object.chinav.client.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import object.chinav.client.R;
import object.chinav.client.common.VersionManager;
import object.chinav.client.common.VisionManager;
import object.chinav.client.widget.BaseActivity;
import object.chinav.client.widget.BaseListAdapter;

import org.json.JSONObject;

import vstc2.nativecaller.PPPChannel.CgiCommand;
import vstc2.nativecaller.PPPControl;
import vstc2.nativecaller.PPPManager;

public class SettingUpgradeActivity extends BaseActivity implements
		PPPManager.OnMessageListener {

	private class ListViewAdapter extends BaseListAdapter {

		public ListViewAdapter(Context context) {
			super(context);
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Both rows lead to the same check before upgrading.
			switch ((int) id) {
				case R.string.upgrade_last_version:
					onCheckVersion();
					break;
				case R.string.upgrade_now:
					onCheckVersion();
					break;
			}
		}

		@Override
		public void reloadData() {
			clearDataSet();

			addSectionHeader(R.string.upgrade_camera_version_info);
			// Shows "..." until the camera's status reply arrives.
			addItem(R.string.upgrade_camera_version, null).setTitle(mCameraVersion);
			addSectionDivider();

			addSectionHeader(R.string.upgrade_last_version_info);
			String title = mServerVersion;
			// An empty server version, either not fetched yet or failed, shows fixed text and
			// leaves out the upgrade button.
			if (TextUtils.isEmpty(title)) {
				title = "查询失败";
			}
			ListItemData item = addItem(R.string.upgrade_last_version, null).setTitle(title);
			if (!TextUtils.isEmpty(mServerVersion)) {
				// Any string difference counts as new; versions are not ordered, so an older
				// server version is flagged too.
				if (!mCameraVersion.equals(mServerVersion)) {
					String message = getString(R.string.version_has_new);
					item.setSubTitle(message);
					item.setArrow(R.drawable.icon_more_new);
				}
				addSectionPadding();
				addButton(R.string.upgrade_now);
			}
			notifyDataSetChanged();
		}
	}

	private static final String TAG = "SettingUpgradeActivity";

	private static final int MSG_CHECK_VERSION = 777;
	private static final int MSG_GET_CAMERA_STATUS = 1;
	private static final int MSG_RELOAD_DATA = 778;
	private static final int MSG_TIMEOUT = 779;

	/**
	 * Milliseconds, used as the delay for the MSG_TIMEOUT message.
	 */
	private static final int TIMEOUT = 5000;

	private String mCameraId;
	/**
	 * Starts non-null so the equals calls below work before any reply.
	 */
	private String mCameraVersion = "...";
	private ListViewAdapter mListAdapter;

	private String mServerAddress;
	private String mServerPath;
	private String mServerVersion = null;

	private void getServerVersion() {
		// Progress is hidden before the server query, so no spinner shows while it runs.
		hideProgress();
		VisionManager.LoaderCallback callback = new VisionManager.LoaderCallback() {
			@Override
			public void onLoadFinished(int id, int error, JSONObject reply) {
				if (showIfError(reply)) {
					return;
				}

				// optString yields an empty string for missing keys, so incomplete replies end up
				// rejected by onCheckVersion.
				mServerPath = reply.optString("download_file");
				mServerVersion = reply.optString("version");
				mServerAddress = reply.optString("download_server");
				sendEmptyMessage(MSG_RELOAD_DATA);
			}
		};
		VersionManager manager = VersionManager.shareInstance(this);
		manager.doCheckFirmwareVersion(mCameraVersion, callback);
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
			case MSG_GET_CAMERA_STATUS:
				// Cancels the pending timeout so its failure toast does not follow a successful
				// reply.
				mBaseHandler.removeMessages(MSG_TIMEOUT);
				getServerVersion();
				// Rebuilds at once to show the camera version while the server query is still
				// running.
				reloadData();
				break;
			case MSG_CHECK_VERSION:
				onStartUpgrade();
				break;
			case MSG_RELOAD_DATA:
				reloadData();
				break;
			case MSG_TIMEOUT:
				hideProgress();
				showToast("查询失败");
				break;
		}
		// Returns false without calling the base handler, unlike the record settings screen.
		return false;
	}

	@Override
	public void onMessageNotify(String cameraId, int cmdId, int result, Bundle bundle) {
		// device status reply
		if (cmdId == CgiCommand.CGI_IEGET_STATUS && TextUtils.equals(cameraId, mCameraId)) {
			// Called for every status reply from this camera; each one restarts the server query.
			mCameraVersion = bundle.getString("sys_ver");
			sendEmptyMessage(MSG_GET_CAMERA_STATUS);
		}
	}

	public void onCheckVersion() {
		if (TextUtils.isEmpty(mServerAddress) || TextUtils.isEmpty(mServerPath)) {
			showToast("数据不完整，无法升级");
		} else if (mCameraVersion.equals(mServerVersion)) {
			showToast("版本信息一样，无需升级");
		} else {
			sendEmptyMessage(MSG_CHECK_VERSION);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_base_list);

		mCameraId = getIntent().getStringExtra("camera_uid");

		mListAdapter = new ListViewAdapter(this);
		mListAdapter.onCreateListView(this);

		// Posted before the request; if no status arrives within 5000 ms, MSG_TIMEOUT hides
		// progress and shows a toast, but a later reply is still handled because the listener
		// stays registered.
		mBaseHandler.sendEmptyMessageDelayed(MSG_TIMEOUT, TIMEOUT);
		bindBridgeService();
		showProgress();// 获取版本信息

		PPPManager manager = PPPManager.shareInstance();
		manager.addListener(this);
		// Sent after addListener so the reply is not missed.
		PPPControl.sendSystemMessage(mCameraId, CgiCommand.CGI_IEGET_STATUS);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops a pending timeout so it cannot fire after the activity is gone.
		mBaseHandler.removeMessages(MSG_TIMEOUT);
		PPPManager.shareInstance().removeListener(this);
		unbindBridgeService();
	}

	private void onStartUpgrade() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only the positive button has this listener, and the dialog cannot be cancelled,
				// so the user must choose a button.
				upgradeFirmware(mCameraId, mServerAddress, mServerPath);
			}
		};
		builder.setTitle(R.string.upgrade_alert_title);
		builder.setMessage(R.string.upgrade_alert_message);
		builder.setCancelable(false);
		builder.setNegativeButton(R.string.action_cancel, null);
		builder.setPositiveButton(R.string.action_ok, listener);
		builder.show();
	}

	public void reloadData() {
		mListAdapter.reloadData();
	}

	private void upgradeFirmware(String cameraId, String address, String path) {
		PPPControl.sendUpgradeFirmware(cameraId, address, path);
		Log.d(TAG, "upgradeFirmware:" + cameraId + "/" + address + "/" + path);
		showToast(getString(R.string.upgrade_updateing));
		// The activity closes right after sending the command, so upgrade progress is not tracked
		// here.
		finish();
	}

}
