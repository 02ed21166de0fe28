/*
 * A login screen with two tabs in a ViewPager: mobile-code login at position 0 and
 * username/password login at position 1. The selected index in mViewPosition decides which
 * fragment receives options-menu creation and item events. A page change updates that index and
 * invalidates the menu, so the newly shown fragment rebuilds it. PagerSlidingTabStrip draws the
 * tabs from the adapter's page titles.
 */
package object.chinav.client.user;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import java.util.Locale;

import object.chinav.client.R;
import object.chinav.client.widget.BaseActivity;
import object.chinav.client.widget.BaseFragment;
import object.chinav.client.widget.BasePagerAdapter;
import object.chinav.client.widget.PagerSlidingTabStrip;

/**
 * 注册或登录Activity
 */
public class UserLoginActivity extends BaseActivity implements
		FragmentManager.OnBackStackChangedListener {
	private SectionsPagerAdapter mViewPagerAdapter;
	private ViewPager mViewPager;
	/**
	 * Index of the shown page; it starts at 0 to match the pager's first page.
	 */
	private int mViewPosition = 0;

	private BaseFragment getCurrentFragment() {
		// Any index other than 0 maps to the second fragment.
		return (mViewPosition == 0) ? mViewPagerAdapter.fragment1
				: mViewPagerAdapter.fragment2;
	}

	@Override
	public void onBackStackChanged() {
		final FragmentManager fragmentManager = this.getFragmentManager();
		int count = fragmentManager.getBackStackEntryCount();
		if (count <= 0) {
			setTitle(R.string.user_title_login);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_base_pager);
		getFragmentManager().addOnBackStackChangedListener(this);

		onCreateViewPages();
		bindBridgeService();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// When a fragment is available, its return value replaces the base class result.
		boolean ret = super.onCreateOptionsMenu(menu);
		final BaseFragment fragment = getCurrentFragment();
		if (fragment != null) {
			ret = fragment.onCreateOptionsMenu(menu);
		}
		return ret;
	}

	private void onCreateViewPages() {
		mViewPagerAdapter = new SectionsPagerAdapter(getFragmentManager());
		// Set up the ViewPager with the sections adapter.
		mViewPager = (ViewPager) findViewById(R.id.pager);
		// With only two pages, a limit of 5 keeps both fragments alive while the user swipes.
		mViewPager.setOffscreenPageLimit(5);
		mViewPager.setAdapter(mViewPagerAdapter);
		ViewPager.SimpleOnPageChangeListener listener = new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// The index is updated before the action bar call, so it stays correct even if
				// that call throws; any exception is logged and swallowed.
				try {
					onTabSelectChange(position);
					getActionBar().setSelectedNavigationItem(position);
				} catch (Exception e) {
					Log.e("BaseActivity", e.getMessage(), e);
				}
			}
		};

		mViewPager.setOnPageChangeListener(listener);

		PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
		tabs.setShouldExpand(true);
		tabs.setViewPager(mViewPager);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (onOptionsHomeSelected(item))
			return true;

		final BaseFragment fragment = getCurrentFragment();
		if (fragment != null) {
			// The fragment's return value is ignored, so the item is always passed on to super as
			// well.
			fragment.onOptionsItemSelected(item);
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	private void onTabSelectChange(int position) {
		mViewPosition = position;
		// Invalidating causes onCreateOptionsMenu to run again, now routed to the newly selected
		// fragment.
		invalidateOptionsMenu();
	}

	public class SectionsPagerAdapter extends BasePagerAdapter {
		/**
		 * Both fragments are created with the adapter, and getItem returns these same instances
		 * every time.
		 */
		public UserMobileFragment fragment1 = new UserMobileFragment();
		public UserLoginFragment fragment2 = new UserLoginFragment();

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public Fragment getItem(int position) {
			// Any position other than 0 or 1 falls back to the first fragment.
			return (position == 0) ? fragment1 : ((position == 1) ? fragment2
					: fragment1);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Position 0 gets the mobile title and every positive position the email title,
			// upper-cased in the default locale.
			int id = R.string.user_mobile_login;

			if (position > 0) {
				id = R.string.user_email_login;
			}

			return UserLoginActivity.this.getString(id).toUpperCase(Locale.getDefault());
		}
	}
}
