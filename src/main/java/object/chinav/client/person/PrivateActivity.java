package object.chinav.client.person;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import java.util.Locale;

import object.chinav.client.R;
import object.chinav.client.widget.BaseActivity;
import object.chinav.client.widget.BaseFragment;
import object.chinav.client.widget.BasePagerAdapter;
import object.chinav.client.widget.PagerSlidingTabStrip;

/**
 * A two-tab pager holding the camera tab and the shared-groups tab. The options menu comes from
 * whichever tab is selected.
 */
public class PrivateActivity extends BaseActivity {

    /**
     * The adapter that provides the fragments for each of the tabs.
     */
    private SectionsPagerAdapter mViewPagerAdapter;
    /**
     * The selected page. 0 maps to fragment1, and any other value maps to fragment2.
     */
    private int mViewPosition = 0;

    /**
     * The {@link android.support.v4.view.ViewPager} that displays the tab pages.
     */
    private ViewPager mViewPager;

    private BaseFragment getCurrentFragment() {
        return mViewPosition == 0 ? 
                mViewPagerAdapter.fragment1 :
                mViewPagerAdapter.fragment2;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_pager);

        // Use space instead to hide default title.
        setTitle("   ");

        // Create the adapter that will return a fragment for each of the primary sections
        // of the app.
        onCreateViewPages();

        // bind bridge service.
        bindBridgeService();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean ret = super.onCreateOptionsMenu(menu);

        // When a fragment is present, its result replaces the base activity's result.
        BaseFragment fragment = getCurrentFragment();
        if (fragment != null) {
            ret = fragment.onCreateOptionsMenu(menu);
        }
        return ret;
    }

    private void onCreateViewPages() {
        // Create the adapter that will return a fragment for each of the primary sections
        // of the app.
        mViewPagerAdapter = new SectionsPagerAdapter(getFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.pager);
        // The limit is above the page count, so both pages stay alive. This keeps fragment1 and
        // fragment2 as the instances on screen, which getCurrentFragment relies on.
        mViewPager.setOffscreenPageLimit(5);
        mViewPager.setAdapter(mViewPagerAdapter);
        ViewPager.SimpleOnPageChangeListener listener = new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                try {
                    // The position is stored and the menu rebuilt before the action bar is
                    // touched. A failure there is logged and does not undo the stored position.
                    onTabSelectChange(position);
                    // When swiping between pages, select the
                    // corresponding tab.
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
        BaseFragment fragment = getCurrentFragment();
        if (fragment != null) {
            // The fragment's return value is ignored. The base activity's result is returned
            // instead.
            fragment.onOptionsItemSelected(item);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    private void onTabSelectChange(int pos) {
        mViewPosition = pos;
        // update menu.
        invalidateOptionsMenu();
    }

    /**
     * A {@link BasePagerAdapter} that returns a fragment corresponding to
     * one of the tabs.
     */
    public class SectionsPagerAdapter extends BasePagerAdapter {

        /**
         * Created once with the adapter. getItem always returns these same instances; after a
         * recreation instantiateItem replaces them with the pages the fragment manager restored.
         */
        public PersonCameraFragment fragment1 = new PersonCameraFragment();
        public PersonShareFragment fragment2 = new PersonShareFragment();

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object fragment = super.instantiateItem(container, position);
            if (position == 0) {
                fragment1 = (PersonCameraFragment) fragment;
            } else if (position == 1) {
                fragment2 = (PersonShareFragment) fragment;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            if (position == 0) {
                return fragment1;
            } else if (position == 1) {
                return fragment2;
            }
            // Positions outside 0 and 1 fall back to the first tab.
            return fragment1;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Any position above 0 gets the share title. The title is upper-cased in the device
            // locale.
            int titleId = (position > 0 ? R.string.person_tab_share : R.string.person_tab_my);
            return getString(titleId).toUpperCase(Locale.getDefault());
        }
    }

}
