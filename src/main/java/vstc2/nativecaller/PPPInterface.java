/*
 * Declares the native entry points for P2P sessions and video decoding. PPPManager reaches them
 * only through the static handler.
 */
package vstc2.nativecaller;

public abstract class PPPInterface {

	/**
	 * Assigned by PPPManager.shareInstance on ARM devices and otherwise left null; PPPManager
	 * checks for null before each use.
	 */
	public static PPPInterface sPPPHandler;

	public static PPPInterface getPPPHandler() {
		return sPPPHandler;
	}

	public abstract void avcDecode(byte[] input, int size, int[] attr);

	public abstract void avcGetFrame(byte[] buffer, int format);

	public abstract void avcInit();

	public abstract void avcRelease();

	// PPPP 方法
	public abstract int connect(String uid, int timeout);

	public abstract int decodeYV12(byte[] rgb, byte[] yuv, int width, int height);

	public abstract void deinitial();

	public abstract void close(int session);

	public abstract void init(String initString);

	public abstract int read(int handle, int channel
			, byte[] data, int offset, int size, int timeLimit /*ms*/);

	public abstract int write(int handle, int channel, byte[] data, int size);

}
