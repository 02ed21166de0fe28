package object.chinav.client.media;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;
import android.view.SurfaceView;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import object.chinav.client.utils.LogUtil;

import org.garritia.media.MMediaBuffer;
import org.garritia.media.MMediaQueue;
import org.garritia.media.MMediaSample;
import org.garritia.media.avc.Mp4VideoUtils;
import org.garritia.media.mp4.Mp4MediaFactory;

/**
 * Decodes H.264 on its own Looper thread. writeSampleData queues buffers and posts
 * MSG_NOTIFY_STREAM. The codec is created once a sync point yields both SPS and PPS.
 */
@SuppressLint("NewApi")
public class MediaHardwareDecoder implements Runnable, MediaDecoder {

	protected LogUtil log = LogUtil.getLog(getClass());

	public static final int MSG_NOTIFY_STOP = 0x0002;

	public static final int MSG_NOTIFY_STREAM = 0x0003;

	private Looper mLooper;

	/** Set by close(), so a looper that the decoder thread makes after it quits at once. */
	private boolean mIsClosed;

	/**
	 * MediaCodec dequeue timeouts are in microseconds: 200 * 1000 = 200,000 µs, that is 200 ms.
	 */
	private long mDecodeTimeout = 200 * 1000;

	private Lock mLock = new ReentrantLock();
	private MMediaQueue mMediaQueue = new MMediaQueue();
	private Thread mThread;
	private Surface mSurface;

	private MediaCodec mVideoDecoder;
	// codec input buffers
	private ByteBuffer[] mVideoInputBuffers;
	private MediaCodec.BufferInfo mVideoBufferInfo = new MediaCodec.BufferInfo();
	// video config
	private int mVideoHeight = 0;

	private String mVideoMimeType = "video/avc";

	private int mVideoWidth = 0;
	private long mLastFrameTime;

	public static class MediaDecodeHandler extends Handler {

		private MediaHardwareDecoder mediaDecoder;

		@Override
		public void handleMessage(Message msg) {
			if (mediaDecoder != null) {
				mediaDecoder.handleMessage(msg);
			}
		}

		public void setMediaDecoder(MediaHardwareDecoder decoder) {
			mediaDecoder = decoder;
		}
	}

	private MediaDecodeHandler mMediaHandler;

	public static final int H264_NAL_TYPE_PIC_PARAM = 8;

	public static final int H264_NAL_TYPE_SEQ_PARAM = 7;

	private ByteBuffer mAvcSeqBuffer; // codec csd-0 buffer

	private ByteBuffer mAvcPpsBuffer; // codec csd-1 buffer

	/**
	 * Copies the bytes from the original's position to its limit. The original's position ends at
	 * its limit.
	 */
	public static ByteBuffer cloneBuffer(ByteBuffer original) {
		ByteBuffer clone = ByteBuffer.allocate(original.limit());
		clone.put(original);
		clone.flip();
		return clone;
	}

	/**
	 * Advances the position and does not restore it. Callers have already consumed a leading 0x00,
	 * so 00 01 gives 3 and 00 00 01 gives 4. Anything else, or 4 or fewer bytes remaining, gives
	 * 0.
	 */
	public static int getNaluStartLength(ByteBuffer dataBuffer) {
		int startCodeLength = 0;
		// check start length(min length = 4)
		if (dataBuffer.remaining() > 4) {
			if (dataBuffer.get() == 0x00) {
				byte b1 = dataBuffer.get();
				if (b1 == 0x01) {
					startCodeLength = 3;
				} else if (b1 == 0x00) {
					byte b2 = dataBuffer.get();
					if (b2 == 0x01) {
						startCodeLength = 4;
					}
				}
			}
		}
		return startCodeLength;
	}

	/**
	 * Skips up to five leading 0x00/0x01 bytes. The next byte's low 5 bits are the type, e.g. 0x67
	 * gives 7 and 0x68 gives 8. Returns 0 if none is found. The position is restored, but any
	 * earlier mark is replaced.
	 */
	public static int getNaluType(ByteBuffer dataBuffer) {
		int nalType = 0;
		dataBuffer.mark();
		int i = 0;
		while ((i++) < 5 && dataBuffer.hasRemaining()) {
			int data = dataBuffer.get() & 0xFF;
			if (data != 0x00 && data != 0x01) {
				nalType = data & 0x1F;
				break;
			}
		}
		dataBuffer.reset();
		return nalType;
	}

	/**
	 * Only quits the looper. run() then releases the codec on the decoder thread.
	 */
	@Override
	public void close() {
		try {
			mLock.lock();
			mIsClosed = true;
			if (mLooper != null) {
				mLooper.quit();
			}
		} finally {
			mLock.unlock();
		}
	}

	/**
	 * Returns 1 if the sample was queued, or 0 if there is no codec or no input buffer within the
	 * timeout. At most one output frame is released per call, so output can lag input.
	 */
	private int drawVideoSample(MMediaSample mediaSample) {
		ByteBuffer dataBuffer = mediaSample.getData();
		if (mediaSample.isSyncPoint()) {
			onSyncPoint(mediaSample);
		}
		// starting decoding
		int handled = 0;
		try {
			mLock.lock();
			if (mVideoDecoder == null) {
				return handled;
			}
			int inIndex = mVideoDecoder.dequeueInputBuffer(mDecodeTimeout);
			if (inIndex >= 0) {
				ByteBuffer buffer = mVideoInputBuffers[inIndex];
				// clear buffer for new data
				int sampleSize = dataBuffer.limit();
				buffer.clear();
				buffer.put(dataBuffer);
				buffer.flip();
				mVideoDecoder.queueInputBuffer(inIndex, 0, sampleSize, 0, 0);
				handled = 1;
			}
			int outIndex = mVideoDecoder.dequeueOutputBuffer(mVideoBufferInfo, mDecodeTimeout);
			if (outIndex >= 0) {
				mVideoDecoder.releaseOutputBuffer(outIndex, true);
			} else {
				// Negative indices are MediaCodec info codes and are only logged.
				onDecodingError(outIndex);
			}
		} catch (Exception e) {
			// Any codec exception tears the decoder down, and the next sync point must rebuild it.
			log.e(e.getMessage());
			onStopDecoding();
		} finally {
			mLock.unlock();
		}
		return handled;
	}

	public Bitmap getCurrentImage() {
		return null;
	}

	@Override
	public long getCurrentTime() {
		return mLastFrameTime;
	}

	@Override
	public int getVideoHeight() {
		return mVideoHeight;
	}

	@Override
	public int getVideoWidth() {
		return mVideoWidth;
	}

	private void handleMessage(Message msg) {
		switch (msg.what) {
		case MSG_NOTIFY_STOP: {
			onStopDecoding();
			break;
		}
		case MSG_NOTIFY_STREAM: {
			onDecodeNextStream();
			break;
		}
		}
	}

	@Override
	public boolean isDecoding() {
		return mVideoDecoder != null;
	}

	/**
	 * Drains the whole queue, so extra MSG_NOTIFY_STREAM messages usually find it empty.
	 */
	private void onDecodeNextStream() {
		while (true) {
			MMediaSample mediaSample = mMediaQueue.popMediaSample();
			if (mediaSample != null) {
				drawVideoSample(mediaSample);
			} else {
				break;// no stream to decode
			}
		}
	}

	private void onDecodingError(int errno) {
		switch (errno) {
		case MediaCodec.INFO_TRY_AGAIN_LATER:
			log.d("dequeueOutputBuffer timed out!");
			break;
		case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
			log.e("New format: " + mVideoDecoder.getOutputFormat());
			break;
		case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
			log.e("onDecodingError: The output buffers have changed");
			break;
		}
	}

	/**
	 * Returns false if already started, if either parameter set is missing or if the codec fails
	 * to start. Width and height stay 0 if the SPS could not be parsed.
	 */
	private boolean onStartDecoding() {
		log.d("startDecoding");
		try {
			mLock.lock();
			if (mVideoInputBuffers != null) {
				log.w("startDecoding: videoInputBuffers already created!");
				return false;
			}
			if (mVideoDecoder != null) {
				log.w("startDecoding: videoDecoder already created!");
				return false;
			}
			if (mAvcSeqBuffer == null || mAvcPpsBuffer == null) {
				log.w("startDecoding: invalid csd0 or csd1!");
				return false;
			}
			MediaFormat mediaFormat = MediaFormat.createVideoFormat(mVideoMimeType, getVideoWidth(), getVideoHeight());
			// startup mediaFormat
			mediaFormat.setByteBuffer("csd-0", mAvcSeqBuffer);
			mediaFormat.setByteBuffer("csd-1", mAvcPpsBuffer);
			log.i("" + mediaFormat);
			// get media codec
			mVideoDecoder = MediaCodec.createDecoderByType(mVideoMimeType);
			// notify Surface for decoding data
			mVideoDecoder.configure(mediaFormat, mSurface, null, 0);
			// start device
			mVideoDecoder.start();
			// get buffers
			mVideoInputBuffers = mVideoDecoder.getInputBuffers();
		} catch (Throwable e) {
			// A codec that fails to start is torn down, and the next sync point tries again.
			log.e(e.getMessage());
			onStopDecoding();
			return false;
		} finally {
			mLock.unlock();
		}
		return true;
	}

	private void onStopDecoding() {
		log.d("stopDecoding");
		try {
			mLock.lock();
			if (mVideoDecoder != null) {
				mVideoDecoder.stop();
				mVideoDecoder.release();
				mVideoDecoder = null;
				log.i("stopDecoding");
			}
			// Clearing these makes the next sync point extract parameters again and restart the
			// codec.
			mAvcSeqBuffer = null; // codec csd-0 buffer
			mAvcPpsBuffer = null; // codec csd-1 buffer
			mVideoInputBuffers = null;
			mMediaQueue.clear();
		} finally {
			mLock.unlock();
		}
	}

	/**
	 * Scans an array-backed Annex B buffer. The bytes from one start code to the next are kept as
	 * SPS or PPS, according to the NAL type seen after the first. Stops once both are set. The
	 * position is restored at the end.
	 */
	private void onSyncPoint(ByteBuffer dataBuffer) {
		int sps_pps_offset = dataBuffer.position();
		byte[] array = dataBuffer.array();
		int nalStartLength;
		int nalType = 0;
		int dataOffset;
		int index = 0;
		dataBuffer.mark();
		while (dataBuffer.hasRemaining()) {
			byte data = dataBuffer.get();
			int byteData = data & 0xFF;// convert to unsigned byte
			if ((index++) < 100) {
				log.w("" + String.format("%02X", byteData));
			}
			if (byteData != 0x00) {
				continue;
			}
			dataOffset = dataBuffer.position() - 1;
			// check start length(min length = 3) and type
			nalStartLength = getNaluStartLength(dataBuffer);
			if (nalStartLength > 0) {
				// if have another data, put it to buffer
				if (dataOffset > sps_pps_offset) {
					ByteBuffer avcBuf = ByteBuffer.wrap(array, sps_pps_offset, dataOffset - sps_pps_offset);
					if (nalType == H264_NAL_TYPE_SEQ_PARAM) {
						mAvcSeqBuffer = cloneBuffer(avcBuf);
					} else if (nalType == H264_NAL_TYPE_PIC_PARAM) {
						mAvcPpsBuffer = cloneBuffer(avcBuf);
					}
					if (mAvcSeqBuffer != null && mAvcPpsBuffer != null) {
						break;
					}
				}
				// get current nal_type: if is sps, start search
				data = dataBuffer.get();
				byteData = data & 0xFF;// convert to unsigned byte
				nalType = byteData & 0x1F;
				log.i("nalType:" + nalType + "/" + (dataOffset - sps_pps_offset));
				// the next unit starts at this start code
				sps_pps_offset = dataOffset;
			}
		}
		dataBuffer.reset();
	}

	/**
	 * Does nothing once an SPS is held. Buffers over 1024 bytes are scanned for embedded parameter
	 * sets. Otherwise only each buffer's first NAL type is used.
	 */
	private void onSyncPoint(MMediaSample mediaSample) {
		if (mAvcSeqBuffer != null) {
			return;
		}
		log.d("onSyncPoint");
		// check get all set buffer
		for (int i = 0; i < mediaSample.getBufferCount(); i++) {
			MMediaBuffer mediaBuffer = mediaSample.getBuffer(i);
			ByteBuffer buffer = mediaBuffer.getData();
			// find start H264_NAL_TYPE_SEQ_PARAM
			int nalType = getNaluType(buffer);
			log.i("nalType:" + nalType);
			// check H264 start data type
			if (mediaBuffer.getSize() > 1024) {
				onSyncPoint(buffer);
				// check sequence and picture parameter
				if (mAvcSeqBuffer != null && mAvcPpsBuffer != null) {
					break;// break if sequence and picture is set
				}
			}
			if (nalType == H264_NAL_TYPE_SEQ_PARAM) {
				mAvcSeqBuffer = cloneBuffer(buffer);
			} else if (nalType == H264_NAL_TYPE_PIC_PARAM) {
				mAvcPpsBuffer = cloneBuffer(buffer);
			}
			// check sequence and picture parameter
			if (mAvcSeqBuffer != null && mAvcPpsBuffer != null) {
				break;
			}
		}
		// if sequence parameter set found...
		if (mAvcSeqBuffer != null) {
			// get frame info...
			byte[] array = mAvcSeqBuffer.array();
			Mp4MediaFactory.MediaFrameInfo frameInfo = Mp4VideoUtils.parseSeqInfo(array);
			if (frameInfo != null) {
				mVideoWidth = frameInfo.videoWidth;
				mVideoHeight = frameInfo.videoHeight;
				log.d(getVideoWidth() + "x" + getVideoHeight());
			}
			// start decoder
			onStartDecoding();
			// sleep 100ms (wait for decoder create!)
			try {
				// Blocks the decoder thread, delaying every queued sample.
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}
	}

	@Override
	public void run() {
		// deploy a looper to process decode message
		Looper.prepare();
		mLock.lock();
		mLooper = Looper.myLooper();
		if (mIsClosed) {
			mLooper.quit();
		}
		mLock.unlock();
		mMediaHandler = new MediaDecodeHandler();
		mMediaHandler.setMediaDecoder(this);

		Looper.loop();// runs until the looper quits
		// Runs after the looper quits. Resetting mThread lets start() spawn a new thread.
		onStopDecoding();
		mMediaHandler = null;
		mLooper = null;
		mThread = null;
	}

	@Override
	public void setSurface(Surface surface) {
		mSurface = surface;
	}

	@Override
	public void setSurfaceView(SurfaceView surface) {
	}

	@Override
	public void start() {
		// Creates at most one thread while the current one is alive.
		if (mThread == null) {
			mIsClosed = false;
			mThread = new Thread(this);
			mThread.setName("Vision Player Thread");
			mThread.start();
		}
	}

	@Override
	public void stop() {
		// post stop message for stop decoder
		if (mMediaHandler != null) {
			mMediaHandler.sendEmptyMessage(MSG_NOTIFY_STOP);
		}
	}

	@Override
	public void writeSampleData(MMediaBuffer mediaBuffer) {
		mMediaQueue.addMediaBuffer(mediaBuffer);
		// Records the time of the last buffer written, not the last one decoded.
		mLastFrameTime = mediaBuffer.getSampleTime();
		if (mMediaHandler != null) {
			mMediaHandler.sendEmptyMessage(MSG_NOTIFY_STREAM);
		}
	}

	// rethrows any throwable, checked or not, without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// Returning RuntimeException lets callers write `throw sneakyThrow(e)`, so the compiler
		// sees that control ends there.
		throw (T) thrown;
	}

}
