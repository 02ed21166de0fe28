/*
 * Shows the member tags of one group as a pull-to-refresh list, lets the user add a tag through an
 * edit dialog, and opens a detail screen for a tapped tag. The group id comes from the "group_id"
 * intent extra. loadMemberTags asks MemberManager for the tags and stores them on the GroupEntity
 * cached by GroupManager. reloadData copies that entity's tags into mMemberTags before the nested
 * adapter rebuilds its rows. mIsLoading is set before a request and cleared in its callback, so
 * the list shows a loading row in between.
 */
package object.chinav.client.group;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import object.chinav.client.R;
import object.chinav.client.common.BaseAsyncTask;
import object.chinav.client.common.GroupManager;
import object.chinav.client.common.MemberManager;
import object.chinav.client.common.VisionManager;
import object.chinav.client.common.model.GroupEntity;
import object.chinav.client.common.model.MemberEntity;
import object.chinav.client.common.model.MemberTag;
import object.chinav.client.widget.BaseActivity;
import object.chinav.client.widget.BaseDialogListener;
import object.chinav.client.widget.BaseListAdapter;

import org.json.JSONObject;

public class GroupTagListActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = "GroupTagListActivity";

    private ListViewAdapter mListAdapter;
    /**
     * Cleared and refilled on each reloadData; a copy-on-write list lets the adapter iterate it
     * without a ConcurrentModificationException even if it is refilled meanwhile.
     */
    private List<MemberTag> mMemberTags = new CopyOnWriteArrayList<MemberTag>();
    private BaseAsyncTask mMemberLoader;
    private GroupEntity mGroupInfo;
    /**
     * Stays 0 when the intent carries no "group_id" extra.
     */
    private int mGroupId;
    private boolean mIsLoading;

    /**
     * Builds the rows as padding, then the tag section, then padding again; only rows that carry a
     * MemberTag react to a click.
     */
    private class ListViewAdapter extends BaseListAdapter implements AdapterView.OnItemClickListener {

        public ListViewAdapter(Context context) {
            super(context);
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            BaseListAdapter.ListItemData item = getItem(position);
            Object object = item.getObject();
            // Padding, loading and empty-state rows carry no MemberTag object, so clicking them
            // does nothing.
            if (object instanceof MemberTag) {
                onMemberMenuShow((MemberTag) object);
            }
        }

        @Override
        public void reloadData() {
            // The data set is rebuilt from scratch each time, so rows for removed tags disappear.
            clearDataSet();
            addSectionPadding();
            reloadSectionTags();
            addSectionPadding();
            notifyDataSetChanged();
        }

        private void reloadSectionEmpty() {
            int icon_id = R.drawable.ic_people_outline;
            int layout_id = R.layout.list_layout_header_light;
            String subtitle = GroupTagListActivity.this.getString(R.string.group_tag_empty_subtitle);
            addItem(R.string.group_tag_empty, subtitle, icon_id, 0, layout_id);
        }

        /**
         * Picks exactly one of three states: a loading row while a request is pending, an
         * empty-state header when there are no tags, otherwise one row per tag.
         */
        private void reloadSectionTags() {
            if (mIsLoading) {
                addLoadingItem(0);
            } else if (mMemberTags.isEmpty()) {
                reloadSectionEmpty();
            } else {
                String subtitle;
                String title;
                int id;
                int icon_next = R.drawable.ic_arrow_right;
                int layout_id = R.layout.list_item_detail;
                int padding = 16;
                for (MemberTag memberTag : mMemberTags) {
                    id = memberTag.id;
                    title = memberTag.name;
                    // The subtitle is the member count as text, for example memberCount 5 gives
                    // "5".
                    subtitle = "" + memberTag.memberCount;
                    // Title resource 0 means the title comes from setTitle instead; the tag is
                    // attached so onItemClick can recover it.
                    addItem(0, subtitle, 0, icon_next, layout_id, padding)
                            .setTitle(title).setId(id).setObject(memberTag);
                }
            }
        }

    };

    private GroupManager getGroupManager() {
        return GroupManager.shareInstance(getActivity());
    }

    private MemberManager getMemberManager() {
        return MemberManager.shareInstance(this);
    }

    private void loadMemberTags() {
        VisionManager.LoaderCallback callback = new VisionManager.LoaderCallback() {

            @Override
            public void onLoadFinished(int type, int code, JSONObject result) {
                mMemberLoader = null;
                mIsLoading = false;
                endRefreshing();
                // The tags are stored and the list is rebuilt only when showIfError returns false;
                // otherwise the callback makes no further change to the list.
                if (!showIfError(result)) {
                    // Tags are only kept when reloadData found the group cached in GroupManager.
                    if (mGroupInfo != null)
                        mGroupInfo.setMemberTags(MemberEntity.toMemberTagList(result));
                    reloadData();
                }
            }
        };
        // Set before the request so a reloadData made meanwhile shows the loading row.
        mIsLoading = true;
        getMemberManager().doMemberTagList(mGroupId, callback);
    }

    private void onAddClick() {
        BaseDialogListener listener = new BaseDialogListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String name = getValue();
                // A blank name sends no request.
                if (!TextUtils.isEmpty(name)) {
                    onTagAdd(name);
                }
            }
        };
        showEditDialog(R.string.action_add, getString(R.string.label_noname), listener);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_refresh_list);
        Intent intent = getIntent();
        mGroupId = intent.getIntExtra("group_id", 0);
        mListAdapter = new ListViewAdapter(this);
        mListAdapter.onCreateListView(this);
        initRefreshing();
        // The load starts first so the following reloadData sees mIsLoading true and draws the
        // loading row.
        loadMemberTags();
        reloadData();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.group_tag_list, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mMemberLoader != null) {
            mMemberLoader.cancel(true);
            mMemberLoader = null;
        }
    }

    private void onMemberMenuShow(MemberTag memberTag) {
        startGroupTagActivity(memberTag);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.action_add:
            onAddClick();
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRefresh() {
        loadMemberTags();
    }

    public void onStart() {
        super.onStart();
        // Redraws from the cached group, for example after returning from the tag screen.
        reloadData();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private void onTagAdd(String name) {
        VisionManager.LoaderCallback callback = new VisionManager.LoaderCallback() {

            @Override
            public void onLoadFinished(int type, int code, JSONObject result) {
                endRefreshing();
                if (!showIfError(result)) {
                    // The new tag is fetched by a full reload; the reloadData right after redraws
                    // at once with the loading row.
                    loadMemberTags();
                    reloadData();
                }
            }
        };
        getMemberManager().doMemberTagAdd(mGroupId, name, callback);
    }

    private void reloadData() {
        // Re-read on every call; when the group is not cached, mMemberTags keeps its previous
        // contents.
        mGroupInfo = getGroupManager().getGroup(mGroupId);
        if (mGroupInfo != null) {
            setMemberTags(mGroupInfo.memberTags);
        }
        mListAdapter.reloadData();
    }

    private void setMemberTags(List<MemberTag> tagList) {
        mMemberTags.clear();
        // A null list leaves mMemberTags empty, which the adapter shows as the empty state.
        if (tagList != null)
            mMemberTags.addAll(tagList);
    }

    private void startGroupTagActivity(MemberTag memberTag) {
        Intent intent = new Intent(getActivity(), GroupTagActivity.class);
        intent.putExtra("group_id", mGroupId);
        intent.putExtra("id", memberTag.id);
        intent.putExtra("name", memberTag.name);
        intent.putExtra("member_count", memberTag.memberCount);
        startActivity(intent);
    }

}
