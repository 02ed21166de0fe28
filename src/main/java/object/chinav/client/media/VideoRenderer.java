/*
 * Turns decoded YUV frames into a textured quad: each plane is uploaded as a one-channel luminance
 * texture, and the fragment shader recombines the three into RGB. The producer must call
 * update(width, height) first to size and allocate the planes, then update(bytes, count) for each
 * picture; each copy sets mHasFrame and asks the view to redraw. mTexturesChanged chooses between
 * allocating texture storage with glTexImage2D, after a size change or a new GL context, and the
 * cheaper glTexSubImage2D. onSurfaceChanged records the surface size that onDrawFrame uses to
 * letterbox the picture.
 */
package object.chinav.client.media;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws YV12 pictures (planar YUV 4:2:0: Y, then V, then U, each chroma plane a quarter of Y) on
 * a VideoSurfaceView with GLES 2.0, scaled to fit the view with the video's aspect ratio.
 * update(...) runs on the decoding thread and onDrawFrame on the GL thread; the planes are
 * copied and read under one lock.
 */
public class VideoRenderer implements GLSurfaceView.Renderer {

    /**
     * Passes clip-space positions through unchanged and hands each texture coordinate to the
     * fragment shader.
     */
    private static final String VERTEX_SHADER =
            "attribute vec4 aPosition;\n"
            + "attribute vec2 aTexCoord;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "  gl_Position = aPosition;\n"
            + "  vTexCoord = aTexCoord;\n"
            + "}\n";

    // BT.601 video range to RGB
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n"
            + "varying vec2 vTexCoord;\n"
            + "uniform sampler2D yTexture;\n"
            + "uniform sampler2D uTexture;\n"
            + "uniform sampler2D vTexture;\n"
            + "void main() {\n"
            + "  float y = 1.164 * (texture2D(yTexture, vTexCoord).r - 0.0625);\n"
            + "  float u = texture2D(uTexture, vTexCoord).r - 0.5;\n"
            + "  float v = texture2D(vTexture, vTexCoord).r - 0.5;\n"
            + "  gl_FragColor = vec4(y + 1.596 * v, y - 0.391 * u - 0.813 * v, y + 2.018 * u, 1.0);\n"
            + "}\n";

    /**
     * Four corners for a triangle strip covering clip space from -1 to 1: bottom-left,
     * bottom-right, top-left, top-right.
     */
    private static final float[] VERTICES = { -1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f };

    /**
     * Paired with VERTICES, t is 1 at the bottom corners. The first uploaded row, the top of the
     * picture, lands at t 0, so the image is not drawn upside down.
     */
    private static final float[] TEX_COORDS = { 0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f };

    /**
     * Guards the planes, both sizes and both flags, which the decoding thread and the GL thread
     * share.
     */
    private final Object mLock = new Object();

    /**
     * Used to set the render mode and to request a redraw after each picture.
     */
    private VideoSurfaceView mView;

    // picture planes, written by update and uploaded by onDrawFrame
    private ByteBuffer mYPlane;
    private ByteBuffer mUPlane;
    private ByteBuffer mVPlane;
    /**
     * Set by update(width, height); each chroma plane is half of this in each dimension, rounded
     * down.
     */
    private int mFrameWidth;
    private int mFrameHeight;
    /**
     * False until the first picture after a size change, so until then onDrawFrame leaves the
     * surface black.
     */
    private boolean mHasFrame;
    /**
     * True when the next draw must allocate texture storage with glTexImage2D instead of updating
     * it in place.
     */
    private boolean mTexturesChanged;

    // the video size used for the aspect ratio
    private int mVideoWidth;
    /**
     * Both stay 0 until setViewportSize, and 0 makes onDrawFrame use the frame size instead.
     */
    private int mVideoHeight;

    // the surface size
    private int mSurfaceWidth;
    private int mSurfaceHeight;

    /**
     * 0 until onSurfaceCreated links the program, and onDrawFrame skips drawing while it is 0.
     */
    private int mProgram;
    private int mPositionHandle;
    private int mTexCoordHandle;
    /**
     * Texture names for the Y, U and V planes at indexes 0, 1 and 2, uploaded on units 0 to 2.
     */
    private int[] mTextures = new int[3];
    /**
     * Direct buffers in native byte order, because glVertexAttribPointer reads these buffers from
     * native memory.
     */
    private FloatBuffer mVertexBuffer = createFloatBuffer(VERTICES);
    private FloatBuffer mTexCoordBuffer = createFloatBuffer(TEX_COORDS);

    public VideoRenderer(VideoSurfaceView view) {
        // The view gets this renderer only after construction, so nothing is asked of it here.
        mView = view;
    }

    private static FloatBuffer createFloatBuffer(float[] values) {
        // 4 bytes per float.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        buffer.put(values);
        ((Buffer) buffer).position(0);
        return buffer;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // The whole surface is cleared to black first, so the bars around a letterboxed picture,
        // and any draw before a picture arrives, show black.
        GLES20.glViewport(0, 0, mSurfaceWidth, mSurfaceHeight);
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        int videoWidth;
        int videoHeight;
        synchronized (mLock) {
            // Returning here leaves only the black clear on screen.
            if (!mHasFrame || mProgram == 0) {
                return;
            }
            int width = mFrameWidth;
            int height = mFrameHeight;
            // The aspect comes from setViewportSize when set, otherwise from the decoded frame.
            videoWidth = (mVideoWidth > 0) ? mVideoWidth : width;
            videoHeight = (mVideoHeight > 0) ? mVideoHeight : height;
            // Uploads run inside the lock so update cannot rewrite a plane while GL reads it. U
            // goes to unit 1 and V to unit 2, matching the sampler uniforms.
            uploadPlane(0, GLES20.GL_TEXTURE0, mYPlane, width, height);
            // Chroma sizes round down; for example, a 640x360 frame gives 320x180 planes.
            uploadPlane(1, GLES20.GL_TEXTURE1, mUPlane, width / 2, height / 2);
            uploadPlane(2, GLES20.GL_TEXTURE2, mVPlane, width / 2, height / 2);
            // Cleared only after all three planes are uploaded, so later draws update the existing
            // storage.
            mTexturesChanged = false;
        }

        // fit the picture into the surface, keeping the video's aspect ratio
        int viewWidth = mSurfaceWidth;
        int viewHeight = mSurfaceHeight;
        // Compares the two aspect ratios without division, and the long casts keep the products
        // from overflowing. Example: a 1080x1920 surface with 1280x720 video gives 777600, which
        // is not greater than 2457600. Height then becomes 1080*720/1280 = 607, centred with
        // (1920-607)/2 = 656 pixels above.
        if ((long) viewWidth * videoHeight > (long) viewHeight * videoWidth) {
            // The surface is relatively wider than the video, so full height is kept and the width
            // shrinks.
            viewWidth = viewHeight * videoWidth / videoHeight;
        } else {
            viewHeight = viewWidth * videoHeight / videoWidth;
        }
        // The offsets centre the fitted rectangle inside the surface.
        GLES20.glViewport((mSurfaceWidth - viewWidth) / 2, (mSurfaceHeight - viewHeight) / 2, viewWidth,
                viewHeight);

        GLES20.glUseProgram(mProgram);
        GLES20.glVertexAttribPointer(mPositionHandle, 2, GLES20.GL_FLOAT, false, 0, mVertexBuffer);
        GLES20.glEnableVertexAttribArray(mPositionHandle);
        GLES20.glVertexAttribPointer(mTexCoordHandle, 2, GLES20.GL_FLOAT, false, 0, mTexCoordBuffer);
        GLES20.glEnableVertexAttribArray(mTexCoordHandle);
        // Four vertices as a strip draw the two triangles of the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // Only stored; onDrawFrame sets the viewport from these on every draw.
        mSurfaceWidth = width;
        mSurfaceHeight = height;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // draw only when a new picture arrives
        mView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

        mProgram = GLES20.glCreateProgram();
        GLES20.glAttachShader(mProgram, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(mProgram, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(mProgram);
        mPositionHandle = GLES20.glGetAttribLocation(mProgram, "aPosition");
        mTexCoordHandle = GLES20.glGetAttribLocation(mProgram, "aTexCoord");
        GLES20.glUseProgram(mProgram);
        // Sampler uniforms pick texture units 0, 1 and 2, the same units uploadPlane activates
        // through GL_TEXTURE0 to GL_TEXTURE2.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(mProgram, "yTexture"), 0);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(mProgram, "uTexture"), 1);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(mProgram, "vTexture"), 2);

        GLES20.glGenTextures(3, mTextures, 0);
        for (int texture : mTextures) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
            // Linear filtering without mipmaps and clamp-to-edge wrapping are what GLES 2.0
            // requires for textures whose sizes are not powers of two.
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        }
        // Rows are read tightly packed. With the default 4-byte alignment, a plane whose width is
        // not a multiple of 4, such as a 90-pixel chroma row, would be misread.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        synchronized (mLock) {
            // a new GL context has empty textures
            mTexturesChanged = true;
        }
    }

    /** The video size, used to keep its aspect ratio in the view. */
    public void setViewportSize(int videoWidth, int videoHeight) {
        synchronized (mLock) {
            // Only stored; it takes effect at the next draw.
            mVideoWidth = videoWidth;
            mVideoHeight = videoHeight;
        }
    }

    /**
     * Takes the next picture. The second argument is the pixel count (width * height), not the
     * byte count: the picture size is the one given to update(width, height), and the buffer has
     * to hold width * height * 3 / 2 bytes.
     */
    public void update(byte[] yuv, int pixelCount) {
        synchronized (mLock) {
            // For 640x480, ySize is 307200 and cSize is 76800, so the buffer needs at least 460800
            // bytes.
            int ySize = mFrameWidth * mFrameHeight;
            int cSize = (mFrameWidth / 2) * (mFrameHeight / 2);
            // Dropped without notice when no size has been set yet or the buffer is too short.
            if (mYPlane == null || yuv == null || yuv.length < ySize + 2 * cSize) {
                return;
            }
            ((Buffer) mYPlane.put(yuv, 0, ySize)).position(0);
            ((Buffer) mVPlane.put(yuv, ySize, cSize)).position(0);
            ((Buffer) mUPlane.put(yuv, ySize + cSize, cSize)).position(0);
            // Marks a complete picture as ready, which onDrawFrame checks before uploading.
            mHasFrame = true;
        }
        // Called outside the lock. In RENDERMODE_WHEN_DIRTY, this is what triggers the next
        // onDrawFrame.
        mView.requestRender();
    }

    /** Sets the picture size and allocates its planes. */
    public void update(int width, int height) {
        synchronized (mLock) {
            // Non-positive sizes are ignored and keep the current planes.
            if (width <= 0 || height <= 0) {
                return;
            }
            mFrameWidth = width;
            mFrameHeight = height;
            // New planes replace the old ones, so a picture copied at the old size is dropped
            // until the next update arrives.
            mYPlane = ByteBuffer.allocateDirect(width * height);
            mUPlane = ByteBuffer.allocateDirect((width / 2) * (height / 2));
            mVPlane = ByteBuffer.allocateDirect((width / 2) * (height / 2));
            mHasFrame = false;
            // Forces glTexImage2D at the next draw, so the textures get storage of the new size.
            mTexturesChanged = true;
        }
    }

    /** Uploads one plane as a luminance texture, (re)allocating the texture after a size change. */
    private void uploadPlane(int index, int unit, ByteBuffer plane, int width, int height) {
        // The unit is selected first, so the bind and the upload affect that unit's texture.
        GLES20.glActiveTexture(unit);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextures[index]);
        if (mTexturesChanged) {
            // glTexImage2D allocates storage for the given size. glTexSubImage2D only rewrites
            // pixels and needs storage of that size to exist already.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, width, height, 0,
                    GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, plane);
        } else {
            GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, width, height, GLES20.GL_LUMINANCE,
                    GLES20.GL_UNSIGNED_BYTE, plane);
        }
    }
}
