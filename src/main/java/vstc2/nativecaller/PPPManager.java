/*
 * Keeps one PPPChannel per camera uid in a bounded LRU cache, starts and stops channels, and acts
 * as their listener. Responses, messages and snapshots go to every registered OnMessageListener,
 * and video buffers go to a single OnMediaListener. Channels that are evicted, removed or replaced
 * in the cache are stopped by the cache itself. Native work goes through the handler that
 * shareInstance installs; without it, handler-backed calls return -1 or do nothing. Online checks
 * are cached per uid for a minute and refreshed on a background task.
 */
package vstc2.nativecaller;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.util.LruCache;
import android.text.TextUtils;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import object.chinav.client.R;
import object.chinav.client.common.BaseAsyncTask;
import object.chinav.client.utils.LogUtil;

import org.json.JSONObject;
import org.garritia.media.MMediaBuffer;
import org.garritia.utils.NumberUtils;

public class PPPManager implements PPPChannel.IListener {

	/**
	 * Default cache capacity, where each channel counts as one entry; setChannelLimitSize accepts
	 * only larger values.
	 */
	public static final int MAX_CACHE_CHANNEL_COUNT = 30;

	/** 镜头翻转 */
	public static final int CAMERA_CONTROL_VIDEO_FLIP = 5;

	/** 夜视模式 */
	public static final int CAMERA_CONTROL_NIGHT_MODE = 14;

	/**
	 * 在线状态
	 */
	public static class PPPState {
		public String uid;
		/**
		 * Result of the last online check, -1 until one has run; isOnline treats 0 as online.
		 */
		public int status;
		/**
		 * Time in milliseconds at which the last check was queued or finished.
		 */
		public long updated;
	}

	public static class VideoFrame {
		public int h264Data;
		public byte[] videoBuffer;
		public int width;
		public int height;
		public int length;
		public long sampleTime;
	}

	private static PPPManager sInstance;

	protected LogUtil log = LogUtil.getLog(getClass());

	private OnMediaListener mMediaListener;
	private ChannelCache mChannels = new ChannelCache(MAX_CACHE_CHANNEL_COUNT);

	private List<OnMessageListener> mListeners = new CopyOnWriteArrayList<>();

	public Map<String, PPPState> mPPPStates = new ConcurrentHashMap<String, PPPState>();

	/**
	 * States waiting for a background online check; accessed only while synchronized on the list
	 * itself.
	 */
	public LinkedList<PPPState> mPPPStateList = new LinkedList<PPPState>();

	public static ByteBuffer decodeVideoFrame(VideoFrame frame) {
		int width = frame.width;
		int height = frame.height;
		// Four bytes per pixel, so 640 by 480 needs 1228800 bytes. The decoder's return value is
		// not checked, so without a handler the buffer comes back zero-filled.
		int picsize = width * height * 4;
		byte[] decoded = frame.videoBuffer;

		// 解码
		ByteBuffer frameBuffer = ByteBuffer.allocate(picsize);
		byte[] frameData = frameBuffer.array();
		shareInstance().decodeYV12(frameData, decoded, width, height);
		//limit保证输出的有效字节数不超出目标尺寸
		frameBuffer.limit(picsize);
		return frameBuffer;
	}

	/**
	 * 获取P2P连接状态
	 * @param uid
	 * @return
	 */
	public static int getStatus(String uid) {
		PPPManager manager = shareInstance();
		PPPChannel channel = manager.getPPPChannel(uid,false);
		// Returns -1 when no channel is cached for the uid, which includes an empty uid.
		return channel == null ? -1 : channel.getPPPStatus();
	}

	/**
	 * 获取P2P状态描述信息
	 * @param status
	 * @return
	 */
	public static int getStatusText(int status) {
		int text;
		switch (status) {
		case 0:
			text = R.string.pppp_status_connecting;
			break;
		case 1:
			text = R.string.pppp_status_initialing;
			break;
		case 2:
			text = R.string.pppp_status_online;
			break;
		case 3:
			text = R.string.pppp_status_connect_failed;
			break;
		case 4:
			text = R.string.pppp_status_disconnect;
			break;
		case 5:
			text = R.string.pppp_status_invalid_id;
			break;
		case 6:
			text = R.string.pppp_status_not_on_line;
			break;
		case 7:
			text = R.string.pppp_status_connect_timeout;
			break;
		case 8:
			text = R.string.pppp_status_password_error;
			break;
		default:
			text = R.string.pppp_status_unknown;
			break;
		}
		return text;
	}

    public static boolean isConnected(String uid) {
    	boolean connected = false;
    	if(!TextUtils.isEmpty(uid)) {
    		PPPManager manager = shareInstance();
    		PPPChannel channel = manager.getPPPChannel(uid,false);
    		// Status 2 is the state that getStatusText labels online.
    		connected = channel != null && channel.getPPPStatus() == 2;
    	}
    	return connected;

    }

	/**
	 * Groups statuses 3, 5, 6, 7 and 8; statuses 0 to 2 and 4 are not counted.
	 */
	public static boolean isInvalidId(int pppStatus) {
		return pppStatus == 5	// 无效ID
				|| pppStatus == 3	// 连接失败
				|| pppStatus == 6	//  不在线
				|| pppStatus == 7	// 连接超时
				|| pppStatus == 8;	// 密码错误
	}

	/**
	 * Creates the instance on first use and installs the native handler only when the CPU ABI name
	 * starts with arm; on other devices the handler stays null.
	 */
	public static PPPManager shareInstance() {
		if(sInstance == null) {
			sInstance = new PPPManager();

			// 初始化
			String abi = Build.CPU_ABI;
			if(abi.startsWith("arm")) {
                PPPInterface.sPPPHandler = new NativeFilter.PPPWrapper();
			}
		}
		return sInstance;
	}

	public void addListener(OnMessageListener listener) {
		// Null and already registered listeners are ignored, so each listener is notified once per
		// event.
		if(listener != null && mListeners.indexOf(listener) < 0) {
			mListeners.add(listener);
		}
	}

	private int checkOnline(String uid) {
		PPPInterface handler = getPPPHandler();
		int ret = -1;
		if(handler != null) {
			// Returns -1 without a handler, otherwise the connect result.
			ret = handler.connect(uid, 0x7F);
			log.w("checkOnline:" + uid + ", ret=" + ret);
		}
		return ret;
	}

	public int decodeYV12(byte[] rgb, byte[] yuv, int width, int height) {
		PPPInterface handler = getPPPHandler();
		return handler == null ? -1 : handler.decodeYV12(rgb, yuv, width, height);
	}

	public synchronized String getCameraId(int session) {
		String uid = null;
		// Searches a snapshot of the cache, so the scan leaves LRU order unchanged. Returns the
		// uid of the first channel with this session handle, or null if none matches.
		for(PPPChannel channel : mChannels.snapshot().values()) {
			if(channel.getSessionHandle() == session) {
				uid = channel.getCameraId();
				break;
			}
		}

		return uid;
	}

	/**
	 * 获取会话
	 * @param uid
	 * @param create
	 * true: 创建不存在会话
	 * false: 仅仅获取会话
	 * @return
	 */
    public PPPChannel getPPPChannel(String uid, boolean create) {
    	PPPChannel channel = null;
    	if(TextUtils.isEmpty(uid)) {
    		log.i("getPPPChannel: invalid channel: " + uid);
    	} else {
    		// With create set, an existing channel is put again under the same key; entryRemoved
    		// sees the same object and leaves it running.
    		channel = mChannels.get(uid);
    		if(channel == null) {
    			if(create) {
    	    		channel = new PPPChannel();
        			channel.setCameraId(uid);
    	    		// A put into a full cache evicts the least recently used channel, and
    	    		// entryRemoved stops it.
    	    		mChannels.put(uid, channel);
    			}

    		} else if(create) {
    			// 更新会话所在缓存位置
    			mChannels.put(uid, channel);
    		}
    	}
    	return channel;
    }

    public PPPInterface getPPPHandler() {
     	return PPPInterface.getPPPHandler();
    }

	/**
	 * Returns 0 for a missing bundle, a missing result or the text ok; any other value is
	 * converted by NumberUtils.parseInt.
	 */
	private int getResponseResult(Bundle res) {
		int result = 0;
		if(res != null) {
			Object responseResult = res.get("result");
			if(responseResult != null &&
					!"ok".equals(responseResult)) {
				result = NumberUtils.parseInt(responseResult);
			}
		}
		return result;
	}

	public void init() {
		// 初始化
		PPPInterface handler = getPPPHandler();
		if(handler != null) {
			// Passes a fixed initialization string to the native layer; without a handler nothing
			// is sent.
			handler.init("BBGIACBPKEIADLJGAHGKFIBFHOJFCLNCDFFNEDHDFFJKOHKIHDFJCALLHMLAMPKEFCMFLFDBLKMHEGDNJHIMIFEOJM");
		}
	}

	public boolean isOnline(String uid) {
		boolean online = false;
		if(!TextUtils.isEmpty(uid)) {
			PPPState state = mPPPStates.get(uid);
			if(state == null) {
				state = new PPPState();
				state.uid = uid;
				state.status = -1;
				mPPPStates.put(uid, state);
			}
			long now = System.currentTimeMillis();
			long since = now - state.updated;
			// A check within the last minute, in either direction of the clock, returns the cached
			// answer, true only for status 0. Otherwise updated is set to now before the check
			// runs, so calls in the next minute reuse the old status instead of queuing more
			// checks. A new uid has updated 0 and status -1, so its first call returns false and
			// queues a check.
			if(Math.abs(since) < 60 * 1000) {
				online = state.status == 0;
			} else {
				state.updated = now;

				synchronized(mPPPStateList) {
					mPPPStateList.addLast(state);
				}
				BaseAsyncTask task = new BaseAsyncTask() {
					@Override
					protected JSONObject doInBackground(Void... params) {
						PPPState state = null;
						// Each task takes one state from the end of the list, so the most recently
						// queued uid is checked first. Each addLast is paired with exactly one
						// task.
						synchronized(mPPPStateList) {
							if(!mPPPStateList.isEmpty()) {
								state = mPPPStateList.removeLast();
							}
						}
						if(state != null) {
							long now = System.currentTimeMillis();
							state.status = checkOnline(state.uid);
							state.updated = now;
						}

						return null;
					}
				};
				task.execute();
			}
		}
		return online;
	}

	@Override
	public void notifyMessage(String uid, int message, int result) {
		onPPPResponse(uid, message, result, null);
	}

	@Override
	public void notifyResponse(String uid, int command, Bundle response) {
		// Example: a result of ok reaches the listeners as 0.
		int result = getResponseResult(response);
		onPPPResponse(uid, command, result, response);
	}

	@Override
	public void notifySnapshot(String uid, byte[] data, int length) {
		Bundle response = new Bundle();
		response.putByteArray("imageData", data);
		response.putInt("imageSize", length);
		// Snapshots are reported as command CGI_IESET_SNAPSHOT, with the image length in the result slot.
		onPPPResponse(uid, PPPChannel.CgiCommand.CGI_IESET_SNAPSHOT,
				length, response);
	}

	@Override
	public void notifyVideoStream(String uid, MMediaBuffer buffer) {
		// Video is dropped when no media listener is set.
		if(mMediaListener != null) {
			mMediaListener.onVideoStream(uid, buffer);
		}
	}

	public void onPPPResponse(String uid, int command, int result, Bundle res) {
		// 分发消息
		ListIterator<OnMessageListener> iter = mListeners.listIterator();
		while(iter.hasNext()) {
			OnMessageListener listener = iter.next();
			listener.onMessageNotify(uid, command, result, res);
		}
	}

	public void release() {
		// evictAll makes entryRemoved stop every cached channel before the native layer is
		// deinitialized.
		mChannels.evictAll();
		PPPInterface handler = getPPPHandler();
		if(handler != null) {
			handler.deinitial();
		}
	}

	public void removeListener(OnMessageListener listener) {
		mListeners.remove(listener);
	}

	public void sendTalkData(String cameraId, byte[] data,
			int length) {
	}

	/**
	 * 设置会话缓存数量
	 * 1：若整数参数大于默认缓存数量，则扩大缓存；
	 * 2：否则不改变缓存；
	 * @param value
	 */
    public void setChannelLimitSize(int value) {
        // Values of 30 or less are ignored, and a larger value becomes the exact new capacity. So
        // 50 followed by 40 shrinks the cache to 40 and stops the least recently used channels
        // beyond that.
        if(value > MAX_CACHE_CHANNEL_COUNT) {
            mChannels.resize(value);
        }
    }

    public void setMediaListener(OnMediaListener l) {
    	mMediaListener = l;
    }

	/**
	 * Returns -1 for an empty uid or server list. Otherwise it creates or refreshes the cached
	 * channel, makes this manager its listener, sets its URI, starts it and returns 0.
	 */
	public int startChannel(String uid, String servers) {
		int ret = -1;
		if(TextUtils.isEmpty(uid)) {
			log.i("startChannel: invalid uid: " + uid);
		} else if(TextUtils.isEmpty(servers)){
			log.i("startChannel: invalid uri: " + servers);
		} else {
			PPPChannel channel = getPPPChannel(uid, true);
			channel.setListener(this);
			channel.setCameraId(uid);
			channel.setURI(servers);
			channel.startChannel();
			ret = 0;
		}
		return ret;
	}

	public int startLiveStreaming(String cameraId, int streamType) {
		PPPChannel channel = getPPPChannel(cameraId,false);
		// Returns 0 when no channel is cached for the id.
		return channel == null ? 0 : channel.startLiveStreaming(streamType);
	}

	public void startSpeaking(String cameraId, boolean enabled) {
	}

	public void startTalking(String cameraId, boolean enabled) {
	}

	public void stopAllChannels() {
		// Unlike stopChannel, this also empties the cache, so later lookups without create return
		// null.
		mChannels.evictAll();
	}

	public void stopChannel(String cameraId) {
		PPPChannel channel = getPPPChannel(cameraId,false);
		if(channel != null) {
			// The channel stays cached, and startChannel reuses it for the same uid.
			channel.stopChannel();
		}
	}

    public int stopLiveStreaming(String cameraId) {
    	PPPChannel channel = getPPPChannel(cameraId,false);
    	return channel == null ? 0 : channel.stopLiveStreaming();
    }

    /**
     * 会话缓存
     */
    public class ChannelCache extends LruCache<String, PPPChannel> {

		public ChannelCache(int limit) {
			super(limit);
		}

		@Override
		protected void entryRemoved(boolean evicted, String key,
				PPPChannel oldValue, PPPChannel newValue) {
			// LruCache calls this on eviction, remove, evictAll and when put replaces a key; the
			// old channel is stopped in every case but a put of the same channel, which only
			// refreshes its cache position.
			if(oldValue != null && oldValue != newValue) {
				oldValue.stopChannel();
			}
		}
    }
    /**
     * 消息监听
     */
    public interface OnMessageListener {
    	/**
    	 * res is null for plain messages; for snapshots it holds imageData and imageSize, and
    	 * result carries the image length.
    	 */
    	void onMessageNotify(String cameraId, int message, int result, Bundle res);
    }

    public interface OnMediaListener {
    	void onVideoStream(String cameraId, MMediaBuffer buffer);
    }

}
