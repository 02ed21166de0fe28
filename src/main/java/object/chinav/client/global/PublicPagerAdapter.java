/*
 * Drives an auto-flipping, wrap-around image banner on a ViewPager. setPages takes up to three
 * Bundles and stores them with a copy of the last page in front and a copy of the first at the
 * end. When scrolling stops on one of those copies, the pager jumps without animation to the
 * matching real page, so the banner looks endless. A single-thread scheduler started by startFlip
 * posts a message every second through a Handler. onNextPage then turns a page once
 * mScrollLeftTicks counts down to zero, and any user scroll resets the countdown. onInit must bind
 * the views before setPages, because reloading moves the pager; taps reach the owning fragment as
 * MSG_BANNER_CLICK.
 */
package object.chinav.client.global;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import object.chinav.client.R;
import object.chinav.client.utils.ImageUtils;
import object.chinav.client.widget.BaseActivity;
import object.chinav.client.widget.BaseFragment;
import object.chinav.client.widget.BaseViewPager;

public class PublicPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener, View.OnClickListener, Handler.Callback {
	
	/**
	 * One pager page: the image URL, title and link read from a Bundle, plus the ImageView created
	 * for it. That ImageView is reused every time the page is instantiated.
	 */
	public static class BannerPage {
		public String imageURL;
		public ImageView imageView;
		public String title;
		public String url;
	}
	
	/**
	 * Highlights one of three dot views. A dot missing from the layout is kept as a null entry and
	 * skipped.
	 */
	public static class PageControl {
		public List<View> dotViews = new ArrayList<View>();
		
		public void onInit(View rootView) {
			int[] dotViewIds = new int[] { R.id.v_dot0, R.id.v_dot1, R.id.v_dot2 };
			dotViews.clear();
			for (int dotViewId : dotViewIds) {
				View dotView = rootView.findViewById(dotViewId);
				dotViews.add(dotView);
			}
		}
		
		/**
		 * An index outside 0 to size − 1 leaves every dot normal. Callers pass the pager position
		 * minus one, so the leading copy maps to no dot and position 1 maps to the first dot.
		 */
		public void setCurrentItem(int selected) {
			int count = dotViews.size();
			for (int i = 0; i < count; i++) {
				View view = dotViews.get(i);
				if (view == null) {
					continue;
				}
				if (selected == i) {
					view.setBackgroundResource(R.drawable.dot_focused);
				} else {
					view.setBackgroundResource(R.drawable.dot_normal);
				}
			}
		}
	}
	
	private static final String TAG = "BannerAdapter";
	
	private Handler mBannerHandler;
	/**
	 * A copy-on-write list, so an iteration in progress keeps a stable snapshot while setPages
	 * replaces the contents.
	 */
	private List<BannerPage> mBannerPages = new CopyOnWriteArrayList<BannerPage>();
	private final BaseFragment mFragment;
	private int mCurrentPosition = 0;
	private ImageLoader mImageLoader = ImageLoader.getInstance();
	private DisplayImageOptions mImageLoaderOptions;
	private boolean mIsAutoPlay;
	private PageControl mPageControl;
	private TextView mTitleView;
	private BaseViewPager mViewPager;
	public static final int MSG_BANNER_SCROLL = 1101;
	public static final int MSG_BANNER_CLICK = 10501102;
	private ScheduledExecutorService mScheduledExecutor = null;
	/**
	 * Each scheduler tick decrements this count. At zero a page turns and the count reloads from
	 * mFlipInterval, so with 8 a page turns about every 8 idle seconds.
	 */
	private int mScrollLeftTicks = 8;
	private int mFlipInterval = 8;
	
	public PublicPagerAdapter(BaseFragment fragment) {
		mFragment = fragment;
		mImageLoaderOptions = ImageUtils.getDefaultDisplayOptions(-1);
	}
	
	/**
	 * Returns null once the fragment is detached from its activity.
	 */
	public Context getContext() {
		return mFragment.getActivity();
	}
	
	@Override
	public void destroyItem(ViewGroup view, int position, Object object) {
		view.removeView((View) object);
	}
	
	@Override
	public int getCount() {
		return mBannerPages.size();
	}

	private BannerPage getPage(int position) {
		if (position < 0 || position >= mBannerPages.size()) {
			return null;
		}
		return mBannerPages.get(position);
	}
	
	public String getTitle(int position) {
		BannerPage item = getPage(mCurrentPosition);
		if (item == null) {
			return "";
		}
		return item.title != null ? item.title : "";
	}

	/**
	 * Runs on the thread that created mBannerHandler. Returning false leaves the message marked as
	 * not consumed.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case MSG_BANNER_SCROLL:
			this.onNextPage();
			break;

		default:
			break;
		}
		
		return false;
	}
	
	@Override
	public Object instantiateItem(ViewGroup view, int position) {
		BannerPage item = getPage(position);
		if (item == null) {
			return null;
		}

		// A page reuses one ImageView, and a view can have only one parent, so its earlier parent
		// is cleared before adding. Positions out of range return null.
		ViewParent parent = item.imageView.getParent();
		if (parent instanceof ViewGroup) {
			ViewGroup parentView = (ViewGroup) parent;
			parentView.removeAllViews();
		}
		
		view.addView(item.imageView);
		item.imageView.setOnClickListener(this);
		return item.imageView;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
	
	/**
	 * Needs an attached fragment, since the ImageView is built from the activity context.
	 */
	private BannerPage newPage(Bundle data) {
		ImageView imageView = new ImageView(getContext());
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		
		BannerPage item = new BannerPage();
		item.imageView = imageView;
		item.imageURL = data.getString("img");
		item.title = data.getString("title");
		item.url = data.getString("url");
		return item;
	}

	@Override
	public void onClick(View v) {
		onPageClick();
	}
	
	/**
	 * Called on every bind of the banner row. The dots and title view are looked up again each
	 * time, but the pager is reconfigured only when the row supplies a different ViewPager
	 * instance.
	 */
	public void onInit(BaseActivity activity, View rootView) {
		if (mPageControl == null) {
			mPageControl = new PageControl();
		}
		
		mPageControl.onInit(rootView);
		mPageControl.setCurrentItem(mCurrentPosition - 1);
		
		mTitleView = (TextView) rootView.findViewById(R.id.bannerTitle);
		mTitleView.setText(getTitle(0));

		View view = rootView.findViewById(R.id.pager);
		if (view != mViewPager) {
			mViewPager = (BaseViewPager) view;
			// A limit of 5 keeps all possible pages alive: three real pages plus two copies.
			mViewPager.setOffscreenPageLimit(5);
			mViewPager.setAdapter(this);
			mViewPager.setFocusable(true);
			mViewPager.setOnPageChangeListener(this);
		}
	}
	
	/**
	 * For example, with five pages at position 3, reaching zero ticks moves to (3 + 1) % 5 = 4,
	 * the trailing copy. The idle callback then jumps back to 1.
	 */
	private void onNextPage() {
		if (!mIsAutoPlay) {
			return;
		}
		
		mScrollLeftTicks--;
		if (mScrollLeftTicks <= 0) {
			int count = getCount();
			if (count > 0) {
				mScrollLeftTicks = mFlipInterval;
				mCurrentPosition = (mCurrentPosition + 1) % count;
				mViewPager.setCurrentItem(mCurrentPosition);
			} 
		}
	}

	private void onPageClick() {
		Log.d(TAG, "mCurrentItem=" + mCurrentPosition);
		if (mFragment != null) {
			mFragment.sendEmptyMessage(MSG_BANNER_CLICK);
		}
	}
	
	/**
	 * Any scroll motion restarts the countdown, so autoplay does not flip right after the user
	 * moves the banner.
	 */
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		mScrollLeftTicks = mFlipInterval;
	}
	
	@Override
	public void onPageScrollStateChanged(int state) {
		// Autoplay pauses while the user drags or the pager settles, and resumes when scrolling
		// goes idle.
		switch (state) {
		case ViewPager.SCROLL_STATE_IDLE:
			// Jump from the padding copies at either end to the real page
			if (getCount() >= 3) {
				if (mViewPager.getCurrentItem() == 0) {
					mViewPager.setCurrentItem(getCount() - 2, false);
				} else if (mViewPager.getCurrentItem() >= getCount() - 1) {
					mViewPager.setCurrentItem(1, false);
				}
			}
			mCurrentPosition = mViewPager.getCurrentItem();
			mIsAutoPlay = true;
			break;
		case ViewPager.SCROLL_STATE_DRAGGING:
			mIsAutoPlay = false;
			break;
		case ViewPager.SCROLL_STATE_SETTLING:
			mIsAutoPlay = false;
			break;
		default:
			break;
		}

		mScrollLeftTicks = mFlipInterval;
	}

	@Override
	public void onPageSelected(int position) {
		// Uses the dot control and title view, so onInit must have run first.
		mCurrentPosition = position;
		mPageControl.setCurrentItem(position - 1);
		mTitleView.setText(getTitle(position));
	}

	private void reloadData() {
		// Starts image loads for every page with a non-empty URL, refreshes the title and notifies
		// the pager. It then moves to position 1, the first real page after the leading copy.
		DisplayImageOptions options = mImageLoaderOptions;
		int count = getCount();
		for (int i = 0;i < count;i ++) {
			BannerPage item = getPage(i);
			if (item == null) {
				break;
			}
			
			String imageURL = item.imageURL;
			if (TextUtils.isEmpty(imageURL)) {
				continue;
			}
			ImageView imageView = item.imageView;
			mImageLoader.displayImage(imageURL, imageView, options);
		}

		if (mTitleView != null) {
			mTitleView.setText(getTitle(mCurrentPosition));
		}
		
		notifyDataSetChanged();
		
		mViewPager.setCurrentItem(1);
	}

	public void setPages(List<Bundle> list) {
		// Null or empty input keeps the existing pages.
		if (list == null || list.isEmpty()) {
			Log.w(TAG, "updateList: empty items");
			return;
		}
		
		List<Bundle> srcItems = new ArrayList<Bundle>();
		// Only the first three Bundles are used, matching the three dots. For example, comments A,
		// B, C and D give the pages C, A, B, C, A.
		for (int i = 0; i < 3 && i < list.size(); i++) {
			srcItems.add(list.get(i));
		}
		
		// Surround the pages with copies of the last and first page so the pager can wrap around
		Bundle lastItem = srcItems.get(srcItems.size() - 1);
		Bundle firstItem = srcItems.get(0);
		mBannerPages.clear();
		mBannerPages.add(newPage(lastItem));
		
		int count = srcItems.size();
		for (int i = 0; i < count; i++) {
			Bundle srcItem = srcItems.get(i);
			mBannerPages.add(newPage(srcItem));
		}
		
		mBannerPages.add(newPage(firstItem));
		
		reloadData();
	}

	public void startFlip() {
		// Does nothing while a scheduler exists, so repeated onStart calls do not stack timers.
		if (mScheduledExecutor != null) {
			return;
		}
		
		mIsAutoPlay = true;
		if (mBannerHandler == null) {
			mBannerHandler = new Handler(this);
		}

		mScheduledExecutor = Executors.newSingleThreadScheduledExecutor();
		Runnable command = new Runnable() {
			@Override
			public void run() {
				mBannerHandler.sendEmptyMessage(MSG_BANNER_SCROLL);
			}
		};
		
		// The first tick comes after one second, and ticks follow every second.
		mScheduledExecutor.scheduleAtFixedRate(command, 1, 1, TimeUnit.SECONDS);
	}
	
	public void stopFlip() {
		// Shutting down the scheduler drops its future ticks. Clearing the field lets the next
		// startFlip create a new scheduler.
		mIsAutoPlay = false;
		if (mScheduledExecutor != null) {
			mScheduledExecutor.shutdown();
			mScheduledExecutor = null;
		}
	}
}
