/*
 * Sets up process-wide state when the app process starts: the Application instance is stored in a
 * static field for getInstance, and the Universal Image Loader singleton is configured once with
 * an MD5-named disk cache, newest-first loading and default display options from ImageUtils. The
 * instance also holds a CommentLoader that other code sets and reads, and a static helper resets
 * the user, group and private managers and closes the recent manager for a given context.
 */
package object.chinav.client;

import android.app.Application;
import android.content.Context;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.utils.L;

import object.chinav.client.common.CommentLoader;
import object.chinav.client.common.GroupManager;
import object.chinav.client.common.PrivateManager;
import object.chinav.client.common.RecentManager;
import object.chinav.client.common.UserManager;
import object.chinav.client.utils.ImageUtils;

public class MainApplication extends Application {

	/**
	 * Stays null until setContextCommentLoader is called; getContextCommentLoader returns whatever
	 * was last stored.
	 */
	private CommentLoader mContextCommentLoader = null;
	
	private static MainApplication sInstance;

	/**
	 * Calls run in the order written; the recent manager is closed rather than cleared.
	 */
	public static void clearAll(Context context) {
		UserManager.shareInstance(context).clear();

		GroupManager.shareInstance(context).clear();

		PrivateManager.shareInstance(context).clear();

		RecentManager.shareInstance(context).close();
	}

	/**
	 * Returns null until onCreate has run.
	 */
	public static MainApplication getInstance() {
		return sInstance;
	}

	public CommentLoader getContextCommentLoader() {
		return mContextCommentLoader;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		sInstance = this;

		onInitImageLoader(getApplicationContext());
	}
	
	private void onInitImageLoader(Context context) {
		ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(
				context);
		// NORM_PRIORITY is 5, so loader threads run at priority 3, below normal threads.
		config.threadPriority(Thread.NORM_PRIORITY - 2);
		config.denyCacheImageMultipleSizesInMemory();

		// Disk cache files are named by the MD5 hash of the image URI.
		config.diskCacheFileNameGenerator(new Md5FileNameGenerator());
		// LIFO makes the most recently requested image load first.
		config.tasksProcessingOrder(QueueProcessingType.LIFO);

		config.defaultDisplayImageOptions(ImageUtils.getDefaultDisplayOptions());

		ImageLoaderConfiguration ilConfig = config.build();
		ImageLoader.getInstance().init(
				ilConfig);

		// Turns off the image loader library's own logging.
		L.writeLogs(false);
	}

	public void setContextCommentLoader(CommentLoader contextCommentLoader) {
		this.mContextCommentLoader = contextCommentLoader;
	}
}
