/*
 * Defines what a camera stream source offers: URI setup, channel and live-stream control, status
 * and traffic queries, and a listener for samples and state changes.
 */
package object.chinav.client.media;

import org.garritia.media.MMediaBuffer;

public interface MediaSource {
    /**
     * Requested quality is given as a picture height, for example VIDEO_360P = 360.
     */
    int VIDEO_180P = 180;
    int VIDEO_360P = 360;
    int VIDEO_720P = 720;
    int VIDEO_1080P = 1080;

    /**
     * State codes delivered to onStateChanged; MediaPPPSource also sends 50 and -100, which are
     * outside this set.
     */
    int STATE_STOPPED = 0;
    int STATE_CONNECTING = 1;
    int STATE_READY = 100;
    int STATE_STREAMING = 101;

    void close();

    long getAvgBytes();

    long getAvgFrames();

    long getRecordingDuration();

    long getTotalBytes();

    boolean isOnline();

    boolean isRecording();

    boolean isStopped();

    void setListener(MediaSourceListener listener);

    void setURI(String uri);

    void startChannel();

    void startLive(int video_quality);

    void stopChannel();

    void stopLive();

    public interface MediaSourceListener {
        void onSampleData(int type, MMediaBuffer buf);

        /**
         * Receives a state code first and a message id second.
         */
        void onStateChanged(int state, int msg_id);
    }
}
