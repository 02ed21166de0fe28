/*
 * Plays a live video stream from a MediaSource by writing each received sample into a hardware or
 * software MediaDecoder chosen from cached settings, and keeps the overlay views (cover image,
 * progress, subtitle, title, status text, play button) in step with it. Source callbacks arrive on
 * VideoEventHandler and are repacked as messages on mBaseHandler, and handleMessage routes them
 * back to the view-updating methods. The decoder chosen in onLoadSettings decides which of the two
 * video views is kept in the inflated layout, so onLoadSettings must run before
 * onCreateSurfaceView and onCreateTextureView. Lifecycle callbacks start and stop the decoder, a
 * once-per-second timer and the live stream.
 */
package object.chinav.client.media;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import object.chinav.client.R;
import object.chinav.client.common.CacheManager;
import object.chinav.client.utils.AndroidUtils;
import object.chinav.client.utils.LogUtil;
import object.chinav.client.widget.BaseFragment;

import org.garritia.media.MMediaBuffer;
import org.garritia.utils.DateTime;
import org.garritia.utils.NumberUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 播放视频片段
 */

@SuppressLint({"DefaultLocale", "ClickableViewAccessibility"})
@SuppressWarnings("deprecation")
public class VideoFragment extends BaseFragment {

    // One listener object shared by the media source, the touch handler, the video views' touch
    // events and the two buttons; each event is forwarded to a method of the fragment.
    public class VideoEventHandler implements //
            View.OnClickListener, VideoTouchHandler.PlayTouchListener, MediaSource.MediaSourceListener,
            View.OnTouchListener {
        @Override
        public void onClick(View view) {
            // onCreateView registers only the status text and the play button with this listener;
            // any other id falls through and does nothing.
            switch (view.getId()) {
            case R.id.textStatus:
                onButtonStatusClick();
                break;
            case R.id.imagePlay:
                onButtonPlayClick();
                break;
            }
        }

        /** 收到一帧数据 */
        @Override
        public void onSampleData(int trackIndex, MMediaBuffer buffer) {
            // Runs on whatever thread the source delivers samples on; onDecodeFrame hands UI work
            // off through a message.
            onDecodeFrame(buffer);
        }

        /** 播放状态变更 */
        @Override
        public void onStateChanged(int onlineType, int statusText) {
            // arg1 carries the online type and arg2 a string resource id, so
            // onMediaSourceStateChanged runs later from handleMessage instead of inside the
            // source's callback.
            Message message = mBaseHandler.obtainMessage();
            message.what = MSG_PPP_STATUS;
            message.arg1 = onlineType;
            message.arg2 = statusText;
            message.sendToTarget();
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Calls performClick before gesture handling, which is why ClickableViewAccessibility
            // is suppressed; returns false while mGestureDetector is still null, before
            // onCreateView has built it.
            view.performClick();
            return mGestureDetector == null ? false : mGestureDetector.onTouchEvent(event);
        }

        /** 单击控件事件 */
        @Override
        public void onVideoViewTaped() {
            // The host activity hears of the tap first, then the control bar flips between shown
            // and hidden.
            if (mTouchListener != null) {
                mTouchListener.onVideoViewTaped();
            }
            showController(!isControllerVisible());
        }

        /** 发送PTZ控制命令 */
        @Override
        public void sendPtzControl(int command) {
            // PTZ commands are only forwarded; if the host activity does not implement
            // PlayTouchListener they are dropped here.
            if (mTouchListener != null) {
                mTouchListener.sendPtzControl(command);
            }
        }
    }

    // Overlay views looked up once in onCreateView; each show method skips a view that the layout
    // did not provide.
    public class VideoViewHolder {
        private ImageView imageView; // 视频封面图
        private ImageView playButton; // 播放按钮
        private View progressWrapper = null; // 进度面板
        private View titleWrapper; // 顶部消息栏
        private TextView textProgress; // 进度文字
        private TextView textStatus; // 底下状态
        private TextView textTitle; // 顶部消息
        private View subtitleWrapper; // 字幕模块
        private TextView textSubtitle; // 字幕
        private View toolsWrapper; // 工具栏

        public void onCreateView(View baseView) {
            titleWrapper = baseView.findViewById(R.id.titleWrapper);
            subtitleWrapper = baseView.findViewById(R.id.subtitleWrapper);
            imageView = findImageView(baseView, R.id.imageIcon);

            progressWrapper = baseView.findViewById(R.id.progressWrapper);
            textStatus = findTextView(baseView, R.id.textStatus);
            textTitle = findTextView(baseView, R.id.textTitle);
            textSubtitle = findTextView(baseView, R.id.textSubtitle);
            textProgress = findTextView(baseView, R.id.textProgress);
            toolsWrapper = baseView.findViewById(R.id.toolsWrapper);
            playButton = findImageView(baseView, R.id.imagePlay);
        }

        /** 显示状态 */
        public void showStatus(String status) {
            if (textStatus != null) {
                textStatus.setText(status);
            }
        }

        /** 显示字幕 */
        public void showSubtitle(String subtitle) {
            // Null or empty text hides the wrapper and leaves the old text in place, so
            // showSubtitle(null) just hides the subtitle bar.
            boolean visible = !TextUtils.isEmpty(subtitle);
            VideoFragment.setVisibility(subtitleWrapper, visible);
            if (visible && textSubtitle != null) {
                textSubtitle.setText(subtitle);
            }
        }

        /** 进度状态信息 */
        public void showProgress(String progress) {
            // Unlike the fragment's showProgress(boolean), which toggles the same wrapper without
            // touching the text, this sets text and visibility together.
            boolean visible = !TextUtils.isEmpty(progress);
            VideoFragment.setVisibility(progressWrapper, visible);
            if (visible && textProgress != null) {
                textProgress.setText(progress);
            }
        }

        /** 显示标题 */
        public void showTitle(String title) {
            // onTimer passes getRecordStatusText here each second, so the title bar is hidden
            // whenever that returns null or "".
            boolean visible = !TextUtils.isEmpty(title);
            VideoFragment.setVisibility(titleWrapper, visible);
            if (visible && textTitle != null) {
                textTitle.setText(title);
            }
        }

    }

    // Message codes posted to mBaseHandler and dispatched in handleMessage.
    private static final int MSG_H264_DATA = 1001;
    private static final int MSG_PPP_STATUS = 1005;
    private static final int MSG_ON_TIMER = 1007;

    /** 是否硬件解码 */
    public static boolean isSupportMediaCodecHardDecoder() {

        // hardware decoding needs API level 16 or later
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return false;
        }

        // Stays false when the file cannot be opened; an exception while parsing stops the scan
        // and returns whatever was found up to that point.
        boolean isSupport = false;

        // get media_codecs.xml file
        File file = new File("/system/etc/media_codecs.xml");

        // some times, do not have the permission or can not find out the file
        InputStream inFile = null;
        try {
            inFile = new FileInputStream(file);
        } catch (Exception e) {
            // doNothing
        }

        // read xml file
        if (inFile != null) {
            try {
                XmlPullParserFactory pullFactory = XmlPullParserFactory.newInstance();
                XmlPullParser xmlPullParser = pullFactory.newPullParser();
                xmlPullParser.setInput(inFile, "UTF-8");
                int eventType = xmlPullParser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    String tagName = xmlPullParser.getName();
                    switch (eventType) {
                    case XmlPullParser.START_TAG:
                        // a vendor OMX codec means a hardware decoder
                        if ("MediaCodec".equals(tagName)) {
                            // The first attribute of each MediaCodec element is taken as the
                            // component name; an element without attributes throws and ends the
                            // scan through the catch below.
                            String componentName = xmlPullParser.getAttributeValue(0);
                            // For example "OMX.x.decoder" counts as hardware, while
                            // "OMX.google.h264.decoder" or a name without the "OMX." prefix does
                            // not; one match of any media type is enough to return true.
                            boolean isHw = componentName.startsWith("OMX.") && !componentName.startsWith("OMX.google.");
                            if (isHw) {
                                isSupport = true;
                            }
                        }
                        break;
                    }
                    eventType = xmlPullParser.next();
                }
            } catch (Exception e) {

            }
            // The stream is closed whether or not parsing succeeded.
            try {
                inFile.close();
            } catch (Exception e) {
                // doNothing
            }
        }
        return isSupport;
    }

    /** 设置是否可见 */
    public static void setVisibility(View view, boolean visible) {
        if (view != null) {
            // Hidden views use GONE, so they take no layout space.
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    protected LogUtil log = LogUtil.getLog(getClass());
    private VideoEventHandler mEventHandler = new VideoEventHandler(); // 事件处理器
    private GestureDetector mGestureDetector; // 手势处理器

    // Set only by onLoadSettings, and only when the hardware decoder was actually created.
    private boolean mIsHardwareDecoder; // 是否硬件解码，否则软解
    private boolean mIsInBuffering; // 视频缓冲
    // True until the first frame arrives; showVideoView(false) sets it back when reconnecting.
    private boolean mIsLoading = true; // 正在加载
    private boolean mIsPlaying;
    // Selects what getStatusText shows: play time when true, throughput figures when false;
    // flipped by tapping the status text.
    private boolean mShowTime = true;
    private String mDataSource; // 视频播放资源
    // Reset and possibly lowered to 360P in onLoadSettings, then passed to startLive.
    private int mStreamType = MediaSource.VIDEO_720P;
    private Timer mTimer;
    private TimerTask mTimerTask;
    private VideoSurfaceHolder mSurfaceHolder; // 视频显示Holder
    private VideoTouchHandler mTouchHandler; // 控制处理器
    // Set to the host activity only when it implements PlayTouchListener; otherwise stays null.
    private VideoTouchHandler.PlayTouchListener mTouchListener;
    private VideoViewHolder mViewHolder = new VideoViewHolder(); // 显示控件
    // Null under software decoding, which makes getCurrentImage ask the decoder instead.
    private TextureView mTextureView; // 视频显示
    private MediaSource mMediaSource; // 媒体源
    private MediaDecoder mPlayDecoder; // 视频解码

    public VideoFragment() {
        // The source and its listener exist before any view, so state callbacks can reach the
        // fragment as soon as a channel starts; onDestroy detaches the listener.
        mMediaSource = new MediaPPPSource();
        mMediaSource.setListener(mEventHandler);
    }

    /** 取当前图像 */
    public Bitmap getCurrentImage() {
        // With hardware decoding the frame is read back from the TextureView; otherwise the
        // decoder supplies it; null when neither exists.
        if (mTextureView != null) {
            return mTextureView.getBitmap();
        } else {
            return mPlayDecoder != null ? mPlayDecoder.getCurrentImage() : null;
        }
    }

    public String getDataSource() {
        return mDataSource;
    }

    private String getRecordStatusText() {
        // Three outcomes: "" without a source, the recording label plus seconds while recording,
        // and null otherwise; showTitle hides the bar for both "" and null. For example 12500 ms
        // of recording gives "(12)" after the label, since the division truncates.
        if (mMediaSource == null) {
            return "";
        } else if (mMediaSource.isRecording()) {
            String text = getString(R.string.play_recording);
            long duration = mMediaSource.getRecordingDuration() / 1000;
            return text + "(" + duration + ")";
        } else {
            return null;
        }
    }

    /** 取当前的配置 */
    private String getSettingString(String key) {
        // Missing keys give null here, and onLoadSettings compares with literal.equals, so null
        // simply falls through to the defaults.
        CacheManager cacheManager = CacheManager.get(getActivity());
        return cacheManager.getAsString(key);
    }

    /** 显示状态 */
    private String getStatusText() {
        String status;
        // Time mode formats the decoder's current time, and any value up to 1000, including the 0
        // returned without a decoder, shows as "-"; the other mode shows average bytes per second,
        // frames per second and total bytes.
        if (mShowTime) {
            long time = getTime();
            status = DateTime.format(time);
            if (time <= 1000) {
                status = "-";
            }
        } else {
            if (mMediaSource == null) {
                return "";
            }

            long speedValue = mMediaSource.getAvgBytes();
            long frameValue = mMediaSource.getAvgFrames();
            long totalValue = mMediaSource.getTotalBytes();
            String speed = NumberUtils.formatByteCount(speedValue);
            String total = NumberUtils.formatByteCount(totalValue);
            status = String.format("%s/s, %dfps, 总共: %s", speed, frameValue, total);
        }
        return status;
    }

    /** 取当前播放时间 */
    public long getTime() {
        return mPlayDecoder != null ? mPlayDecoder.getCurrentTime() : 0;
    }

    @Override
    public boolean handleMessage(Message message) {
        // Returns false for every message code.
        switch (message.what) {
        case MSG_H264_DATA:
            showVideoView(true);
            break;
        case MSG_PPP_STATUS: {
            int onlineType = message.arg1;
            int statusText = message.arg2;
            onMediaSourceStateChanged(onlineType, statusText);
        }

            break;
        case MSG_ON_TIMER:
            onTimer();
            break;
        }
        return false;
    }

    /** 控件是否可见 */
    public boolean isControllerVisible() {
        // Needs the views found in onCreateView; isShown is also false when an ancestor view is
        // hidden.
        return mViewHolder.toolsWrapper.isShown();
    }

    /** 是否在线 */
    private boolean isOnline() {
        return mMediaSource != null ? mMediaSource.isOnline() : false;
    }

    public boolean isPlaying() {
        return mIsPlaying;
    }

    /** 是否处于停止状态 */
    private boolean isStopped() {
        return mMediaSource != null ? mMediaSource.isStopped() : false;
    }

    private void onButtonPlayClick() {
        // Pauses while playing and otherwise calls resume, which itself chooses between restarting
        // the live stream and reconnecting.
        if (isPlaying()) {
            pause();
        } else if (isStopped()) {
            resume();
        } else {
            resume();
        }
    }

    private void onButtonStatusClick() {
        toggleStatusMode();
    }

    /** 已经连接 */
    private void onConnected() {
        // Reached once the source reports ready; starts the live stream at the quality picked in
        // onLoadSettings.
        if (isOnline()) {
            setPlaying(true);
            log.d("startLiveStreaming:" + mStreamType);
            if (mMediaSource != null) {
                mMediaSource.startLive(mStreamType);
            }
        }

    }

    /** 创建视频显示控件 */
    private void onCreateSurfaceView(View baseView, boolean hardDecoder) {
        // The software path keeps this view, routes its touches to mEventHandler and hands it to
        // the decoder; the hardware path removes it, leaving only the TextureView. The parent is
        // cast to FrameLayout, so the layout must keep that container.
        VideoSurfaceView surfaceView = (VideoSurfaceView) baseView.findViewById(R.id.videoSurface);
        if (surfaceView != null) {
            FrameLayout parentView = (FrameLayout) surfaceView.getParent();

            // 硬解则不使用surfaceView进行显示
            if (!hardDecoder) {
                surfaceView.setOnTouchListener(mEventHandler);
                if (mPlayDecoder != null) {
                    mPlayDecoder.setSurfaceView(surfaceView);
                }
            } else {
                parentView.removeView(surfaceView);
            }
        }
    }

    /** 创建TextureView */
    private void onCreateTextureView(View baseView, boolean hardDecoder) {
        // Mirror of onCreateSurfaceView: the hardware path keeps the TextureView and wraps it in a
        // VideoSurfaceHolder so the decoder gets a Surface when the texture becomes available or
        // resizes and null when it is destroyed; the software path removes it and nulls the field.
        View view = baseView.findViewById(R.id.viewVideoTexture);
        mTextureView = (TextureView) view;
        if (mTextureView != null) {

            FrameLayout parentView = (FrameLayout) view.getParent();
            // 仅硬解时使用TextureView进行显示
            if (hardDecoder) {
                mTextureView.setVisibility(View.VISIBLE);
                mTextureView.setOnTouchListener(mEventHandler);
                mSurfaceHolder = new VideoSurfaceHolder(mTextureView);
                mSurfaceHolder.addCallback(new SurfaceHolder.Callback() {
                    @Override
                    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                        if (mPlayDecoder != null) {
                            mPlayDecoder.setSurface(holder.getSurface());
                        }
                    }

                    @Override
                    public void surfaceCreated(SurfaceHolder holder) {
                        if (mPlayDecoder != null) {
                            mPlayDecoder.setSurface(holder.getSurface());
                        }
                    }

                    @Override
                    public void surfaceDestroyed(SurfaceHolder holder) {
                        if (mPlayDecoder != null) {
                            // VideoSurfaceHolder calls this before releasing the old Surface, so
                            // the decoder lets go of it first.
                            mPlayDecoder.setSurface(null);
                        }
                    }
                });
            } else {
                parentView.removeView(mTextureView);
                mTextureView = null;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching; the caller of onCreateView attaches the returned view.
        View baseView = inflater.inflate(R.layout.fragment_play_video, container, false);
        // 初始化参数
        onLoadSettings();

        // 获取当前活动
        Activity activity = getActivity();

        // 视频显示控件,硬解与软解不同显示方式
        onCreateSurfaceView(baseView, mIsHardwareDecoder);

        // TextureView，用于硬解显示
        onCreateTextureView(baseView, mIsHardwareDecoder);

        // Overlay views are found only after the two video views have been set up; the progress
        // and control bars start visible until the first frame.
        mViewHolder.onCreateView(baseView);
        showProgress(true); // 显示进度条
        showController(true); // 显示控件栏

        // 将视频触摸事件转发给实现了PlayTouchListener的活动
        if (activity instanceof VideoTouchHandler.PlayTouchListener) {
            // Touch events are passed on to the activity only if it implements the interface;
            // mTouchListener stays null otherwise.
            mTouchListener = (VideoTouchHandler.PlayTouchListener) activity;
        }

        // 触摸控件
        mTouchHandler = new VideoTouchHandler(mEventHandler);
        // VideoTouchHandler reports gestures back to mEventHandler, which toggles the controls and
        // forwards to mTouchListener.
        mGestureDetector = new GestureDetector(activity, mTouchHandler);
        mGestureDetector.setIsLongpressEnabled(true); // 长按监听

        // 事件响应
        setClickListener(baseView, R.id.imagePlay, mEventHandler);
        setClickListener(baseView, R.id.textStatus, mEventHandler);

        // Created once, by the first view, and reused by every onStart; onDestroy cancels it.
        if (mTimer == null) {
            mTimer = new Timer();
        }
        return baseView;
    }

    /** 解码一帧数据 */
    private void onDecodeFrame(MMediaBuffer buffer) {
        if (mPlayDecoder != null) {
            // Every sample triggers sendFrame, even without a decoder.
            mPlayDecoder.writeSampleData(buffer);
        }
        sendFrame();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The timer is cancelled and dropped, then the decoder is closed, then the source is
        // closed and its listener removed so no later callback reaches this fragment.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        if (mPlayDecoder != null) {
            mPlayDecoder.close();
        }
        if (mMediaSource != null) {
            mMediaSource.close();
            mMediaSource.setListener(null);
        }
    }

    /** 读取配置数据 */
    private void onLoadSettings() {
        String decodeMode = getSettingString("settings_decode_mode");
        String playMode = getSettingString("settings_hd_mode");
        // Reset on each call: "never" drops to 360P, "on_wifi" drops to 360P without active Wi-Fi,
        // and any other value, null included, keeps 720P.
        mStreamType = MediaSource.VIDEO_720P;
        if ("never".equals(playMode)) {
            mStreamType = MediaSource.VIDEO_360P;
        } else if ("on_wifi".equals(playMode) && !AndroidUtils.isWifiActive(getActivity())) {
            mStreamType = MediaSource.VIDEO_360P;
        }

        // Hardware decoding needs both the "hardware" setting and a non-google OMX codec listed on
        // the device; otherwise the software decoder below is created.
        if ("hardware".equals(decodeMode) && isSupportMediaCodecHardDecoder()) { // 硬件解码
            mPlayDecoder = new MediaHardwareDecoder();
            mIsHardwareDecoder = true;
        }

        // Guarded by null, so an existing decoder is kept on a later call.
        if (mPlayDecoder == null) { // 软解码
            mPlayDecoder = new MediaSoftwareDecoder();
        }
    }

    /** 状态变更 */
    private void onMediaSourceStateChanged(int onlineType, int statusText) {
        // Three cases by onlineType: at or above STATE_READY the live stream starts and a
        // buffering message shows; positive but below it, statusText is shown as progress; zero or
        // negative, statusText moves to the subtitle and the progress bar is hidden. statusText is
        // used as a string resource id.
        if (onlineType >= MediaSource.STATE_READY) {
            onConnected();

            // 显示缓冲界面,清除状态文字
            mViewHolder.showSubtitle(null);

            // 显示缓冲
            mIsInBuffering = true;
            String progress = getString(R.string.play_buffering);
            mViewHolder.showProgress(progress);

        } else if (onlineType > 0) {
            mViewHolder.showProgress(getString(statusText));
            mViewHolder.showSubtitle(null);

        } else {
            mViewHolder.showProgress(null);
            mViewHolder.showSubtitle(getString(statusText));
            showProgress(false);
        }

        // 是否处于停止状态
        if (isStopped()) {
            setPlaying(false);
            stop();
        }
        onUpdatePlayButton();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the foreground stops the live stream while keeping the channel open.
        pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Returning to the foreground restarts the live stream or reconnects, as resume decides.
        resume();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mPlayDecoder != null) {
            mPlayDecoder.start();
        }

        // 定时触发
        mTimerTask = new TimerTask() {
            @Override
            public void run() {
                sendEmptyMessage(MSG_ON_TIMER);
            }
        };
        // First tick after one second, then every second.
        mTimer.schedule(mTimerTask, 1000, 1000);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mPlayDecoder != null) {
            mPlayDecoder.stop();
        }
        // 停止定时任务
        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }
    }

    /** 定时任务 */
    private void onTimer() {
        // Refreshes the recording title and the status text once per tick.
        String title = getRecordStatusText();
        mViewHolder.showTitle(title);

        String status = getStatusText();
        mViewHolder.showStatus(status);
    }

    /** 更新状态 */
    private void onUpdatePlayButton() {
        // Shows the play icon unless mIsPlaying is set, in which case it shows pause.
        int resource = R.drawable.control_icon_small_play_n;
        boolean isPlaying = isPlaying();
        if (isPlaying) {
            resource = R.drawable.control_icon_small_pause_n;
        }
        mViewHolder.playButton.setImageResource(resource);
    }

    /** 暂停播放 */
    public void pause() {
        // mIsPlaying is cleared first so the button shows play even when the source is offline.
        setPlaying(false);
        if (mMediaSource != null && isOnline()) {
            mMediaSource.stopLive();
        }
    }

    /** 恢复播放 */
    private void resume() {
        // 校验数据有效性
        if (TextUtils.isEmpty(mDataSource) || mMediaSource == null) {
            // Does nothing until setDataSource has given a non-empty source.
            return;
        }

        // 设置URI
        mMediaSource.setURI(mDataSource);

        // 连接正常
        if (isOnline()) {
            // Already connected: the live stream starts at once.
            setPlaying(true);
            // 视频直播
            mMediaSource.startLive(mStreamType);
        }

        // 没有连接
        else if (isStopped()) {
            // Not connected: shows the progress bar and opens the channel; when it reports ready,
            // onMediaSourceStateChanged calls onConnected to start the stream. If the source is
            // neither online nor stopped, only the URI is set.
            showVideoView(false);
            // 没有连接则连接
            mMediaSource.startChannel();
        }
    }

    /** 设置视频播放资源 */
    public void setDataSource(String dataSource) {
        // The URI is also set again on each resume.
        mDataSource = dataSource;
        if (mMediaSource != null) {
            mMediaSource.setURI(dataSource);
        }
    }

    /** 修改播放状态 */
    private void setPlaying(boolean isPlaying) {
        // Every state change of mIsPlaying also redraws the play button.
        mIsPlaying = isPlaying;
        onUpdatePlayButton();
    }

    /** 通知界面已收到一帧数据 */
    private void sendFrame() {
        // A new message per frame; handleMessage's MSG_H264_DATA case calls showVideoView(true).
        Message message = new Message();
        message.what = MSG_H264_DATA;
        mBaseHandler.sendMessage(message);
    }

    /** 显示控件 */
    public void showController(boolean visible) {
        VideoFragment.setVisibility(mViewHolder.toolsWrapper, visible);
    }

    /** 是否显示进度条 */
    private void showProgress(boolean visible) {
        VideoFragment.setVisibility(mViewHolder.progressWrapper, visible);
    }

    /** 显示视频界面 */
    private void showVideoView(boolean getData) {
        // The first frame after loading hides the cover image and progress bar once; later frames
        // skip this block since mIsLoading is false. Passing false re-enters loading with the
        // progress bar shown.
        if (getData && mIsLoading) {
            mIsLoading = false;
            // 隐藏背景图片
            setVisibility(mViewHolder.imageView, false);
            // 隐藏进度条
            showProgress(false);

        } else if (!getData) {
            mIsLoading = true;
            // 隐藏背景图片
            setVisibility(mViewHolder.imageView, false);
            // 显示进度条
            showProgress(true);
        }

        // 结束缓冲
        if (mIsInBuffering) {
            // Either way, a pending buffering message is cleared.
            mIsInBuffering = false;
            // 清除缓冲提示
            mViewHolder.showProgress(null);
        }
    }

    public void start() {
        // Same as resume, so it also needs a data source first.
        resume();
    }

    public void stop() {
        // stopChannel is called only when the source does not already report stopped.
        showProgress(false);
        if (mMediaSource != null && !isStopped()) {
            // 断开连接
            mMediaSource.stopChannel();
        }
    }

    /** 显示模式变更 */
    private void toggleStatusMode() {
        // Flips the mode and redraws at once instead of waiting for the next timer tick.
        mShowTime = !mShowTime;
        String status = getStatusText();
        mViewHolder.showStatus(status);
    }

}
