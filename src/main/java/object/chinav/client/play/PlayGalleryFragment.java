/*
 * Shows one image full screen in a ScaleImageView and offers to save or share it. The host passes
 * an address, an optional already-loaded Bitmap and a share manager through the setters before the
 * view is built. onCreateView shows any supplied bitmap at once and then, for a non-empty address
 * not ending in ".mp4", loads the image asynchronously with the universal image loader, keeping
 * the result in mImage. The back icon pops the back stack, and the more icon opens an action sheet
 * whose buttons save mImage to the album or hand it to the share manager.
 */
package object.chinav.client.play;

import android.app.Activity;
import android.app.FragmentManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import object.chinav.client.R;
import object.chinav.client.utils.ImageUtils;
import object.chinav.client.widget.ActionSheet;
import object.chinav.client.widget.BaseFragment;
import object.chinav.client.widget.ScaleImageView;

import org.garritia.utils.StringUtils;

public class PlayGalleryFragment extends BaseFragment implements View.OnClickListener
{
	/**
	 * The loader singleton is fetched in the constructor, so it is ready before onCreateView
	 * starts a load.
	 */
	private ImageLoader mImageLoader;
	private DisplayImageOptions mImageLoaderOptions;
	private ScaleImageView mScaleView;
	private PlayShareManager mShareManager;
	private String mUrl;
	/**
	 * Shared by setImage, the load callback and the save and share actions; it stays null until
	 * one of the first two sets it.
	 */
	private Bitmap mImage;
	
	public PlayGalleryFragment()
	{
		mImageLoader = ImageLoader.getInstance();
	}
	
	private void asyncLoadImage() // 异步加载图片
	{
		ImageLoadingListener listener;
		
		// Only completion is handled: the loaded bitmap replaces mImage, so save and share use the
		// picture on screen. A failed or cancelled load leaves any earlier bitmap in place.
		listener = new ImageLoadingListener() {
			public void onLoadingStarted(String imageUri, View view) {
			}
			
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			}
			
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				mImage = loadedImage; // 图片加载完成,保存图片
			}
			
			public void onLoadingCancelled(String imageUri, View view) {
			}
		};
		
		// This uses the options set in onCreateView, so it must be called after
		// mImageLoaderOptions is assigned.
		mImageLoader.displayImage(mUrl, mScaleView, mImageLoaderOptions, listener);
	}
	
	public void onClick(View view)
	{
		switch (view.getId())
		{
			case R.id.imageView:
				onReturnClick();
				break;
			case R.id.moreImageView:
				onMoreClick();
				break;
		}
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView;
		
		rootView = inflater.inflate(R.layout.fragment_gallery, container, false);
		setClickListener(rootView, R.id.imageView, this);
		setClickListener(rootView, R.id.moreImageView, this);
		
		mScaleView = (ScaleImageView) rootView.findViewById(R.id.scaleView);
		mImageLoaderOptions = ImageUtils.getDefaultDisplayOptions();
		
		// A bitmap from setImage appears immediately, and the async load that may follow can
		// replace it.
		if (mImage != null) { // 图片已经加载,直接显示
			mScaleView.setImageBitmap(mImage);
		}
		
		// Addresses ending in ".mp4" are not loaded as images; for them only a bitmap from
		// setImage is shown.
		if (!TextUtils.isEmpty(mUrl) && !mUrl.endsWith(".mp4")) {
			asyncLoadImage(); // 异步加载图片
		}
		
		return rootView;
	}
	
	private void onMoreClick()
	{
		FragmentManager fragmentManager;
		ActionSheet.ActionSheetListener listener;
		String saveText, shareText;
		String cancelText;
		
		cancelText = getString(R.string.action_cancel);
		saveText = getString(R.string.action_save_to_album);
		shareText = getString(R.string.action_share_with_friends);
		
		listener = new ActionSheet.ActionSheetListener() {
			// which indexes the other-button titles in the order given to setOtherButtonTitles: 0
			// is save and 1 is share. Cancel matches neither case.
			public void onButtonClick(ActionSheet actionSheet, int which) {
				switch (which) {
					case 0: // 保存到相册
						onSaveClick();
						break;
					case 1: // 分享到朋友
						onShareClick();
						break;
				}
			}
		};
		
		fragmentManager = getFragmentManager();
		
		ActionSheet.createBuilder(getActivity(), fragmentManager)
				.setCancelButtonTitle(cancelText)
				.setOtherButtonTitles(saveText, shareText)
				.setCancelableOnTouchOutside(true)
				.setListener(listener)
				.show();
	}
	
	private void onReturnClick()
	{
		FragmentManager fragmentManager;
		
		fragmentManager = getFragmentManager();
		
		// With an empty back stack the return click does nothing.
		if (fragmentManager.getBackStackEntryCount() > 0) {
			fragmentManager.popBackStack();
		}
	}
	
	private void onSaveClick()
	{
		Activity activity;
		String filename;
		
		if (mImage != null) {
			activity = getActivity();
			// The album file name is the StringUtils hash of mUrl with a ".jpg" suffix.
			filename = StringUtils.hash(mUrl) + ".jpg";
			
			// Only failure gives feedback; a successful save shows no toast.
			if (!ImageUtils.saveImageToAlbum(activity, filename, mImage)) {
				showToast(R.string.save_to_album_failed);
			}
		}
	}
	
	private void onShareClick()
	{
		// Sharing needs both a share manager and a bitmap; without either one, the share button
		// has no effect.
		if ((mShareManager != null) && (mImage != null)) {
			mShareManager.shareImage(mImage, null);
		}
	}
	
	/**
	 * 设置显示图片
	 */
	public void setImage(Bitmap image)
	{
		mImage = image;
	}
	
	/**
	 * 设置分享管理
	 */
	public void setShareManager(PlayShareManager shareManager)
	{
		mShareManager = shareManager;
	}
	
	/**
	 * 设置显示地址
	 */
	public void setUrl(String url)
	{
		mUrl = url;
	}
}
