/*
 * Edits one camera's image settings over the PPP channel. onCreate registers as a PPPManager
 * listener and asks for the current parameters. The reply in onMessageNotify fills quality, flip,
 * night mode and resolution support, then posts MSG_RELOAD_DATA so handleMessage rebuilds the list
 * and hides progress. Flip and night-mode rows send their control command as soon as they are
 * tapped. A quality row only records the choice, which onSaveClick sends if it differs from the
 * current one. onDestroy removes the listener and unbinds the bridge service.
 */
package object.chinav.client.settings;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import object.chinav.client.R;
import object.chinav.client.common.BundleWrapper;
import object.chinav.client.widget.BaseActivity;
import object.chinav.client.widget.BaseListAdapter;

import vstc2.nativecaller.PPPChannel.CgiCommand;
import vstc2.nativecaller.PPPControl;
import vstc2.nativecaller.PPPManager;

public class SettingImageActivity extends BaseActivity implements PPPManager.OnMessageListener {
	/**
	 * These are the quality codes sent with control 16. Only HD_15FPS, SD_15FPS and LD_25FPS are
	 * offered in the list or produced from the camera's reply.
	 */
	public static final int VIDEO_HD_25FPS = 0;
	public static final int VIDEO_HD_15FPS = 1;
	public static final int VIDEO_SD_25FPS = 2;
	public static final int VIDEO_SD_15FPS = 3;
	public static final int VIDEO_LD_25FPS = 4;

	public static final int VIDEO_FLIP_NORMAL = 0;
	public static final int VIDEO_FLIP_R180 = 3;

	private static final int MSG_RELOAD_DATA = 11101;
	private ListViewAdapter mListAdapter;
	private int mNightMode = 0;
	/**
	 * -1 means not yet known. mVideoNewQuality at -1 means there is nothing to save.
	 */
	private int mVideoCurrentFlip = -1;
	private int mVideoCurrentQuality = -1;
	private int mVideoNewQuality = -1;
	private String mCameraId;
	/**
	 * True when the reply reports a positive real_width. The resolution section is shown only
	 * then.
	 */
	private boolean mIsSupportResolution;

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case MSG_RELOAD_DATA:
			mListAdapter.reloadData();
			hideProgress();
			break;
		}
		return super.handleMessage(msg);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_base_list);

		mCameraId = this.getIntent().getStringExtra("camera_uid");
		
		mListAdapter = new ListViewAdapter(this);
		mListAdapter.onCreateListView(this);

		bindBridgeService();

		PPPManager manager = PPPManager.shareInstance();
		manager.addListener(this);

		// request the camera's current image parameters
		PPPControl.sendSystemMessage(mCameraId, CgiCommand.CGI_IEGET_CAM_PARAMS);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.settings_image, menu);
		return true;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		PPPManager.shareInstance().removeListener(this);
		unbindBridgeService();
	}

	private void onListItemClick(long id) {
		switch ((int) id) {
		case R.string.settings_night_open:
			setNightMode(1);
			reloadData();
			break;
		case R.string.settings_night_closed:
			setNightMode(0);
			reloadData();
			break;
		case R.string.video_flip_0:
			setVideoFlip(VIDEO_FLIP_NORMAL);
			reloadData();
			break;
		case R.string.video_flip_1:
			setVideoFlip(VIDEO_FLIP_R180);
			reloadData();
			break;
		case R.string.video_quality_hd:
			mVideoNewQuality = VIDEO_HD_15FPS;
			reloadData();
			break;
		case R.string.video_quality_sd:
			mVideoNewQuality = VIDEO_SD_15FPS;
			reloadData();
			break;
		case R.string.video_quality_md:
			mVideoNewQuality = VIDEO_LD_25FPS;
			reloadData();
			break;
		}
	}

	@Override
	public void onMessageNotify(String sourceId, int msgId, int result, Bundle data) {
		// Replies for other cameras, or with no source, are ignored because the manager is shared.
		if (sourceId != null && sourceId.equals(mCameraId)){
			if (msgId == CgiCommand.CGI_IEGET_CAM_PARAMS) {
				Log.d("BaseActivity", "bundle:" + data);
				BundleWrapper wrapper = new BundleWrapper(data);
				int resolution = wrapper.getInt("resolution");
				int flip = wrapper.getInt("flip");
				int ircut = wrapper.getInt("ircut");
				int realWidth = wrapper.getInt("real_width");
				mIsSupportResolution = realWidth>0;
				// Resolution 0 maps to SD_15FPS, 1 to LD_25FPS and 3 to HD_15FPS. Any other value
				// keeps the previous quality, which is -1 on the first reply. The pending choice
				// is then reset to the current value, so an earlier unsaved pick is dropped.
				if (resolution == 0){
					mVideoCurrentQuality = VIDEO_SD_15FPS;
				}else if (resolution == 1){
					mVideoCurrentQuality = VIDEO_LD_25FPS;
				}else if (resolution == 3){
					mVideoCurrentQuality = VIDEO_HD_15FPS;
				}
				mVideoNewQuality = mVideoCurrentQuality;
				mVideoCurrentFlip = flip;
				mNightMode = ircut;
				sendEmptyMessage(MSG_RELOAD_DATA);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.action_save) {
			onSaveClick();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
	private void onSaveClick() {
		// Nothing is sent when quality is unknown or unchanged, and the screen closes either way.
		// Flip and night mode need no save because they were sent on tap.
		if (mVideoNewQuality >= 0 && mVideoCurrentQuality != mVideoNewQuality) {
			// 16: video quality control
			PPPControl.sendCameraControl(mCameraId, 16,
					mVideoNewQuality);
		}

		finish();
	}

	private void reloadData() {
		mListAdapter.reloadData();
	}
	private void setNightMode(int nightMode) {
		// The field is set before the command is sent, so the check mark moves at once without
		// waiting for the camera.
		mNightMode = nightMode;
		// 14: ircut (night mode) control
		PPPControl.sendCameraControl(mCameraId, PPPManager.CAMERA_CONTROL_NIGHT_MODE, nightMode);
	}
	private void setVideoFlip(int videoFlip) {
		mVideoCurrentFlip = videoFlip;
		// 5: video flip control
		PPPControl.sendCameraControl(mCameraId, PPPManager.CAMERA_CONTROL_VIDEO_FLIP, videoFlip);
	}

	private class ListViewAdapter extends BaseListAdapter {
		public ListViewAdapter(Context context) {
			super(context);
		}
		private int getFlipArrow(int flip) {
			// Each of these helpers returns the check icon for the row whose value matches the
			// current field, or 0 for no icon.
			return mVideoCurrentFlip == flip ? R.drawable.ic_action_accept : 0;
		}
		public int getNightArrow(int night) {
			return mNightMode == night ? R.drawable.ic_action_accept : 0;
		}
		private int getVideoArrow(int quality) {
			return mVideoNewQuality == quality ? R.drawable.ic_action_accept : 0;
		}
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			SettingImageActivity.this.onListItemClick(id);
		}

		@Override
		public void reloadData() {
			clearDataSet();
			// Sections are rebuilt in order: resolution when supported, then flip, then night
			// mode, with padding at the end.
			if (mIsSupportResolution) {
				reloadSectionResolution();
			}
			reloadSectionFlip();
			reloadSectionNight();
			addSectionPadding();
			notifyDataSetChanged();
		}
		private void reloadSectionFlip(){
			addSectionHeader(R.string.video_flip_select);
			addItem(R.string.video_flip_0, null, 0, getFlipArrow(VIDEO_FLIP_NORMAL));
			addItem(R.string.video_flip_1, null, 0, getFlipArrow(VIDEO_FLIP_R180));
			addSectionDivider();
		}
		private void reloadSectionNight() {
			addSectionHeader(R.string.settings_night);
			addItem(R.string.settings_night_open, null, 0, getNightArrow(1));
			addItem(R.string.settings_night_closed, null, 0, getNightArrow(0));
			addSectionDivider();
		}
		private void reloadSectionResolution() {
			addSectionHeader(R.string.video_quality_select);
			addItem(R.string.video_quality_hd, null, 0, getVideoArrow(VIDEO_HD_15FPS));
			addItem(R.string.video_quality_sd, null, 0, getVideoArrow(VIDEO_SD_15FPS));
			addItem(R.string.video_quality_md, null, 0, getVideoArrow(VIDEO_LD_25FPS));
			addSectionDivider();
		}
	}
}
