/*
 * Shows one group's details as a list and lets the user act on the group. When the view is
 * created, the fragment reads the group id and group info from its host GroupActivity, and
 * ListViewAdapter builds the rows. Group owners and admins get editable rows for name,
 * description, cover, privacy and devices, plus a remove button; other users get a read-only card
 * and an exit button. A row click goes through onListItemClick to an edit dialog, an image picker
 * or another activity. Edits are sent through GroupManager, and a callback hides the progress
 * indicator.
 */
package object.chinav.client.group;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import object.chinav.client.R;
import object.chinav.client.common.BaseAsyncTask;
import object.chinav.client.common.GroupManager;
import object.chinav.client.common.UserManager;
import object.chinav.client.common.VisionManager;
import object.chinav.client.common.model.GroupEntity;
import object.chinav.client.widget.BaseDialogListener;
import object.chinav.client.widget.BaseFragment;
import object.chinav.client.widget.BaseListAdapter;

import org.json.JSONObject;

public class GroupDetailFragment
    extends BaseFragment
    implements SwipeRefreshLayout.OnRefreshListener
{
    /**
     * Serves both as the list's data source and as its click listener, so the list that shows the
     * rows also routes their clicks.
     */
    private class ListViewAdapter
        extends BaseListAdapter
        implements AdapterView.OnItemClickListener
    {
        public ListViewAdapter(Context context)
        {
            super(context);
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            // onListItemClick compares this id with the title string resources passed to addItem,
            // so clicking the name row arrives as R.string.group_name.
            onListItemClick((int)id);
        }

        @Override
        public void reloadData()
        {
            // Clearing first keeps repeated reloads, which run after each edit, from appending a
            // second copy of every row.
            clearDataSet();

            // The role is checked again on every reload, from the activity's owner flag and
            // UserManager's admin flag.
            if (isGroupManager() == true) {
                reloadSectionOwnerGroupInfo();
            }
            else {
                reloadSectionMemberGroupInfo();
            }

            addSectionPadding();
            notifyDataSetChanged();
        }

        private void reloadSectionMemberGroupInfo()
        {
            // If there is no group info, a member sees only the trailing padding.
            if (mGroupInfo != null) {
                addSectionDivider();

                // The subtitle is the invite code label followed by the group id, e.g. id 42 gives
                // "label: 42". This row's id is group_descrition, but onEditDescription returns at
                // once for non-managers.
                ListItemData itemData = addItem(R.string.group_descrition,
                    String.format("%s: %s", GroupDetailFragment.this.getString(R.string.group_invite_code), mGroupInfo.id),
                    R.drawable.ic_l_group, 0, R.layout.list_item_subtitle, HIDE_DIVIDER);
                itemData.setTitle(mGroupInfo.name);
                itemData.setBackgroundColor(getColor(R.color.color_clear));

                addSectionDivider();
                // Id 0 matches no case in onListItemClick, so tapping the description text does
                // nothing.
                itemData = addItem(0, mGroupInfo.description, 0, 0,
                    R.layout.list_layout_group_info, HIDE_DIVIDER);
                itemData.setTitle("");

                addSectionDivider();
                addButton(R.string.group_exit);
            }
        }

        private void reloadSectionOwnerGroupInfo()
        {
            // The header is added even when the info is null, so owners always see at least a
            // header.
            addSectionHeader(R.string.group_info);

            if (mGroupInfo != null) {
                addItem(R.string.group_name, mGroupInfo.name, 0, R.drawable.ic_arrow_right, R.layout.list_item_subtitle);
                addItem(R.string.group_descrition, mGroupInfo.description, 0, R.drawable.ic_arrow_right, R.layout.list_item_subtitle);
                // The subtitle is a fixed pick prompt, not the current cover, because the cover is
                // not kept in mGroupInfo here.
                addItem(R.string.group_cover, GroupDetailFragment.this.getString(R.string.group_cover_pick), 0, R.drawable.ic_arrow_right, R.layout.list_item_subtitle);
                addItem(R.string.group_privacy, getPrivacyString(mGroupInfo.privacy), 0, R.drawable.ic_arrow_right, R.layout.list_item_subtitle);

                addSectionDivider();
                addItem(R.string.group_device_manager, null, 0, R.drawable.ic_arrow_right, R.layout.list_item_link);

                addSectionDivider();
                addSectionPadding();
                addButton(R.string.group_remove);
            }
        }
    }

    private static final String TAG = "GroupDetailFragment";

    /**
     * Used by startImagePickActivity and matched again in onActivityResult to recognise the
     * picker's result.
     */
    public static final int R_CODE_PICK = 1;

    /**
     * Copied once in onCreateView and sent with every edit, upload and device-list request.
     */
    private int mGroupId;
    /**
     * Holds the object returned by the activity; name, description and privacy edits below change
     * this object in place.
     */
    private GroupEntity mGroupInfo;
    private SwipeRefreshLayout mRefreshLayout;
    /**
     * Holds only the pending name or description edit, so a newer edit or onDestroy can cancel it.
     */
    private BaseAsyncTask mGroupLoader;

    private ListViewAdapter mListAdapter;

    private GroupActivity getGroupActivity()
    {
        return (GroupActivity)getActivity();
    }

    /**
     * Only GROUP_PRIVACY_PUBLIC gets the first label; any other value, including
     * GROUP_PRIVACY_PRIVAITE, gets the second.
     */
    private String getPrivacyString(int privacy)
    {
        String privacyString;

        switch (privacy) {
        case GroupManager.GROUP_PRIVACY_PUBLIC:
            privacyString = "企业群组";
            break;
        default:
            privacyString = "私有群组";
            break;
        }

        return privacyString;
    }

    private boolean isAdmin()
    {
        UserManager userManager = UserManager.shareInstance(getActivity());
        return userManager.isAdmin();
    }

    private boolean isGroupJoined()
    {
        return getGroupActivity().isGroupJoined();
    }

    private boolean isGroupManager()
    {
        // True for the group's owner and for any app admin, whether or not they own the group.
        return isGroupOwner() || isAdmin();
    }

    private boolean isGroupOwner()
    {
        return getGroupActivity().isGroupOwner();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Other request codes and cancelled picks skip this block and go straight to super.
        if ((requestCode == R_CODE_PICK) && (resultCode == Activity.RESULT_OK)) {
            Uri uri = data.getData();
            if (uri == null) {
                return;
            }

            Log.e("uri", uri.toString());
            try {
                ContentResolver resolver = getActivity().getContentResolver();
                InputStream is = resolver.openInputStream(uri);
                // decodeStream returns null for content that is not a decodable image, and then
                // nothing is uploaded. Errors from opening or decoding are logged and not passed
                // on.
                Bitmap bitmap = BitmapFactory.decodeStream(is);
                is.close();
                if (bitmap == null) {
                    return;
                }

                onGroupCoverUpload(bitmap);
            } catch (Exception e) {
                Log.e("GroupDetailFragment", e.getMessage(), e);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View result = inflater.inflate(R.layout.fragment_base_refresh_list, container, false);

        GroupActivity activity = getGroupActivity();
        mGroupId = activity.getGroupId();
        mGroupInfo = activity.getGroupInfo();
        mListAdapter = new ListViewAdapter(activity);

        ListView listView = findListView(result, R.id.listView);
        listView.setOnItemClickListener(mListAdapter);
        listView.setAdapter(mListAdapter);

        // The first list build needs the host activity, because the role checks query it.
        mListAdapter.reloadData();

        mRefreshLayout = (SwipeRefreshLayout) result.findViewById(R.id.swipeRefreshLayout);
        mRefreshLayout.setOnRefreshListener(this);

        return result;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Drops a name or description edit that is still pending when the fragment goes away.
        if (mGroupLoader != null) {
            mGroupLoader.cancel(true);
            mGroupLoader = null;
        }
    }

    private void onEditDescription()
    {
        // Only managers with loaded info can open the dialog, even though members also reach this
        // method from their card row.
        if ((mGroupInfo == null) || (isGroupManager() == false)) {
            return;
        }

        String description = mGroupInfo.description;

        BaseDialogListener listener = new BaseDialogListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                String newDescription = getValue();
                // Empty input is ignored. Null is passed for the name, so only the description
                // changes.
                if (TextUtils.isEmpty(newDescription) == false) {
                    onGroupEdit(null, newDescription);
                }
            }
        };

        getGroupActivity().showTextViewDialog(R.string.group_descrition, description, listener, -1);
    }

    private void onEditName()
    {
        if ((mGroupInfo == null) || (isGroupManager() == false)) {
            return;
        }

        String name = mGroupInfo.name;

        BaseDialogListener listener = new BaseDialogListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                String newName = getValue();
                if (TextUtils.isEmpty(newName) == false) {
                    // Null is passed for the description, so only the name is sent and updated.
                    onGroupEdit(newName, null);
                }
            }
        };

        getGroupActivity().showEditDialog(R.string.group_name, name, listener);
    }

    private void onEditPrivacy()
    {
        // The order of the items sets the dialog indexes: 0 is public and 1 is private, which the
        // switch below matches.
        List<String> list = new ArrayList<String>();
        list.add(getPrivacyString(GroupManager.GROUP_PRIVACY_PUBLIC));
        list.add(getPrivacyString(GroupManager.GROUP_PRIVACY_PRIVAITE));

        String items[] = list.toArray(new String[0]);

        BaseDialogListener listener = new BaseDialogListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Any other index is ignored.
                switch (which) {
                case 0:
                    onGroupEdit(GroupManager.GROUP_PRIVACY_PUBLIC);
                    break;

                case 1:
                    onGroupEdit(GroupManager.GROUP_PRIVACY_PRIVAITE);
                    break;
                }
            }
        };

        getGroupActivity().showMenuDialog(R.string.group_privacy, items, listener);
    }

    private void onGroupCoverUpload(Bitmap bitmap)
    {
        // The progress indicator stays up until the callback runs. A successful upload neither
        // changes mGroupInfo nor rebuilds the list.
        showProgress();

        VisionManager.LoaderCallback callback = new VisionManager.LoaderCallback() {
            @Override
            public void onLoadFinished(int code, int error, JSONObject result)
            {
                hideProgress();

                if (showIfError(result) == true) {
                }
            }
        };

        GroupManager groupManager = GroupManager.shareInstance(getActivity());
        groupManager.doGroupUploadCover(mGroupId, bitmap, callback);
    }

    private void onGroupEdit(final int privacy)
    {
        // Choosing the current value sends no request. The local privacy is set and the list
        // redrawn only if the result holds no error.
        if (privacy != mGroupInfo.privacy) {
            showProgress();

            VisionManager.LoaderCallback callback = new VisionManager.LoaderCallback() {
                @Override
                public void onLoadFinished(int code, int error, JSONObject result)
                {
                    hideProgress();

                    if (showIfError(result) == false) {
                        mGroupInfo.privacy = privacy;
                        reloadData();
                    }
                }
            };

            GroupManager groupManager = GroupManager.shareInstance(getActivity());
            groupManager.asyncEdit(mGroupId, privacy, callback);
        }
    }

    private void onGroupEdit(String newName, String newDescription)
    {
        // Cancelling the earlier task means only the latest name or description edit stays
        // tracked, and its callback clears the field.
        if (mGroupLoader != null) {
            mGroupLoader.cancel(true);
            mGroupLoader = null;
        }

        showProgress();

        VisionManager.LoaderCallback callback = new VisionManager.LoaderCallback() {
            @Override
            public void onLoadFinished(int code, int error, JSONObject result)
            {
                mGroupLoader = null;
                hideProgress();

                if (showIfError(result) == true) {
                }
            }
        };

        GroupManager groupManager = GroupManager.shareInstance(getActivity());
        mGroupLoader = groupManager.asyncEdit(mGroupId, newName, newDescription, callback);
        // The local values and the list update right after the request starts, without waiting for
        // its result, unlike the privacy edit.
        if (mGroupInfo != null) {
            if (newName != null) {
                mGroupInfo.name = newName;
            }
            if (newDescription != null) {
                mGroupInfo.description = newDescription;
            }
            reloadData();
        }
    }

    private void onListItemClick(int id)
    {
        switch (id) {
        case R.string.group_name:
            onEditName();
            break;

        case R.string.group_descrition:
            onEditDescription();
            break;

        case R.string.group_cover:
            startImagePickActivity();
            break;

        case R.string.group_privacy:
            onEditPrivacy();
            break;

        case R.string.group_device_manager:
            startGroupDeviceListActivity();
            break;

        // Both buttons open the same dialog in the host activity, which decides between leaving
        // and deleting the group.
        case R.string.group_exit:
        case R.string.group_remove:
            getGroupActivity().showGroupRemoveDialog();
            break;
        }
    }

    @Override
    public void onRefresh()
    {
        // Pull-to-refresh only stops the spinner; it fetches nothing and leaves the list as it
        // was.
        mRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    private void reloadData()
    {
        // Edit callbacks can arrive after the fragment is detached; rebuilding then is skipped
        // because the adapter's role checks need the activity.
        if (isFragmentDetached() == false) {
            mListAdapter.reloadData();
        }
    }

    private void startGroupDeviceListActivity()
    {
        // The device list opens only for managers, with the group id passed in the "group_id"
        // extra.
        if (isGroupManager() == true) {
            Intent intent = new Intent(getActivity(), GroupDeviceListActivity.class);
            intent.putExtra("group_id", mGroupId);
            startActivity(intent);
        }
    }

    private void startImagePickActivity()
    {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, R_CODE_PICK);
    }
}
