/*
 * Connects one camera through the PPP manager singleton and relays its connection events and video
 * buffers to a single MediaSourceListener. setURI takes the camera uid from the query of a pppp
 * URI, which may be Base64-wrapped. startChannel then opens the channel with that uid and URI and
 * registers this object for messages and media. Manager callbacks arrive for every camera, so each
 * one is filtered by uid before it reaches the listener. Statistics and recording state are read
 * from the camera's channel on demand and fall back to zero or false when there is no channel.
 */
package object.chinav.client.media;

import android.os.Bundle;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;

import object.chinav.client.utils.LogUtil;

import org.garritia.media.MMediaBuffer;
import org.garritia.media.mp4.Mp4QueryString;

import vstc2.nativecaller.PPPChannel;
import vstc2.nativecaller.PPPManager;

public class MediaPPPSource implements MediaSource, PPPManager.OnMessageListener,
        PPPManager.OnMediaListener {
    protected LogUtil log = LogUtil.getLog(getClass());

    private String mCameraId;

    private MediaSourceListener mListener;

    private String mCameraURI;

    @Override
    public void close() {
        // Stops streaming and unregisters both callbacks but leaves the channel open; stopChannel
        // is what closes it.
        PPPManager manager = getPPPManager();
        manager.stopLiveStreaming(mCameraId);
        manager.removeListener(this);
        manager.setMediaListener(null);
    }

    /**
     * Each statistics getter looks up the channel by uid on every call and reports 0 when the
     * manager returns no channel.
     */
    @Override
    public long getAvgBytes() {
        PPPChannel channel = getPPPChannel();
        if (channel != null) {
            return channel.getAvgBytes();
        }
        return 0;
    }

    @Override
    public long getAvgFrames() {
        PPPChannel channel = getPPPChannel();
        if (channel != null) {
            return channel.getAvgFrames();
        }
        return 0;
    }

    public int getCameraStatus() {
        return PPPManager.getStatus(mCameraId);
    }

    private PPPChannel getPPPChannel() {
        return getPPPManager().getPPPChannel(mCameraId, false);
    }

    private PPPManager getPPPManager() {
        return PPPManager.shareInstance();
    }

    @Override
    public long getRecordingDuration() {
        PPPChannel channel = getPPPChannel();
        if (channel != null) {
            return channel.getRecordingDuration();
        }
        return 0;
    }

    @Override
    public long getTotalBytes() {
        PPPChannel channel = getPPPChannel();
        if (channel != null) {
            return channel.getTotalBytes();
        }
        return 0;
    }

    @Override
    public boolean isOnline() {
        int status = getCameraStatus();
        // 2: connected
        return status == 2;
    }

    @Override
    public boolean isRecording() {
        PPPChannel channel = getPPPChannel();
        if (channel != null) {
            return channel.isRecording();
        }
        return false;
    }

    @Override
    public boolean isStopped() {
        // Statuses 0, 1 and 2 count as active; any other value, including unknown codes, reports
        // stopped.
        int status = getCameraStatus();

        boolean stopped = true;
        switch (status) {
        case 0:
        case 1:
        case 2:
            stopped = false;
            break;
        default:
        }
        return stopped;
    }

    @Override
    public void onMessageNotify(String uid, int event_type, int event, Bundle res) {
        // The manager reports for every camera, so messages with another uid or a null uid are
        // dropped, and only event_type 0 is translated.
        if ((uid != null) && uid.equals(mCameraId)) {
            switch (event_type) {
            case 0:
                onPPPMessageNotify(event_type, event);
                break;
            default:
                break;
            }
        }
    }

    private void onPPPMessageNotify(int event_type, int event) {
        int msg_id = PPPManager.getStatusText(event);

        // Event 0 becomes STATE_CONNECTING, 1 becomes 50 and 2 becomes STATE_READY; any other
        // event keeps -100. The msg_id from getStatusText is passed along unchanged.
        int type = -100;
        switch (event) {
        case 0:
            type = STATE_CONNECTING;
            break;
        case 1:
            type = 50;
            break;
        case 2:
            type = STATE_READY;
            break;
        default:
        }

        // Reading the field once means a setListener(null) from another thread between the check
        // and the call cannot cause a null dereference.
        MediaSourceListener listener = mListener;
        if (listener != null) {
            listener.onStateChanged(type, msg_id);
        }
    }

    @Override
    public void onVideoStream(String uid, MMediaBuffer buffer) {
        if ((uid != null) && uid.equals(mCameraId)) {
            MediaSourceListener listener = mListener;
            if (listener != null) {
                listener.onSampleData(0, buffer);
            }
        }
    }

    @Override
    public void setListener(MediaSourceListener listener) {
        mListener = listener;
    }

    /**
     * mCameraURI is stored only after parsing, so on a syntax error both it and mCameraId keep
     * their previous values.
     */
    public void setPPPURI(String uri) {
        try {
            URI url = new URI(uri);
            String query = url.getQuery();
            Mp4QueryString qs = new Mp4QueryString(query);
            mCameraId = qs.optString("uid");
            mCameraURI = uri;
        } catch (URISyntaxException e) {
            log.w(e.getMessage());
        }
    }

    @Override
    public void setURI(String uri) {
        log.d("setURI: " + uri);
        if (uri != null) {
            if (uri.startsWith("pppp://")) {
                setPPPURI(uri);
            } else if (uri.startsWith("pppp:")) {
                String camera_url;
                try {
                    byte[] data = Base64.decode(uri.substring("pppp:".length()),
                            Base64.DEFAULT);
                    camera_url = new String(data, "UTF-8");
                    setPPPURI("pppp:" + camera_url);
                } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                    log.w(e.getMessage());
                }
            }
        }
    }

    @Override
    public void startChannel() {
        // Relies on setURI having set the uid and URI; if it has not, both are passed as null.
        PPPManager ppp_manager = getPPPManager();
        ppp_manager.setMediaListener(this);
        ppp_manager.addListener(this);
        ppp_manager.startChannel(mCameraId, mCameraURI);
    }

    @Override
    public void startLive(int video_quality) {
        // A requested height of 360 or less, such as VIDEO_180P, selects quality code 4; anything
        // higher, such as VIDEO_720P, selects 0.
        int quality = 0;
        if (video_quality <= VIDEO_360P) {
            quality = 4;
        }

        PPPManager manager = getPPPManager();
        manager.setMediaListener(this);
        manager.startLiveStreaming(mCameraId, quality);
    }

    @Override
    public void stopChannel() {
        PPPManager manager = getPPPManager();
        manager.stopChannel(mCameraId);
        manager.setMediaListener(null);
    }

    @Override
    public void stopLive() {
        PPPManager manager = getPPPManager();
        manager.stopLiveStreaming(mCameraId);
    }

}
