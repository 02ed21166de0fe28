/*
 * Shows a group's owner, member tags and members inside GroupActivity, reading them from the
 * GroupEntity that GroupManager caches. When the view is created and on each swipe refresh, it
 * requests the member list and the tag list through MemberManager. Each callback writes the parsed
 * response into the cached GroupEntity, then reloadData copies owner, members and tags into the
 * fragment's fields and rebuilds the adapter. What appears depends on the viewer: managers (owner
 * or admin) see tags, an add-member row and every member. Joined non-managers see only members
 * with role at most 1, and anyone else sees no members.
 */
package object.chinav.client.group;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import object.chinav.client.R;
import object.chinav.client.common.BaseAsyncTask;
import object.chinav.client.common.GroupManager;
import object.chinav.client.common.MemberManager;
import object.chinav.client.common.UserManager;
import object.chinav.client.common.VisionManager;
import object.chinav.client.common.model.GroupEntity;
import object.chinav.client.common.model.MemberEntity;
import object.chinav.client.common.model.MemberTag;
import object.chinav.client.widget.BaseFragment;
import object.chinav.client.widget.BaseListAdapter;

import org.json.JSONObject;

public class GroupMemberFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {
    private static final String TAG = "GroupMemberFragment";

    /**
     * Request code for the add-member screen; a RESULT_OK reply with this code reloads the member
     * list.
     */
    public static final int R_CODE_ADD = 101;

    private int mGroupId;
    /**
     * Filtered list that the members section draws, rebuilt by setMembers from the cached group on
     * each reloadData.
     */
    private List<MemberEntity> mMembers = new CopyOnWriteArrayList<MemberEntity>();
    private MemberEntity mGroupOwnerInfo;
    private List<MemberTag> mTags = new CopyOnWriteArrayList<MemberTag>();
    private SwipeRefreshLayout mRefreshLayout;
    private BaseAsyncTask mGroupLoader;
    private ListViewAdapter mListAdapter;
    /**
     * Set true when either request starts and false when either callback runs, so the first reply
     * to arrive clears it; while true, the members section shows only a loading row.
     */
    private boolean mIsLoading;

    private GroupActivity getGroupActivity() {
        return (GroupActivity) getActivity();
    }

    private GroupManager getGroupManager() {
        return GroupManager.shareInstance(getActivity());
    }

    private MemberManager getMemberManager() {
        return MemberManager.shareInstance(getActivity());
    }

    private boolean isGroupJoined() {
        return getGroupActivity().isGroupJoined();
    }

    private boolean isGroupOwner() {
        return getGroupActivity().isGroupOwner();
    }

    /**
     * A manager is the group owner or, failing that, a user whom UserManager reports as admin.
     */
    private boolean isGroupManager() {
        boolean isManager = isGroupOwner();
        if (!isManager) {
            UserManager userService = UserManager.shareInstance(getActivity());
            isManager = userService.isAdmin();
        }

        return isManager;
    }

    /**
     * The callback stops the refresh spinner whether or not the reply failed. On success it stores
     * the reply in the cached group before calling reloadData, so the redraw reads the new
     * members.
     */
    private void loadGroupMembers() {
        mIsLoading = true;
        VisionManager.LoaderCallback loadDelegate = new VisionManager.LoaderCallback() {
            @Override
            public void onLoadFinished(int reqId, int retId, JSONObject result) {
                mIsLoading = false;
                mRefreshLayout.setRefreshing(false);
                if (!showIfError(result)) {
                    loadGroupMembersResponse(mGroupId, result);
                    reloadData();
                }
            }
        };

        getMemberManager().doMemberList(mGroupId, loadDelegate);
    }

    /**
     * If the group is not cached, the reply is dropped. The owner is replaced only when it parses
     * to non-null, while the member list is always replaced.
     */
    private void loadGroupMembersResponse(int groupId, JSONObject result) {
        GroupEntity groupInfo = getGroupManager().getGroup(groupId);
        if (groupInfo == null) {
            return;
        }

        JSONObject owner = result.optJSONObject("owner");
        MemberEntity ownerInfo = MemberEntity.parse(owner);
        if (ownerInfo != null) {
            groupInfo.setOwnerInfo(ownerInfo);
        }

        List<MemberEntity> list = MemberEntity.toMemberList(result);
        groupInfo.setMembers(list);
    }

    private void loadMemberTags() {
        VisionManager.LoaderCallback callback = new VisionManager.LoaderCallback() {
            @Override
            public void onLoadFinished(int reqId, int retId, JSONObject result) {
                mIsLoading = false;
                endRefreshing();
                if (!showIfError(result)) {
                    loadMemberTagsResponse(result);
                }
            }
        };

        // Marked as loading before the request so a redraw in the meantime shows the loading row.
        mIsLoading = true;
        getMemberManager().doMemberTagList(mGroupId, callback);
    }

    /**
     * The tags are stored and redrawn only when the group is cached; otherwise the reply is
     * dropped.
     */
    private void loadMemberTagsResponse(JSONObject data) {
        GroupEntity groupInfo = getGroupManager().getGroup(mGroupId);
        if (groupInfo != null) {
            List<MemberTag> list = MemberEntity.toMemberTagList(data);
            groupInfo.setMemberTags(list);
            reloadData();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == R_CODE_ADD) {
            if (resultCode == Activity.RESULT_OK) {
                loadGroupMembers();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_base_refresh_list, container, false);

        GroupActivity activity = getGroupActivity();
        // Read first because both loaders and every launched screen send this id.
        mGroupId = activity.getGroupId();

        mListAdapter = new ListViewAdapter(activity);
        ListView listView = findListView(rootView, R.id.listView);
        listView.setOnItemClickListener(mListAdapter);
        listView.setAdapter(mListAdapter);

        // First draw from the current fields, before either request has started, so mIsLoading is
        // still false for a new fragment.
        mListAdapter.reloadData();

        mRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
        mRefreshLayout.setOnRefreshListener(this);

        // Both requests run at once; the members section shows a loading row until the first of
        // their callbacks clears mIsLoading.
        loadGroupMembers();
        loadMemberTags();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mGroupLoader != null) {
            mGroupLoader.cancel(true);
            mGroupLoader = null;
        }
    }

    /**
     * Fixed rows are added with a string resource as their first addItem argument, and the clicked
     * id is matched against those resources here. It returns false for any other row so the caller
     * falls back to the row's attached object.
     */
    private boolean onListItemClick(long id) {
        boolean done = true;
        switch ((int) id) {
            case R.string.group_add_member:
                startGroupMemberAddActivity();
                break;

            case R.string.group_owner:
                startGroupMemberActivity(mGroupOwnerInfo);
                break;

            case R.string.group_tag_manager:
                startGroupTagListActivity();
                break;

            default:
                done = false;
                break;
        }

        return done;
    }

    private void onMemberClick(MemberEntity member) {
        if (isGroupManager()) {
            startGroupMemberActivity(member);
        } else {
            startGroupMemberActivity(member);
        }
    }

    /**
     * Opens the tag screen with the tag's id, name and member count passed as extras alongside the
     * group id.
     */
    public void onMemberTagClick(MemberTag tag) {
        Intent i = new Intent(getActivity(), GroupTagActivity.class);
        i.putExtra("group_id", mGroupId);
        i.putExtra("id", tag.id);
        i.putExtra("name", tag.name);
        i.putExtra("member_count", tag.memberCount);

        startActivity(i);
    }

    @Override
    public void onRefresh() {
        loadGroupMembers();
        loadMemberTags();
    }

    /**
     * Redraws from the cached group each time the fragment starts, so the list reflects the
     * cache's current state.
     */
    @Override
    public void onStart() {
        super.onStart();

        reloadData();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Callbacks can arrive after the fragment has left its activity, and the lookups below go
     * through getActivity, so a detached fragment skips the redraw. If the group is not cached,
     * the fields keep their old values but the adapter still redraws, for example to drop the
     * loading row.
     */
    private void reloadData() {
        if (isFragmentDetached()) {
            return;
        }

        GroupEntity groupInfo = getGroupManager().getGroup(mGroupId);
        if (groupInfo != null) {
            setMembers(groupInfo.groupMembers);
            setTags(groupInfo.memberTags);
            mGroupOwnerInfo = groupInfo.ownerInfo;
        }

        mListAdapter.reloadData();
    }

    /**
     * Managers get the full list and joined non-managers only members with role at most 1. For
     * example, roles 0, 1 and 2 leave the first two. Other viewers get an empty list.
     */
    private void setMembers(List<MemberEntity> memberList) {
        mMembers.clear();

        if (memberList == null) {
            return;
        }

        if (isGroupManager()) {
            mMembers.addAll(memberList);
        } else if (isGroupJoined()) {
            for (MemberEntity item : memberList) {
                if (item.role <= 1) {
                    mMembers.add(item);
                }
            }
        }
    }

    private void setTags(List<MemberTag> tagList) {
        mTags.clear();
        mTags.addAll(tagList);
    }

    /**
     * Does nothing unless the viewer has joined the group. Managers get edit mode, and the member
     * travels as a Serializable extra.
     */
    private void startGroupMemberActivity(MemberEntity member) {
        if (!isGroupJoined()) {
            return;
        }

        Intent i = new Intent(getActivity(), GroupMemberActivity.class);
        i.putExtra("group_id", mGroupId);
        // Compared by reference, so this is true for the owner row, which passes mGroupOwnerInfo
        // itself.
        if (member == mGroupOwnerInfo) {
            i.putExtra("is_group_owner", true);
        }

        if (isGroupManager()) {
            i.putExtra("is_edit_mode", true);
        }

        Bundle b = new Bundle();
        b.putSerializable("member", member);
        i.putExtras(b);
        startActivity(i);
    }

    /**
     * Only managers can open it, and the reply comes back through onActivityResult with
     * R_CODE_ADD.
     */
    private void startGroupMemberAddActivity() {
        if (isGroupManager()) {
            Intent i = new Intent(getActivity(), GroupMemberAddActivity.class);
            i.putExtra("group_id", mGroupId);
            startActivityForResult(i, R_CODE_ADD);
        }
    }

    private void startGroupTagListActivity() {
        Intent i = new Intent(getActivity(), GroupTagListActivity.class);
        i.putExtra("group_id", mGroupId);
        startActivity(i);
    }

    /**
     * Builds the rows in the order owner, tags, members, and also serves as the list's click
     * listener.
     */
    private class ListViewAdapter extends BaseListAdapter implements ListView.OnItemClickListener {
        public ListViewAdapter(Context context) {
            super(context);
        }

        /**
         * Maps the three known role constants to labels; any other role gets an empty status.
         */
        private String getMemberRoleName(int role) {
            if (role == GroupManager.ROLE_MANAGER) {
                return getString(R.string.member_role_admin);
            } else if (role == GroupManager.ROLE_JOIN) {
                return getString(R.string.member_role_join);
            } else if (role == GroupManager.ROLE_INVITE) {
                return getString(R.string.member_role_invite);
            } else {
                return "";
            }
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Fixed rows are tried first; other rows are routed by the type of their attached
            // object.
            if (onListItemClick(id)) {
                return;
            }

            ListItemData item = getItem(position);
            Object obj = item.getObject();
            if (obj instanceof MemberEntity) {
                onMemberClick((MemberEntity) obj);
            } else if (obj instanceof MemberTag) {
                onMemberTagClick((MemberTag) obj);
            }
        }

        @Override
        public void reloadData() {
            clearDataSet();

            reloadSectionOwner();

            reloadSectionTags();

            reloadSectionMembers();

            addSectionPadding();

            notifyDataSetChanged();
        }

        /**
         * While loading, the loading row replaces the whole section, header included.
         */
        private void reloadSectionMembers() {
            if (mIsLoading) {
                addLoadingItem(0);
                return;
            }

            addSectionHeader(R.string.group_members);
            if (isGroupManager()) {
                addItem(R.string.group_add_member,
                        null, 0, R.drawable.ic_arrow_right, R.layout.list_item_link);
            }

            addSectionPadding();

            ListItemData item = null;
            int res = R.drawable.login_icon_username;
            int layout = R.layout.list_item_subtitle;
            for (MemberEntity member : mMembers) {
                int uid = member.id;
                String name = member.getDisplayName();
                String desc = member.getSubtitle();
                int role = member.role;

                item = addItem(0, desc, res, R.drawable.ic_arrow_right, layout);
                item.setTitle(name).setId(uid).setObject(member);
                item.setStatus(getMemberRoleName(role));
            }

            // item stays null when there are no members; otherwise the last member row loses its
            // divider.
            if (item != null) {
                item.setDivider(HIDE_DIVIDER);
            }
        }

        /**
         * The section is omitted until an owner has been parsed. The owner row has no attached
         * object and is handled by its id in onListItemClick.
         */
        private void reloadSectionOwner() {
            if (mGroupOwnerInfo == null) {
                return;
            }

            addSectionHeader(R.string.group_owner);

            int icon = R.drawable.aa_avatar_default_circle;
            String name = mGroupOwnerInfo.getDisplayName();
            String subtitle = mGroupOwnerInfo.getSubtitle();
            addItem(R.string.group_owner, subtitle, icon, R.drawable.ic_arrow_right, R.layout.list_item_subtitle)
                    .setTitle(name);

            addSectionDivider();
        }

        /**
         * Only managers see tags. Each tag shows its member count as detail text, and the section
         * ends with the tag-manager link.
         */
        private void reloadSectionTags() {
            if (!isGroupManager()) {
                return;
            }

            addSectionHeader(R.string.group_tag);
            int layout = R.layout.list_item_detail;
            for (MemberTag tag : mTags) {
                int id = tag.id;
                String name = tag.name;
                String count = tag.memberCount + "";

                addItem(0, count, 0, R.drawable.ic_arrow_right, layout)
                        .setTitle(name)
                        .setId(id)
                        .setObject(tag);
            }

            addItem(R.string.group_tag_manager, "", 0, R.drawable.ic_arrow_right, R.layout.list_item_link);

            addSectionDivider();
        }
    }
}
