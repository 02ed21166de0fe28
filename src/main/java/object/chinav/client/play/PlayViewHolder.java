/*
 * Sizes and shows the play screen's video area, side list and bottom bar according to orientation,
 * device class and a full-screen toggle held in mIsFullScreen. switchFullScreen flips that flag
 * and calls onReLayout. onReLayout handles portrait itself and hands landscape to a pad or phone
 * layout method, chosen by DensityUtils.isPad. A tap on the video goes through onVideoViewTaped to
 * the matching mode-change method, which sets the action bar and bottom bar from orientation, the
 * flag and whether the VideoFragment controller is showing. Views and the fragment are looked up
 * once in the constructor, so the activity's layout must already be inflated.
 */
package object.chinav.client.play;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import object.chinav.client.R;
import object.chinav.client.media.VideoFragment;
import object.chinav.client.utils.DensityUtils;
import object.chinav.client.widget.BaseViewHolder;

public class PlayViewHolder extends BaseViewHolder {
	private View mVideoWrapper;
	private View mBottomBar;
	private View mListWrapper;
	private VideoFragment mVideoFragment;
	private PlayActivity mPlayActivity;
	private boolean mIsFullScreen = false;
	private String mCameraId;
	/**
	 * Views are found through the base holder and the fragment through the activity's
	 * FragmentManager. Anything not yet inflated at this point leaves its field null for every
	 * later layout call.
	 */
	public PlayViewHolder(PlayActivity playActivity, Activity activity) {
		super(activity);
		mPlayActivity = playActivity;
		mVideoWrapper = findViewById(R.id.videoWrapper);
		mBottomBar = findViewById(R.id.bottomBar);
		mListWrapper = findViewById(R.id.listContainer);
		FragmentManager manager = mPlayActivity.getFragmentManager();
		mVideoFragment = (VideoFragment)manager.findFragmentById(R.id.videoFragment);
	}

	public String getCameraId() {
		return mCameraId;
	}
	private Resources getResources() {
		return mPlayActivity.getResources();
	}
	public boolean isFullScreen() {
		return mIsFullScreen;
	}
	/**
	 * The bottom bar is visible in portrait or while not full screen. The action bar is hidden
	 * only when the controller is showing in landscape full screen, and is shown in every other
	 * case.
	 */
	private void onPadModeChange() {
		Activity activity = mPlayActivity;
		ActionBar actionBar = activity.getActionBar();
		int orientation = getResources().getConfiguration().orientation;
		int newState = View.GONE;

		if (orientation == Configuration.ORIENTATION_PORTRAIT){
			newState = View.VISIBLE;
		}
		else if (!mIsFullScreen){
			newState = View.VISIBLE;
		}

		if (mVideoFragment.isControllerVisible()){
			if (orientation == Configuration.ORIENTATION_PORTRAIT){
				actionBar.show();
			}
			else if (mIsFullScreen){
				actionBar.hide();
			}
			else{
				actionBar.show();
			}
		}
		else {
			actionBar.show();
		}

		mBottomBar.setVisibility(newState);
	}
	private void onPadReLayout() {
		Activity activity = mPlayActivity;
		// Calling setFlags with value 0 and the FULLSCREEN mask clears the flag, so on a pad the
		// status bar stays even during full-screen video.
		activity.getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		int screenWidth = DensityUtils.getScreenWidthPixels(activity);
		int screenHegiht = DensityUtils.getScreenHeightPixels(activity);
		// This width in pixels is kept for the side list, and the video gets the rest. Example: a
		// screen width of 1280 leaves 960 for the video, giving a height of 960*9/16 = 540.
		int sideBarWidth = 320;
		int videoWidth = ViewGroup.LayoutParams.MATCH_PARENT;
		int videoHeight = screenHegiht;

		if (!mIsFullScreen){
			videoWidth = screenWidth - sideBarWidth;
			videoHeight = videoWidth*9/16;
		}
		ViewGroup.LayoutParams lp = mVideoWrapper.getLayoutParams();
		lp.width = videoWidth;
		lp.height = videoHeight;
		// The list height is the screen height less 64dp, converted to pixels.
		int listHeight = screenHegiht - DensityUtils.dip2px(mPlayActivity, 64.0F);
		RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(sideBarWidth, listHeight);
		// A left margin equal to the video width places the list to the right of the video. In
		// full screen the list is hidden just below, so the margin has no visible effect there.
		lp2.setMargins(videoWidth, 0, 0, 0);
		mListWrapper.setLayoutParams(lp2);

		if (mIsFullScreen){
			mListWrapper.setVisibility(View.GONE);
			mBottomBar.setVisibility(View.GONE);
		}
		else{
			mListWrapper.setVisibility(View.VISIBLE);
			mBottomBar.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Unlike the pad case, the bottom bar shows only in portrait. The action bar is hidden
	 * whenever the controller is showing in landscape, whatever mIsFullScreen holds.
	 */
	private void onPhoneModeChange() {
		Activity activity = mPlayActivity;

		ActionBar actionBar = activity.getActionBar();
		Resources resources = getResources();
		int orientation = resources.getConfiguration().orientation;
		int newState = View.GONE;

		if (orientation == Configuration.ORIENTATION_PORTRAIT){
			newState = View.VISIBLE;
		}

		if (mVideoFragment.isControllerVisible()){
			if (orientation == Configuration.ORIENTATION_PORTRAIT){
				actionBar.show();
			}else{
				actionBar.hide();
			}
		}else{
			actionBar.show();
		}

		mBottomBar.setVisibility(newState);
	}
	/**
	 * Phone landscape is always full screen: the window flag is set, the action bar is hidden, the
	 * video fills the display height and the bottom bar is gone. mIsFullScreen is not consulted.
	 */
	private void onPhoneReLayout() {
		Activity activity = mPlayActivity;
		activity.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		ActionBar actionBar = activity.getActionBar();
		actionBar.hide();

		Resources resources = getResources();

		DisplayMetrics metrics = resources.getDisplayMetrics();
		int videoWidth = ViewGroup.LayoutParams.MATCH_PARENT;
		int videoHeight = metrics.heightPixels;

		ViewGroup.LayoutParams lp = mVideoWrapper.getLayoutParams();
		lp.width = videoWidth;
		lp.height = videoHeight;

		mBottomBar.setVisibility(View.GONE);
	}
	public void onReLayout() {
		Activity activity = mPlayActivity;
		Resources resources = getResources();
		int orientation = resources.getConfiguration().orientation;

		if (orientation == Configuration.ORIENTATION_PORTRAIT){
			ActionBar actionBar = activity.getActionBar();
			actionBar.show();

			DisplayMetrics metrics = resources.getDisplayMetrics();

			int videoWidth = ViewGroup.LayoutParams.MATCH_PARENT;
			// Integer division keeps a 16:9 box; a width of 1080 gives 9720/16 = 607.
			int videoHeight = metrics.widthPixels*9/16;

			ViewGroup.LayoutParams lp = mVideoWrapper.getLayoutParams();
			lp.width = videoWidth;
			lp.height = videoHeight;

			mListWrapper.setVisibility(View.VISIBLE);
			mBottomBar.setVisibility(View.VISIBLE);
			activity.getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		else if (DensityUtils.isPad(activity)){
			onPadReLayout();
		}
		else{
			onPhoneReLayout();
		}
	}
	public void onVideoViewTaped() {
		if (DensityUtils.isPad(mPlayActivity)){
			onPadModeChange();
		}
		else{
			onPhoneModeChange();
		}
	}
	public void setCameraId(String cameraId) {
		mCameraId = cameraId;
	}
	public void showContorller(){
		mVideoFragment.showController(true);
	}
	public void switchFullScreen() {
		// The flag is toggled first so that onReLayout reads the new state.
		mIsFullScreen = !mIsFullScreen;
		onReLayout();
	}
}
