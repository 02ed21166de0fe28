/*
 * Decodes H.264 samples in software through the native PPP handler and hands each picture to a
 * VideoRenderer attached to the surface view. start initialises the native decoder.
 * writeSampleData then decodes each buffer, copies the frame into a reused byte array and passes
 * it to sendFrame, which resizes the renderer when the dimensions change. The last frame and its
 * time are kept so that getCurrentTime and getCurrentImage can report them. stop releases the
 * native decoder, and close clears the cached state.
 */
package object.chinav.client.media;

import android.graphics.Bitmap;
import android.view.Surface;
import android.view.SurfaceView;

import java.nio.ByteBuffer;

import object.chinav.client.utils.LogUtil;

import org.garritia.media.MMediaBuffer;

import vstc2.nativecaller.PPPInterface;
import vstc2.nativecaller.PPPManager;

public class MediaSoftwareDecoder implements Runnable, MediaDecoder {

    protected LogUtil log = LogUtil.getLog(getClass());

    /**
     * Acts as a started flag: 0 while stopped and 1 after start succeeds; writeSampleData ignores
     * input while it is 0.
     */
    private int mDecodeHander;

    private long mLastFrameTime;

    private PPPManager.VideoFrame mLastFrame;

    /**
     * The same array is used by every frame built in writeSampleData and is replaced only when the
     * frame length changes. An earlier frame's videoBuffer therefore holds newer pixels once the
     * next decode of the same size runs.
     */
    private byte[] mFrameBuffer = null;

    private VideoSurfaceView mVideoSurface = null;

    private VideoRenderer mRenderer;

    private PPPInterface mPPPHandler = null;

    private Bitmap mSnapshotBitmap;

    private int mVideoHeight;

    private int mVideoWidth;

    private boolean mIsDecoding;

    public MediaSoftwareDecoder() {
        mPPPHandler = PPPInterface.getPPPHandler();
    }

    /**
     * Clears the cached frame state but does not release the native decoder; stop does that.
     */
    @Override
    public void close() {
        mFrameBuffer = null;
        mVideoWidth = 0;
        mVideoHeight = 0;
        mSnapshotBitmap = null;
        mLastFrameTime = 0;
        mLastFrame = null;
    }

    @Override
    public Bitmap getCurrentImage() {
        Bitmap bmp = null;
        PPPManager.VideoFrame frame = mLastFrame;
        if (frame != null) {
            int width = frame.width;
            int height = frame.height;
            int len = width * height;
            // Frames with no area, or with more than 1920*1080 pixels, give null. The cached
            // bitmap is recycled when either dimension differs, for example a cached 640x480
            // against a 1280x720 frame. The same instance is returned and overwritten on later
            // calls.
            if ((len > 0) && (len <= 1920 * 1080)) {
                if (mSnapshotBitmap != null) {
                    int count = 0;
                    if (width != mSnapshotBitmap.getWidth()) {
                        ++count;
                    } else if (height != mSnapshotBitmap.getHeight()) {
                        ++count;
                    }

                    if (count > 0) {
                        mSnapshotBitmap.recycle();
                        mSnapshotBitmap = null;
                    }
                }

                if (mSnapshotBitmap == null) {
                    Bitmap.Config config = Bitmap.Config.ARGB_8888;
                    Bitmap bitmap = Bitmap.createBitmap(width, height, config);

                    if (bitmap == null) {
                        return bmp;
                    }
                    mSnapshotBitmap = bitmap;
                }
                ByteBuffer buf = PPPManager.decodeVideoFrame(frame);
                mSnapshotBitmap.copyPixelsFromBuffer(buf);

                bmp = mSnapshotBitmap;
            }
        }
        return bmp;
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

    @Override
    public boolean isDecoding() {
        return mIsDecoding;
    }

    @Override
    public void run() {
    }

    private void sendFrame(PPPManager.VideoFrame frame) {
        if (frame != null) {
            // Without a renderer, which setSurfaceView sets, frames are dropped and mLastFrame and
            // the time stay unchanged.
            if (mRenderer != null) {
                mLastFrameTime = frame.sampleTime;
                mLastFrame = frame;

                int width = frame.width;
                int height = frame.height;
                int len = width * height;
                if (len > 0) {
                    // The renderer's viewport and size are updated only when the dimensions
                    // change. The renderer receives width*height as the length, not the frame's
                    // full length.
                    if ((mVideoWidth != width) || (mVideoHeight != height)) {
                        mRenderer.setViewportSize(width, height);
                        mRenderer.update(width, height);
                        mVideoWidth = width;
                        mVideoHeight = height;
                    }
                    mRenderer.update(frame.videoBuffer, len);
                }
            }
        }
    }

    @Override
    public void setSurface(Surface surface) {
    }

    @Override
    public void setSurfaceView(SurfaceView surface) {
        mVideoSurface = (VideoSurfaceView) surface;
        mRenderer = new VideoRenderer(mVideoSurface);
        mVideoSurface.setEGLContextClientVersion(2);
        mVideoSurface.setRenderer(mRenderer);
        mVideoSurface.setLongClickable(true);
    }

    @Override
    public void start() {
        if (mDecodeHander == 0) {
            // If avcInit throws, the flag stays 0 and decoding remains off, so a later start tries
            // again. A null handler still marks decoding as started.
            try {
                if (mPPPHandler != null) {
                    mPPPHandler.avcInit();
                }
                mDecodeHander = 1;
                mIsDecoding = true;
            } catch (Throwable e) {
                log.w("prepare: " + e.getMessage());
            }
        }
    }

    @Override
    public void stop() {
        // Releases the native decoder only when start had succeeded, so repeated calls do nothing.
        if (mDecodeHander > 0) {
            mDecodeHander = 0;
            mIsDecoding = false;
            if (mPPPHandler != null) {
                mPPPHandler.avcRelease();
            }
        }
    }

    @Override
    public void writeSampleData(MMediaBuffer buffer) {
        if (mDecodeHander != 0) {
            // One frame at 1.5 bytes per pixel: 1920*1080*3/2 = 3,110,400 bytes. Larger decoded
            // sizes are dropped.
            int MAX_LEN = 1920 * 1080 * 3 / 2;
            long frame_time_ms = buffer.getSampleTime();
            ByteBuffer data = buffer.getData();
            // avcDecode writes the width and height into size; for example, 640x480 gives
            // 640*480*3/2 = 460,800 bytes. When the handler is null the zeros give len 0 and the
            // frame is skipped, which is why avcGetFrame below is reached only with a handler.
            int[] size = new int[2];
            if (mPPPHandler != null) {
                mPPPHandler.avcDecode(data.array(), data.limit(), size);
            }

            int video_format = 0;
            int len = size[0] * size[1] * 3 / 2;
            if (len > 0 && len <= MAX_LEN) {
                if ((mFrameBuffer == null) || (mFrameBuffer.length != len)) {
                    mFrameBuffer = new byte[len];
                }

                mPPPHandler.avcGetFrame(mFrameBuffer, video_format);

                final PPPManager.VideoFrame frame = new PPPManager.VideoFrame();
                frame.videoBuffer = mFrameBuffer;
                frame.width = size[0];
                frame.height = size[1];
                frame.h264Data = 1;
                frame.length = len;
                frame.sampleTime = frame_time_ms;

                sendFrame(frame);
            }
        }
    }
}
