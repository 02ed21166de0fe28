/*
 * Adapts a TextureView to the SurfaceHolder interface so code written against
 * SurfaceHolder.Callback can draw into it. Texture listener events become surfaceCreated,
 * surfaceChanged and surfaceDestroyed on the one registered callback, with a Surface wrapped
 * around the SurfaceTexture while it is available. Size, format and type requests are accepted and
 * ignored.
 */
package object.chinav.client.media;

import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.TextureView;

import object.chinav.client.utils.LogUtil;

public class VideoSurfaceHolder implements SurfaceHolder, TextureView.SurfaceTextureListener {

    /**
     * Holds one callback; a second addCallback replaces the first.
     */
    private SurfaceHolder.Callback mCallback;
    protected LogUtil log = LogUtil.getLog(getClass());
    private Surface mSurface;
    private TextureView mTextureView;

    public VideoSurfaceHolder(TextureView textureView) {
        mTextureView = textureView;
    }

    @Override
    public void addCallback(SurfaceHolder.Callback callback) {
        // The holder registers as the texture listener only when a callback is added, so texture
        // events before that are not seen.
        mCallback = callback;
        if (mTextureView != null) {
            mTextureView.setSurfaceTextureListener(this);
        }
    }

    @Override
    public Surface getSurface() {
        return mSurface;
    }

    @Override
    public Rect getSurfaceFrame() {

        // The frame size is not tracked, so this returns null.
        return null;
    }

    @Override
    public boolean isCreating() {
        return false;
    }

    @Override
    public Canvas lockCanvas() {
        return mTextureView == null ? null : mTextureView.lockCanvas();
    }

    @Override
    public Canvas lockCanvas(Rect dirty) {
        return mTextureView == null ? null : mTextureView.lockCanvas(dirty);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // A new Surface is wrapped around each available SurfaceTexture and handed out through
        // getSurface.
        mSurface = new Surface(surface);
        if (mCallback != null) {
            mCallback.surfaceCreated(this);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // The field is cleared and the callback notified before the old Surface is released, so
        // the callback can stop using it first; returning true lets the TextureView release the
        // SurfaceTexture.
        Surface old = mSurface;
        mSurface = null;
        if (mCallback != null) {
            mCallback.surfaceDestroyed(this);
        }
        if (old != null) {
            old.release();
        }
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        if (mCallback != null) {
            // The format is not tracked, so PixelFormat.UNKNOWN is passed.
            mCallback.surfaceChanged(this, PixelFormat.UNKNOWN, width, height);
        }
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    @Override
    public void removeCallback(SurfaceHolder.Callback callback) {
        // Clears whichever callback is held, whatever argument is passed.
        mCallback = null;
    }

    @Override
    public void setFixedSize(int width, int height) {
    }

    @Override
    public void setFormat(int format) {
    }

    @Override
    public void setKeepScreenOn(boolean screenOn) {
        if (mTextureView != null) {
            mTextureView.setKeepScreenOn(screenOn);
        }
    }

    @Override
    public void setSizeFromLayout() {
    }

    @Override
    @Deprecated
    public void setType(int type) {
    }

    @Override
    public void unlockCanvasAndPost(Canvas canvas) {
        if (mTextureView != null) {
            mTextureView.unlockCanvasAndPost(canvas);
        }
    }

}
