/*
 * Builds one TextView tab per adapter page title inside a horizontal LinearLayout. It listens to
 * the pager through PageListener, which stores the page position and the fraction scrolled. onDraw
 * reads those values to place the indicator, and scrollToChild keeps the current tab in view.
 * setViewPager must come first, because notifyDataSetChanged reads mPager.
 */
package object.chinav.client.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One text tab per page title of a ViewPager. A tap on a tab selects its page, and an indicator
 * under the tabs follows the scrolling of the pager. The strip adds its page listener to the
 * pager, so a listener set by the caller keeps working.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

	private static final int INDICATOR_COLOR = 0xFF1E88E5;
	private static final int UNDERLINE_COLOR = 0x1A000000;
	private static final int TEXT_COLOR = 0xFF666666;

	private final LinearLayout mTabsContainer;
	private final Paint mRectPaint;
	/**
	 * A single listener instance, so it can be removed from a previous pager.
	 */
	private final PageListener mPageListener = new PageListener();

	private ViewPager mPager;
	private int mTabCount;
	private int mCurrentPosition = 0;
	private float mCurrentPositionOffset = 0f;
	private int mSelectedPosition = 0;
	private int mLastScrollX = 0;
	private int mScrollState = ViewPager.SCROLL_STATE_IDLE;

	private boolean mShouldExpand = false;
	private int mIndicatorHeight;
	private int mUnderlineHeight;
	private int mTabPadding;
	private int mScrollOffset;
	private int mTextSize;

	public PagerSlidingTabStrip(Context context) {
		this(context, null);
	}

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PagerSlidingTabStrip(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		setFillViewport(true);
		// Without this the view would skip onDraw, and neither the underline nor the indicator
		// would be drawn.
		setWillNotDraw(false);
		setHorizontalScrollBarEnabled(false);

		mTabsContainer = new LinearLayout(context);
		mTabsContainer.setOrientation(LinearLayout.HORIZONTAL);
		mTabsContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(mTabsContainer);

		mIndicatorHeight = dp(3);
		mUnderlineHeight = dp(1);
		mTabPadding = dp(24);
		mScrollOffset = dp(52);
		// Measured in sp; it is applied in addTextTab.
		mTextSize = 14;

		mRectPaint = new Paint();
		mRectPaint.setAntiAlias(true);
		mRectPaint.setStyle(Paint.Style.FILL);
	}

	private int dp(int value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
				getResources().getDisplayMetrics());
	}

	public void setViewPager(ViewPager pager) {
		if (pager.getAdapter() == null) {
			throw new IllegalStateException("ViewPager does not have adapter instance.");
		}
		if (mPager != null) {
			// Detaches from the old pager so its page events no longer move this strip.
			mPager.removeOnPageChangeListener(mPageListener);
		}
		mPager = pager;
		pager.addOnPageChangeListener(mPageListener);
		notifyDataSetChanged();
	}

	public void setShouldExpand(boolean shouldExpand) {
		mShouldExpand = shouldExpand;
		if (mPager != null) {
			notifyDataSetChanged();
		}
	}

	/**
	 * Rebuilds the tabs from the adapter's page titles.
	 */
	public void notifyDataSetChanged() {
		mTabsContainer.removeAllViews();
		PagerAdapter adapter = mPager.getAdapter();
		mTabCount = adapter.getCount();

		for (int i = 0; i < mTabCount; i++) {
			CharSequence title = adapter.getPageTitle(i);
			// A null page title becomes an empty tab.
			addTextTab(i, title == null ? "" : title);
		}

		mCurrentPosition = mPager.getCurrentItem();
		mSelectedPosition = mCurrentPosition;
		mCurrentPositionOffset = 0f;
		updateTabStyles();

		// Child positions are only known after layout, so the first scroll waits for it. The
		// listener removes itself, so it runs only once.
		getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				getViewTreeObserver().removeOnGlobalLayoutListener(this);
				scrollToChild(mCurrentPosition, 0);
			}
		});
		requestLayout();
		invalidate();
	}

	private void addTextTab(final int position, CharSequence title) {
		TextView tab = new TextView(getContext());
		tab.setText(title);
		tab.setGravity(Gravity.CENTER);
		tab.setSingleLine();
		tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, mTextSize);
		tab.setFocusable(true);
		tab.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mPager.setCurrentItem(position);
			}
		});

		LinearLayout.LayoutParams params;
		if (mShouldExpand) {
			// Width 0 with weight 1 splits the strip evenly between tabs. Otherwise each tab wraps
			// its text and adds side padding.
			params = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f);
		} else {
			params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			tab.setPadding(mTabPadding, 0, mTabPadding, 0);
		}
		mTabsContainer.addView(tab, position, params);
	}

	private void updateTabStyles() {
		for (int i = 0; i < mTabCount; i++) {
			TextView tab = (TextView) mTabsContainer.getChildAt(i);
			tab.setTextColor(i == mSelectedPosition ? INDICATOR_COLOR : TEXT_COLOR);
		}
	}

	private void scrollToChild(int position, int offset) {
		if (mTabCount == 0 || position < 0 || position >= mTabCount) {
			return;
		}
		int newScrollX = mTabsContainer.getChildAt(position).getLeft() + offset;
		// Every position except the very start is pulled back by mScrollOffset, so part of the
		// previous tab stays visible. For example, a tab left of 300 px with an offset of 156 px
		// (52 dp at density 3.0) scrolls to 144. Position 0 with offset 0 scrolls to 0.
		if (position > 0 || offset > 0) {
			newScrollX -= mScrollOffset;
		}
		// Skips scrollTo when the target has not changed during repeated scroll callbacks.
		if (newScrollX != mLastScrollX) {
			mLastScrollX = newScrollX;
			scrollTo(newScrollX, 0);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (isInEditMode() || mTabCount == 0) {
			return;
		}

		int height = getHeight();

		// The underline spans all tabs; the indicator moves between the current tab and the next.
		mRectPaint.setColor(UNDERLINE_COLOR);
		canvas.drawRect(0, height - mUnderlineHeight, mTabsContainer.getWidth(), height, mRectPaint);

		View currentTab = mTabsContainer.getChildAt(mCurrentPosition);
		if (currentTab == null) {
			return;
		}
		float lineLeft = currentTab.getLeft();
		float lineRight = currentTab.getRight();

		if (mCurrentPositionOffset > 0f && mCurrentPosition < mTabCount - 1) {
			View nextTab = mTabsContainer.getChildAt(mCurrentPosition + 1);
			// Linear blend between the two tabs. With offset 0.25, a current left of 0 and a next
			// left of 200, the left edge is 50.
			lineLeft = (mCurrentPositionOffset * nextTab.getLeft() + (1f - mCurrentPositionOffset) * lineLeft);
			lineRight = (mCurrentPositionOffset * nextTab.getRight() + (1f - mCurrentPositionOffset) * lineRight);
		}

		mRectPaint.setColor(INDICATOR_COLOR);
		canvas.drawRect(lineLeft, height - mIndicatorHeight, lineRight, height, mRectPaint);
	}

	private class PageListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			if (position < 0 || position >= mTabCount) {
				return;
			}
			mCurrentPosition = position;
			mCurrentPositionOffset = positionOffset;
			// The fraction scrolled is turned into pixels of the current tab's width, so the strip
			// moves in step with the pager.
			scrollToChild(position, (int) (positionOffset * mTabsContainer.getChildAt(position).getWidth()));
			invalidate();
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			// Kept for onPageSelected, which needs to know whether a scroll is in progress.
			mScrollState = state;
			if (state == ViewPager.SCROLL_STATE_IDLE) {
				// When the pager comes to rest, the strip snaps to the settled page.
				scrollToChild(mPager.getCurrentItem(), 0);
			}
		}

		@Override
		public void onPageSelected(int position) {
			mSelectedPosition = position;
			updateTabStyles();
			// While scrolling, onPageScrolled already moves the indicator, so only the idle case
			// moves it here.
			if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
				// A jump without scrolling (setCurrentItem(i, false)) moves the indicator at once.
				mCurrentPosition = position;
				mCurrentPositionOffset = 0f;
				scrollToChild(position, 0);
				invalidate();
			}
		}
	}
}
