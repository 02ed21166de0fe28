/*
 * Hosts one group's screen: a two-page pager (home and members) under a sliding tab strip, plus
 * the group options menu, back-stack handling and the exit and remove confirmation flows. onCreate
 * reads the group id from the intent, resolves the group record through loadGroupInfo, then builds
 * the pager, and the fragments read the id, record and manager back through the public getters.
 * Membership is held in mIsJoined, set first by loadGroupInfo and later by setGroupInfo, and owner
 * or admin status counts as joined. Exit and remove share one mGroupLoader slot, so starting
 * either cancels a pending request, and a successful reply sets the manager's reload flag and
 * finishes the activity.
 */
package object.chinav.client.group;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import java.util.Locale;

import object.chinav.client.R;
import object.chinav.client.common.BaseAsyncTask;
import object.chinav.client.common.GroupManager;
import object.chinav.client.common.UserManager;
import object.chinav.client.common.VisionManager;
import object.chinav.client.common.model.GroupEntity;
import object.chinav.client.widget.BaseActivity;
import object.chinav.client.widget.BaseDialogListener;
import object.chinav.client.widget.BaseFragment;
import object.chinav.client.widget.BasePagerAdapter;
import object.chinav.client.widget.PagerSlidingTabStrip;

import org.json.JSONObject;

public class GroupActivity extends BaseActivity implements FragmentManager.OnBackStackChangedListener {
    public static final String      TAG = "GroupActivity";
    private GroupManager            mGroupManager;
    /**
     * Holds the single in-flight exit or remove request; it is cleared in the callback and before
     * a new request starts, so at most one runs at a time.
     */
    private BaseAsyncTask           mGroupLoader;

    private GroupEntity             mGroupInfo;
    private int                     mGroupId;
    /**
     * True when the group was found among the manager's groups at startup, or when setGroupInfo
     * later receives a record whose isJoined equals 1.
     */
    private boolean                 mIsJoined;

    private SectionsPagerAdapter    mViewPagerAdapter;
    private ViewPager               mViewPager;

    /**
     * Index of the last selected page; 0 maps to the home page in getCurrentFragment and any other
     * value to the members page.
     */
    private int                     mCurrentPosition = 0;

    /**
     * The two fragments are created once with the adapter, and getItem always hands back those
     * same instances. After a recreation the fragment manager hands back its restored pages
     * instead, and instantiateItem keeps those, so getHomeFragment and getCurrentFragment reach
     * the live pages.
     */
    public class SectionsPagerAdapter extends BasePagerAdapter {
        public GroupHomeFragment    fragment1 = new GroupHomeFragment();
        public GroupMemberFragment  fragment2 = new GroupMemberFragment();

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object fragment = super.instantiateItem(container, position);
            if (position == 0) {
                fragment1 = (GroupHomeFragment) fragment;
            } else if (position == 1) {
                fragment2 = (GroupMemberFragment) fragment;
            }
            return fragment;
        }

        @Override
        public Fragment getItem(int position) {
            if (position == 0) {
                return fragment1;
            }
            if (position == 1) {
                return fragment2;
            }
            // Any position other than 0 or 1 falls back to the home fragment instead of returning
            // null.
            return fragment1;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            Locale locale = Locale.getDefault();
            int titleResId = R.string.group_tab_home;
            // Position 0 gets the home title and every higher position the member title; the
            // string is then upper-cased using the default locale.
            if (position > 0) {
                titleResId = R.string.group_tab_member;
            }
            return getString(titleResId).toUpperCase(locale);
        }
    }

    private BaseFragment getCurrentFragment() {
        if (mCurrentPosition == 0) {
            return mViewPagerAdapter.fragment1;
        }
        return mViewPagerAdapter.fragment2;
    }

    public int getGroupId() {
        return mGroupId;
    }

    public GroupEntity getGroupInfo() {
        return mGroupInfo;
    }

    public GroupManager getGroupManager() {
        return mGroupManager;
    }

    public GroupHomeFragment getHomeFragment() {
        return mViewPagerAdapter.fragment1;
    }

    private boolean isAdmin() {
        return UserManager.shareInstance(getActivity()).isAdmin();
    }

    public boolean isGroupJoined() {
        // Owners and admins count as joined even when mIsJoined is false, which lets them open the
        // detail page and the exit dialog.
        if (isGroupManager()) {
            return true;
        }
        return mIsJoined;
    }

    private boolean isGroupManager() {
        return isGroupOwner() || isAdmin();
    }

    public boolean isGroupOwner() {
        GroupManager mgr = GroupManager.shareInstance(getActivity());
        return mgr.isGroupOwner(mGroupInfo);
    }

    @Override
    public void onBackStackChanged() {
        FragmentManager fragmentManager = getFragmentManager();
        int stackCount = fragmentManager.getBackStackEntryCount();
        // The new back-stack depth goes to the home page first, then the menu is rebuilt, because
        // onCreateOptionsMenu inflates the group menu only while the stack is empty.
        Fragment fragment = getHomeFragment();
        if (fragment instanceof GroupHomeFragment) {
            GroupHomeFragment homeFragment = (GroupHomeFragment) fragment;
            homeFragment.onBackStackChanged(stackCount);
        }
        invalidateOptionsMenu();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_pager);

        Intent intent = getIntent();
        // A missing extra yields id 0, which is then looked up like any other id.
        mGroupId = intent.getIntExtra("group_id", 0);        
        mGroupManager = GroupManager.shareInstance(this);
        // Must come after mGroupManager is assigned, since loadGroupInfo queries it.
        mGroupInfo = loadGroupInfo();

        FragmentManager fragmentManager = getFragmentManager();
        // Registered before the pages exist so fragments pushed later on the back stack notify
        // this activity.
        fragmentManager.addOnBackStackChangedListener(this);

        onCreateViewPages();
        bindBridgeService();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        FragmentManager fragmentManager = this.getFragmentManager();
        int stackCount = fragmentManager.getBackStackEntryCount();
        // While any fragment sits on the back stack the menu stays empty, hiding the more action
        // until the stack is popped.
        if (stackCount <= 0) {
            getMenuInflater().inflate(R.menu.group, menu);
        }
        return true;
    }

    private GroupEntity loadGroupInfo() {
        // A non-null result means the current user belongs to the group; otherwise the serialized
        // record from the intent is used, and it is null when that extra is absent.
        GroupEntity groupInfo = mGroupManager.getGroup(mGroupId);
        if (groupInfo != null) {
            mIsJoined = true;
        } else {
            mIsJoined = false;
            // 当前用户没有加入群组时，通过传递的对象获取群组数据
            Intent intent = getIntent();
            groupInfo = (GroupEntity) intent.getSerializableExtra("group");
        }
        return groupInfo;
    }

    private void onCreateViewPages() {
        mViewPagerAdapter = new SectionsPagerAdapter(getFragmentManager());
        mViewPager = (ViewPager) findViewById(R.id.pager);
        // A limit of 5 exceeds the two pages, so both fragments stay alive once created and are
        // not rebuilt when swiping.
        mViewPager.setOffscreenPageLimit(5);
        mViewPager.setAdapter(mViewPagerAdapter);

        ViewPager.SimpleOnPageChangeListener onPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
            public void onPageSelected(int position) {
                try {
                    // The position is stored and the menu invalidated before the action bar is
                    // synced; an exception in any of these steps is logged and not rethrown.
                    onTabSelectChange(position);
                    ActionBar actionBar = getActionBar();
                    actionBar.setSelectedNavigationItem(position);
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        };
        mViewPager.setOnPageChangeListener(onPageChangeListener);

        PagerSlidingTabStrip tabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        tabStrip.setShouldExpand(true);
        tabStrip.setViewPager(mViewPager);        
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void onGroupExit() {
        // Cancelling the pending request first means only the newest exit or remove can deliver a
        // callback.
        if (mGroupLoader != null) {
            mGroupLoader.cancel(true);
            mGroupLoader = null;
        }
        showProgress();

        VisionManager.LoaderCallback callback = new VisionManager.LoaderCallback() {
            @Override
            public void onLoadFinished(int reqCode, int status, JSONObject response) {
                mGroupLoader = null;
                hideProgress();
                // The success path runs only when showIfError reports no error; on error the
                // activity stays open with the progress indicator hidden.
                if (!showIfError(response)) {
                    showToast(R.string.group_exit_successfully);
                    GroupManager mgr = GroupManager.shareInstance(getActivity());
                    mgr.setReloadFlag(1);
                    getActivity().finish();
                }
            }
        };
        GroupManager mgr = GroupManager.shareInstance(getActivity());
        mGroupLoader = mgr.asyncExit(mGroupId, callback);
    }

    private void onGroupExitDialogShow() {
        BaseDialogListener listener = new BaseDialogListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onGroupExit();
            }
        };
        int titleId = R.string.group_exit_confirm;
        int msgId = R.string.message_sure;
        // Confirming the dialog runs onGroupExit, which starts the request.
        showConfirmDialog(titleId, msgId, listener);
    }

    private void onGroupRemove() {
        if (mGroupLoader != null) {
            mGroupLoader.cancel(true);
            mGroupLoader = null;
        }
        showProgress();

        VisionManager.LoaderCallback callback = new VisionManager.LoaderCallback() {
            @Override
            public void onLoadFinished(int reqCode, int status, JSONObject response) {
                mGroupLoader = null;
                hideProgress();
                if (!showIfError(response)) {
                    onGroupRemoveResponse();
                }
            }
        };
        GroupManager mgr = GroupManager.shareInstance(getActivity());
        mGroupLoader = mgr.asyncRemove(mGroupId, callback);
    }

    private void onGroupRemoveDialogShow() {
        BaseDialogListener listener = new BaseDialogListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onGroupRemove();
            }
        };
        int titleId = R.string.group_remove_confirm;
        int msgId = R.string.message_sure;
        showConfirmDialog(titleId, msgId, listener);
    }

    /**
     * Same completion as the exit path but with the removal message; reached only after
     * showIfError finds no error.
     */
    private void onGroupRemoveResponse() {
        showToast(R.string.group_remove_successfully);
        GroupManager mgr = GroupManager.shareInstance(getActivity());
        mgr.setReloadFlag(1);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home pops one back-stack entry and consumes the event when the stack is non-empty;
        // otherwise, and after opening the detail page for the more action, the base class still
        // handles the item.
        if (item.getItemId() == android.R.id.home) {
            FragmentManager manager = getFragmentManager();
            int count = manager.getBackStackEntryCount();
            if (count > 0) {
                manager.popBackStack();
                return true;
            }
        }
        else if (item.getItemId() == R.id.action_more) {
            showGroupDetailFragment();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    private void onTabSelectChange(int position) {
        mCurrentPosition = position;
        invalidateOptionsMenu();
    }

    public void setGroupInfo(GroupEntity groupInfo) {
        mGroupInfo = groupInfo;
        // Membership is updated only for a non-null record; passing null clears mGroupInfo but
        // keeps the previous mIsJoined value.
        if (groupInfo != null) {
            mIsJoined = (groupInfo.isJoined == 1);
        }
    }

    public void showGroupDetailFragment() {
        // Users who are neither members, owners nor admins get no detail page.
        if (isGroupJoined()) {
            GroupDetailFragment fragment = new GroupDetailFragment();
            showFragment(fragment);
        }
    }

    public void showGroupRemoveDialog() {
        // Owners are offered removal of the whole group; other joined users, admins who don't own
        // it included, are offered exit; anyone else gets no dialog.
        if (isGroupOwner()) {
            onGroupRemoveDialogShow();
        }
        else if (isGroupJoined()){
            onGroupExitDialogShow();
        }
    }
}
