/*
 * Shows one category as three swipeable tabs, each a CategoryFragment whose list type is its tab
 * index, with a tab strip bound to the pager. onCreate builds the adapter before onCreateViewPager
 * gives it to the pager, so the pager, its listener and the strip all share one populated adapter.
 * The category name from the launching intent becomes the first title, and each later page change
 * replaces it with the selected tab's label. The menu's search action opens CommonActivity with a
 * search type extra.
 */
package object.chinav.client.global;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

import object.chinav.client.CommonActivity;
import object.chinav.client.R;
import object.chinav.client.widget.BaseActivity;
import object.chinav.client.widget.BasePagerAdapter;
import object.chinav.client.widget.PagerSlidingTabStrip;

public class CategoryActivity extends BaseActivity {
	protected static final String TAG = "CategoryActivity";
	private static final int MSG_ON_TIMER = 11245;
	
	private String mCategoryName;
	
	private SectionsPagerAdapter mSectionsPagerAdapter;
	private ViewPager mViewPager;
	
	/**
	 * The page list is fixed at three titles, and a title's index becomes the fragment type, so
	 * positions 0, 1 and 2 must stay in step with TYPE_HOT, TYPE_STAR and TYPE_NEWEST in
	 * CategoryFragment.
	 */
	public class SectionsPagerAdapter extends BasePagerAdapter {
		public List<String> mPages = new ArrayList<String>();
		
		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
	        mPages.add("热门");
	        mPages.add("精选");
	        mPages.add("最新");
	    }
		
		@Override
        public int getCount() {
			return mPages.size();
        }
		
		@Override
        public Fragment getItem(int position) {
			// A new fragment is built on each call; setType also stores the position in the
			// fragment's arguments so it survives the fragment being re-created.
			CategoryFragment fragment = new CategoryFragment();
			fragment.setType(position);
			return fragment;
        }
		
		@Override
        public CharSequence getPageTitle(int position) {
			return mPages.get(position);
        }
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_public_category);
		
		// Must exist before onCreateViewPager runs, because that method hands it to the pager and
		// reads tab titles from it.
		mSectionsPagerAdapter = new SectionsPagerAdapter(getFragmentManager());
	    onCreateViewPager();
    }
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
	    getMenuInflater().inflate(R.menu.public_category, menu);
	    return true;
    }
	
	private void onCreateViewPager() {
		mViewPager = (ViewPager) findViewById(R.id.pager);
		
		mViewPager.setAdapter(mSectionsPagerAdapter);
		
		// An absent or empty extra leaves the activity's default title in place.
		mCategoryName = getIntent().getStringExtra("category_name");
		if (!TextUtils.isEmpty(mCategoryName)) {
			setTitle(mCategoryName);
		}
		
        // After the first page change the title shows the tab label, not the category name.
        ViewPager.SimpleOnPageChangeListener listener = new ViewPager.SimpleOnPageChangeListener() {
	        @Override
	        public void onPageSelected(int position) {
	        	try {
	            	setTitle(mSectionsPagerAdapter.getPageTitle(position));
	            } catch (Exception e) {
	            	Log.e(TAG, e.getMessage(), e);
	            }
	        }
		};
		mViewPager.setOnPageChangeListener(listener);
		
		PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
		// Tabs are stretched to share the strip's width; setViewPager is called after the pager
		// has its adapter so the strip can read the three titles.
		tabs.setShouldExpand(true);
		tabs.setViewPager(mViewPager);
	}
	
	@Override
    protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
	
	@Override
    protected void onResume() {
	    super.onResume();
    }

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button closes the activity.
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            return true;
        case R.id.action_search:
        	showSearchActivity();
        }
        return super.onOptionsItemSelected(item);
    }

	private void onTimer() {
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		boolean handled = false;
		// MSG_ON_TIMER goes to onTimer and the method then returns false; any other message goes
		// to the base class and its result is returned.
		switch (msg.what) {
		case MSG_ON_TIMER:
			onTimer();
			break;
		default:
			handled = super.handleMessage(msg);
			break;
		}
		return handled;
	}
	
	private void showSearchActivity() {
		Intent it = new Intent(getActivity(), CommonActivity.class);
		// The only data the new activity gets from here is the type extra set to search.
		it.putExtra("type", "search");
		startActivity(it);
	}
}
