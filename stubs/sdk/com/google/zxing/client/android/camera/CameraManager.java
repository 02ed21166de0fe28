/*
 * Stand-in for the zxing Android app's camera.CameraManager (the app-side scanner classes, which no
 * registry serves). The phone's camera is a device: here the preview frames are taken from the image
 * file named by the system property chinav.scan.image, read again for every frame, and handed on as
 * the luminance (Y) plane of a preview frame, as a camera delivers it.
 */
package com.google.zxing.client.android.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.IOException;

public final class CameraManager {

    private static final String IMAGE_PROPERTY = "chinav.scan.image";

    private static CameraManager sCameraManager;

    private File mImageFile;
    private boolean mPreviewing;
    private boolean mLightOn;

    public static void init(Context context) {
        if (sCameraManager == null) {
            sCameraManager = new CameraManager();
        }
    }

    public static CameraManager get() {
        return sCameraManager;
    }

    /**
     * Opens the camera: fails, as a missing or busy camera does, when no image is named or the
     * named file cannot be read.
     */
    public void openDriver(SurfaceHolder holder) throws IOException {
        String path = System.getProperty(IMAGE_PROPERTY);
        if (path == null || !new File(path).canRead()) {
            throw new IOException("No camera: " + IMAGE_PROPERTY + " names no readable image");
        }
        mImageFile = new File(path);
    }

    public void closeDriver() {
        stopPreview();
        mLightOn = false;
        mImageFile = null;
    }

    public void startPreview() {
        mPreviewing = mImageFile != null;
    }

    public void stopPreview() {
        mPreviewing = false;
    }

    public void openLight() {
        mLightOn = mImageFile != null;
    }

    /** Switches the light off again (AddScanActivity's torch toggle). */
    public void closeDrivers() {
        mLightOn = false;
    }

    /**
     * Hands the next preview frame to the handler as message (arg1 width, arg2 height, obj the
     * luminance bytes, null when the image could not be read). Nothing is sent while not previewing.
     */
    public void requestPreviewFrame(Handler handler, int message) {
        if (!mPreviewing) {
            return;
        }
        Bitmap frame = BitmapFactory.decodeFile(mImageFile.getPath());
        if (frame == null) {
            handler.obtainMessage(message, 0, 0, null).sendToTarget();
            return;
        }
        int width = frame.getWidth();
        int height = frame.getHeight();
        int[] pixels = new int[width * height];
        frame.getPixels(pixels, 0, width, 0, 0, width, height);
        frame.recycle();
        byte[] luminance = new byte[width * height];
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            luminance[i] = (byte) ((Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000);
        }
        // The frame is sent at once from this call, whereas zxing's one-shot preview callback
        // sends the camera's frame later. Its size is the image's, not a preview resolution, and a
        // camera's NV21 frame also carries chroma bytes after the Y plane.
        handler.obtainMessage(message, width, height, luminance).sendToTarget();
    }
}
