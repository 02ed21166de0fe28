/*
 * Shows the signed-in user's pending group invites and non-public groups as a pull-to-refresh
 * list, built from the cache held by GroupManager. loadGroups fetches from the manager, and its
 * callback rebuilds the list through reloadData, which hands the work to the inner adapter. The
 * adapter records which row positions belong to invites and which to groups, so a tap either opens
 * the group or offers to accept or refuse the invite. Creating, joining and leaving a group share
 * the one mGroupLoader field, and a new task cancels any task still running. mIsLoading and the
 * manager's reload flag decide whether a loading row or a new fetch appears on create and on
 * resume.
 */
package object.chinav.client.person;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import object.chinav.client.R;
import object.chinav.client.common.BaseAsyncTask;
import object.chinav.client.common.GroupManager;
import object.chinav.client.common.UserManager;
import object.chinav.client.common.VisionManager;
import object.chinav.client.common.model.GroupEntity;
import object.chinav.client.group.GroupActivity;
import object.chinav.client.utils.LogUtil;
import object.chinav.client.widget.ActionSheet;
import object.chinav.client.widget.BaseDialogListener;
import object.chinav.client.widget.BaseFragment;
import object.chinav.client.widget.BaseListAdapter;

import org.json.JSONObject;

public class PersonShareFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {
    
    protected LogUtil log = LogUtil.getLog(getClass());
    /**
     * Message code that handleMessage answers by rebuilding the list and then hiding the progress
     * indicator.
     */
    private static final int MSG_RELOAD_DATA = 11101;
    
    private GroupManager mGroupManager;
    /**
     * Set from onCreateView until a load callback arrives. While it is true, the adapter shows a
     * single loading row instead of the groups or the empty notice.
     */
    private boolean mIsLoading;
    /**
     * Refilled from the manager on every reloadData. Listed ahead of the created groups; a tap on
     * one of them offers to accept or refuse.
     */
    private List<GroupEntity> mInviteGroups = new CopyOnWriteArrayList<GroupEntity>();
    private ListViewAdapter mListAdapter;
    private SwipeRefreshLayout mRefreshLayout;

    /**
     * Zero or less means no logged-in user. It is read in onCreateView and again on every
     * onResume, and it gates creating, joining, refusing and refreshing.
     */
    private int mUserId = 0; 
    
    /**
     * Keeps the last name entered, so the create dialog opens prefilled with it and a failed
     * attempt can be retried without retyping.
     */
    protected String mNewGroupName;
    public final static int ACTION_LIST = 0;
    public final static int ACTION_ADD = 1;
    public final static int ACTION_JOIN = 2;
       
    // Running group task (add, join or exit)
    private BaseAsyncTask mGroupLoader;

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_RELOAD_DATA:
                reloadData();
                hideProgress();
                break;
        }
        // The message is always passed on to the base class after it is handled here.
        return super.handleMessage(msg);
    }
    
    /**
     * The callback ignores the response code and data, so the list is rebuilt from whatever the
     * manager now holds, whether the fetch succeeded or not.
     */
    private void loadGroups() {
        mIsLoading = true;
        
        VisionManager.LoaderCallback callback = new VisionManager.LoaderCallback() {
            @Override
            public void onLoadFinished(int requestCode, int responseCode, JSONObject data) {
                mIsLoading = false;
                // The swipe spinner is stopped here for fetches started by onRefresh as well as
                // the others.
                mRefreshLayout.setRefreshing(false);
                reloadData();
            }
        };
        
        mGroupManager.loadGroups(callback);
    }

    /**
     * Needs a logged-in user. The dialog callback reads the entered text, and an empty name only
     * shows a hint without creating anything.
     */
    private void onAddClick() {
        if (mUserId <= 0) {
            showToast(R.string.user_not_login);
            return;
        }
        
        BaseDialogListener listener = new BaseDialogListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mNewGroupName = getValue();
                if (TextUtils.isEmpty(mNewGroupName)) {
                    showToast(R.string.group_enter_group_name);
                } else {
                    onAddGroup();
                }
            }
        };
        
        getBaseActivity().showEditDialog(R.string.group_create, mNewGroupName, listener);
    }
    
    /**
     * Only one group task runs at a time, so any earlier add, join or exit is cancelled first. On
     * completion the groups are fetched again only if showIfError finds no error in the response.
     */
    private void onAddGroup() {
        if (mGroupLoader != null) {
            mGroupLoader.cancel(true);
            mGroupLoader = null;
        }
        
        showProgress();

        VisionManager.LoaderCallback callback = new VisionManager.LoaderCallback() {
            @Override
            public void onLoadFinished(int requestCode, int responseCode, JSONObject data) {
                mGroupLoader = null;
                hideProgress();
                if (!showIfError(data)) {
                    loadGroups();
                }
            }
        };
        
        GroupManager manager = GroupManager.shareInstance(getActivity());
        mGroupLoader = manager.asyncAdd(mNewGroupName, -1, callback);
        
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        
        // Adds a single "add" action, which onOptionsItemSelected routes to onAddClick.
        MenuItem item = menu.add(0, R.id.action_add, 0, R.string.action_add);
        item.setIcon(R.drawable.ic_action_new_dark);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM); 
        
        return true;
    }

    /**
     * The order matters. The manager and user id must be set before the adapter first builds, and
     * with mIsLoading already true that first build shows the loading row. The refresh layout must
     * exist before loadGroups, because its callback stops the spinner.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_base_refresh_list, container, false);
        Activity activity = getActivity();
        
        mGroupManager = GroupManager.shareInstance(activity);
        mIsLoading = true;
        
        UserManager accountManager = UserManager.shareInstance(activity);
        if (accountManager.isLogin()) {
            mUserId = accountManager.getLoginUserId();    
        }
        
        mListAdapter = new ListViewAdapter(activity);
        
        ListView listView = findListView(rootView, R.id.listView);
        // The adapter is both the data source and the click handler, because only it knows the row
        // ranges.
        listView.setOnItemClickListener(mListAdapter);
        listView.setAdapter(mListAdapter);
        
        // default data.
        reloadData();
        
        // setting refresh layout.
        mRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);   
        mRefreshLayout.setOnRefreshListener(this);

        // The flag is cleared here because a fresh fetch follows, so the onResume that comes next
        // does not start a second one.
        mGroupManager.setReloadFlag(0);
        if (mUserId > 0) loadGroups();
        
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        hideProgress();
        
        // Any running group task is cancelled and its reference dropped when the fragment is
        // destroyed.
        if (mGroupLoader != null) {
            mGroupLoader.cancel(true);
            mGroupLoader = null;
        }
    }
    
    /**
     * Accepts an invite by joining the group. A success toast and a new fetch follow only when the
     * response holds no error. Nothing happens without a logged-in user.
     */
    private void onInviteAccept(final int groupId){
        if (mUserId > 0) {
            if (mGroupLoader != null) {
                mGroupLoader.cancel(true);
                mGroupLoader = null;
            }
            
            showProgress();
            VisionManager.LoaderCallback callback = new VisionManager.LoaderCallback() {
                @Override
                public void onLoadFinished(int requestCode, int responseCode, JSONObject data) {
                    mGroupLoader = null;
                    hideProgress();
                    if (!showIfError(data)) {
                        showToast(R.string.group_join_accepted);
                        loadGroups();
                    }
                }
            };
            
            GroupManager manager = GroupManager.shareInstance(getActivity());
            mGroupLoader = manager.asyncJoin(groupId, callback);
        }
    }
    
    /**
     * Offers accept and refuse for one invite. The cancel button and a touch outside the sheet
     * both close it without any action.
     */
    private void onInviteMenuShow(final int groupId) {
        String title = getString(R.string.action_cancel);
        String itemAccept = getString(R.string.group_invite_accept);
        String itemRefuse = getString(R.string.group_invite_refuse);

        ActionSheet.ActionSheetListener listner = new ActionSheet.ActionSheetListener() {
            
            @Override
            public void onButtonClick(ActionSheet actionSheet, int index) {
                // The indexes follow the order passed to setOtherButtonTitles: accept first, then
                // refuse.
                switch (index) {
                    case 0:
                        onInviteAccept(groupId);
                        break;
                    case 1:
                        onInviteRefuse(groupId);
                        break;
                }
                
            }
        };
        
        ActionSheet.Builder builder = ActionSheet.createBuilder(getActivity(), getFragmentManager());
        builder.setCancelButtonTitle(title);
        builder.setOtherButtonTitles(itemAccept, itemRefuse);
        builder.setCancelableOnTouchOutside(true);
        builder.setListener(listner);
        builder.show();
    }

    /**
     * Refusing is done by leaving the group through asyncExit. As with accepting, a toast and a
     * new fetch follow only when the response holds no error.
     */
    private void onInviteRefuse(final int groupId){
        if (mUserId > 0) {
            if (mGroupLoader  != null) {
                mGroupLoader .cancel(true);
                mGroupLoader  = null;
            }
            
            showProgress();
            VisionManager.LoaderCallback callback = new VisionManager.LoaderCallback() {
                @Override
                public void onLoadFinished(int requestCode, int responseCode, JSONObject data) {
                    mGroupLoader  = null;
                    hideProgress();
                    if (!showIfError(data)) {
                        showToast(R.string.group_join_refused);
                        loadGroups();
                    }
                }
            };
            
            GroupManager manager = GroupManager.shareInstance(getActivity());
            mGroupLoader = manager.asyncExit(groupId, callback);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_add:
                onAddClick();
                break;
        }
        // The base class still sees every item, including the add action.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRefresh() {
        // Without a user no load callback would ever stop the spinner, so it is stopped here at
        // once.
        if (mUserId > 0) {
            loadGroups();
        } else {
            mRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A positive reload flag triggers one fresh fetch. The flag is reset before loading so it
        // fires only once. Without a user no fetch runs to end the loading state, so it ends here;
        // the user may have logged in or out meanwhile.
        if (mUserId <= 0) mIsLoading = false;
        mUserId = UserManager.shareInstance(getActivity()).getLoginUserId();
        
        // reload flag
        if (mGroupManager.getReloadFlag() > 0) {
            
            // reload all.
            mGroupManager.setReloadFlag(0);
            if (mUserId > 0) loadGroups();
        }

        // The list is always rebuilt, so a login or logout shows up even when no fetch was
        // started.
        reloadData();
    }
    
    /**
     * Called from async callbacks and handleMessage, so it must do nothing after the fragment is
     * detached or before onCreateView has created the adapter.
     */
    private void reloadData() {
        if (!isFragmentDetached() && mListAdapter != null) {
            mListAdapter.reloadData();
        }
    }

    private void startGroupActivity(int groupId) {
        // Ids of zero or less are ignored. The id travels to GroupActivity as the "group_id"
        // extra.
        if (groupId > 0) {
            Intent intent = new Intent(getBaseActivity(), GroupActivity.class);
            intent.putExtra("group_id", groupId);
            startActivity(intent);      
        }
    }


    /**
     * Builds the rows as sections: leading padding, then the login notice, loading row, empty
     * notice or the group sections, then trailing padding. It records the inclusive position range
     * of the invite rows and of the group rows.
     */
    private class ListViewAdapter extends BaseListAdapter implements AdapterView.OnItemClickListener {

        /**
         * Non-public groups from the manager, cleared and refilled on every rebuild.
         */
        private List<GroupEntity> mCreatedGroups = new CopyOnWriteArrayList<GroupEntity>();
        /**
         * These indexes are inclusive. They are reset to the empty range 0..-1, so no position
         * falls in it when no group rows exist.
         */
        private int mCreatedEndIndex;
        private int mCreatedStartIndex;
        
        private int mInviteEndIndex;
        private int mInviteStartIndex;

        
        public ListViewAdapter(Context context) {
            super(context);
        }

        private boolean isListEmpty() {
            return (mInviteGroups.isEmpty() && mCreatedGroups.isEmpty());
        }

        @Override
        protected void onBindViewHolder(ListViewHolder viewHolder, int position) {
        }

        /**
         * The row id is used as the group id; reloadGroupItem stores it with setId. The ranges
         * never overlap, and a tap on padding, a header or a notice falls in neither, so it does
         * nothing.
         */
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            if (position >= mCreatedStartIndex && position <= mCreatedEndIndex) {
                startGroupActivity((int)id);
            } else if (position >= mInviteStartIndex && position <= mInviteEndIndex) {
                onInviteMenuShow((int)id);
            }
        }

        @Override
        public void reloadData() {
            // The ranges must be reset before any rows are added. Otherwise stale positions from
            // the last build would still catch clicks.
            clearDataSet();

            mCreatedStartIndex = 0;
            mCreatedEndIndex = -1;
            
            mInviteStartIndex = 0;
            mInviteEndIndex = -1;
            
            mCreatedGroups.clear();

            reloadListData();
            // The login state is read from UserManager here rather than from mUserId, which is
            // only refreshed in onResume.
            if (UserManager.isLogin(getActivity())) {
                reloadGroupData();
            } else {
                reloadSectionLogin();
            }
            
            addSectionPadding();

            notifyDataSetChanged();
        }

        /**
         * Precedence: the loading row first, then the empty notice when both invites and groups
         * are empty, and the group sections otherwise.
         */
        private void reloadGroupData() {
            if (mIsLoading) {
                addLoadingItem(0);
            } else if (isListEmpty()) {
                reloadSectionEmpty();
            } else {
                reloadSectionGroups();
            }
        }
        
        /**
         * Adds one subtitled row with an arrow, carrying the entity, its name and its id. When the
         * current user owns the group, the subtitle gets a fixed prefix. Public groups, which can
         * arrive only as invites, get a blue title.
         */
        private ListItemData reloadGroupItem(GroupEntity group) {

            int icon = R.drawable.ic_m_group;
            int itemLayoutId = R.layout.list_item_subtitle;
            String subtitle = group.getSubtitle();
            
            if (mUserId == group.owner_id) {
                subtitle = "由本人分享 " + " --- " + subtitle;    
            }
            
            ListItemData item = addItem(0, subtitle, icon, 
                    R.drawable.ic_arrow_right, itemLayoutId, 
                    16);

            item.setObject(group).setTitle(group.name).setId(group.id);
            if (group.privacy == GroupManager.GROUP_PRIVACY_PUBLIC) {
                item.setTitleColor(this.getColor(R.color.color_blue));
            }

            return item;
        }
        
        /**
         * Takes every invite from the manager but skips public groups. For example, with three
         * groups of which one is public, two rows result.
         */
        private void reloadListData() {
            mInviteGroups.clear();
            mInviteGroups.addAll(mGroupManager.getInviteGroups());
            
            List<GroupEntity> groups = mGroupManager.getGroups();
            for(GroupEntity groupInfo: groups) {
                if (groupInfo.privacy == GroupManager.GROUP_PRIVACY_PUBLIC) continue;
                mCreatedGroups.add(groupInfo);
            }
        }
        
        private void reloadSectionEmpty() {
            int icon = R.drawable.ic_people_outline;
            int itemLayoutId = R.layout.list_layout_header_light;
            String subtitle = getString(R.string.group_list_footer);
            addItem(R.string.group_empty, subtitle, icon, 0, itemLayoutId);
        }

        /**
         * Invites get padding and a header; the group section gets padding only.
         */
        private void reloadSectionGroups() {
            if (!mInviteGroups.isEmpty()) {
                addSectionPadding();
                addSectionHeader(R.string.group_invites);
                // The end index is set to getCount() before each row is added, so it ends at the
                // position of the last row. For example, if getCount() is 2 when the loop starts
                // and there are two invites, the range becomes 2..3.
                mInviteStartIndex = this.getCount();
                mInviteEndIndex = this.getCount();
                for (GroupEntity group : mInviteGroups) {
                    mInviteEndIndex = this.getCount();
                    reloadGroupItem(group);
                }
            }

            if (!mCreatedGroups.isEmpty()) {

                addSectionPadding();

                // The same range logic applies to the group rows, which follow the invite section
                // when there is one.
                mCreatedStartIndex = this.getCount();
                mCreatedEndIndex = this.getCount();

                for (GroupEntity group : mCreatedGroups) {
                    mCreatedEndIndex = this.getCount();
                    reloadGroupItem(group);
                }
            }
            
        }

        /**
         * Shown instead of any group rows while no user is logged in.
         */
        private void reloadSectionLogin() {
            int icon = R.drawable.ic_people_outline;
            int itemLayoutId = R.layout.list_layout_header_light;
            String subtitle = getString(R.string.user_login_subtitle);
            addItem(R.string.user_not_login, subtitle, icon, 0, itemLayoutId);
        }
    }
}
