/*
 * Stand-in for the zxing Android app's CaptureActivityHandler (the app-side scanner classes, which no
 * registry serves). It runs on the main thread and drives the scan of AddScanActivity: it asks the
 * CameraManager for preview frames, a decode thread hands each frame to zxing core, and a found code
 * goes to AddScanActivity.handleDecode. A frame without a code asks for the next frame.
 */
package com.google.zxing.client.android;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.client.android.camera.CameraManager;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;

import object.chinav.client.R;
import object.chinav.client.add.AddScanActivity;

public final class CaptureActivityHandler extends Handler {

    private static final String BARCODE_BITMAP = "barcode_bitmap";

    private enum State {
        PREVIEW, SUCCESS, DONE
    }

    private final AddScanActivity mActivity;
    private final HandlerThread mDecodeThread;
    private final Handler mDecodeHandler;
    private State mState;

    /**
     * Null formats read every format zxing core knows; a null character set leaves the guess to it.
     */
    public CaptureActivityHandler(AddScanActivity activity, Collection<BarcodeFormat> decodeFormats,
            String characterSet) {
        super(Looper.getMainLooper());
        this.mActivity = activity;

        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        if (decodeFormats != null && !decodeFormats.isEmpty()) {
            hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
        }
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
        mDecodeThread = new HandlerThread("DecodeThread");
        mDecodeThread.start();
        mDecodeHandler = new DecodeHandler(mDecodeThread.getLooper(), this, hints);

        mState = State.SUCCESS;
        CameraManager.get().startPreview();
        restartPreviewAndDecode();
    }

    @Override
    public void handleMessage(Message message) {
        // Only restart, success and failure messages are handled. zxing's own handler also handles
        // messages such as returning the scan result.
        if (message.what == R.id.scan_msg_restart_preview) {
            restartPreviewAndDecode();
        } else if (message.what == R.id.scan_msg_decode_succeeded && mState != State.DONE) {
            mState = State.SUCCESS;
            Bundle bundle = message.getData();
            Bitmap barcode = bundle == null ? null : (Bitmap) bundle.getParcelable(BARCODE_BITMAP);
            mActivity.handleDecode((Result) message.obj, barcode);
        } else if (message.what == R.id.scan_msg_decode_failed) {
            // No code in this frame: decode the next one.
            if (mState == State.PREVIEW) {
                CameraManager.get().requestPreviewFrame(mDecodeHandler, R.id.scan_msg_decode);
            }
        }
    }

    /**
     * Stops the preview and the decode thread, and drops the results still on their way, so that
     * nothing reaches the activity afterwards.
     */
    public void quitSynchronously() {
        mState = State.DONE;
        CameraManager.get().stopPreview();
        Message.obtain(mDecodeHandler, R.id.scan_msg_quit).sendToTarget();
        try {
            mDecodeThread.join(500L);
        } catch (InterruptedException e) {
            // continue
        }
        removeMessages(R.id.scan_msg_decode_succeeded);
        removeMessages(R.id.scan_msg_decode_failed);
    }

    private void restartPreviewAndDecode() {
        if (mState == State.SUCCESS) {
            mState = State.PREVIEW;
            CameraManager.get().requestPreviewFrame(mDecodeHandler, R.id.scan_msg_decode);
            mActivity.drawViewfinder();
        }
    }

    /** Decodes the frames on the decode thread with zxing core. */
    private static final class DecodeHandler extends Handler {

        private final Handler mResultHandler;
        private final MultiFormatReader mReader = new MultiFormatReader();

        DecodeHandler(Looper looper, Handler resultHandler, Map<DecodeHintType, Object> hints) {
            super(looper);
            this.mResultHandler = resultHandler;
            mReader.setHints(hints);
        }

        @Override
        public void handleMessage(Message message) {
            if (message.what == R.id.scan_msg_decode) {
                decode((byte[]) message.obj, message.arg1, message.arg2);
            } else if (message.what == R.id.scan_msg_quit) {
                Looper.myLooper().quit();
            }
        }

        private void decode(byte[] data, int width, int height) {
            Result rawResult = null;
            PlanarYUVLuminanceSource source = null;
            if (data != null) {
                // The whole frame is decoded. zxing's own DecodeHandler builds the source through
                // CameraManager.buildLuminanceSource, which crops the frame to the viewfinder's
                // framing rectangle.
                source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
                try {
                    rawResult = mReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
                } catch (ReaderException re) {
                    // no code in this frame
                } finally {
                    mReader.reset();
                }
            }
            if (rawResult != null) {
                Message message = Message.obtain(mResultHandler, R.id.scan_msg_decode_succeeded, rawResult);
                Bundle bundle = new Bundle();
                int[] pixels = source.renderThumbnail();
                bundle.putParcelable(BARCODE_BITMAP, Bitmap.createBitmap(pixels, source.getThumbnailWidth(),
                        source.getThumbnailHeight(), Bitmap.Config.ARGB_8888));
                message.setData(bundle);
                message.sendToTarget();
            } else {
                Message.obtain(mResultHandler, R.id.scan_msg_decode_failed).sendToTarget();
            }
        }
    }
}
