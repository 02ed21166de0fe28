/*
 * Player for a video URL passed in the url extra, drawn on a SurfaceView. The MediaPlayer is built
 * only once the surface exists; it is then prepared asynchronously and started in onPrepared. A
 * one-second Timer posts MSG_ON_TIMER to the activity's message handling. onTimer acts as a
 * watchdog and reloads the URL when the position has not moved for over ten seconds. Layout
 * follows orientation: a 16:9 strip under the action bar in portrait, and full screen without the
 * bar in landscape.
 */
package object.chinav.client.play;

import android.app.ActionBar;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;

import java.util.Timer;
import java.util.TimerTask;

import object.chinav.client.R;
import object.chinav.client.widget.BaseActivity;

public class PlayVideoActivity extends BaseActivity implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnBufferingUpdateListener,
		MediaPlayer.OnInfoListener
{
	public static final int MSG_ON_TIMER = 10400331;
	public static final String URL = "url";

	private SurfaceView mVideoView;
	private SurfaceHolder mSurfaceHolder;
	private MediaPlayer mMediaPlayer;
	private ProgressBar mProgressBar;
	private int videoHeight;
	private String mVideoURL;
	/**
	 * Created once in onCreate and cancelled in onDestroy; onStart and onStop only add and cancel
	 * mTimerTask on it.
	 */
	private Timer mTimer;
	private TimerTask mTimerTask;
	/**
	 * Watchdog state for onTimer. mStartPosition is the first position seen after preparing.
	 * mLastPosition and mLastTime record when the position last moved. mPaused keeps a user pause
	 * from counting as a stall.
	 */
	private int mStartPosition;
	private long mLastTime;
	private int mLastPosition;
	private boolean mPaused;
	private int videoWidth;

	/**
	 * @see object.chinav.client.widget.BaseActivity#handleMessage(android.os.Message)
	 */
	@Override
	public boolean handleMessage(Message msg)
	{
		switch (msg.what) {
			case MSG_ON_TIMER:
				onTimer();
				break;
		}
		// Every message is also passed to the base handler, so messages other than the timer keep
		// their base handling.
		return super.handleMessage(msg);
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent)
	{
		int duration = mediaPlayer.getDuration();
		int position = mediaPlayer.getCurrentPosition();
		Log.e("BaseActivity", position + "/" + duration + ":" + percent + "% buffer");
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer)
	{
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		onRelayout();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_play_video);

		Intent intent = getIntent();
		mVideoURL = intent.getStringExtra(URL);
		Log.e("BaseActivity", "mVideoURL: " + mVideoURL);
		mTimer = new Timer();
		mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
		mVideoView = (SurfaceView) findViewById(R.id.surfaceView);
		mSurfaceHolder = mVideoView.getHolder();
		mSurfaceHolder.addCallback(new SurfaceHolder.Callback() {
			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
			{
			}

			@Override
			public void surfaceCreated(SurfaceHolder holder)
			{
				// A surface can be created more than once, so any earlier player is stopped and
				// released before a new one is bound to it.
				try {
					final PlayVideoActivity activity = PlayVideoActivity.this;
					if (mMediaPlayer != null) {
						mMediaPlayer.stop();
						mMediaPlayer.reset();
						mMediaPlayer.release();
						mMediaPlayer = null;
					}
					mMediaPlayer = new MediaPlayer();
					mMediaPlayer.setDisplay(mSurfaceHolder);
					mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
					mMediaPlayer.setOnBufferingUpdateListener(activity);
					mMediaPlayer.setOnPreparedListener(activity);
					mMediaPlayer.setOnInfoListener(activity);
					mMediaPlayer.setOnErrorListener(activity);
					// Listeners are set before onPlayUrl so this preparation reaches onPrepared;
					// no completion listener is registered.
					onPlayUrl(mVideoURL);
				}
				catch (Exception e) {
					Log.e("BaseActivity", "error", e);
				}
			}

			@Override
			public void surfaceDestroyed(SurfaceHolder holder)
			{
			}

		});
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
			mMediaPlayer.reset();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
	{
		showToast("播放视频发生错误...");
		// Returning false leaves the error unhandled for the player; the toast is the only
		// feedback the user gets.
		return false;
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra)
	{
		Log.w("BaseActivity", "onInfo:" + what + "/" + extra);
		return false;
	}

	public void onMediaPause()
	{
		if (mMediaPlayer != null) {
			mMediaPlayer.pause();
			mPaused = true;
		}
	}

	public void onMediaPlay()
	{
		if (mMediaPlayer != null) {
			mMediaPlayer.start();
			mPaused = false;
		}
	}

	public void onMediaStop()
	{
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		if (mMediaPlayer != null) {
			mMediaPlayer.pause();
		}
	}

	/**
	 * reset puts the player back in the idle state that setDataSource requires, so the same call
	 * serves the first load and watchdog restarts. mLastTime is reset so the ten-second stall
	 * window starts over. Failures, including a missing player, are only logged.
	 */
	public void onPlayUrl(String videoUrl)
	{
		try {
			Log.e("BaseActivity", videoUrl);
			mLastTime = System.currentTimeMillis();
			mPaused = false;
			mMediaPlayer.reset();
			mMediaPlayer.setDataSource(videoUrl);
			mMediaPlayer.prepareAsync();
		}
		catch (Exception e) {
			Log.w("BaseActivity", e);
		}
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer)
	{
		// Preparation resets the watchdog baseline. Playback starts only when both video
		// dimensions are nonzero, so a stream with no video size stays stopped until the watchdog
		// reloads it.
		mProgressBar.setVisibility(View.GONE);
		mStartPosition = 0;
		mLastPosition = 0;
		mLastTime = System.currentTimeMillis();

		videoWidth = mediaPlayer.getVideoWidth();
		videoHeight = mediaPlayer.getVideoHeight();
		if (videoHeight != 0 && videoWidth != 0) {
			mediaPlayer.start();
		}
		mProgressBar.setVisibility(View.GONE);
		onRelayout();
	}

	/**
	 * In portrait the view is sized from the screen width at 16:9: for example, 1080 px wide gives
	 * 1080 * 9 / 16 = 607 px high after integer division. In landscape the action bar is hidden
	 * and the view fills the window.
	 */
	public void onRelayout()
	{
		ViewGroup.LayoutParams lp = mVideoView.getLayoutParams();
		DisplayMetrics dm = getResources().getDisplayMetrics();
		Resources res = getResources();
		ActionBar bar = getActionBar();
		if (res.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			bar.show();
			// A value of 0 with FLAG_FULLSCREEN as the mask clears only that flag, leaving the
			// other window flags as they are.
			getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			// 16:9 area sized from the screen width
			lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
			lp.height = dm.widthPixels * 9 / 16;
		}
		else {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			bar.hide();
			lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
			lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if (mMediaPlayer != null) {
			mMediaPlayer.start();
			mPaused = false;
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// The task only posts a message, so onTimer runs through handleMessage instead of on the
		// timer thread. The first tick comes after one second, then one every second.
		mTimerTask = new TimerTask() {
			@Override
			public void run()
			{
				sendEmptyMessage(MSG_ON_TIMER);
			}
		};
		mTimer.schedule(mTimerTask, 1000, 1000);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// Cancelling the task stops the watchdog while the activity is not visible; the Timer
		// itself is kept for the next onStart.
		if (mTimerTask != null) {
			mTimerTask.cancel();
			mTimerTask = null;
		}
	}

	/** Restarts playback when the position has not moved for more than 10 seconds, unless it was paused. */
	private void onTimer()
	{
		MediaPlayer mp = mMediaPlayer;
		if (mp == null) {
			return;
		}
		mp.getDuration();
		int pos = mp.getCurrentPosition();
		// Only the first tick after preparing records the start, which is used just for the logged
		// offset.
		if (mStartPosition == 0) {
			mStartPosition = pos;
		}
		long now = System.currentTimeMillis();
		// Any movement, or a pause, refreshes the baseline, so only an unpaused and unmoving
		// position ages. For example, a position stuck at 5000 ms pushes time over 10000 ms around
		// the eleventh tick, which reloads the URL and resets mLastTime.
		if (mLastPosition != pos || mPaused) {
			mLastPosition = pos;
			mLastTime = now;
		}
		pos -= mStartPosition;
		long time = now - mLastTime;
		Log.e("BaseActivity", pos + "/" + time);
		if (time > 10 * 1000) {
			mLastTime = now;
			onPlayUrl(mVideoURL);
		}
	}
}
