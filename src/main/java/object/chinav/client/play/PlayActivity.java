/*
 * Ties one camera's live video to the features around it: playback through VideoFragment, details
 * and comments in PlayListFragment, sharing through PlayShareManager, and PPP channel control for
 * recording and PTZ. onCreate reads the intent into the camera fields, builds the fragments and
 * helpers, and records the camera as recently watched; onPostCreate then starts the loads. Results
 * from fragments, loaders and the record callback arrive as Messages in handleMessage, which
 * routes each to a screen or a reload. For public cameras, the detail cached by PublicManager
 * takes precedence over the intent's info wherever getCameraInfo is used.
 */
package object.chinav.client.play;

import android.app.FragmentManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import java.io.Serializable;

import object.chinav.client.R;
import object.chinav.client.common.CommentLoader;
import object.chinav.client.common.FavoritesManager;
import object.chinav.client.common.PublicManager;
import object.chinav.client.common.RecentManager;
import object.chinav.client.common.UserManager;
import object.chinav.client.common.VisionManager;
import object.chinav.client.common.model.CameraEntity;
import object.chinav.client.common.model.CommentEntity;
import object.chinav.client.global.CommentPostFragment;
import object.chinav.client.media.VideoFragment;
import object.chinav.client.media.VideoTouchHandler;
import object.chinav.client.utils.ActivityUtils;
import object.chinav.client.widget.BaseActivity;

import org.json.JSONObject;

import vstc2.nativecaller.PPPChannel;
import vstc2.nativecaller.PPPControl;
import vstc2.nativecaller.PPPManager;

/**
 * The live play screen: video on top, the camera's details and comments below, a bottom bar
 * and the play menu. Opened with the extras camera_uid, camera_uri, camera_type, camera_name
 * and, from ActivityUtils.startPlayActivity only, the Serializable camera_info.
 */
public class PlayActivity extends BaseActivity implements VideoTouchHandler.PlayTouchListener, View.OnClickListener
{
	/** Sent from the play thread when a recorded clip is closed; obj is the file name. */
	private static final int MSG_ON_RECORD_END = 1020060;

	private String mCameraId;	// camera_uid
	private String mCameraURI;	// camera_uri, or built by CameraEntity.getURI
	private String mCameraName;
	private int mCameraType;
	/**
	 * Never null after onCreate: taken from camera_info or built from the other extras.
	 */
	private CameraEntity mCameraInfo;

	private VideoFragment mVideoFragment;
	private PlayListFragment mListFragment;
	private PlayViewHolder mViewHolder;
	private PlayShareManager mShareManager;
	private PlayAudioManager mAudioManager;

	/**
	 * Shared by every recording started from this screen; only the end event is acted on.
	 */
	private PPPChannel.RecordCallback mRecordCallback = new PPPChannel.RecordCallback() {
		public void onStartRecording(String filename)
		{
		}

		public void onEndRecording(String filename)
		{
			// Called on the play thread; the clip is shown on the main thread.
			sendMessage(obtainMessage(MSG_ON_RECORD_END, 0, filename));
		}
	};

	public CameraEntity getCameraBaseInfo()
	{
		return mCameraInfo;
	}

	public String getCameraId()
	{
		return mCameraId;
	}

	/**
	 * The detail reply of p/get_info for public cameras, null until it has arrived.
	 */
	public CameraEntity getCameraPublicInfo()
	{
		if (!isPublicCamera()) {
			return null;
		}
		return PublicManager.shareInstance(this).getDetailInfo(mCameraId);
	}

	/**
	 * The channel is keyed by the uid inside the URI (see MediaPPPSource), not by camera_uid.
	 */
	String getChannelId()
	{
		Uri uri = Uri.parse(mCameraURI);
		// A hierarchical URI without a uid parameter gives null; an opaque URI has no query to
		// read, so camera_uid is used.
		return uri.isHierarchical() ? uri.getQueryParameter("uid") : mCameraId;
	}

	/**
	 * Public info first, as the list shows it.
	 */
	private CameraEntity getCameraInfo()
	{
		CameraEntity info = getCameraPublicInfo();
		return info != null ? info : mCameraInfo;
	}

	@Override
	public boolean handleMessage(Message msg)
	{
		// Resolved before the switch for every message, and never null, since it falls back to
		// mCameraInfo.
		CameraEntity info = getCameraInfo();
		switch (msg.what) {
			case PlayListFragment.MSG_ON_DIAL_CLICK:
				// Phone, name and webpage come from the public detail once loaded, otherwise from
				// the intent's camera.
				showDialActivity(info.phone);
				return true;
			case PlayListFragment.MSG_ON_EMAP_CLICK:
				ActivityUtils.startEmapActivity(this, info);
				return true;
			case PlayListFragment.MSG_ON_WEBPAGE_CLICK:
				startWebActivity(info.name, info.webpage);
				return true;
			case PlayListFragment.MSG_ON_SETTINGS_CLICK:
				onOptionsSettings();
				return true;
			case PlayListFragment.MSG_ON_COMMENT_CLICK:
				showCommentFragment(null);
				return true;
			case PlayListFragment.MSG_ON_REPLY_CLICK:
				showCommentFragment((CommentEntity) msg.obj);
				return true;
			case CommentPostFragment.MSG_COMMENT_SENT:
				// A sent comment refreshes the whole list, while a finished upload only reloads
				// the comments.
				mListFragment.reloadData();
				return true;
			case CommentLoader.MSG_UPLOAD_COMPLETE:
				mListFragment.loadComments();
				return true;
			case MSG_ON_RECORD_END:
				// The callback can arrive after the user has left; a finishing activity ignores
				// it, so no fragment opens on a closing screen.
				if (!isFinishing()) {
					onRecordEnd((String) msg.obj);
				}
				return true;
		}
		return super.handleMessage(msg);
	}

	/**
	 * Only the user's own cameras (local or of the account) have settings.
	 */
	private boolean isOwnCamera()
	{
		return mCameraType == CameraEntity.CAMERA_TYPE_LOCAL || mCameraType == CameraEntity.CAMERA_TYPE_PERSON;
	}

	/**
	 * Followed when the favorites list holds the camera or the detail reply says so.
	 */
	public boolean isFavorites()
	{
		// The local favorites list is checked by uid first, so a camera followed before the detail
		// reply arrives still counts.
		for (CameraEntity camera : FavoritesManager.shareInstance(this).getFavoritesCameras()) {
			if (TextUtils.equals(camera.uid, mCameraId)) {
				return true;
			}
		}
		CameraEntity info = getCameraPublicInfo();
		// Falls back to the server's isLike flag, which onOptionsFavorites also updates locally.
		return info != null && info.isLike;
	}

	public boolean isPublicCamera()
	{
		return mCameraType == CameraEntity.CAMERA_TYPE_PUBLIC;
	}

	public boolean isSupportComment()
	{
		// Comments are tied to public cameras, and the checks elsewhere call this method so the
		// rule lives in one place.
		return isPublicCamera();
	}

	/**
	 * Loads the public detail (which also loads the city's weather) and the comments, once the
	 * list fragment has its view.
	 */
	private void loadCameraInfo()
	{
		if (isPublicCamera()) {
			// The callback ignores its code and result and reads the detail back through
			// getCameraPublicInfo, so a failed load leaves info null and only reloads the list.
			PublicManager.shareInstance(this).getCameraDetailInfo(mCameraId, new VisionManager.LoaderCallback() {
				public void onLoadFinished(int loaderId, int code, JSONObject result) {
					CameraEntity info = getCameraPublicInfo();
					// The detail's name becomes the title only when the intent gave none, so a
					// caller's name wins.
					if (info != null && TextUtils.isEmpty(mCameraName)) {
						setTitle(info.name);
					}
					mListFragment.reloadData();
				}
			});
		}

		if (isSupportComment()) {
			// a picture or clip comment (PlayShareFragment) reports its upload here
			mListFragment.getCommentManager().setHandler(mBaseHandler);
			mListFragment.loadComments();
		} else {
			// Without comments there is nothing to load, so the list just redraws with what is
			// known.
			mListFragment.reloadData();
		}
	}

	public void onClick(View view)
	{
		switch (view.getId()) {
			case R.id.snapshotWrapper:
				onOptionsSnapshot();
				break;
			case R.id.shareWrapper:
				onOptionsShareLink(-1);
				break;
			case R.id.commentWrapper:
				// The button may be tapped for any camera type; it does nothing unless comments
				// are supported.
				if (isSupportComment()) {
					showCommentFragment(null);
				}
				break;
			case R.id.settingsWrapper:
				onOptionsSettings();
				break;
		}
	}

	/**
	 * 评论点击
	 */
	public void onCommentClick(CommentEntity comment)
	{
		ActivityUtils.startCommentActivity(this, comment);
	}

	/**
	 * 评论图片点击: a picture opens full screen, a .mp4 clip opens the video player.
	 */
	public void onCommentImageClick(Object url)
	{
		// Anything that is not a non-empty String is ignored.
		if (!(url instanceof String) || TextUtils.isEmpty((String) url)) {
			return;
		}
		String imageURL = (String) url;
		// Only the suffix decides: a name ending in .mp4 plays as a video, and anything else, such
		// as .jpg, opens in PlayGalleryFragment.
		if (imageURL.endsWith(".mp4")) {
			ActivityUtils.startVideoActivity(this, imageURL);
		} else {
			PlayGalleryFragment fragment = new PlayGalleryFragment();
			fragment.setUrl(imageURL);
			fragment.setShareManager(mShareManager);
			showFragment(fragment);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Runs after super, so the new configuration is already in effect when the layout is
		// redone.
		mViewHolder.onReLayout();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_play);

		Intent intent = getIntent();
		mCameraId = intent.getStringExtra("camera_uid");
		mCameraURI = intent.getStringExtra("camera_uri");
		mCameraName = intent.getStringExtra("camera_name");
		// A missing camera_type defaults to local, which also makes isOwnCamera true and enables
		// settings.
		mCameraType = intent.getIntExtra("camera_type", CameraEntity.CAMERA_TYPE_LOCAL);

		// GroupDeviceListActivity sends no camera_info: the camera is built from the four others.
		Serializable extra = intent.getSerializableExtra("camera_info");
		if (extra instanceof CameraEntity) {
			mCameraInfo = (CameraEntity) extra;
		} else {
			mCameraInfo = new CameraEntity();
			mCameraInfo.uid = mCameraId;
			mCameraInfo.uri = mCameraURI;
			mCameraInfo.name = mCameraName;
			mCameraInfo.type = mCameraType;
		}
		// When no URI came in, it is derived from the entity just received or built.
		if (TextUtils.isEmpty(mCameraURI)) {
			mCameraURI = CameraEntity.getURI(mCameraInfo);
		}
		if (!TextUtils.isEmpty(mCameraName)) {
			setTitle(mCameraName);
		}

		FragmentManager manager = getFragmentManager();
		// Declared in the layout, so it can be found by id right after setContentView.
		mVideoFragment = (VideoFragment) manager.findFragmentById(R.id.videoFragment);
		mVideoFragment.setDataSource(mCameraURI);

		mListFragment = (PlayListFragment) manager.findFragmentById(R.id.listContainer);
		// After a recreation the FragmentManager restores the list fragment, so a new one is added
		// only when none exists.
		if (mListFragment == null) {
			mListFragment = new PlayListFragment();
			manager.beginTransaction().add(R.id.listContainer, mListFragment).commit();
		}

		mViewHolder = new PlayViewHolder(this, this);
		// Lays out once for the starting orientation; onConfigurationChanged repeats this.
		mViewHolder.onReLayout();

		setClickListener(R.id.snapshotWrapper, this);
		setClickListener(R.id.shareWrapper, this);
		setClickListener(R.id.commentWrapper, this);
		setClickListener(R.id.settingsWrapper, this);

		mShareManager = new PlayShareManager(this);
		mShareManager.onCreate(this);
		mAudioManager = new PlayAudioManager(this);

		// 最近观看
		RecentManager.shareInstance(this).updateCamera(mCameraInfo);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.play, menu);
		MenuItem item = menu.findItem(R.id.action_settings);
		if (item != null) {
			// Hidden for cameras that are not the user's own; onOptionsSettings checks the same
			// rule for the list and button paths.
			item.setVisible(isOwnCamera());
		}
		return true;
	}

	@Override
	protected void onDestroy()
	{
		// The share and audio helpers are closed before super.onDestroy.
		mShareManager.close();
		mAudioManager.close();
		super.onDestroy();
	}

	/**
	 * 关注/取消关注 a public camera. Returns whether it is followed now.
	 */
	public boolean onOptionsFavorites()
	{
		FavoritesManager manager = FavoritesManager.shareInstance(this);
		CameraEntity info = getCameraPublicInfo();
		// The new state is the opposite of isFavorites, which consults both the local list and the
		// detail reply.
		boolean followed = !isFavorites();
		if (followed) {
			CameraEntity camera = new CameraEntity();
			// A new entity is filled from the current info and forced to the public type before it
			// is added.
			camera.copy(getCameraInfo());
			camera.type = CameraEntity.CAMERA_TYPE_PUBLIC;
			manager.addFavorites(camera);
		} else {
			manager.removeFavorites(mCameraId);
		}
		if (info != null) {
			// The cached detail is updated too, so isFavorites agrees at once without asking the
			// server again.
			info.isLike = followed;
		}
		mListFragment.reloadData();
		return followed;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (onOptionsHomeSelected(item)) {
			return true;
		}
		switch (item.getItemId()) {
			case R.id.action_snapshot:
				onOptionsSnapshot();
				return true;
			case R.id.action_record:
				onOptionsRecord();
				return true;
			case R.id.action_share:
				onOptionsShareLink(-1);
				return true;
			case R.id.action_settings:
				onOptionsSettings();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Records one clip (MediaRecorder closes it after about 8 seconds); it then opens in
	 * PlayShareFragment.
	 */
	private void onOptionsRecord()
	{
		// The channel is looked up by the URI's uid. Without a channel, or while not playing, the
		// user is told the camera is not connected.
		PPPChannel channel = PPPManager.shareInstance().getPPPChannel(getChannelId(), false);
		if (channel == null || !mVideoFragment.isPlaying()) {
			showToast(R.string.camera_not_connected);
		} else if (!channel.isRecording()) {
			channel.setRecord(true, mRecordCallback);
		}
	}

	private void onOptionsSettings()
	{
		if (isOwnCamera()) {
			ActivityUtils.startSettingsActivity(this, mCameraInfo);
		}
	}

	/**
	 * Shares the camera's link: 0 WeChat friends, 1 timeline, -1 asks with a sheet.
	 */
	public void onOptionsShareLink(int which)
	{
		mShareManager.setCameraInfo(getCameraInfo());
		// The frame currently on screen, which may be null, is offered as the share picture.
		mShareManager.setImage(mVideoFragment.getCurrentImage());
		if (which < 0) {
			mShareManager.shareURL();
		} else {
			mShareManager.shareURL(which);
		}
	}

	private void onOptionsSnapshot()
	{
		Bitmap image = mVideoFragment.getCurrentImage();
		if (image == null) {
			showToast(R.string.play_snapshot_failed);
		} else {
			showShareFragment(image, null);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		loadCameraInfo();
	}

	private void onRecordEnd(String filename)
	{
		// The clip's picture is the frame on screen when recording ended, not one read from the
		// file.
		Bitmap image = mVideoFragment.getCurrentImage();
		if (image == null) {
			showToast(R.string.play_snapshot_failed);
		} else {
			showShareFragment(image, filename);
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// Audio gets onStop each time the screen stops being visible, not only at destroy.
		mAudioManager.onStop();
	}

	public void onVideoViewTaped()
	{
		mViewHolder.onVideoViewTaped();
	}

	public void sendPtzControl(int command)
	{
		// Sent on the same URI-derived channel id that recording uses.
		PPPControl.sendPtzControl(getChannelId(), command);
	}

	/**
	 * A new comment, or a reply to the given one, sent through the list's comment loader.
	 */
	private void showCommentFragment(CommentEntity comment)
	{
		CommentPostFragment fragment = new CommentPostFragment();
		// Uses the list's loader, so a sent comment reaches the list that MSG_COMMENT_SENT then
		// reloads.
		fragment.setCommentLoader(mListFragment.getCommentManager());
		fragment.setComment(comment);
		showFragment(fragment);
	}

	/**
	 * A snapshot, or a recorded clip with its last picture: save, share, upload as cover (admin)
	 * or post as a comment (public cameras).
	 */
	private void showShareFragment(Bitmap image, String videoFile)
	{
		PlayShareFragment fragment = new PlayShareFragment();
		fragment.setAdmin(UserManager.shareInstance(this).isAdmin());
		fragment.setCameraId(mCameraId);
		// A null manager is passed for non-public cameras.
		fragment.setCommentManager(isSupportComment() ? mListFragment.getCommentManager() : null);
		fragment.setRawImage(image);
		// The same bitmap serves as both the raw and the scaled image.
		fragment.setScaleImage(image);
		fragment.setShareManager(mShareManager);
		fragment.setVideoFile(videoFile);
		showFragment(fragment);
	}
}
