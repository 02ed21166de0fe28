/*
 * Hosts the group screens: a left drawer menu built by MenuListAdapter and a two-page ViewPager,
 * the group page and a more page, linked to a sliding tab strip. Drawer rows carry string resource
 * ids as their item ids, and onListItemClick dispatches on those ids to settings, private cameras,
 * profile, login or switching back to public mode. The back key first closes an open drawer and
 * otherwise needs a second press within three seconds to finish the activity.
 */
package object.chinav.client.group;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.List;

import object.chinav.client.MainActivity;
import object.chinav.client.R;
import object.chinav.client.StartActivity;
import object.chinav.client.SystemSettingsActivity;
import object.chinav.client.add.AddActivity;
import object.chinav.client.fragment.BaseMenuAdapter;
import object.chinav.client.fragment.MainMoreFragment;
import object.chinav.client.person.PrivateActivity;
import object.chinav.client.user.UserProfileActivity;
import object.chinav.client.utils.ActivityUtils;
import object.chinav.client.widget.BaseActivity;
import object.chinav.client.widget.BasePagerAdapter;
import object.chinav.client.widget.PagerSlidingTabStrip;

public class GroupMainActivity extends BaseActivity {

	/**
	 * Public field; onKeyDown and the home button use it to close and open the left drawer.
	 */
	public DrawerLayout mDrawerLayout;
	private ViewPager mViewPager;
	private SectionsPagerAdapter mViewPagerAdapter;

	/**
	 * Time of the last back press that showed the exit tip; 0 until the first one, so the first
	 * press always shows the tip.
	 */
	private long mLastKeyDownTime;
	
	@Override
	public boolean handleMessage(Message msg) {
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_draw_layout);

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

		mListAdapter = new MenuListAdapter(this);
		mListAdapter.onCreateListView(this);

		onCreateViewPages();
	}

	private void onCreateViewPages() {
		mViewPagerAdapter = new SectionsPagerAdapter(getFragmentManager());
		
		mViewPager = (ViewPager) findViewById(R.id.pager);
		// With a limit of 5 and only two pages, both page fragments stay created while switching
		// tabs.
		mViewPager.setOffscreenPageLimit(5);
		mViewPager.setAdapter(mViewPagerAdapter);
		
		ViewPager.OnPageChangeListener listener = new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Any exception here, such as a NullPointerException when getActionBar returns
				// null, is logged instead of thrown.
				try {
					onTabSelectChange(position);
					ActionBar actionBar = getActionBar();
					// Keeps the action bar navigation selection in step with the swiped page.
					actionBar.setSelectedNavigationItem(position);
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
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
				mDrawerLayout.closeDrawer(Gravity.LEFT);
				return true;
			}

			long currentTimeMillis = System.currentTimeMillis();
			// Example: a press at 10000 ms with the last tip at 0 shows the tip and stores 10000.
			// A press at 12000 ms falls within 3000 ms, so the activity finishes and the key still
			// goes on to super.
			if (currentTimeMillis - mLastKeyDownTime > 3000) {
				showToast(R.string.app_exit_tip);
				mLastKeyDownTime = currentTimeMillis;
				return true;
			}
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * itemId is the string resource id a drawer row was added with; ids not listed do nothing.
	 */
	public void onListItemClick(int itemId) {
		switch (itemId) {
		case R.string.action_settings:
			startSettingsActivity();
			break;
		case R.string.action_business_mode_exit:
			startPublicMode();
			break;
		case R.string.person_cameras:
			startActivity(PrivateActivity.class);
			break;
		case R.string.profile_info:
			startProfileActivity();
			break;
		case R.string.user_login_title:
			ActivityUtils.startLoginActivity(getActivity());
			break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			mDrawerLayout.openDrawer(Gravity.LEFT);
			result = true;
			break;
		case R.id.action_add:
			startAddActivity();
			result = true;
			break;
		case R.id.action_search:
			ActivityUtils.startGroupSearchActivity(this);
			result = true;
			break;
		default:
			// Items not handled here go to the base class, whose result is returned.
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The drawer menu is rebuilt on every start, so it reflects changes made while the
		// activity was hidden.
		mListAdapter.reloadData();

		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(false);
		}

		if (actionBar != null) {
			// The mask covers both flags, so one call shows home and clears up-navigation.
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME,
					ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP);
		}
	}

	protected void onTabSelectChange(int position) {
		mViewPosition = position;
		// Rebuilds the options menu for the newly selected tab.
		invalidateOptionsMenu();
	}

	private void startAddActivity() {
		startActivity(AddActivity.class);
	}

	private void startProfileActivity() {
		startActivity(UserProfileActivity.class);
	}
	
	private void startPublicMode() {
		// The mode string is stored through StartActivity before this activity finishes and
		// MainActivity is started in its place.
		StartActivity.setStartMode(this, "public");
		finish();
		startActivity(MainActivity.class);
	}
	
	private void startSettingsActivity() {
		startActivity(SystemSettingsActivity.class);
	}

	public class MenuListAdapter extends BaseMenuAdapter {

		public MenuListAdapter(Context context) {
			super(context);
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			GroupMainActivity.this.onListItemClick((int) id);
		}

		@Override
		public void reloadData() {
			// Section order sets row order: header and account rows first, then cameras, settings
			// and the exit-business-mode row, each after a divider.
			clearDataSet();
			reloadSectionHeader();
			reloadSectionAccount();
			reloadSectionMenu();
			reloadSectionPerson();
			reloadSectionGroup();
			notifyDataSetChanged();
		}

		private void reloadSectionGroup() {
			addSectionDivider();
			int image_id = R.drawable.ic_m_hot;
			int itemId = R.string.action_business_mode_exit;
			// The string resource id doubles as the row id that onListItemClick switches on.
			addItem(itemId, null, image_id, R.drawable.ic_arrow_right);
		}

		private void reloadSectionMenu() {
			addSectionDivider();
			int image_id = R.drawable.ic_m_person;
			int itemId = R.string.person_cameras;
			addItem(itemId, null, image_id, R.drawable.ic_arrow_right);
		}

		private void reloadSectionPerson() {
			addSectionDivider();
			int itemId = R.string.action_settings;
			int image_id = R.drawable.ic_m_settings;
			addItem(itemId, null, image_id, R.drawable.ic_arrow_right);
		}
	}

	public class SectionsPagerAdapter extends BasePagerAdapter {

		/**
		 * Created once in the constructor; getItem returns these same instances rather than new
		 * ones.
		 */
		public List<Fragment> mFragments = new ArrayList<Fragment>();

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);

			mFragments.add(new GroupMainFragment());
			mFragments.add(new MainMoreFragment());
		}

		@Override
		public int getCount() {
			return mFragments.size();
		}

		@Override
		public Fragment getItem(int position) {
			return mFragments.get(position);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Only position 0 gets the group title; every other position gets the more title.
			return position == 0 ? GroupMainActivity.this.getString(R.string.main_tab_group)
					: GroupMainActivity.this.getString(R.string.main_tab_more);
		}
	}
	
	private MenuListAdapter mListAdapter;
	/**
	 * Set on each page change; starts at the first page.
	 */
	private int mViewPosition = 0;
}
