/*
 * Fills a ViewPager with android.app.Fragment pages. instantiateItem and destroyItem collect
 * attach, add and detach operations into one lazily opened transaction, and finishUpdate commits
 * it at once. setPrimaryItem tracks the shown page so that only its menu is visible. No adapter
 * state is saved.
 */
package object.chinav.client.widget;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * A pager adapter over android.app.Fragment. Each page's fragment is added once under a tag made
 * of the pager id and the position, then detached when it leaves the pager and attached again
 * when it comes back, so its state is kept.
 */
public abstract class BasePagerAdapter extends PagerAdapter {

	private final FragmentManager mFragmentManager;
	private FragmentTransaction mCurTransaction = null;
	private Fragment mCurrentPrimaryItem = null;

	public BasePagerAdapter(FragmentManager fm) {
		mFragmentManager = fm;
	}

	/**
	 * The fragment for the page at the position.
	 */
	public abstract Fragment getItem(int position);

	/**
	 * The tag depends on the container id and the position, so two pagers in one manager need
	 * different ids.
	 */
	private static String makeFragmentName(int viewId, long id) {
		return "android:switcher:" + viewId + ":" + id;
	}

	@Override
	public void startUpdate(ViewGroup container) {
		// Fragments are added into the container by its id, so a pager without an id cannot host
		// them.
		if (container.getId() == View.NO_ID) {
			throw new IllegalStateException("ViewPager with adapter " + this + " requires a view id");
		}
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// The transaction is shared by every instantiateItem and destroyItem call until
		// finishUpdate commits it.
		if (mCurTransaction == null) {
			mCurTransaction = mFragmentManager.beginTransaction();
		}

		String name = makeFragmentName(container.getId(), position);
		Fragment fragment = mFragmentManager.findFragmentByTag(name);
		if (fragment != null) {
			// An existing fragment is reattached with its state; getItem is not called again for
			// it.
			mCurTransaction.attach(fragment);
		} else {
			fragment = getItem(position);
			mCurTransaction.add(container.getId(), fragment, name);
		}
		if (fragment != mCurrentPrimaryItem) {
			// Pages other than the primary one keep their menu items hidden.
			fragment.setMenuVisibility(false);
		}
		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		if (mCurTransaction == null) {
			mCurTransaction = mFragmentManager.beginTransaction();
		}
		// Detach destroys the view but keeps the fragment and its state in the manager under its
		// tag.
		mCurTransaction.detach((Fragment) object);
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		Fragment fragment = (Fragment) object;
		if (fragment != mCurrentPrimaryItem) {
			if (mCurrentPrimaryItem != null) {
				mCurrentPrimaryItem.setMenuVisibility(false);
			}
			if (fragment != null) {
				fragment.setMenuVisibility(true);
			}
			mCurrentPrimaryItem = fragment;
		}
	}

	@Override
	public void finishUpdate(ViewGroup container) {
		if (mCurTransaction != null) {
			// A synchronous commit creates the fragment views before the pager matches them in
			// isViewFromObject.
			mCurTransaction.commitNowAllowingStateLoss();
			mCurTransaction = null;
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return ((Fragment) object).getView() == view;
	}

	@Override
	public Parcelable saveState() {
		return null;
	}
}
