/*
 * Shows a camera's SD card total and free space and offers to format the card. onCreate registers
 * with PPPManager and requests record info. onMessageNotify stores the sizes and status from the
 * reply, clears the loading flag and posts a handler message instead of touching the list
 * directly. handleMessage then rebuilds the list, and also shows an alert for format replies.
 * mIsLoading decides whether the adapter builds a loading row or the storage section. The listener
 * added in onCreate must be removed in onDestroy.
 */
package object.chinav.client.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import object.chinav.client.R;
import object.chinav.client.common.BundleWrapper;
import object.chinav.client.widget.BaseActivity;
import object.chinav.client.widget.BaseDialogListener;
import object.chinav.client.widget.BaseListAdapter;

import org.garritia.utils.NumberUtils;

import vstc2.nativecaller.PPPChannel.CgiCommand;
import vstc2.nativecaller.PPPControl;
import vstc2.nativecaller.PPPManager;

public class SettingRecordActivity extends BaseActivity implements
		PPPManager.OnMessageListener,
		SwipeRefreshLayout.OnRefreshListener {

	private static final String TAG = "SettingRecordFragment";

	/**
	 * Codes posted from onMessageNotify and dispatched in handleMessage.
	 */
	private static final int MSG_FORMAT_STATUS = 11;
	private static final int MSG_RECORD_STATUS = 10;

	private ListViewAdapter mListAdapter;

	private String mCameraId;
	private int mCameraType;

	/**
	 * Sizes are kept in MB as the reply gives them; getSpaceSize converts them for display.
	 */
	private int mFreeSpace = 0;
	/**
	 * Starts true, so the first list build shows a loading row until a CGI_IEGET_RECORD reply
	 * clears it.
	 */
	private boolean mIsLoading = true;
	private int mRecordStatus = 0;
	private int mTotalSpace = 0;

	private void onFormatResponse() {
		String message = getString(R.string.setings_format_response);
		showAlertDialog(message);
	}

	private void onLoadCameraInfo() {
		Intent intent = getIntent();
		mCameraType = intent.getIntExtra("camera_type", 0);
		mCameraId = intent.getStringExtra("camera_uid");

		Log.i(TAG, "onLoadCameraInfo:" + mCameraId);

		// Set again before each request so a refresh shows the loading row until the new reply
		// arrives.
		mIsLoading = true;
		// request SD card info
		PPPControl.sendSystemMessage(mCameraId, CgiCommand.CGI_IEGET_RECORD);
	}

	private void reloadData() {
		if (mListAdapter != null) {
			mListAdapter.reloadData();
		}
	}

	public void onFormatClick() {
		onShowFormatDialog();
	}

	private void onShowFormatDialog() {
		String password = "888888";
		BaseDialogListener listener = new BaseDialogListener() {
			@Override
			public void onOK(DialogInterface dialog) {
				// The format command goes out only on OK; its reply comes back through
				// onMessageNotify as CGI_IEFORMATSD and triggers MSG_FORMAT_STATUS.
				PPPControl.sendFormatCard(mCameraId);
			}
		};
		int layout = R.layout.dialog_password_edit;
		showEditDialog(R.string.settings_format, password, listener, -1, layout);
	}

	private class ListViewAdapter extends BaseListAdapter {

		public ListViewAdapter(Context context) {
			super(context);
		}

		public String getRecordStatus() {
			// Any status of 2 or more maps to the first text, and anything lower to the second.
			return (mRecordStatus >= 2) ? "正在录像" : "没有录像";
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Rows are matched on the string resource id they were added with, so the format
			// button's id is R.string.settings_format.
			switch ((int) id) {
				case R.string.settings_format:
					onFormatClick();
					break;
			}
		}

		@Override
		public void reloadData() {
			clearDataSet();
			reloadSectionData();
			addSectionPadding();
			notifyDataSetChanged();
		}

		public void reloadSectionData() {
			// While loading, the section holds only the loading row, so the format button cannot
			// be pressed before a reply arrives.
			if (mIsLoading) {
				addLoadingItem(0);
				return;
			}
			reloadSectionStorageStatus();
			addSectionFooter(R.string.settings_record_footer);
			addSectionPadding();
			addButton(R.string.settings_format);
		}

		// space is given in MB
		private String getSpaceSize(long size) {
			// The int sizes widen to long here, so the byte product cannot overflow int; for
			// example 4096 MB becomes 4294967296 bytes before formatting.
			return NumberUtils.formatByteCount(size * 1024 * 1024);
		}

		private void reloadSectionRecordStatus() {
			addSectionHeader(R.string.settings_record_status);
			addItem(R.string.settings_record_status, getRecordStatus());
			addSectionDivider();
		}

		private void reloadSectionStorageStatus() {
			addSectionHeader(R.string.settings_sdcard_status);
			addItem(R.string.settings_sdcard_total, getSpaceSize(mTotalSpace));
			addItem(R.string.settings_sdcard_free, getSpaceSize(mFreeSpace));
			addSectionDivider();
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
			case MSG_RECORD_STATUS:
				reloadData();
				break;
			case MSG_FORMAT_STATUS:
				reloadData();
				onFormatResponse();
				break;
		}
		// Returns the base class's result so its own message handling still runs after the list
		// update.
		return super.handleMessage(msg);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_base_refresh_list);

		mListAdapter = new ListViewAdapter(this);
		mListAdapter.onCreateListView(this);
		initRefreshing();

		bindBridgeService();
		PPPManager.shareInstance().addListener(this);
		// Called after addListener so the reply to this request is not missed.
		onLoadCameraInfo();
	}

	@Override
	public void onDestroy() {
		PPPManager.shareInstance().removeListener(this);
		unbindBridgeService();
		super.onDestroy();
	}

	@Override
	public void onMessageNotify(String uid, int cmd, int result, Bundle bundle) {
		// Replies for other cameras, or with no uid, are ignored.
		if (uid == null || !uid.equals(mCameraId))
			return;

		if (cmd == CgiCommand.CGI_IEGET_RECORD) {
			Log.d(TAG, "bundle: " + bundle);

			BundleWrapper wrapper = new BundleWrapper(bundle);
			mTotalSpace = wrapper.getInt("sdtotal");
			mFreeSpace = wrapper.getInt("sdfree");
			mRecordStatus = wrapper.getInt("record_sd_status");

			// Cleared only after all three fields are stored, so the next rebuild shows real
			// values rather than the defaults.
			mIsLoading = false;
			sendEmptyMessage(MSG_RECORD_STATUS);
		} else if (cmd == CgiCommand.CGI_IEFORMATSD) {
			Log.i(TAG, bundle + "/MSG_TYPE_FORMAT_SD");
			sendEmptyMessage(MSG_FORMAT_STATUS);
		}
	}

	@Override
	public void onRefresh() {
		// The pull indicator is ended at once; the loading row set up by onLoadCameraInfo stands
		// in for it until the reply comes.
		endRefreshing();
		onLoadCameraInfo();
		reloadData();
	}
}
