/*
 * Builds the main screen: a four-tab ViewPager with a matching row of tab labels, a left drawer
 * menu, and WeChat SDK registration. It also starts a version check and sets the private manager's
 * reload flag. A TabItem list is indexed in the same order as the pager's fragments, so a tab
 * index, a pager position and a TabItem are interchangeable. Tab clicks, touches and DPAD keys
 * move the pager. The pager's page listener restyles the tabs, and drawer rows route through
 * onListItemClick by title string id. The back key closes the drawer first, then needs a second
 * press within three seconds to exit.
 */
package object.chinav.client;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import object.chinav.client.add.AddActivity;
import object.chinav.client.common.PrivateManager;
import object.chinav.client.common.PublicManager;
import object.chinav.client.common.VersionManager;
import object.chinav.client.common.VisionManager;
import object.chinav.client.fragment.BaseMenuAdapter;
import object.chinav.client.fragment.MainHomeFragment;
import object.chinav.client.fragment.MainMoreFragment;
import object.chinav.client.global.PublicMainFragment;
import object.chinav.client.group.GroupMainActivity;
import object.chinav.client.group.GroupMainFragment;
import object.chinav.client.person.PrivateActivity;
import object.chinav.client.user.UserProfileActivity;
import object.chinav.client.utils.ActivityUtils;
import object.chinav.client.utils.DensityUtils;
import object.chinav.client.widget.BaseActivity;
import object.chinav.client.widget.BasePagerAdapter;

public class MainActivity extends BaseActivity
	implements View.OnTouchListener, IWXAPIEventHandler {
	protected static final String TAG = MainActivity.class.getSimpleName();
	public static final String WX_APP_ID = "YOUR_WX_APP_ID";
    public DrawerLayout mDrawerLayout;
    private MenuListAdapter mListAdapter;
    private VersionManager mVersionManager;
	
    private ViewPager mViewPager;
    private SectionsPagerAdapter mViewPagerAdapter;
    private IWXAPI mWxApi;
    /**
     * Time of the last back press that showed the exit tip; 0 means the first press always shows
     * it.
     */
    private long mLastKeyDownTime = 0;
    private List<TabItem> mTabItems = new ArrayList<TabItem>();
    /**
     * Starts at 0, so the onTabSelectChange(0) call in onCreate changes nothing; the first tab's
     * initial style comes from the layout.
     */
    private int mTabSelectedIndex = 0;
    
    private TabItem getTabItem(int position) {
    	// Returns null for any index outside 0..size-1, and callers check for it.
    	if (position >= 0 && position < mTabItems.size()) {
	    	return mTabItems.get(position);
    	} else {
    		return null;
    	}
    }
    
    /**
     * The order here must match the fragments added in SectionsPagerAdapter, since index doubles
     * as pager position.
     */
    private void initTabItems() {
		TabItem item = null;
		item = new TabItem();
		item.index = 0;
		item.title = R.string.main_tab_home;
		item.icon = R.drawable.icon_home;
		item.selectedIcon = R.drawable.icon_home_pressed;
		item.viewId = R.id.mainTabItemHome;
		mTabItems.add(item);
		
		item = new TabItem();
		item.index = 1;
		item.title = R.string.main_tab_public;
		item.icon = R.drawable.icon_public;
		item.selectedIcon = R.drawable.icon_public_pressed;
		item.viewId = R.id.mainTabItemPublic;
		mTabItems.add(item);
		
		item = new TabItem();
		item.index = 2;
		item.title = R.string.main_tab_group;
		item.icon = R.drawable.icon_group;
		item.selectedIcon = R.drawable.icon_group_pressed;
		item.viewId = R.id.mainTabItemGroup;
		mTabItems.add(item);

		item = new TabItem();
		item.index = 3;
		item.title = R.string.main_tab_more;
		item.icon = R.drawable.icon_more;
		item.selectedIcon = R.drawable.icon_more_pressed;
		item.viewId = R.id.mainTabItemMore;
		mTabItems.add(item);
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_draw_layout);
        // Failures in tab or pager setup are logged so that WeChat registration, the version check
        // and the drawer still get set up.
        try {
        	// Tab items must exist before onCreateViewPages, which looks up each item's text view.
        	initTabItems();
        	onCreateViewPages();
        	bindBridgeService();
        	onTabSelectChange(0);
        } catch(Exception e) {
        	Log.e(TAG, e.getMessage(), e);
        }
        
        registerToWX();
        mVersionManager = VersionManager.shareInstance(this);
        // A null callback: the result is only kept by the manager, and AboutActivity reads it
        // later.
        mVersionManager.getLatestVersion(this, null);
        PrivateManager.shareInstance(this).setReloadFlag(1);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
    	mListAdapter = new MenuListAdapter(this);
    	mListAdapter.onCreateListView(this);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }
    
    private void onCreateViewPages() {
        mViewPagerAdapter = new SectionsPagerAdapter(getFragmentManager());
        mViewPager = (ViewPager) findViewById(R.id.pager);
        // A limit of 5 exceeds the four pages, so no tab fragment is destroyed when swiping away.
        mViewPager.setOffscreenPageLimit(5);
        mViewPager.setAdapter(mViewPagerAdapter);
        ViewPager.SimpleOnPageChangeListener listener = new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
            	try { onTabSelectChange(position); } catch(Exception e) { 
            		Log.e(TAG, e.getMessage(), e); 
            	}
            }
        };
        // Both swipes and programmatic setCurrentItem calls reach onTabSelectChange through this
        // listener.
        mViewPager.setOnPageChangeListener(listener);
        for (int index = 0; index < mTabItems.size(); index++) {
        	TabItem page = getTabItem(index);
        	// Each TabItem is its own click listener, moving the pager to its index.
        	page.textView = (TextView) findViewById(page.viewId);
        	page.textView.setOnClickListener(page);
        }
    }
    
    @Override
    protected void onDestroy() {
    	try {
    		unbindBridgeService();
    		// Each step is in one try, so an exception in one skips the rest but still lets
    		// super.onDestroy run.
    		PublicManager.shareInstance(this).clearAll();
    		mVersionManager.close();
    	} catch(Exception e) {
        	Log.e(TAG, e.getMessage(), e);
        }
    	super.onDestroy();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        boolean result = true;
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		// An open drawer absorbs the back press without starting the exit countdown.
    		if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
    			mDrawerLayout.closeDrawer(Gravity.LEFT);
    			return result;
    		}
    		long currentTimeMillis = System.currentTimeMillis();
    		// Example: a press at 10000 ms shows the tip and stores 10000; a press at 12000 ms is
    		// within 3000 ms and finishes; a press at 14000 ms would show the tip again.
    		if (currentTimeMillis - mLastKeyDownTime > 3000) {
    			showToast(R.string.app_exit_tip);
    			mLastKeyDownTime = currentTimeMillis;
    			return result;
    		}
    		// After finish the event still falls through to the superclass handler below.
    		finish();
    	} else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
    		int currentItem = mViewPager.getCurrentItem();
    		if (currentItem > 0) {
    			mViewPager.setCurrentItem(currentItem - 1);
    		}
    	} else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
    		int currentItem = mViewPager.getCurrentItem();
    		// 3 is the last of the four tab positions, so right stops at the last tab.
    		if (currentItem < 3) {
    			mViewPager.setCurrentItem(currentItem + 1);
    		}
    	}
    	result = super.onKeyDown(keyCode, event);
    	return result;
    }
    
    /**
     * titleId is the drawer row id, matched against the title resources given to addItem; unknown
     * ids are ignored.
     */
    public void onListItemClick(int titleId) {
    	switch (titleId) {
        case R.string.action_business_mode:
        	startGroupMode();
			break;
		case R.string.person_cameras:
			startActivity(PrivateActivity.class);
			break;
		case R.string.action_favorites:
			startFavoritesActivity();
			break;
		case R.string.action_settings:
			startSettingsActivity();
			break;
		case R.string.profile_info:
			startProfileActivity();
			break;
		case R.string.user_login_title:
			ActivityUtils.startLoginActivity(getActivity());
			break;
		case R.string.action_about:
			startAboutActivity();
			break;
		case R.string.action_feedback:
			startFeedbackActivity();
			break;
		default:
			break;
		}
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean result = true;
    	int itemId = item.getItemId();
    	switch(itemId) {
    	// Returns true for handled items; only unknown ids reach the superclass.
    	case R.id.action_add:
    		startAddActivity();
    		break;
    	case R.id.action_search:
    		startSearchActivity();
    		break;
    	case android.R.id.home:
    		// The home icon opens the drawer rather than navigating up.
    		mDrawerLayout.openDrawer(Gravity.LEFT);
    		break;
    	default:
    		result = super.onOptionsItemSelected(item);
    		break;
    	}
    	return result;
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
	}
    
    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilt on every resume so the drawer reflects changes made in other screens.
        mListAdapter.reloadData();
    }
	
    @Override
    protected void onStart() {
        super.onStart();
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
        }
        // The mask limits the change to the up and home flags: home shown, up arrow hidden.
        int mask = ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME;
        int options = ActionBar.DISPLAY_SHOW_HOME;
        if (actionBar != null) {
        	actionBar.setDisplayOptions(options, mask);
        }
    }

    /**
     * 根据选中的Tab页重新设置Tab样式
     */
    private void onTabSelectChange(int selectedIndex) {
    	// Re-selecting the current tab is a no-op, so styles are only swapped on a real change.
    	if (selectedIndex != mTabSelectedIndex) {
            TabItem lastItem = getTabItem(mTabSelectedIndex);
        	if (lastItem != null) {
            	setTabItemStyle(lastItem.textView, lastItem.icon, R.color.color_gray);
        	}
            TabItem selectedItem = getTabItem(selectedIndex);
        	if (selectedItem != null) {
            	setTabItemStyle(selectedItem.textView, selectedItem.selectedIcon, R.color.color_tint);
        	}
	    	mTabSelectedIndex = selectedIndex;
	        // Forces the options menu to rebuild after each tab change.
	        invalidateOptionsMenu();
    	}
    }
    
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Returns false after moving the pager, so the touch keeps propagating to other handlers.
		view.performClick();
		switch (view.getId()) {
		case R.id.mainTabItemHome:
            // Switches without animation, like the TabItem click handler.
            mViewPager.setCurrentItem(0, false);
			break;
		case R.id.mainTabItemPublic:
            mViewPager.setCurrentItem(1, false);
            break;
		case R.id.mainTabItemGroup:
            mViewPager.setCurrentItem(2, false);
            break;
		case R.id.mainTabItemMore:
            mViewPager.setCurrentItem(3, false);
            break;
		default:
			break;
		}
		return false;
	}
    
    private void registerToWX() {
        try {
    		// A failure anywhere in registration is logged only; the activity works without
    		// WeChat.
    		mWxApi = WXAPIFactory.createWXAPI(this, WX_APP_ID, false);
    		mWxApi.registerApp(WX_APP_ID);
        	// Passes the launch intent so the SDK can deliver a request or response to onReq or
        	// onResp.
        	mWxApi.handleIntent(getIntent(), this);
        } catch(Exception e) {
        	Log.e(TAG, e.getMessage(), e);
        }
    }
    
    private void setTabItemStyle(TextView textView, int imageId, int colorId) {
        Resources res = getResources();
    	if (res != null) {
	    	Drawable drawable = res.getDrawable(imageId);
	    	if (drawable != null) {
	    		// The icon is scaled to a 30 dp square and placed above the text, so selected and
	    		// unselected icons take the same space.
	    		int w = DensityUtils.dip2px(this, 30);
	    		drawable.setBounds(0, 0, w, w);
		    	textView.setCompoundDrawables(null, drawable, null, null);
	    	}
	    	int color = res.getColor(colorId);
	    	textView.setTextColor(color);
    	}
    }
    
    private void startSettingsActivity() {
    	startActivity(SystemSettingsActivity.class);
    }
    
    private void startAddActivity() {
    	startActivity(AddActivity.class);
    }
    
    private void startFavoritesActivity() {
    	Intent intent = new Intent(getActivity(), CommonActivity.class);
    	intent.putExtra(CommonActivity.TYPE, CommonActivity.TYPE_FAVORITES);
    	startActivity(intent);
    }
    
    private void startGroupMode() {
    	// Stores the group start mode, then closes this screen and opens the group main screen in
    	// its place.
    	StartActivity.setStartMode(this, "group");
    	finish();
    	startActivity(GroupMainActivity.class);
    }
    
    private void startProfileActivity() {
    	startActivity(UserProfileActivity.class);
    }
    
    private void startSearchActivity() {
    	// Opens the shared host activity with the search type, like the favorites launcher above.
    	Intent intent = new Intent(getActivity(), CommonActivity.class);
    	intent.putExtra(CommonActivity.TYPE, CommonActivity.TYPE_SEARCH);
    	startActivity(intent);
    }
    
    private void startAboutActivity() {
    	startActivity(AboutActivity.class);
    }
    
    private void startFeedbackActivity() {
    	VisionManager visionManager = VisionManager.get(getActivity());
        String title = getString(R.string.action_feedback);
        String url = visionManager.getFeedbackURL();
        startWebActivity(title, url);
    }
    
    public class MenuListAdapter extends BaseMenuAdapter {
    	public MenuListAdapter(Context context) {
    		super(context);
    	}
    	
    	@Override
    	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    		onListItemClick((int) id);
    	}
    	
    	@Override
    	public void reloadData() {
    		// Clears and re-adds every section in a fixed order, so repeated reloads do not
    		// duplicate rows.
    		clearDataSet();
    		reloadSectionAccount();
    		reloadSectionMenu();
    		reloadSectionAbout();
    		reloadSectionGroup();
    		notifyDataSetChanged();
    	}
    	
    	private void reloadSectionGroup() {
    		addSectionDivider();
    		// The row's id is its title string, which onItemClick passes to onListItemClick.
    		addItem(R.string.action_business_mode, null, R.drawable.ic_m_group, R.drawable.ic_arrow_right);
    	}
    	
    	private void reloadSectionMenu() {
    		addSectionDivider();
    		addItem(R.string.person_cameras, null, R.drawable.ic_m_person, R.drawable.ic_arrow_right);
    		addItem(R.string.action_favorites, null, R.drawable.ic_m_star, R.drawable.ic_arrow_right);
    	}
    }
	
	/**
	 * Pager adapter that returns a fragment for each of the tabs.
	 */
	public class SectionsPagerAdapter extends BasePagerAdapter {
		public List<Fragment> mFragments = new ArrayList<Fragment>();
		
		/**
		 * Fragments are created once here and kept in the list; getItem returns the same instance
		 * on every call.
		 */
		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
			mFragments.add(new MainHomeFragment());
			mFragments.add(new PublicMainFragment());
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
			// Out-of-range positions give an empty title instead of failing.
			TabItem page = getTabItem(position);
			if (page == null) {
				return "";
			} else {
				int title = page.title;
				// Titles are upper-cased using the device's default locale.
				return getString(title).toUpperCase(Locale.getDefault());
			}
		}
	}
	
	public class TabItem implements View.OnClickListener {
		public int index;
		public int title;
		public int icon;
		public int selectedIcon;
		public int viewId;
		public TextView textView;
		
		@Override
		public void onClick(View view) {
			// The resulting page change updates the tab styles through the pager's page listener.
			mViewPager.setCurrentItem(index, false);
		}
	}
}
