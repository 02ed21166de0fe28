/*
 * Loads remote images through a file cache on external storage and supplies related bitmap
 * helpers. getBitmap turns a URL's last path segment into a file under BASE_SDCARD_IMAGES and
 * decodes that file if it exists. Otherwise it downloads the bytes with HttpURLConnection, decodes
 * them as RGB_565 and writes the result as PNG to that file, so the next call finds it on disk.
 * downloadAsyncTask runs that lookup off the UI thread and applies the result to an ImageView. The
 * remaining helpers build Universal Image Loader display options, encode bitmaps to bytes, save a
 * JPEG to an album folder, and draw a scaled copy with two caption lines.
 */
package object.chinav.client.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import object.chinav.client.R;

public class ImageUtils {

	/**
	 * 日志
	 */
	private static final String TAG = "ImageUtils";

	/**
	 * Read once when the class loads. Any two URLs whose last segment is the same file name map to
	 * one cached file, whatever their host or directory.
	 */
	private static final String BASE_SDCARD_IMAGES = Environment
			.getExternalStorageDirectory().getPath() + "/chinav/images/";

	public static DisplayImageOptions getDefaultDisplayOptions() {
		// Uses video_default as the image for an empty URI and for a failed load.
		return getDefaultDisplayOptions(R.drawable.video_default);
	}

	/**
	 * While loading, ic_blank is shown, and imageResId is used only for an empty URI or a failure.
	 * If imageResId is zero or negative, no placeholder is set at all. The fade lasts 800 ms and
	 * runs for network and disk loads but not for memory-cache hits.
	 */
	public static DisplayImageOptions getDefaultDisplayOptions(int imageResId) {
		DisplayImageOptions.Builder configBuilder = new DisplayImageOptions.Builder();

		int defaultImageResId = R.drawable.ic_blank;
		if (imageResId > 0) {
			configBuilder.showImageOnLoading(defaultImageResId);
			configBuilder.showImageForEmptyUri(imageResId);
			configBuilder.showImageOnFail(imageResId);
		}
		configBuilder.cacheInMemory(true);
		configBuilder.cacheOnDisk(true);
		configBuilder.displayer(new FadeInBitmapDisplayer(800, true, true,
				false));
		return configBuilder.build();
	}

	/**
	 * Same as the other builder, except imageResId is also shown while loading instead of
	 * ic_blank.
	 */
	public static DisplayImageOptions getDefaultDisplayOptions2(int imageResId) {
		DisplayImageOptions.Builder configBuilder = new DisplayImageOptions.Builder();

		if (imageResId > 0) {
			configBuilder.showImageOnLoading(imageResId);
			configBuilder.showImageForEmptyUri(imageResId);
			configBuilder.showImageOnFail(imageResId);
		}
		configBuilder.cacheInMemory(true);
		configBuilder.cacheOnDisk(true);
		configBuilder.displayer(new FadeInBitmapDisplayer(800, true, true,
				false));
		return configBuilder.build();
	}

	/**
	 * 根据传过来的path，创建相应的文件夹
	 * 
	 * @param fullName
	 */
	private static void creatFolder(String fullName) {
		// Folders are created only when the last segment contains a dot. For example,
		// ".../images/a.png" creates ".../images", while a last segment with no dot creates
		// nothing.
		String lastName = getLastName(fullName);
		if (lastName.contains(".")) {
			// 说明全名中包含文件名，那么就取出来，创建文件夹
			String newFilePath = fullName
					.substring(0, fullName.lastIndexOf('/'));
			File tmpFile = new File(newFilePath);
			tmpFile.mkdirs();
		}
	}

	/**
	 * 下载并保存图片到指定路径
	 * 
	 * @param path
	 * @param fullName
	 * @return
	 */
	private static Bitmap downloadAndSaveBitmap(String path, String fullName) {
		// If the download fails, nothing is written to disk and null is returned.
		Bitmap remoteBitmap = downloadImage(path);
		if (remoteBitmap != null) {
			saveBitmap(fullName, remoteBitmap);
		}
		return remoteBitmap;
	}

	/**
	 * The path comes from the enclosing call, so execute() passes no parameters. onPostExecute
	 * runs on the UI thread and sets the bitmap as the view's background, not as its image
	 * content. A null result or a null view is only logged.
	 */
	public static void downloadAsyncTask(final ImageView imageview, final String path) {
		AsyncTask<String, Void, Bitmap> task = new AsyncTask<String, Void, Bitmap>() {

			@Override
			protected Bitmap doInBackground(String... params) {
				return ImageUtils.getBitmap(path);
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				super.onPostExecute(result);
				if (result != null && imageview != null) {
					imageview.setBackgroundDrawable(new BitmapDrawable(result));
				} else {
					Log.e(TAG, "在downloadAsyncTask里异步加载图片失败！");
				}
			}

		};
		task.execute();
	}

	private static Bitmap downloadImage(String path) {
		Bitmap remoteBitmap = null;
		try {
			byte[] byteArray = getImageByte(path);
			if (byteArray == null) {
				Log.e(TAG, "没有得到图片的byte，问题可能是path：" + path);
			} else {
				// 得到了图片字节，解码成bitmap
				int length_byte = byteArray.length;
				BitmapFactory.Options bitmapFactoryOptions = new BitmapFactory.Options();
				// RGB_565 stores two bytes per pixel and has no alpha, so transparent areas are
				// lost.
				bitmapFactoryOptions.inPreferredConfig = Bitmap.Config.RGB_565;
				bitmapFactoryOptions.inPurgeable = true;
				bitmapFactoryOptions.inInputShareable = true;
				bitmapFactoryOptions.inJustDecodeBounds = false;
				// Decides by payload size, not by pixel count. A 150,000-byte download decodes at
				// half width and half height, a quarter of the pixels, while exactly 100,000 bytes
				// decodes at full size.
				if (length_byte > (100 * 1000)) {
					bitmapFactoryOptions.inSampleSize = 2;
				}
				remoteBitmap = BitmapFactory.decodeByteArray(byteArray, 0,
						length_byte, bitmapFactoryOptions);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "图片下载失败，异常信息是：" + e.toString());
		}
		// Any exception while fetching or decoding leaves the result null.
		return remoteBitmap;
	}

	/**
	 * 要返回的是bitmap
	 * 
	 * @param path
	 *            通过传来的图片路径获得该图片文件
	 */
	public static Bitmap getBitmap(String path) {
		// Does network I/O when the file is missing, so it must run off the main thread, as
		// downloadAsyncTask does. A cache hit is decoded with default options, without the RGB_565
		// and sampling settings used after a download.
		Bitmap bitmap = null;
		// 先判断智能手机外存卡存是否存在该图片
		String filePathName = getImageFullName(path);
		Log.e(TAG, "sdcard里的图片路径:" + filePathName);
		if (judgeExists(filePathName)) {
			// 从SDcard读取图片
			bitmap = BitmapFactory.decodeFile(filePathName);
		} else {
			bitmap = downloadAndSaveBitmap(path, filePathName);
		}
		return bitmap;
	}

	/**
	 * 得到图片字节数组
	 * 
	 * @param path
	 * @return
	 */
	private static byte[] getImageByte(String path) {
		InputStream inputstream = null;
		byte[] data = null;
		try {
			URL url = new URL(path);
			HttpURLConnection httpURLconnection = (HttpURLConnection) url
					.openConnection();
			httpURLconnection.setDoInput(true);
			httpURLconnection.connect();
			final int status_code = httpURLconnection.getResponseCode();
			// Only a 200 response yields bytes. Any other status, or any exception, returns null.
			if (status_code == HttpURLConnection.HTTP_OK) {
				inputstream = httpURLconnection.getInputStream();
				data = readInputStream(inputstream);
				inputstream.close();
			} else {
				Log.e(TAG, "下载图片失败，状态码是：" + httpURLconnection.getResponseCode());
			}
		} catch (Exception e) {
			Log.e(TAG, "下载图片失败，原因是：" + e.toString());
			e.printStackTrace();
		} finally {
			Log.e(TAG, "下载图片失败!");
			if (inputstream != null) {
				try {
					inputstream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return data;
	}

	/**
	 * 从传过来的图片路径中得到图片全部路径，用于在SDcard上保存图片
	 * 
	 * @param imageName
	 * @return
	 */
	private static String getImageFullName(String imageName) {
		String imageLastName = getLastName(imageName);
		return BASE_SDCARD_IMAGES + imageLastName;
	}

	/**
	 * 从图片全路径中得到 例如北京图片地址：http://www.baidu.com/image/local/beijing.png，获得
	 * beijing.png
	 * 
	 * @param imagePath
	 * @return
	 */
	private static String getLastName(String imagePath) {
		// With no slash, lastIndexOf gives -1 and substring(0) returns the whole string. An empty
		// input returns "", and a trailing slash also yields "". For example, "x/y.png" gives
		// index 1 and returns "y.png".
		int lastIndexOfSlash = 0;
		try {
			lastIndexOfSlash = imagePath.lastIndexOf('/');
		} catch (Exception e) {
			e.printStackTrace();
		}
		String imageLocatPath = "";
		if (!imagePath.equals("")) {
			imageLocatPath = imagePath.substring(lastIndexOfSlash + 1);
		}
		return imageLocatPath;
	}

	private static boolean judgeExists(String fullName) {
		File file = new File(fullName);
		return file.exists();
	}

	/*
	 * 将图片从输入流中转化成byte数组，方便后面转化成bitmap
	 */
	private static byte[] readInputStream(InputStream inputstream)
			throws Exception {
		ByteArrayOutputStream byteoutputstream = new ByteArrayOutputStream();
		// Copies in 1024-byte chunks until read returns -1. This method also closes the input
		// stream it was given.
		byte[] data = new byte[1024];
		int len = 0;
		while ((len = inputstream.read(data)) != -1) {
			byteoutputstream.write(data, 0, len);
		}
		byteoutputstream.close();
		inputstream.close();
		return byteoutputstream.toByteArray();
	}

	/**
	 * 将传来的图片在sd上保存并设置图片属性
	 * 
	 * @param fullName
	 * @param bm
	 */
	private static void saveBitmap(String fullName, Bitmap bm) {
		// 只有下载到图片了，才会保存
		if (bm != null) {
			try {
				File file = new File(fullName);
				// Parent folders must exist before createNewFile, otherwise it throws IOException.
				// An existing file is overwritten by the stream below.
				if (!file.exists()) {
					// 先创建文件路径
					creatFolder(fullName);
					file.createNewFile();
				}
				FileOutputStream fos = new FileOutputStream(file);
				try {
					// PNG is lossless, so the quality of 100 has no effect.
					bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
					fos.flush();
				} finally {
					fos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				Log.e(TAG, "图片保存失败，异常信息是：" + e.toString());
			}
		} else {
			Log.e(TAG, "没有下载成功图片，无法保存");
		}
	}

	/**
	 * Encodes as PNG, which ignores the quality of 70. With needRecycle set, the source is
	 * recycled after encoding, so the caller must not draw it afterwards.
	 */
	public static byte[] getByteArray(Bitmap bitmap, boolean needRecycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 70, output);
		if (needRecycle)
			bitmap.recycle();
		byte[] result = output.toByteArray();
		try {
			output.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public static boolean saveImageToAlbum(Context context, String filename,
			Bitmap bitmap) {
		// Returns true only when JPEG compression succeeds. A null bitmap, an empty filename, a
		// failed compress or any exception all return false.
		if (bitmap != null) {
			if (!(TextUtils.isEmpty(filename))) {
				FileOutputStream fos = null;
				try {
					File sdCardDir = Environment.getExternalStorageDirectory();
					// Uses "chinav/Images", a different folder from the lowercase cache folder
					// above. A file with the same name is replaced.
					File folder = new File(sdCardDir, "/chinav/Images");

					if (!folder.exists())
						folder.mkdirs();
					File file = new File(folder, filename);
					Log.d(TAG, "saveImage:" + file.getAbsolutePath());
					fos = new FileOutputStream(file);

					// On success, shows a toast with the save_to string followed by the folder
					// path, and sends a media scan for the new file.
					if (bitmap.compress(Bitmap.CompressFormat.JPEG, 70, fos)) {
						fos.flush();
						String text = context.getResources().getString(
								R.string.save_to);
						text = text + folder.getAbsolutePath();
						UIUtils.showToast(context, text);
						AndroidUtils.sendMediaScanBroadcast(context, file);
						if (fos != null) {
							try {
								fos.close();
							} catch (IOException e) {

							}
							fos = null;
						}
						return true;
					}
					if (fos != null) {
						try {
							fos.close();
						} catch (IOException e) {
						}
						fos = null;
					}
				} catch (Exception e) {
					Log.d(TAG, e.getMessage(), e);
				} finally {
					if (fos != null) {
						try {
							fos.close();
						} catch (IOException e) {
						}
						fos = null;
					}
				}
			}
		}
		return false;
	}

	public static Bitmap getFixedBitmap(Bitmap src, String topText, String bottomText,
			int targetWidth, int targetHeight) {
		// Returns src unchanged when it is null, has no width, or is narrower than targetWidth, so
		// this method only shrinks or keeps the width.
		if ((src == null) || (src.getWidth() <= 0)
				|| (src.getWidth() < targetWidth))
			return src;
		int srcWidth = src.getWidth();
		int srcHeight = src.getHeight();
		// A targetHeight of zero or less keeps the aspect ratio. For example, 1280x720 with
		// targetWidth 640 gives 640*720/1280 = 360.
		if (targetHeight <= 0)
			targetHeight = targetWidth * srcHeight / srcWidth;
		Bitmap fixedBitmap = Bitmap.createBitmap(targetWidth, targetHeight,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(fixedBitmap);
		Matrix matrix = new Matrix();
		float scaleWidth = (float) (1.0 * targetWidth / src.getWidth());
		float scaleHeight = (float) (1.0 * targetHeight / src.getHeight());

		// Scale factors are rounded to two decimals: 640/1280 stays 0.5, but 1/3 becomes 0.33. In
		// that case the drawn image can fall a few pixels short of the canvas edge.
		scaleWidth = Math.round(scaleWidth * 100) / 100.0f;
		scaleHeight = Math.round(scaleHeight * 100) / 100.0f;
		int textSize = 16;
		// Captions switch from 16 px to 32 px only for targets taller than 480 px.
		if (targetHeight > 480) {
			textSize = 32;
		}
		Paint paint = new Paint();
		paint.setTextSize(textSize);
		paint.setColor(Color.WHITE);
		paint.setShadowLayer(1, 1, 1, Color.DKGRAY);
		matrix.postScale(scaleWidth, scaleHeight);
		canvas.drawBitmap(src, matrix, null);
		// With 16px text, topText's baseline sits 38px (16*2.4, truncated) above the bottom and
		// bottomText's 16px above it, both 16px from the left.
		canvas.drawText(topText, 16, targetHeight - (int) (textSize * 2.4), paint);
		canvas.drawText(bottomText, 16, targetHeight - textSize, paint);
		canvas.save(Canvas.ALL_SAVE_FLAG);
		canvas.restore();
		return fixedBitmap;
	}
}
