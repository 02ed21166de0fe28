/*
 * Satisfies MediaSource with fixed answers: getAvgBytes, getAvgFrames, getRecordingDuration and
 * getTotalBytes return 0, isOnline, isRecording and isStopped return false, and close, setURI and
 * the start and stop calls return at once. setListener only stores the listener.
 */
package object.chinav.client.media;

public class MediaHLSSource implements MediaSource {

	private MediaSourceListener mListener;
	
	@Override
	public void close() {
		
	}

	@Override
	public long getAvgBytes() {
		return 0;
	}

	@Override
	public long getAvgFrames() {
		return 0;
	}

	@Override
	public long getRecordingDuration() {
		return 0;
	}

	@Override
	public long getTotalBytes() {
		return 0;
	}

	@Override
	public boolean isOnline() {
		return false;
	}

	@Override
	public boolean isRecording() {
		return false;
	}

	@Override
	public boolean isStopped() {
		return false;
	}

	@Override
	public void setListener(MediaSourceListener l) {
		mListener = l;
	}

	@Override
	public void setURI(String uri) {
		
	}

	@Override
	public void startChannel() {
		
	}

	@Override
	public void startLive(int requestCode) {
		
	}

	@Override
	public void stopChannel() {
		
	}

	@Override
	public void stopLive() {
		
	}

}
