/*
 * Writes incoming H.264 video buffers to MP4 clips on external storage, one clip at a time. Frames
 * come in through onVideoStream, which opens a muxer on the first frame after recording is
 * enabled, writes each buffer, and closes the clip once it runs past eight seconds. setRecord
 * switches recording on or off and sets the callback that receives each clip's start and end
 * filenames. The muxer, the start time and the filename are shared between these methods and are
 * reset on each new clip.
 */
package vstc2.nativecaller;

import android.os.Environment;

import java.io.File;

import object.chinav.client.utils.LogUtil;

import org.garritia.media.MMediaBuffer;
import org.garritia.media.MMediaFormat;
import org.garritia.media.MMediaMuxer;

public class MediaRecorder {
	protected LogUtil log = LogUtil.getLog(getClass());

	private String mCameraId;

	private boolean mIsRecording;

	private MMediaMuxer mMediaMuxer;

	private PPPChannel.RecordCallback mRecordCallback;

	private String mRecordFilename;

	private long mRecordStartTime;

	/**
	 * The clock starts at the first call after startRecording resets the start time to 0, not when
	 * the file opens; a start time of 0 means no clip has been timed yet.
	 */
	public long getRecordingDuration() {
		long now = System.currentTimeMillis();
		if (mRecordStartTime <= 0) {
			mRecordStartTime = now;
		}
		return Math.abs(now - mRecordStartTime);
	}

	public boolean isRecording() {
		return mIsRecording;
	}

	public void onVideoStream(String uid, MMediaBuffer mediaBuffer) {
		if (mIsRecording) {
			// 启动录像
			if (mMediaMuxer == null) {
				startRecording();
			}

			// 写入视频数据
			if (mMediaMuxer != null) {
				// write record
				try {
					// A failed write closes the clip but leaves recording enabled, so the next
					// frame opens a new file.
					mMediaMuxer.writeVideoData(mediaBuffer);
				} catch (Exception e) {
					log.e(e.getMessage(), e);
					stopRecording();
				}

				// With a start time of 10000 and a current time of 18001, the duration is 8001, so
				// the clip is closed and recording is switched off.
				if (getRecordingDuration() > 1000 * 8) {
					stopRecording();
					mIsRecording = false;
				}
			}
		}
	}

	public void setCameraId(String cameraId) {
		mCameraId = cameraId;
	}

	public void setRecord(boolean enabled, PPPChannel.RecordCallback recordCallback) {
		mIsRecording = enabled;
		// Switching off closes an open clip; its end goes to the callback that started it.
		if (!enabled) {
			stopRecording();
		}
		mRecordCallback = recordCallback;
	}

	public void startRecording() {
		File storage = Environment.getExternalStorageDirectory();
		File path = new File(storage, "/chinav/Videos");
		if (!path.exists()) {
			path.mkdirs();
		}

		// With camera id "abc" at time 1700, the name is "abc_1700.mp4"; a null id gives the
		// prefix "null".
		String filename = mCameraId + "_" + System.currentTimeMillis() + ".mp4";
		File file = new File(path, filename);
		log.d("save video:" + file.getAbsolutePath());
		file.delete();

		mRecordFilename = file.getAbsolutePath();
		mRecordStartTime = 0;

		try {
			int videoCodecId = MMediaFormat.CODEC_H264;
			int videoWidth = 640;
			int videoHeight = 360;
			MMediaFormat videoFormat = MMediaFormat.newVideoFormat(videoCodecId, videoWidth, videoHeight);

			// On failure the muxer is cleared, so onVideoStream tries to open a new file on the
			// next frame.
			mMediaMuxer = MMediaMuxer.openFile(file.getAbsolutePath(), 0);
			mMediaMuxer.setVideoFormat(videoFormat);
			mMediaMuxer.start();

			// 回调
			if (mRecordCallback != null) {
				mRecordCallback.onStartRecording(mRecordFilename);
			}
		} catch (Exception e) {
			log.e(e.getMessage(), e);
			if (mMediaMuxer != null) {
				mMediaMuxer.stop();
			}
			mMediaMuxer = null;
		}
	}

	public void stopRecording() {
		if (mMediaMuxer != null) {
			// Clearing the muxer here means a second call does nothing, so the end callback fires
			// once per clip.
			mMediaMuxer.stop();
			mMediaMuxer = null;

			// 回调
			if (mRecordCallback != null) {
				mRecordCallback.onEndRecording(mRecordFilename);
			}
		}
	}
}
