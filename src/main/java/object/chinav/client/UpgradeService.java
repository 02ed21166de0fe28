/*
 * Started service that downloads an APK from the URL passed in the DOWNLOAD_URL extra into a
 * "download" folder under the external cache dir. The download runs on a background thread.
 * Progress reaches an ongoing notification through a Handler bound to the thread that created the
 * service. onStartCommand calls startDownloadTask, whose thread runs run and doDownloading. These
 * post messages to DownloadHandler, which calls back into handleMessage. The thread and the main
 * thread share mIsLoading, mFileDownloadSize and mFileSize. After a complete download, the package
 * name and signatures are checked against the installed app. Only then is the installer opened and
 * the service stopped.
 */
package object.chinav.client;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;

public class UpgradeService extends Service implements Runnable {
	
	private static final String TAG = UpgradeService.class.getSimpleName();

	public static final String LAST_UPGRADE_KEY = "last_upgrade_time";
	/**
	 * Intent extra key holding the download URL, read in onStartCommand.
	 */
	public static final String DOWNLOAD_URL = "serverAddress";
	
	/**
	 * Values of Message.what; with FILE_DOWNLOADING, arg1 carries the percentage.
	 */
	private static final int FILE_DOWNLOADING = 0;
	private static final int FILE_DOWNLOAD_FAILED = 1;
	private static final int FILE_DOWNLOAD_DONE = 2;
	
	private String mBasePath;
	/**
	 * Bytes written so far; reset to 0 by startDownloadTask and by run on an exception.
	 */
	private long mFileDownloadSize = 0;
	private String mFileName = "object.chinav.client.apk";
	/**
	 * Set from Content-Length, which URLConnection reports as -1 when the server omits it; the
	 * size check in run then never matches.
	 */
	private long mFileSize = 0;
	/**
	 * The no-argument Handler binds to the looper of the creating thread, so handleMessage runs
	 * there rather than on the download thread.
	 */
	private DownloadHandler mHandler = new DownloadHandler();
	
	/**
	 * While true, a new start command only replaces mServerAddress and does not start a second
	 * download thread. Set on the main thread before the thread starts, cleared by the thread.
	 */
	private volatile Boolean mIsLoading = false;
	/**
	 * One id for every notify and cancel, so each update replaces the same notification.
	 */
	private int mNotificationId = 0x01;
	private String mServerAddress;
	
	private Notification.Builder mNotificationBuilder;
	private NotificationManager mNotificationManager;
	
	private void cancelNotification() {
		if (mNotificationManager != null) {
			mNotificationManager.cancel(mNotificationId);
		}
	}
	
	private void closeService() {
		Intent intent = new Intent(UpgradeService.this, UpgradeService.class);
		stopService(intent);
	}
	
	/**
	 * An empty URL or one URLUtil.isNetworkUrl rejects returns without any message; run then finds
	 * a downloaded size of 0 and reports failure.
	 */
	private void doDownloading() throws IOException {
		long lastReportTime = 0;
		// Copied into a local so a later start command that replaces mServerAddress does not
		// change the URL mid-download.
		String serverAddress = mServerAddress;
		if(TextUtils.isEmpty(serverAddress))
			return;
		else if(!URLUtil.isNetworkUrl(serverAddress)){
			Log.e("isNetworkUrl", serverAddress);
			return;
		}
		
		File folder = new File(mBasePath);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		
		// The same path is rebuilt in isDownloadedPackageValid and openDownloadFile, so all three
		// must stay in step.
		File file = new File(mBasePath + "/" + mFileName);

		FileOutputStream out = null;
		URL url = null;
		InputStream input = null;
		URLConnection connection = null;

		url = new URL(serverAddress);
		connection = url.openConnection();
		// A connect over 5 s or a read stall over 3 s throws a timeout, which reaches run's catch.
		connection.setConnectTimeout(5 * 1000);
		connection.setReadTimeout(3 * 1000);
		connection.connect();
		
		mFileSize = connection.getContentLength();
		try {
			// Reports failure at once; the output file has not been opened yet.
			input = connection.getInputStream();
		} catch (Exception e) {
			sendProcessMessage(R.string.label_download_failed, FILE_DOWNLOAD_FAILED);
			return;
		}
		
		// Overwrites any earlier download of the same name.
		out = new FileOutputStream(file);
		
		int len = 0;
		
		double rate = 0;
		byte[] buffer = new byte[1024];
		try {
			while ((len = input.read(buffer)) > 0) {
				out.write(buffer, 0, len);
				mFileDownloadSize += len;
				// Example: 512000 of 1024000 bytes gives rate 0.5, which sends 50.
				rate = mFileDownloadSize * 1.0 / mFileSize;

				// Progress is throttled to one message per second. lastReportTime starts at 0, so the first
				// chunk reports at once. The 100% branch makes sure the final value is still sent
				// inside the same second.
				if (System.currentTimeMillis() - lastReportTime > 1000) {
					sendProcessMessage((int) (100 * rate), FILE_DOWNLOADING);

					lastReportTime = System.currentTimeMillis();
				} else if ((100 * rate) >= 100) {
					sendProcessMessage((int) (100 * rate), FILE_DOWNLOADING);
				}
			}
		} finally {
			out.close();
			input.close();
		}
	}
	
	/**
	 * Runs on the Handler's thread. DONE opens the installer and then stops the service; FAILED
	 * leaves the notification up.
	 */
	private void handleMessage(Message msg) {
		switch (msg.what) {
		case FILE_DOWNLOADING:
			onUpdateNotification(R.string.label_downloading, msg.arg1);
			break;
		case FILE_DOWNLOAD_DONE:
			onUpdateNotification(R.string.label_download_done, -1);
			openDownloadFile();
			closeService();
			break;
		case FILE_DOWNLOAD_FAILED:
			onUpdateNotification(R.string.label_download_try_again, -1);
			break;
		}
	}
	
	private void initNotification() {
		String service = Context.NOTIFICATION_SERVICE;
		mNotificationManager = (NotificationManager) getSystemService(service);
		
		// The builder is kept so onUpdateNotification can change progress on the same
		// notification.
		Notification.Builder builder = new Notification.Builder(this);
		builder.setContentTitle(getString(R.string.label_download_apk));
		builder.setContentText(getString(R.string.label_downloading));
		builder.setSmallIcon(R.drawable.ic_action_download_dark);

		Intent intent = new Intent(this, UpgradeService.class);
		
		Bundle bund = new Bundle();
		bund.putString("isFinished", "2");
		intent.putExtras(bund);
		
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				intent, 0);
		builder.setContentIntent(contentIntent);
		mNotificationBuilder = builder;
		
		mNotificationManager.notify(mNotificationId, builder.getNotification());
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		File cache = getExternalCacheDir();
		mBasePath = cache.getAbsolutePath() + "/download";
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// DownloadHandler dereferences service for every message, so it is set before any download
		// thread starts.
		mHandler.service = UpgradeService.this;
		// A sticky restart after the process was killed delivers a null intent, with no address.
		if (intent != null) {
			mServerAddress = intent.getStringExtra(DOWNLOAD_URL);
		}
		
		if (!mIsLoading) {
			startDownloadTask();
		}
		
		Log.e(TAG, "onStartCommand:" + mServerAddress);
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * A negative progress, such as the -1 passed for done or failed, re-posts the notification
	 * unchanged. For example, 42 sets the bar to 42 of 100 and the text to "42%".
	 */
	private void onUpdateNotification(int tipRes, int progress) {
		if(mNotificationManager != null && mNotificationBuilder != null) {
			Notification.Builder builder = mNotificationBuilder;

			if (progress >= 0) {
				builder.setProgress(100, progress, false);
				builder.setContentText(progress + "%");
			}
			
			mNotificationManager.notify(mNotificationId, builder.getNotification());
		}
	}
	
	/**
	 * The installer is opened with a file URI and the package-archive MIME type;
	 * FLAG_ACTIVITY_NEW_TASK is needed because a Service context starts it.
	 */
	private void openDownloadFile() {
		cancelNotification();
		
		String uri = "file://" + mBasePath + "/" + mFileName;
		Uri data = Uri.parse(uri);//转换成系统能识别的Uri
		Intent intent = new Intent(Intent.ACTION_VIEW);//构建一个Intent对象，参数为一个动作
		intent.addCategory(Intent.CATEGORY_DEFAULT);//增加一个分类
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(data, "application/vnd.android.package-archive");//设置类型
		startActivity(intent);//执行意图
	}
	
	/**
	 * Runs on the "Download" thread. On any exception the byte count is reset to 0, so the success
	 * test below fails and FAILED is sent.
	 */
	@Override
	public void run() {
		try {
			mIsLoading = true;
			doDownloading();
			mIsLoading = false;
		} catch (Exception e) {
			mFileDownloadSize = 0;
			mIsLoading = false;
		}

		// Success needs the byte count to equal Content-Length, both nonzero, and a valid package.
		// For example, 1024000 of 1024000 bytes with matching signatures sends DONE, while 1023000
		// sends FAILED.
		if (mFileDownloadSize == mFileSize && mFileDownloadSize != 0 && mFileSize != 0
				&& isDownloadedPackageValid()) {
			cancelNotification();
			
			sendProcessMessage(R.string.label_download_done, FILE_DOWNLOAD_DONE);
		} else {
			sendProcessMessage(R.string.label_download_failed, FILE_DOWNLOAD_FAILED);
		}
	}
	
	/**
	 * Returns false if the file cannot be parsed as a package, names another package, or has
	 * signatures that differ from the installed app's. Arrays.equals compares them element by
	 * element, so count and order must match too.
	 */
	private boolean isDownloadedPackageValid() {
		File file = new File(mBasePath + "/" + mFileName);
		PackageManager pm = getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(),
				PackageManager.GET_SIGNATURES);
		if (archive == null || !getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(getPackageName(),
					PackageManager.GET_SIGNATURES);
			Signature[] expected = installed.signatures;
			Signature[] actual = archive.signatures;
			return expected != null && actual != null && expected.length > 0
					&& Arrays.equals(expected, actual);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	
	/**
	 * arg1 holds a percentage for FILE_DOWNLOADING and a string resource id for done or failed.
	 */
	private void sendProcessMessage(int progress, int what) {
		Message m = mHandler.obtainMessage();
		m.arg1 = progress;
		m.what = what;
		mHandler.sendMessage(m);
	}
	
	/**
	 * Builds a non-cancelable dialog as a system-alert window, since a Service has no activity
	 * window. OK starts a new download; Cancel with type 1 removes the notification and stops the
	 * service.
	 */
	private void showMessageBox(Context context, int title, final int type) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);

		dialog.setTitle(title);
		dialog.setIcon(android.R.drawable.ic_dialog_info);
		dialog.setPositiveButton(R.string.action_ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						startDownloadTask();
					}
				});
		dialog.setNegativeButton(R.string.action_cancel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (type == 1) {
							cancelNotification();
							closeService();
						}
					}
				});
		dialog.setCancelable(false);
		AlertDialog mAlertDialog = dialog.create();
		mAlertDialog.getWindow().setType(
				WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);

		mAlertDialog.show();
	}
	
	/**
	 * mIsLoading is set here, on the calling thread, before the thread starts, so a start command
	 * that arrives in between does not launch a second thread.
	 */
	private void startDownloadTask() {
		cancelNotification();
		
		initNotification();
		mFileDownloadSize = 0;
		mIsLoading = true;
		
		Thread thread = new Thread(UpgradeService.this, "Download");
		thread.start();
	}
	
	/**
	 * A static nested class with an explicit service reference, which onStartCommand fills in.
	 */
	public static class DownloadHandler extends Handler {

		public UpgradeService service;

		@Override
		public void handleMessage(Message msg) {
			service.handleMessage(msg);
			super.handleMessage(msg);
		}
	}
}
