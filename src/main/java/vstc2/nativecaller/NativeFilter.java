/*
 * Loads the native ffmpeg, P2P and camera libraries once when the class loads, and exposes their
 * functions as static native methods. PPPWrapper adapts these statics to the PPPInterface
 * contract. Its decoder calls are serialized on a lock held by each wrapper instance, while its
 * connection, read and write calls pass through without locking. If a library fails to load, the
 * error is logged instead of thrown, so the class still loads but its native calls fail when made.
 */
package vstc2.nativecaller;

import object.chinav.client.utils.LogUtil;

public class NativeFilter {
	protected static LogUtil log = LogUtil.getLog(NativeFilter.class);

	static {
		try {
			// 加载native库
			System.loadLibrary("ffmpeg");
			System.loadLibrary("PPPP_API");
			System.loadLibrary("chinav");
		} catch (Throwable e) {
			log.e(e.getMessage(), e);
		}
	}

	public static class PPPWrapper extends PPPInterface {
		/**
		 * The lock belongs to each instance, so two wrapper instances do not serialize decoder
		 * calls against each other.
		 */
		private Object mCodecLock = new Object();

		@Override
		public void avcDecode(byte[] buffer, int size, int[] params) {
			synchronized (mCodecLock) {
				// The native result is dropped, because the interface method returns void; the
				// same happens in the other avc calls.
				NativeFilter.avcDecode(buffer, size, params);
			}
		}

		@Override
		public void avcGetFrame(byte[] buffer, int flags) {
			synchronized (mCodecLock) {
				NativeFilter.avcGetFrame(buffer, flags);
			}
		}

		@Override
		public void avcInit() {
			synchronized (mCodecLock) {
				NativeFilter.avcInit();
			}
		}

		@Override
		public void avcRelease() {
			synchronized (mCodecLock) {
				NativeFilter.avcRelease();
			}
		}

		@Override
		public void close(int handle) {
			// The native close status is not returned to the caller.
			NativeFilter.close(handle);
		}

		@Override
		public int connect(String cameraId, int localPort) {
			// Returns the native session handle; PPPChannel treats a negative value as an error
			// code and maps it to a status.
			return NativeFilter.connect(cameraId, localPort);
		}

		@Override
		public int decodeYV12(byte[] argb, byte[] yv12, int width, int height) {
			return NativeFilter.decodeYV12(argb, yv12, width, height);
		}

		@Override
		public void deinitial() {
			NativeFilter.deinitial();
		}

		@Override
		public void init(String name) {
			NativeFilter.init(name);
		}

		@Override
		public int read(int handle, int channel, byte[] data, int offset, int size, int timeLimit) {
			// Returns the number of bytes read, or a negative native error; timeLimit is passed
			// through unchanged.
			return NativeFilter.read(handle, channel, data, offset, size, timeLimit);
		}

		@Override
		public int write(int handle, int channel, byte[] data, int size) {
			return NativeFilter.write(handle, channel, data, size);
		}
	}

	/**
	 * 解码
	 */
	static native int avcDecode(byte[] buffer, int size, int[] params);

	/**
	 * 取帧
	 */
	static native int avcGetFrame(byte[] buffer, int flags);

	/**
	 * 初始化
	 */
	static native int avcInit();

	/**
	 * 反初始化
	 */
	static native int avcRelease();

	/**
	 * 关闭
	 */
	static native int close(int handle);

	/**
	 * 连接，返回P2P会话的句柄
	 */
	static native int connect(String cameraId, int localPort);

	/**
	 * YV12转换
	 */
	static native int decodeYV12(byte[] argb, byte[] yv12, int width, int height);

	/**
	 * 反初始化
	 */
	static native int deinitial();

	/**
	 * 版本号
	 */
	private static native int getVersion();

	/**
	 * 初始化
	 */
	static native int init(String name);

	/**
	 * 读
	 */
	static native int read(int handle, int channel, byte[] data, int offset, int size, int timeLimit);

	/**
	 * 写
	 */
	static native int write(int handle, int channel, byte[] data, int size);
}
