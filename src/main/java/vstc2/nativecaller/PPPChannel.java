/*
 * Runs one P2P camera session on two worker threads that share the session handle, the running
 * flags and a numeric status. The command thread connects, stores the handle and sends the
 * credential check. It then reads packets with 8-byte headers and turns their "key=value;" bodies
 * into Bundles for the listener. The play thread reads frames with 32-byte headers from the video
 * channel, copies each one into an MMediaBuffer, and passes it to the listener and the
 * MediaRecorder. Status goes -1 (idle), 0 (connecting), 1 (connected), 2 (authenticated), and
 * values above 2 mark failures that end the loop and stop recording. Call setURI or setCameraId
 * first, then startChannel, then startLiveStreaming once a handle exists.
 */
package vstc2.nativecaller;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import object.chinav.client.utils.LogUtil;

import org.garritia.media.MMediaBuffer;
import org.garritia.media.mp4.Mp4QueryString;
import org.garritia.utils.NumberUtils;

@SuppressLint("DefaultLocale")
public class PPPChannel {
	/**
	 * Cgi命令
	 */
	public interface CgiCommand {
		/**
		 * These are matched against the command field of each received header; CGI_IESET_SNAPSHOT
		 * bodies go out as raw bytes, and CGI_CHECK_USER drives authentication.
		 */
		int CGI_CHECK_USER = 24736;
		int CGI_IEFORMATSD = 24616;
		int CGI_IEGET_CAM_PARAMS = 24579;
		int CGI_IEGET_PARAM = 24578;
		int CGI_IEGET_RECORD = 24582;
		int CGI_IEGET_RESTORE_FACTORY = 111;

		int CGI_IEGET_STATUS = 24577;
		int CGI_IEGET_WIFI_SCAN = 24584;
		int CGI_IEREBOOT = 24615;
		int CGI_IESET_SNAPSHOT = 24597;
		int CGI_IESET_USER = 24590;
		int CGI_IESET_WIFI = 24593;
		int CGI_IESET_WIFISCAN = 24618;
		int CGI_CAM_CONTROL = 24594;
		int CGI_DECODER_CONTROL = 24601;
	}

	/**
	 * 回调接口
	 */
	public interface IListener {
		/**
		 * Calls arrive on the command or play thread; notifyMessage carries type 0 with the new
		 * status.
		 */
		void notifyMessage(String cameraId, int type, int msg);

		void notifyResponse(String cameraId, int type, Bundle bundle);

		void notifySnapshot(String cameraId, byte[] data, int size);

		void notifyVideoStream(String cameraId, MMediaBuffer mediaBuffer);
	}

	/**
	 * 录制回调接口
	 */
	public interface RecordCallback {
		/**
		 * The filename is the absolute path of the MP4 file.
		 */
		void onEndRecording(String filename);

		void onStartRecording(String filename);
	}

	/**
	 * 命令包起始码
	 */
	public static final int CMD_START_CODE = 0x0A01;

	/**
	 * Reads 22 bytes of the 32-byte header from the buffer's current position, using the byte
	 * order the caller set on it, and advances the position past them. The frameInfo object is
	 * reused, which is why it is cleared first.
	 */
	public static FrameInfo getFrameInfo(ByteBuffer buffer, FrameInfo frameInfo) {
		// 帧头结构
		frameInfo.clear();
		// 头标志
		frameInfo.startCode = buffer.getInt() & 0xFFFFFFFF;
		// 帧类型（0 = I Frame; 1 = P Frame）
		frameInfo.type = buffer.get() & 0xFF;
		// 设备索引；0,1,2..
		frameInfo.streamId = buffer.get() & 0xFF;
		// 帧的时间戳毫秒部分
		frameInfo.miliTime = buffer.getShort() & 0xFFFF;
		// 帧的时间戳秒部分
		frameInfo.secondTime = buffer.getInt() & 0xFFFFFFFF;
		// 帧序号
		frameInfo.frameNo = buffer.getInt() & 0xFFFFFFFF;
		// 音视频数据长度
		frameInfo.length = buffer.getInt() & 0xFFFFFFFF;
		frameInfo.version = buffer.get() & 0xFF;
		frameInfo.sessionId = buffer.get() & 0xFF;
		return frameInfo;
	}

	/**
	 * 回调接口
	 */
	private IListener mListener;

	/**
	 * Native处理
	 */
	private PPPInterface mPPPHandler;

	/**
	 * 摄像机ID
	 */
	private String mCameraId;

	/**
	 * 句柄
	 */
	private int mSessionHandle;
	/**
	 * Created on first use by getPPPControl and dropped by close().
	 */
	private PPPControl mPPPControl;

	/**
	 * P2P状态
	 */
	private int mPPPStatus = -1;

	/**
	 * p2p模式
	 */
	private int mPPPMode;

	/**
	 * 用户与密码
	 */
	private String mUsername;
	private String mPassword;

	/**
	 * The command thread runs onReadLoop and the play thread runs onPlayLoop; both fields are
	 * cleared by their own thread when it exits.
	 */
	private Thread mCommandThread;
	private Thread mPlayThread;
	/**
	 * These are volatile because stopChannel and onStopChannel clear them from other threads while
	 * the loops poll them.
	 */
	private volatile boolean mIsCommandRunning;
	private volatile boolean mIsPlayRunning;

	/**
	 * Limits onReadTimer to at most once every 3 seconds on the command channel.
	 */
	private long mLastTime;
	private long mLastSnapshotTime;

	private PPPChannelStat mChannelStat = new PPPChannelStat();
	private MediaRecorder mMediaRecorder = new MediaRecorder();

	protected LogUtil log = LogUtil.getLog(getClass());

	public PPPChannel() {
		mPPPHandler = PPPInterface.getPPPHandler();
	}

	/**
	 * Only drops the control object; the threads and the session keep running.
	 */
	public void close() {
		mPPPControl = null;
	}

	public long getAvgBytes() {
		return mChannelStat.getAvgBytes();
	}

	public long getAvgFrames() {
		return mChannelStat.getAvgFrames();
	}

	public String getCameraId() {
		return mCameraId;
	}

	public long getLastSnapshotTime() {
		return mLastSnapshotTime;
	}

	public String getPassword() {
		return mPassword;
	}

	public PPPControl getPPPControl() {
		if (mPPPControl == null) {
			mPPPControl = new PPPControl(this);
		}
		return mPPPControl;
	}

	public int getPPPMode() {
		return mPPPMode;
	}

	public int getPPPStatus() {
		return mPPPStatus;
	}

	public long getRecordingDuration() {
		return mMediaRecorder.getRecordingDuration();
	}

	public int getSessionHandle() {
		return mSessionHandle;
	}

	public long getTotalBytes() {
		return mChannelStat.getTotalBytes();
	}

	public String getUsername() {
		return mUsername;
	}

	public boolean isRecording() {
		return mMediaRecorder.isRecording();
	}

	/**
	 * 发布消息到UI
	 */
	private void notifyResponse(int cmd, Bundle bundle) {
		IListener listener = mListener;
		if (listener != null) {
			listener.notifyResponse(mCameraId, cmd, bundle);
		}
	}

	protected void notifyStatusChange(int status) {
		IListener listener = mListener;
		if (listener != null) {
			listener.notifyMessage(mCameraId, 0, status);
		}
	}

	/**
	 * 开启播放的线程
	 */
	private void onPlayLoop() {
		// The header and the body share one 256 KiB buffer, and each body read overwrites the
		// header at offset 0.
		final int buffSize = 256 * 1024;
		final int headSize = 32;
		byte[] buffer = new byte[buffSize];
		log.d("onPlayLoop: 开始播放...");
		ByteBuffer buff;
		mIsPlayRunning = true;
		int handle;
		int channelId = P2P_VIDEOCHANNEL;
		int ret;
		String cameraId = getCameraId();
		long frameTime;
		FrameInfo frameInfo = new FrameInfo();

		handle = mSessionHandle;
		// The handle is read again at the end of each pass, so when onStopChannel sets it to 0 the
		// loop ends.
		while (mIsPlayRunning && handle > 0) {
			ret = readBytes(channelId, buffer, headSize);
			if (ret < 0) {
				break;
			}

			buff = ByteBuffer.wrap(buffer, 0, headSize);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			getFrameInfo(buff, frameInfo);
			int len = (int) frameInfo.length;
			// Every header is counted in the statistics, including one whose length then ends the
			// loop.
			mChannelStat.stat(len);

			if (len < 0 || len > buffer.length) {
				break;
			} else {
				// 读包体
				ret = readBytes(channelId, buffer, len);
				if (ret < 0) {
					break;
				} else {
					// 帧时间
					frameTime = frameInfo.secondTime * 1000 + frameInfo.miliTime;

					// 解码数据
					onVideoStream(cameraId, buffer, len, frameInfo.type, frameTime);
				}
			}

			// 重新取句柄
			handle = mSessionHandle;
		}

		log.d("onPlayLoop: 结束播放...");
		mIsPlayRunning = false;
	}

	/**
	 * 开启读线程
	 */
	private void onReadLoop() {
		// Connecting happens on this thread, so startChannel returns before the connection is
		// made.
		int handle;
		byte[] buffer;
		int len;
		int ret;
		int cmd;
		int headSize = 8;
		int buffSize = 64 * 1024;
		int channelId = P2P_CMDCHANNEL;

		// 连接
		ret = onStartConnect();
		if (ret < 0) {
			return;
		}

		buffer = new byte[buffSize];
		while (mIsCommandRunning) {
			// 通道状态: 失败,已下线,已掉线
			handle = mSessionHandle;
			if (handle <= 0) {
				log.e("invalid handle");
				break;
			}

			int pppStatus = getPPPStatus();
			// Values above 2 are the failure states set by onStartConnect or processCheckUser, for
			// example 8 after a rejected login.
			if (pppStatus > 2) {
				log.e("invalid state");
				break;
			}

			// 读包头
			ret = readBytes(channelId, buffer, headSize);
			if (ret < 0) {
				break;
			}

			// 包头: 起始码, 命令, 长度, 保留
			ByteBuffer buff = ByteBuffer.wrap(buffer, 0, headSize);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			// The start code and the reserved field are skipped without being checked.
			buff.getShort();
			cmd = buff.getShort() & 0xFFFF;
			len = buff.getShort() & 0xFFFF;
			buff.getShort();

			// Bodies can be up to 64 KiB; a header with length 0 is dispatched with an empty body.
			if (len < 0 || len > buffer.length) {
				break;
			} else if (len == 0) {
				// 回调
				processCommand(cmd, buffer, len);
			} else {
				// 读包体
				ret = readBytes(channelId, buffer, len);
				if (ret < 0) {
					break;
				} else {
					// 回调
					processCommand(cmd, buffer, len);
				}
			}
		}

		log.i("onReadLoop: 退出连接线程: " + getCameraId());
		// Cleanup runs however the loop ended, so the handle is closed and the status returns to
		// -1.
		mIsCommandRunning = false;
		// 清理工作
		onStopChannel();
	}

	/**
	 * 读超时
	 */
	private void onReadTimer() {
	}

	/**
	 * 开启P2P连接
	 */
	private int onStartConnect() {
		int ret;
		int handle;

		// Status 0 tells the listener a connect is in progress; connect blocks this thread.
		setPPPStatus(0);

		ret = -1;
		if (mPPPHandler != null) {
			// 连接
			int localPort = 0;
			handle = mPPPHandler.connect(getCameraId(), localPort);
			if (handle < 0) {
				log.i("连接失败: " + getCameraId() + ";ret=" + handle);
				int status;

				// 错误码转换为连接状态
				switch (handle) {
				case -19: {
					status = 4;
					break;
				}
				case -18:
				case -17:
				case -10:
				case -1: {
					status = 3;
					break;
				}
				case -9:
				case -8:
				case -4: {
					status = 5;
					break;
				}
				case -6: {
					status = 6;
					break;
				}
				case -3: {
					status = 7;
					break;
				}
				default: {
					status = 3;
					break;
				}
				}

				setPPPStatus(status);
			} else {
				log.i("连接成功: " + getCameraId() + ";handle=" + handle);
				// 已经连接上了
				// mIsCommandRunning was set by startChannel. A stopChannel during the connect
				// cleared it, so the read loop then ends at once and closes the handle.
				// The handle must be stored before sendCheckUser, because writeBytes returns -4
				// while mSessionHandle is 0.
				mSessionHandle = handle;
				setPPPStatus(1);
				// 发送用户验证
				sendCheckUser();
				ret = 0;
			}
		}

		return ret;
	}

	/**
	 * 停止频道
	 */
	private synchronized void onStopChannel() {
		int handle = mSessionHandle;
		if (handle > 0) {
			log.w("onStopChannel: " + mCameraId);
			if (mPPPHandler != null) {
				// 先关闭
				mPPPHandler.close(handle);
			}
		}
		// 终止录像
		stopRecording();
		// 停止
		setPPPStatus(-1);
		// 模式
		mPPPMode = 0;
		// 句柄
		mSessionHandle = 0;
		// 标识
		mIsCommandRunning = false;
		mIsPlayRunning = false;
	}

	/**
	 * 处理码流
	 */
	private void onVideoStream(String cameraId, byte[] buffer, int length, int frameType, long frameTime) {
		// Frames of 4 bytes or fewer are dropped. The data is copied into a new buffer because the
		// read buffer is overwritten by the next frame.
		if (length > 4 && length <= buffer.length) {
			ByteBuffer bb;
			ByteBuffer byteBuffer;
			boolean mediaIsKeyFrame = (frameType == 0);

			bb = ByteBuffer.wrap(buffer, 0, length);
			int capacity = bb.limit() - bb.position();
			byteBuffer = ByteBuffer.allocate(capacity);
			byteBuffer.put(bb);
			((Buffer) byteBuffer).flip();
			MMediaBuffer mediaBuffer = new MMediaBuffer();
			mediaBuffer.setData(byteBuffer);
			mediaBuffer.setSampleTime(frameTime);
			mediaBuffer.setSyncPoint(mediaIsKeyFrame);
			mediaBuffer.setEnd(true);
			// 回调监听器
			IListener listener = mListener;
			if (listener != null) {
				listener.notifyVideoStream(cameraId, mediaBuffer);
			}

			// 处理录像
			mMediaRecorder.onVideoStream(cameraId, mediaBuffer);
		}
	}

	/**
	 * 解析返回结果(key=value;...)
	 */
	private Bundle parseResult(String items) {
		// For "var result=0;\r\n", the key "var result" is cut after its first space to give
		// "result", and the value is "0". Quoted values lose their first and last characters, and
		// pairs with no '=' or a leading '=' are skipped.
		String[] pairs = items.split(";");
		Bundle bundle = new Bundle();

		for (String pair : pairs) {
			int pos = pair.indexOf('=');
			if (pos > 0) {
				String key = pair.substring(0, pos).trim();
				String value = pair.substring(pos + 1).trim();

				pos = key.indexOf(' ');
				if (pos > 0) {
					key = key.substring(pos).trim();
				}
				if (value.startsWith("\"")) {
					value = value.substring(1, value.length() - 1);
				}

				bundle.putString(key, value);
			}
		}

		return bundle;
	}

	/**
	 * 处理用户验证结果
	 */
	private void processCheckUser(Bundle bundle) {
		// A missing "result" leaves status at -1, which counts as a failed check.
		int status = -1;
		Object value = bundle != null ? bundle.get("result") : null;
		if (value != null) {
			status = NumberUtils.parseInt(value);
		}
		// 验证用户相应
		if (getPPPStatus() == 1) {
			// 入网验证失败
			if (status != 0) {
				setPPPStatus(8);
			} else {
				setPPPStatus(2);
				// admin账号特殊
				if ("admin".equals(mUsername)) {
					getPPPControl().setAdminPassword(mPassword);
					getPPPControl().setAdmin(true);
				}
			}
		} else if (getPPPStatus() == 2) {
			if (mPPPControl != null) {
				mPPPControl.processCheckUser(status);
			}
		}
	}

	/**
	 * 处理命令
	 */
	private void processCommand(int cmd, byte[] body, int len) {
		// The snapshot body is the shared read buffer, so a listener that keeps the data must copy
		// it before returning.
		if (cmd == CgiCommand.CGI_IESET_SNAPSHOT) {
			IListener listener = mListener;
			if (listener != null) {
				listener.notifySnapshot(getCameraId(), body, len);
			}
		} else {
			// 转为字符串
			String result = new String(body, 0, len);
			Bundle bundle = parseResult(result);

			// 用户验证
			if (cmd == CgiCommand.CGI_CHECK_USER) {
				processCheckUser(bundle);
			}

			// 发布
			notifyResponse(cmd, bundle);
		}
	}

	/**
	 * Returns 0 after filling exactly length bytes, or a negative code. Reads are made in chunks
	 * of at most 32 KiB with a 100 ms limit each. For 70000 bytes that is at most 32768, 32768 and
	 * 4464 per call, and short reads repeat until the total is reached.
	 */
	private int readBytes(int nIdx, byte[] buffer, int length) {
		int nSize;
		int nReadSize;
		int offset;
		int handle;
		int handleReadTime;

		handle = mSessionHandle;
		if (handle <= 0) {
			return -1;
		}

		if (mPPPHandler == null) {
			return -2;
		}

		// 每次读长度
		nSize = length;
		offset = 0;

		// 循环获取
		while (nSize > 0) {
			// Both channels stop reading when the command flag is cleared, including the video
			// channel used by onPlayLoop.
			if (!mIsCommandRunning) {
				return -1;
			}

			// 读超时处理
			if (nIdx == 0) {
				long nowTime = System.currentTimeMillis();
				if (Math.abs(nowTime - mLastTime) >= 3 * 1000) {
					mLastTime = nowTime;
					onReadTimer();
				}
			}

			// 读取数据
			nReadSize = Math.min(32 * 1024, nSize);
			handleReadTime = 100;
			int ret = mPPPHandler.read(handle, nIdx, buffer, offset, nReadSize, handleReadTime);
			if (ret < 0) {
				return ret;
			}

			// 新的偏移与长度
			offset = offset + ret;
			nSize = nSize - ret;
		}

		return 0;
	}

	public int sendCheckUser() {
		String CHECK_USER = "check_user.cgi?";

		return sendMessage(CHECK_USER);
	}

	public int sendMessage(String msg) {
		return sendMessage(msg, getUsername(), getPassword());
	}

	public int sendMessage(String msg, String username, String password) {
		int ret;
		// Parameters are appended directly, so msg must end in '?' or '&'. For example,
		// "check_user.cgi?" becomes "GET /check_user.cgi?loginuse=...". The credentials are
		// URL-encoded; a null credential is formatted as "null".
		username = Uri.encode(username);
		password = Uri.encode(password);
		// Both parameter pairs carry the same username and password.
		String content = String.format("GET /%sloginuse=%s&loginpas=%s&user=%s&pwd=%s&", msg, username, password,
				username, password);

		byte[] bContent = content.getBytes();

		// 待写内容
		int nSize = bContent.length;
		// The packet is an 8-byte header followed by the text. Text longer than 8184 bytes makes
		// put throw BufferOverflowException, and the length field holds only 16 bits.
		byte[] buffer = new byte[8 * 1024];

		// 组包
		ByteBuffer buff = ByteBuffer.wrap(buffer);
		buff.order(ByteOrder.LITTLE_ENDIAN);
		buff.putShort((short) CMD_START_CODE);
		buff.putShort((short) 0);
		buff.putShort((short) nSize);
		buff.putShort((short) 0);
		buff.put(bContent);
		// nSize now counts the header too; for a 100-byte body it is 108.
		nSize = buff.position();

		// 发送数据
		ret = writeBytes(P2P_CMDCHANNEL, buffer, nSize);
		// 日志中不输出用户名与密码
		log.i(msg + "(len=" + nSize + ";ret=" + ret + ")");
		return ret;
	}

	public void setCameraId(String cameraId) {
		mCameraId = cameraId;
		mMediaRecorder.setCameraId(cameraId);
	}

	public void setLastSnapshotTime(long lastSnapshotTime) {
		mLastSnapshotTime = lastSnapshotTime;
	}

	public void setListener(IListener listener) {
		mListener = listener;
	}

	/**
	 * 设置状态
	 */
	public void setPPPStatus(int pppStatus) {
		// Only a change is published, on the calling thread; any status above 2 also closes an
		// open clip.
		if (pppStatus != mPPPStatus) {
			mPPPStatus = pppStatus;
			// 停止录像
			if (pppStatus > 2) {
				// 停止
				stopRecording();
			}
			// 消息
			notifyStatusChange(pppStatus);
		}
	}

	/**
	 * 解析PPPP协议的URL(pppp://...)
	 */
	public void setPPPURI(String url) {
		// Reads the camera id, username and password from the query keys "uid", "u" and "p".
		try {
			URI uri = new URI(url);
			String query = uri.getQuery();

			Mp4QueryString qs = new Mp4QueryString(query);
			mCameraId = qs.optString("uid");
			mUsername = qs.optString("u");
			mPassword = qs.optString("p");
		} catch (URISyntaxException e) {
			log.w(e.getMessage());
		}
	}

	public void setRecord(boolean enabled, RecordCallback recordCallback) {
		mMediaRecorder.setRecord(enabled, recordCallback);
	}

	/**
	 * 解析PPPP协议的URL
	 */
	public void setURI(String url) {
		log.d("setURI: " + url);
		// A null URL leaves the current settings unchanged.
		if (url != null) {
			if (url.startsWith("pppp://")) {
				setPPPURI(url);
			} else if (url.startsWith("pppp:")) {
				// In the "pppp:" form the rest is Base64. It must decode to "//..." for a query to
				// be found. Other schemes, and text that is not Base64, are ignored.
				try {
					byte[] raw = Base64.decode(url.substring(5), Base64.DEFAULT);
					String s = new String(raw, "UTF-8");
					s = "pppp:" + s;
					setPPPURI(s);
				} catch (UnsupportedEncodingException | IllegalArgumentException e) {
					log.w(e.getMessage());
				}
			}
		}
	}

	/**
	 * 开始频道
	 */
	public synchronized int startChannel() {
		// A second call while the thread is alive does nothing. The flag is set before start so
		// the read loop does not exit at once.
		if (mCommandThread != null && mCommandThread.isAlive()) {
			log.i("startChannel: 已经在运行了: " + mCameraId);
		} else {
			Thread commandThread = new Thread(new Runnable() {

				@Override
				public void run() {
					// 阻塞直到退出
					onReadLoop();

					// 退出后状态变为null
					mCommandThread = null;
				}
			});
			log.i("startChannel: 启动连接线程: " + mCameraId);
			mIsCommandRunning = true;
			mCommandThread = commandThread;
			commandThread.start();
		}
		return 0;
	}

	/**
	 * 开始直播
	 */
	public synchronized int startLiveStreaming(int streamId) {
		// The play thread starts before the request so it is already reading when frames arrive.
		// It exits at once if no handle is set yet. The flag is set again, so a play thread still
		// alive after a stop keeps playing.
		mIsPlayRunning = true;
		startPlayThread();
		String LIVE_START_STREAMING = "livestream.cgi?streamid=%d&substream=%d&";
		// With streamId 1 the request is "livestream.cgi?streamid=10&substream=1&".
		LIVE_START_STREAMING = String.format(LIVE_START_STREAMING, 10, streamId);
		return sendMessage(LIVE_START_STREAMING);
	}

	/**
	 * 开始播放线程
	 */
	private synchronized int startPlayThread() {
		int ret = 0;
		// A new play thread is started only when none is alive, so repeated live requests reuse
		// the running one.
		if (mPlayThread == null || !mPlayThread.isAlive()) {
			Thread t = new Thread(new Runnable() {
				public void run() {
					onPlayLoop();
					// 退出
					mPlayThread = null;
				}
			});
			mPlayThread = t;
			t.start();
		}
		return ret;
	}

	/**
	 * 停止频道
	 */
	public synchronized void stopChannel() {
		// The flags are cleared before cleanup so both loops see the stop when their current read
		// returns.
		mIsCommandRunning = false;
		mIsPlayRunning = false;

		onStopChannel();
	}

	/**
	 * 停止直播
	 */
	public synchronized int stopLiveStreaming() {
		// The play loop ends at its next check; the request with code 16 is still sent on the
		// command channel.
		mIsPlayRunning = false;
		String LIVE_END_STREAMING = "livestream.cgi?streamid=%d&";
		LIVE_END_STREAMING = String.format(LIVE_END_STREAMING, 16);
		return sendMessage(LIVE_END_STREAMING);
	}

	/**
	 * 停止录像
	 */
	private void stopRecording() {
		mMediaRecorder.stopRecording();
	}

	/**
	 * 写数据
	 */
	private int writeBytes(int nIdx, byte[] buffer, int length) {
		// Error codes: -2 bad channel, -3 empty data, -4 no session, -5 no native handler;
		// otherwise the native write result is returned.
		if (nIdx < 0) {
			return -2;
		} else if (buffer == null || length <= 0) {
			return -3;
		} else if (mSessionHandle == 0) {
			return -4;
		} else if (mPPPHandler == null) {
			return -5;
		} else {
			return mPPPHandler.write(mSessionHandle, nIdx, buffer, length);
		}
	}

	/**
	 * 频道类型
	 */
	public static final int P2P_AUDIOCHANNEL = 2;
	/**
	 * Channel numbers are passed to the native read and write; readBytes runs its timer only on
	 * channel 0.
	 */
	public static final int P2P_CMDCHANNEL = 0;

	/**
	 * 文件播放
	 */
	public static final int P2P_PLAYBACK = 4;

	/**
	 * 对讲频道
	 */
	public static final int P2P_TALKCHANNEL = 3;
	/**
	 * 频道类型
	 */
	public static final int P2P_VIDEOCHANNEL = 1;

	/**
	 * 帧头(32bytes)
	 */
	public static class FrameInfo {
		/**
		 * 头标志
		 */
		public long startCode;
		/**
		 * Fields hold unsigned header values widened to long or int by getFrameInfo.
		 */
		public long frameNo;
		public long length; // 音视频数据长度
		public int miliTime; // 帧的时间戳毫秒部分
		public long secondTime; // 帧的时间戳秒部分
		public int sessionId;
		public int streamId; // 设备索引；0,1,2..
		public int type; // 帧类型（0 = I Frame; 1 = P Frame）
		public int version;

		public void clear() {
			startCode = 0;
			type = 0;
			streamId = 0;
			miliTime = 0;
			secondTime = 0;
			frameNo = 0;
			length = 0;
			version = 0;
			sessionId = 0;
		}
	}
}
