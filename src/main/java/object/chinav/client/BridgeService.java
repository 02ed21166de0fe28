/*
 * A bound service that starts the native P2P layer in the background when created and releases it
 * when destroyed. A timer polls once a second, after a 3 second delay, whether the app is in the
 * background. On a switch to background it stops all P2P channels; the switch to foreground is
 * only logged. Clients bind to get the service instance through BridgeBinder and can poll
 * isStartup to learn when initialisation has finished.
 */
package object.chinav.client;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

import object.chinav.client.common.BaseAsyncTask;
import object.chinav.client.utils.AndroidUtils;

import org.json.JSONObject;

import vstc2.nativecaller.PPPManager;

public class BridgeService extends Service {
	private static String TAG = BridgeService.class.getSimpleName();
	
    /**
     * Last observed background state; onTimer compares against it so only transitions trigger a
     * handler.
     */
    private boolean mIsBackground = false;
    private TimerTask mTimerTask;
    private Timer mTimer;
    private NotificationManager mNotificationManager;
    
    /**
     * Volatile because it is written on the async task's worker thread and read by bound clients
     * on other threads.
     */
    private volatile boolean mIsStartup = false;
    
    public boolean isStartup() {
    	return mIsStartup;
    }
    
    /**
     * 处理客户端进入后台
     */
    private void onApplicationEnterBackground() {
        Log.e(TAG, "onApplicationEnterBackground");
        /**
         * 停止所有P2P通道
         */
        PPPManager pppManager = PPPManager.shareInstance();
        pppManager.stopAllChannels();
    }
    
    /**
     * 处理客户端进入前台
     */
    private void onApplicationEnterForeground() {
        Log.e(TAG, "onApplicationEnterForeground");
    }
    
    @Override
    public IBinder onBind(Intent intent) {
    	return new BridgeBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate() ;
        
    	/**
         * 启动定时任务
         */
    	mTimerTask = new TimerTask() {
			@Override
			public void run() {
				onTimer();
			}
        }; 
        mTimer = new Timer();
        int delayMillis = 3000;
        // First tick after 3000 ms, then every 1000 ms.
        mTimer.schedule(mTimerTask, delayMillis, 1000);
        // Seeds the current state so the first tick does not report a transition that already held
        // at creation.
        mIsBackground = AndroidUtils.isBackground(this);
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        onPPPStart();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        /**
         * 关闭定时任务
         */
        mTimerTask.cancel();
        mTimer.cancel();
        // The notification id used here is the drawable resource id R.drawable.app.
        int notifyId = R.drawable.app;
        mNotificationManager.cancel(notifyId); 
        // Releases the P2P layer after the timer is stopped, so no tick can stop channels on a
        // released manager.
        onPPPStop();
    }

    public void onPPPStart() {
    	// PPPManager.init runs off the main thread; mIsStartup turns true only after init returns.
    	BaseAsyncTask task = new BaseAsyncTask() {
			@Override
			protected JSONObject doInBackground(Void... params) {
		    	PPPManager pppManager = PPPManager.shareInstance();
		        pppManager.init();
		        Log.i("BaseAsyncTask", "onPPPStart complete!");
		        mIsStartup = true;
		        return null;
			}
		};
		// Runs on the shared thread pool rather than the serial default executor, so it is not
		// queued behind other tasks.
		task.executeOnExecutor(BaseAsyncTask.THREAD_POOL_EXECUTOR);
    }
    
    public void onPPPStop() {
    	PPPManager pppManager = PPPManager.shareInstance();
        pppManager.release();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }
    
    private void onTimer() {
        boolean lastIsBackground = AndroidUtils.isBackground(this);
        // Acts only when the state changes, so each transition fires one handler.
        if (mIsBackground != lastIsBackground) {
            mIsBackground = lastIsBackground;
            if (mIsBackground) {
                onApplicationEnterBackground();
            } else {
                onApplicationEnterForeground();
            }
        }
    }
    
    /**
     * Returned by onBind; a new instance per bind, and each one gives the same enclosing service.
     */
    public class BridgeBinder extends Binder {
		public BridgeService getBridgeService() {
			return BridgeService.this;
		}
	}
}
