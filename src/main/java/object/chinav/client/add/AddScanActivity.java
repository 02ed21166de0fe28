/*
 * Scans a code with the camera and, when the decoded text is at least 15 characters long, opens
 * the install screen with that text as the camera ID. onResume opens the camera at once if the
 * preview surface already exists; otherwise it waits for surfaceCreated. onInitCamera then opens
 * the driver and creates the decode handler, which reports results through handleDecode. onPause
 * quits that handler and closes the driver, so each resume starts with a new handler. A short
 * code, or a back press while a result is held, clears the result and sends the handler its
 * restart-preview message so scanning goes on.
 */
package object.chinav.client.add;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.google.zxing.Result;
import com.google.zxing.client.android.CaptureActivityHandler;
import com.google.zxing.client.android.InactivityTimer;
import com.google.zxing.client.android.ViewfinderView;
import com.google.zxing.client.android.camera.CameraManager;

import object.chinav.client.R;
import object.chinav.client.utils.LogUtil;
import object.chinav.client.widget.BaseActivity;

public final class AddScanActivity extends BaseActivity implements
        SurfaceHolder.Callback, View.OnClickListener {

    /**
     * Volume for both the left and right channels of the beep, on MediaPlayer's 0.0 to 1.0 scale.
     */
    private static final float BEEP_VOLUME = 0.10f;
    /**
     * Vibration length in milliseconds for each decode that comes with a bitmap.
     */
    private static final long VIBRATE_DURATION = 200L;
    /**
     * Decode handler. It is null while paused or after the camera failed to open, and onInitCamera
     * recreates it on resume.
     */
    private CaptureActivityHandler mCaptureHandler;
    /**
     * Set by handleDecode and cleared by resetStatusView. The back key checks it to tell whether a
     * result is being shown.
     */
    private Result mLastResult;
    /**
     * True while the preview surface exists. It lets onResume and surfaceCreated between them open
     * the camera once per surface.
     */
    private boolean mHasSurface;
    /**
     * Set to NONE on every resume and assigned nowhere else in this class, so handleDecode and
     * onKeyDown take their NONE paths.
     */
    private Source mSource;
    private InactivityTimer mInactivityTimer;
    private MediaPlayer mBeepPlayer;
    private ViewfinderView mViewfinderView;
    protected LogUtil log = LogUtil.getLog(getClass());

    private final MediaPlayer.OnCompletionListener mBeepListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            // Rewinds after each play so the next start() plays the beep from the beginning again.
            mediaPlayer.seekTo(0);
        }
    };
    
    /**
     * Torch state flipped by the flash button. It starts off.
     */
    private boolean mIsLightOpen = false;
    /**
     * Recomputed in onResume from the ringer mode. When false, onInitBeepSound also skips creating
     * the player.
     */
    private boolean mIsPlayBeep = true;
    
    public void drawViewfinder() {
        this.mViewfinderView.drawViewfinder();
    }

    /**
     * Returns null while paused or when the camera could not be opened.
     */
    public Handler getHandler() {
        return this.mCaptureHandler;
    }

    public ViewfinderView getViewfinderView() {
        return this.mViewfinderView;
    }

    /**
     * Records the result and resets the inactivity timer. With no bitmap it goes straight to the
     * camera ID check. With a bitmap it beeps and vibrates first, and then the source chooses
     * between drawing the bitmap over the viewfinder and the ID check. Under NONE, a 20-character
     * code opens the install screen, while an 8-character one restarts scanning.
     */
    public void handleDecode(Result rawResult, Bitmap barcode) {
        String content = rawResult.getText();
        Log.i("BaseActivity", "handleDecode: result=" + content);
        
        this.mInactivityTimer.onActivity();
        this.mLastResult = rawResult;
        if (barcode == null) {
            Log.i("BaseActivity", "barcode == null");
            handleDecodeInternally(rawResult, null);
        } else {
            Log.i("BaseActivity", "barcode != null");
            playBeepSoundAndVibrate();
            switch (mSource) {
               case NATIVE_APP_INTENT:
                    handleDecodeExternally(rawResult, barcode);
                    break;
               case PRODUCT_SEARCH_LINK:
                    handleDecodeExternally(rawResult, barcode);
                    break;
               case ZXING_LINK:
                    handleDecodeExternally(rawResult, barcode);
                    break;
               case NONE:
                    handleDecodeInternally(rawResult, barcode);
                    break;
            }
        }
    }

    /**
     * Only freezes the captured frame in the viewfinder. It neither leaves the screen nor restarts
     * the preview.
     */
    private void handleDecodeExternally(Result rawResult, Bitmap barcode) {
        this.mViewfinderView.drawResultBitmap(barcode);
    }

    private void handleDecodeInternally(Result rawResult, Bitmap barcode) {
        String cameraId = rawResult.getText();
        Log.i("BaseActivity", "content:" + cameraId);

        // Only codes of at least 15 characters are taken as a camera ID
        if (cameraId != null && cameraId.length() >= 15) {

            // The viewfinder is hidden before leaving, and finish() removes the scanner, so
            // backing out of the install screen does not return here.
            this.mViewfinderView.setVisibility(View.GONE);
            startInstallActivity(cameraId);
            finish();
        } else {
            // A null or short text clears the stored result and, if a handler exists, asks it to
            // restart the preview so scanning continues.
            resetStatusView();
            if (this.mCaptureHandler != null) {
                this.mCaptureHandler.sendEmptyMessage(R.id.scan_msg_restart_preview);
            }
        }
    }
    
    @Override
    protected void onBroadcastReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Closes the scanner whenever a broadcast with this action reaches onBroadcastReceive.
        if ("com.chinav.client.add.finish".equals(action)) {
            finish();
        }
    }
    

    /**
     * Shows an error dialog. Both its OK button and cancelling it run FinishListener, which
     * finishes the activity, so the scanner is not left open without a camera.
     */
    protected void onCameraError() {
        class FinishListener implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener, Runnable {
            private final Activity activity;

            public FinishListener(Activity activity) {
                this.activity = activity;
            }

            public void onCancel(DialogInterface dialogInterface) {
                run();
            }

            public void onClick(DialogInterface dialogInterface, int i) {
                run();
            }

            public void run() {
                this.activity.finish();
            }
        }
        FinishListener listener = new FinishListener(this);
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.app_name));
        builder.setMessage(R.string.add_scan_camera_failed);
        builder.setPositiveButton("OK", listener);
        builder.setOnCancelListener(listener);
        builder.show();
    }

    @Override
    public void onClick(View v) {
        
        int id = v.getId();
        switch (id) {
        case R.id.buttonFlash:
            switchCameraLight();
            break;
        default:
            break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_scan);
        // Initialises the shared camera manager before onResume and onInitCamera reach
        // CameraManager.get().
        CameraManager.init(getApplication());
        this.mViewfinderView = (ViewfinderView) findViewById(R.id.viewFinder);
        this.mCaptureHandler = null;
        this.mLastResult = null;
        this.mHasSurface = false;
        this.mInactivityTimer = new InactivityTimer(this);
        
        setClickListener(R.id.buttonFlash, this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The beep player may be null here if beeping was off or its setup threw.
        this.mInactivityTimer.shutdown();
        if (this.mBeepPlayer != null) {
            this.mBeepPlayer.release();
        }
    }

    /**
     * Creates the beep player at most once, and only when beeping is enabled. If setup throws, the
     * player is set back to null so playBeepSoundAndVibrate skips the sound. The asset descriptor
     * is closed whether or not setup succeeded.
     */
    private void onInitBeepSound() {
        if (this.mIsPlayBeep && this.mBeepPlayer == null) {
            // Lets the hardware volume keys adjust the music stream that the beep plays on.
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            this.mBeepPlayer = new MediaPlayer();
            this.mBeepPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            this.mBeepPlayer.setOnCompletionListener(this.mBeepListener);
            
            AssetFileDescriptor file = getResources().openRawResourceFd(R.raw.beep);
            try {
                this.mBeepPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(),
                        file.getLength());
                this.mBeepPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
                // Prepares in the background instead of blocking the UI thread.
                this.mBeepPlayer.prepareAsync();
            } catch (Exception e) {
                this.mBeepPlayer = null;
            } finally {
                if (file != null) {
                    try {
                        file.close();
                    } catch (Exception e) {
                    }
                }
            }
        }
    }
    
    /**
     * Opens the camera on the given surface. On failure it shows the error dialog and returns
     * before creating a handler, so no decoding runs. A handler is only built when none exists.
     */
    private void onInitCamera(SurfaceHolder surfaceHolder) {
        try {
            CameraManager.get().openDriver(surfaceHolder);
        } catch (Exception ioe) {
            onCameraError();
            return;
        }

        if (this.mCaptureHandler == null) {
            this.mCaptureHandler = new CaptureActivityHandler(this, null, null);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With a native intent source, the back key is swallowed. Under NONE or ZXING_LINK with a
        // result held, back returns to scanning instead of leaving. In every other case the
        // activity finishes.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (this.mSource == Source.NATIVE_APP_INTENT) {
                return true;
            }
            if ((this.mSource == Source.NONE || this.mSource == Source.ZXING_LINK)
                    && this.mLastResult != null) {
                resetStatusView();
                if (this.mCaptureHandler != null) {
                    this.mCaptureHandler.sendEmptyMessage(R.id.scan_msg_restart_preview);
                }
                return true;
            }
            finish();
        } else if (keyCode == KeyEvent.KEYCODE_FOCUS || keyCode == KeyEvent.KEYCODE_CAMERA) {
            // Focus and camera keys are consumed by returning true.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.e("BaseActivity", "onPause");
        // Quits the decode handler before the driver is closed, and nulls it so onInitCamera
        // builds a fresh one on resume.
        if (this.mCaptureHandler != null) {
            this.mCaptureHandler.quitSynchronously();
            this.mCaptureHandler = null;
        }
        CameraManager.get().closeDriver();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e("BaseActivity", "onResume");
        resetStatusView();
        SurfaceView surfaceView = (SurfaceView) findViewById(R.id.surfacePreview);
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        // If the surface survived the pause, the camera opens now. Otherwise the registered
        // callback opens it from surfaceCreated.
        if (this.mHasSurface) {
            onInitCamera(surfaceHolder);
        } else {
            surfaceHolder.addCallback(this);
        }
        
        AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Decided on every resume: silent and vibrate ringer modes turn the beep off. Vibration
        // still happens.
        this.mIsPlayBeep = true;
        if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            this.mIsPlayBeep = false;
        }
        // Resets the source on each resume, before the beep player is set up.
        mSource = Source.NONE;
        onInitBeepSound();
    }

    private void playBeepSoundAndVibrate() {
        // Sound needs both the flag and an existing player, while vibration happens on every call.
        if (this.mIsPlayBeep && this.mBeepPlayer != null) {
            this.mBeepPlayer.start();
        }

        ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(VIBRATE_DURATION);
    }

    private void resetStatusView() {
        this.mViewfinderView.setVisibility(View.VISIBLE);
        this.mLastResult = null;
    }

    private void startInstallActivity(String cameraId) {
        
        Intent intent = new Intent(this, AddInstallActivity.class);
        intent.putExtra("camera_uid", cameraId);
        intent.putExtra("camera_name", "IPCAM");
        startActivity(intent);
    }
    
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    	
    }

    /**
     * The flag check keeps the camera from being opened a second time when onResume already opened
     * it.
     */
    public void surfaceCreated(SurfaceHolder holder) {
        if (!this.mHasSurface) {
            this.mHasSurface = true;
            onInitCamera(holder);
        }
    }

    /**
     * Only clears the flag. Releasing the camera is left to onPause.
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
        this.mHasSurface = false;
    }
    
    /**
     * Alternates on mIsLightOpen: one press calls openLight, and the next calls closeDrivers on
     * the camera manager.
     */
    private void switchCameraLight() {
        if (!this.mIsLightOpen) {
            this.mIsLightOpen = true;
            CameraManager.get().openLight();
        } else {
            this.mIsLightOpen = false;
            CameraManager.get().closeDrivers();
        }
    }
    
    /**
     * Origin of the scan request. Of these values, only NONE is assigned in this class.
     */
    private enum Source {
        NATIVE_APP_INTENT, NONE, PRODUCT_SEARCH_LINK, ZXING_LINK
    }
}
