/*
 * Lets the user pick members of a group and returns their ids. The ids passed in the "list" extra
 * start out selected, tapping a member toggles it, and the accept action returns the selection in
 * the same "list" extra with RESULT_OK. Members come from the GroupEntity cached by GroupManager,
 * filtered to role at most 1. Every toggle rebuilds the list so selected rows show a check icon.
 */
package object.chinav.client.group;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import object.chinav.client.R;
import object.chinav.client.common.GroupManager;
import object.chinav.client.common.model.GroupEntity;
import object.chinav.client.common.model.MemberEntity;
import object.chinav.client.widget.BaseActivity;
import object.chinav.client.widget.BaseListAdapter;

public class GroupMemberPickActivity extends BaseActivity {
    private static final String TAG = "GroupMemberPickActivity";

    private List<MemberEntity> mMembers = new CopyOnWriteArrayList<MemberEntity>();
    /**
     * Selected member ids. As a set it merges duplicates from the input, and it keeps ids not
     * shown in the list, which are returned as well.
     */
    private Set<Integer> mSelectedMembers = new HashSet<Integer>();
    private int mGroupId;
    private GroupEntity mGroupInfo;

    private ListViewAdapter mListAdapter;

    public int getGroupId() {
        return mGroupId;
    }

    private GroupManager getGroupManager() {
        return GroupManager.shareInstance(getActivity());
    }

    /**
     * Unboxes the selection into an int array, mapping any null element to -1. The order follows
     * HashSet iteration, not list order; a selection of 5 and 9 gives a two-element array in
     * whatever order the set yields.
     */
    private int[] getMemberIntArray() {
        Integer[] array = mSelectedMembers.toArray(new Integer[0]);
        int[] list = new int[array.length];

        for (int i = 0; i < array.length; i++) {
            list[i] = (array[i] != null ? array[i] : -1);
        }

        return list;
    }

    public boolean isSelected(MemberEntity member) {
        if (member == null) {
            return false;
        } else {
            int uid = member.id;
            return mSelectedMembers.contains(uid);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_base_list);

        Intent i = getIntent();
        // A missing group id becomes 0; the "list" extra may be absent, leaving nothing selected.
        mGroupId = i.getIntExtra("group_id", 0);
        int[] list = i.getIntArrayExtra("list");
        if (list != null) {
            for (int k = 0; k < list.length; k++) {
                mSelectedMembers.add(list[k]);
            }
        }

        mListAdapter = new ListViewAdapter(this);
        ListView listView = findListView(R.id.listView);
        listView.setOnItemClickListener(mListAdapter);
        listView.setAdapter(mListAdapter);

        reloadData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.group_member_pick, menu);
        return true;
    }

    /**
     * Reuses the launch intent, so the reply keeps its original extras such as group_id, while
     * putExtras replaces "list" with the current selection.
     */
    private void onDoneClick() {
        Intent i = getIntent();
        Bundle b = new Bundle();
        b.putIntArray("list", getMemberIntArray());
        i.putExtras(b);

        setResult(Activity.RESULT_OK, i);

        finish();
    }

    private void onMemberClick(MemberEntity member) {
        if (member == null) {
            return;
        }

        int uid = member.id;
        if (mSelectedMembers.contains(uid)) {
            // Set has only remove(Object), so uid is boxed and removed by value rather than by
            // position.
            mSelectedMembers.remove(uid);
        } else {
            mSelectedMembers.add(uid);
        }

        reloadData();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_accept:
                onDoneClick();
                break;
        }
        // Every item, the accept action included, is still passed on to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * If the group is not cached, mMembers keeps its previous contents and the list is redrawn
     * from them.
     */
    private void reloadData() {
        mGroupInfo = getGroupManager().getGroup(mGroupId);
        if (mGroupInfo != null) {
            setMembers(mGroupInfo.groupMembers);
        }

        Log.d(TAG, "mGroupInfo: " + mGroupInfo);

        mListAdapter.reloadData();
    }

    /**
     * Applies the same role filter the member fragment uses for non-managers, keeping roles at
     * most 1.
     */
    private void setMembers(List<MemberEntity> memberList) {
        mMembers.clear();

        if (memberList == null) {
            return;
        }

        for (MemberEntity item : memberList) {
            if (item.role <= 1) {
                mMembers.add(item);
            }
        }

    }

    private class ListViewAdapter extends BaseListAdapter implements ListView.OnItemClickListener {
        public ListViewAdapter(Context context) {
            super(context);
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ListItemData item = getItem(position);
            Object obj = item.getObject();
            if (obj instanceof MemberEntity) {
                onMemberClick((MemberEntity) obj);
            }
        }

        @Override
        public void reloadData() {
            clearDataSet();

            reloadSectionMember();

            addSectionPadding();

            notifyDataSetChanged();
        }

        /**
         * Selected members get the accept icon and others none (icon 0). The last row's divider is
         * hidden when the list is not empty.
         */
        private void reloadSectionMember() {
            addSectionHeader(R.string.group_member);

            ListItemData item = null;
            int res = R.drawable.login_icon_username;
            int layout = R.layout.list_item_subtitle;
            for (MemberEntity member : mMembers) {
                int uid = member.id;
                String name = member.getDisplayName();
                String desc = member.getSubtitle();

                int icon = 0;
                if (isSelected(member)) {
                    icon = R.drawable.ic_action_accept;
                }

                item = addItem(0, desc, res, icon, layout, 16);
                item.setTitle(name).setId(uid).setObject(member);
            }

            if (item != null) {
                item.setDivider(HIDE_DIVIDER);
            }
        }
    }
}
