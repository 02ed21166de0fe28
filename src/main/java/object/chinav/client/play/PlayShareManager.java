/*
 * Sends frames and camera links out of the play screen. shareImage writes a JPEG to app storage
 * and offers it through the system share chooser. shareURL lets the user pick a chat or timeline
 * target and posts a camera web page through mWXApi, and uploadCameraCover sends a frame to the
 * server as the camera's cover. onCreate must run before link sharing, because without mWXApi
 * those sends do nothing. The owner sets camera info and a preview image, which are read when a
 * link is built; close cancels any upload in flight and drops both.
 */
package object.chinav.client.play;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.FileOutputStream;

import object.chinav.client.MainActivity;
import object.chinav.client.R;
import object.chinav.client.common.BaseAsyncTask;
import object.chinav.client.common.PublicManager;
import object.chinav.client.common.VisionManager;
import object.chinav.client.common.model.CameraEntity;
import object.chinav.client.utils.ImageUtils;
import object.chinav.client.widget.ActionSheet;
import object.chinav.client.widget.BaseActivity;

import org.json.JSONObject;

@SuppressLint("WorldReadableFiles")
public class PlayShareManager
{
	private static final String TAG = "ShareManager";
	/**
	 * Edge length in pixels of the square thumbnail attached to each message; source images are
	 * scaled to 96x96 without keeping their aspect ratio.
	 */
	private static final int THUMB_SIZE = 96;

	private CameraEntity mCameraInfo;
	private Bitmap mImage;
	private final BaseActivity mActivity;
	private IWXAPI mWXApi;
	private BaseAsyncTask mCameraUploader;
	
	public PlayShareManager(PlayActivity activity)
	{
		mActivity = activity;
	}

	/**
	 * Request id made of the prefix followed by the current millisecond count, for example img
	 * followed by the millisecond count, or the bare count when prefix is null.
	 */
	private String buildTransactionId(String prefix)
	{
		return prefix == null ? String.valueOf(System.currentTimeMillis()) : prefix + System.currentTimeMillis();
	}

	public void close()
	{
		if (mCameraUploader != null) {
			mCameraUploader.cancel(true);
			mCameraUploader = null;
		}
		mCameraInfo = null;
		mImage = null;
	}

	private BaseActivity getActivity()
	{
		return mActivity;
	}

	public CameraEntity getCameraInfo()
	{
		return mCameraInfo;
	}

	public Bitmap getImage()
	{
		return mImage;
	}

	public void onCreate(Context context)
	{
		mWXApi = WXAPIFactory.createWXAPI(context, MainActivity.WX_APP_ID);
	}

	public void setCameraInfo(CameraEntity info)
	{
		mCameraInfo = info;
	}

	public void setImage(Bitmap bitmap)
	{
		mImage = bitmap;
	}

	/**
	 * Compresses the bitmap at JPEG quality 70 into share.jpg in the app's files directory,
	 * overwriting any earlier share, then starts a chooser titled with the activity title. Any
	 * exception, including one from a null bitmap, is swallowed, so the user sees nothing happen.
	 */
	public void shareImage(Bitmap bitmap, String subject)
	{
		try {
			BaseActivity activity = getActivity();
			String fileName = "share.jpg";
			CharSequence title = activity.getTitle();
			Context context = activity.getApplicationContext();
			FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_WORLD_READABLE);
			try {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 70, fos);
			}
			finally {
				fos.close();
			}
			File file = context.getFileStreamPath(fileName);
			Uri uri = Uri.fromFile(file);
			Intent intent = new Intent(Intent.ACTION_SEND);
			// add extra and type
			intent.putExtra(Intent.EXTRA_STREAM, uri);
			intent.setType("image/jpeg");
			// The subject is added only when not empty, and then both as the sms_body extra and as
			// EXTRA_TEXT.
			if (!TextUtils.isEmpty(subject)) {
				intent.putExtra("sms_body", subject);
				intent.putExtra(Intent.EXTRA_TEXT, subject);
			}
			// start activity
			Intent chooser = Intent.createChooser(intent, title);
			activity.startActivity(chooser);
		}
		catch (Exception e) {

		}
	}

	private void shareImageWithWechat(Bitmap bitmap, boolean friendOrTimeline)
	{
		if (mWXApi != null) {
			WXImageObject imageObj = new WXImageObject(bitmap);
			WXMediaMessage msg = new WXMediaMessage();
			msg.mediaObject = imageObj;

			Bitmap thumb = Bitmap.createScaledBitmap(bitmap, THUMB_SIZE, THUMB_SIZE, true);
			msg.thumbData = ImageUtils.getByteArray(thumb, true);

			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = buildTransactionId("img");
			req.message = msg;
			req.scene = SendMessageToWX.Req.WXSceneSession;

			// The scene defaults to a one-to-one chat; true switches it to the timeline.
			if (friendOrTimeline) {
				req.scene = SendMessageToWX.Req.WXSceneTimeline;
			}
			mWXApi.sendReq(req);
		}
	}

	public void shareURL()
	{
		BaseActivity activity = getActivity();
		ActionSheet.ActionSheetListener listener = new ActionSheet.ActionSheetListener() {
			@Override
			public void onButtonClick(ActionSheet actionSheet, int index)
			{
				shareURL(index);
			}
		};
		String[] items = { activity.getString(R.string.share_with_wechat_friends),
				activity.getString(R.string.share_with_wechat_timeline) };
		activity.showSelectSheet(0, items, listener);
	}

	/**
	 * which is the sheet index: 0 shares to a chat, 1 to the timeline, and negative or other
	 * values do nothing. It also stops when there is no camera info or when deviceId is not
	 * positive, since the share URL is built from that id.
	 */
	public void shareURL(int which)
	{
		if (which < 0) {
			return;
		}
		BaseActivity activity = getActivity();
		CameraEntity ci = getCameraInfo();
		if (ci == null) {
			Log.d(TAG, "invalid cameraBean");
			return;
		}

		String title = activity.getString(R.string.title_live) + "-" + ci.name;
		String description = ci.description;
		int deviceId = ci.deviceId;
		if (deviceId <= 0) {
			return;
		}

		String url = VisionManager.get(activity).getCameraShareURL(deviceId);
		// Without a preview image the app icon is decoded, so the thumbnail step always gets a
		// bitmap.
		Bitmap bitmap = getImage();
		if (bitmap == null) {
			int resId = R.drawable.app_icon;
			Resources res = activity.getResources();
			bitmap = BitmapFactory.decodeResource(res, resId);
		}
		switch (which) {
			case 0:
				shareURLWithWechat(url, title, description, bitmap, false);
				break;
			case 1:
				shareURLWithWechat(url, title, description, bitmap, true);
				break;
		}
	}

	private  void shareURLWithWechat(String url, String title, String description, Bitmap bitmap, boolean friendOrTimeline)
	{
		if (mWXApi != null) {
			WXWebpageObject webpage = new WXWebpageObject();
			webpage.webpageUrl = url;

			WXMediaMessage msg = new WXMediaMessage(webpage);
			Log.d(TAG, "shareURLWithWechat: " + webpage.webpageUrl);
			msg.title = title;
			msg.description = description;

			Bitmap thumb = Bitmap.createScaledBitmap(bitmap, THUMB_SIZE, THUMB_SIZE, true);
			msg.thumbData = ImageUtils.getByteArray(thumb, true);
			Log.d(TAG, "shareURLWithWechat: thumb data=" + msg.thumbData.length);

			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = buildTransactionId("webpage");
			req.message = msg;
			req.scene = SendMessageToWX.Req.WXSceneSession;
			if (friendOrTimeline) {
				req.scene = SendMessageToWX.Req.WXSceneTimeline;
			}
			// sendReq reports whether the request was handed off, and only a false result shows
			// the failure toast.
			boolean ok = mWXApi.sendReq(req);
			if (!ok) {
				Log.d(TAG, "shareURLWithWechat: failed");
				getActivity().showToast(R.string.share_with_wechat_failed);
			}
		}
	}
	
	/**
	 * A null bitmap or empty camera id is rejected with a warning only. Any earlier upload is
	 * cancelled first, so at most one runs at a time. The progress indicator stays up until the
	 * callback hides it.
	 */
	protected void uploadCameraCover(String cameraId, Bitmap bitmap)
	{
		if (bitmap == null) {
			Log.w(TAG, "uploadCameraCover: empty bitmap");
			return;
		}
		else if (TextUtils.isEmpty(cameraId)) {
			Log.w(TAG, "uploadCameraCover: empty cameraId");
			return;
		}
		if (mCameraUploader != null) {
			mCameraUploader.cancel(true);
			mCameraUploader = null;
		}

		final BaseActivity activity = getActivity();
		activity.showProgress();
		final VisionManager.LoaderCallback callback = new VisionManager.LoaderCallback() {
			@Override
			public void onLoadFinished(int loaderId, int resultCode, JSONObject result)
			{
				Log.i(TAG, "" + result);
				activity.hideProgress();
				// The success toast appears only when showIfError returns false.
				if (!activity.showIfError(result)) {
					activity.showToast(R.string.image_upload_successfully);
				}
			}
		};
		PublicManager manager = PublicManager.shareInstance(activity);
		mCameraUploader = manager.asyncUploadCover(cameraId, bitmap, callback);
	}
}
