/*
 * Shows one group as a pull-to-refresh list: a header with the group's name and description, the
 * group's own cameras, its public cameras, and buttons for joining or managing devices.
 * onCreateView reads the group id from GroupActivity, shows cached data first, then starts a
 * network load; the load's callback stores the group and rebuilds the list through the inner
 * adapter's reloadData. Camera callbacks from PPPManager are re-posted with sendMessage and
 * handled in handleMessage: what 0 carries a status change and MSG_SNAPHOST carries a decoded
 * frame. A periodic timer restarts channels for visible cameras. mLastUpdated gates loading:
 * non-zero means a load was already started, and zero forces a new request.
 */
package object.chinav.client.group;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import object.chinav.client.R;
import object.chinav.client.common.BaseAsyncTask;
import object.chinav.client.common.CacheManager;
import object.chinav.client.common.GroupManager;
import object.chinav.client.common.UserManager;
import object.chinav.client.common.VisionManager;
import object.chinav.client.common.model.CameraEntity;
import object.chinav.client.common.model.GroupEntity;
import object.chinav.client.fragment.ListGridAdapter;
import object.chinav.client.utils.ActivityUtils;
import object.chinav.client.utils.DensityUtils;
import object.chinav.client.widget.BaseDialogListener;
import object.chinav.client.widget.BaseFragment;
import object.chinav.client.widget.BaseListAdapter;

import org.json.JSONObject;

import vstc2.nativecaller.PPPChannel;
import vstc2.nativecaller.PPPControl;
import vstc2.nativecaller.PPPManager;

public class GroupHomeFragment extends BaseFragment implements
        SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, PPPManager.OnMessageListener {

    protected static final String TAG = "GroupHomeFragment";

    /**
     * Builds the list rows from mGroupInfo and the fragment's state, and routes row clicks and
     * timer ticks back to the fragment.
     */
    private class ListViewAdapter extends ListGridAdapter implements GroupDeviceListActivity.GroupDeviceListener {

        public ListViewAdapter(Context context) {
            super(context);
        }

        @Override
        public void displayImage(BaseListAdapter.ListViewHolder holder, CameraEntity camera) {
            if(holder==null || camera==null)
                return;
            Context context = getContext();
            CacheManager cacheManager = CacheManager.get(context);
            // A snapshot cached under the camera uid takes priority over the cover URL, so a frame
            // received in onPPPSnapshotNotify replaces the cover the next time the row binds.
            Bitmap bitmap = cacheManager.getAsBitmap(camera.uid);
            if(bitmap!=null){
                holder.imageIcon.setImageBitmap(bitmap);
            }else{
                String url = camera.getCoverURL();
                asyncLoadImage(holder.imageIcon, url);
            }
        }

        @Override
        public String getSubtitle(CameraEntity camera) {
            String status = getStatusText(camera.uid);
            // Replaces an empty status with three spaces so the caller always gets a non-empty
            // subtitle.
            if (TextUtils.isEmpty(status)){
                status = "   ";
            }
            return status;
        }

        /**
         * True only while a load is running and there are no group devices to show yet. If cached
         * devices exist, the list is shown during a reload instead of the loading row.
         */
        private boolean isLoadding() {
            return mIsLoading
                    && (mGroupInfo == null || mGroupInfo.groupDevices.isEmpty());
        }

        private void onBindHeaderView(ListViewHolder viewHolder) {
            if (mGroupInfo == null || viewHolder == null)
                return;

            ImageView imageIcon = viewHolder.findImageView(R.id.cellImage);

            asyncLoadImage(imageIcon, mGroupInfo.thumbnail);

            int width = DensityUtils.getScreenWidthPixels(getActivity());
            // Keeps the header at half the screen width, for example 540 pixels tall on a screen
            // 1080 pixels wide.
            int height = width * 8 / 16;
            viewHolder.setViewHeightPixels(R.id.cellWrapper, height);
        }

        @Override
        protected void onBindViewHolder(ListViewHolder viewHolder, int position) {
            final ListItemData item = getItem(position);
            // Header rows are tagged with the group_info id. Other rows carry a ListItemObject
            // holding up to two cameras.
            if (item.getId() == R.string.group_info) {
                onBindHeaderView(viewHolder);
            } else {
                Object obj = item.getObject();
                if (obj instanceof ListItemObject) {
                    ListItemObject itemObject = (ListItemObject) obj;
                    onBindCameraGridView(viewHolder, itemObject);
                }
            }
        }

        @Override
        public void onCameraClick(CameraEntity camera) {
            if (camera == null)
                return;
            if(camera.type==CameraEntity.CAMERA_TYPE_GROUP){
                ActivityUtils.startPlayActivity(getActivity(), camera);
            }
            else{
                ActivityUtils.startPlayActivity(getActivity(), camera);
            }
        }

        @Override
        public void onDeviceChanged() {

            // Clearing the timestamp makes the next loadGroupDevices call, for example from
            // onBackStackChanged, fetch again instead of only ending the refresh.
            mLastUpdated = 0;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            // The row id is the string resource id the row was tagged with, so the same constants
            // identify buttons and the header.
            int resId = (int) id;
            switch (resId) {
                case R.string.group_device_manager:
                    startGroupDeviceListActivity();
                    break;

                case R.string.group_info:
                    showGroupDetailFragment();
                    break;

                case R.string.group_join:
                    showJoinGroupDialog();
                    break;

                default:
                    break;
            }
        }

        @Override
        public void onTimer(ListView listView) {

            // Only visible rows are checked. A ListItemObject may hold one or two cameras; a null
            // camera2 is skipped by startPPPChannel.
            int first = mListView.getFirstVisiblePosition();
            int last = mListView.getLastVisiblePosition();

            for (int i = first; i <= last; i++) {
                ListItemData item = getItem(i);
                Object obj = item.getObject();
                if (obj instanceof CameraEntity) {
                    CameraEntity camera = (CameraEntity) obj;
                    startPPPChannel(camera);
                } else if (obj instanceof ListItemObject) {
                    ListItemObject itemObject = (ListItemObject) obj;
                    startPPPChannel(itemObject.camera1);
                    startPPPChannel(itemObject.camera2);
                }
            }
        }

        @Override
        public void reloadData() {
            // The list is cleared and rebuilt from scratch each time, so repeated calls do not
            // duplicate rows.
            clearDataSet();

            // Three layouts: a single loading row; for members, info plus group and public
            // cameras; for others, info plus public cameras, with a join button only when logged
            // in.
            if (isLoadding()) {
                addLoadingItem(0);
            } else if (isGroupJoined()) {
                reloadSectionGroupInfo();
                reloadSectionGroupCameras();
                reloadSectionPublicCameras();
            } else {
                reloadSectionGroupInfo();
                reloadSectionPublicCameras();
                addSectionPadding();
                if (UserManager.isLogin(getActivity())) {
                    addButton(R.string.group_join, R.layout.list_item_button_noborder);
                }
            }

            // The owner check runs after whichever branch was taken, including the loading one.
            if (isGroupOwner()) {
                addButton(R.string.group_device_manager, R.layout.list_item_button_noborder);
            }

            addSectionPadding();

            notifyDataSetChanged();
        }

        private void reloadSectionGroupCameras() {
            if (mGroupInfo != null && !mGroupInfo.groupDevices.isEmpty()) {
                addSectionDivider();
                addSectionHeader(R.string.group_devices);

                reloadSectionCameras(mGroupInfo.groupDevices, 0);
            }
        }

        private void reloadSectionGroupInfo() {
            if (mGroupInfo != null) {
                int layout =  R.layout.list_item_image_header;
                // A public group gets an image header (name plus a "public" subtitle), then a
                // description section with a fallback text when empty. A private group gets one
                // info row showing the raw description. All these rows carry the group_info id, so
                // tapping any of them opens the detail fragment.
                if (isPublicGroup()) {
                    String title = mGroupInfo.name;
                    String subtitle = getString(R.string.group_public);

                    ListItemData item = addItem(0, subtitle, 0, 0, layout);

                    item.setId(R.string.group_info);
                    item.setTitle(title);

                    addSectionHeader(R.string.group_description);

                    layout = R.layout.list_layout_group_info;
                    subtitle = mGroupInfo.description;
                    if (TextUtils.isEmpty(subtitle)){
                        subtitle = getString(R.string.group_descrition_empty);
                    }
                    item = addItem(0, subtitle,0,0,layout);
                    item.setId(R.string.group_info);
                }
                else{
                    layout = R.layout.list_layout_group_info;
                    String title = mGroupInfo.name;
                    String subtitle = mGroupInfo.description;
                    ListItemData item = addItem(0, subtitle,0,0,layout);
                    item.setId(R.string.group_info);
                    item.setTitle(title);
                }
            }
        }

        private void reloadSectionPublicCameras() {
            if (mGroupInfo != null && !mGroupInfo.publicDevices.isEmpty()) {
                addSectionDivider();
                addSectionHeader(R.string.group_public_devices);

                reloadSectionCameras(mGroupInfo.publicDevices, 0);
            }
        }
    }
    /**
     * This code shares handleMessage with 0, MSG_RELOAD_DATA and MSG_ON_TIMER, so it must stay distinct from
     * them.
     */
    public static final int MSG_SNAPHOST = 1200044;

    /**
     * Taken from GroupActivity in onCreateView; every load, join and device-list request uses it.
     */
    private int mGroupId;

    /**
     * Zero means no load has started or a reload was requested. Otherwise it holds the time the
     * last request was sent.
     */
    private long mLastUpdated;

    /**
     * Set only through setGroupInfo, so it stays null until a non-null group arrives while the
     * fragment is attached.
     */
    private GroupEntity mGroupInfo;

    private ListView mListView;

    private ListViewAdapter mListAdapter;

    /**
     * Set when a network load starts and cleared in its callback. It drives the loading row in
     * isLoadding.
     */
    private boolean mIsLoading;

    /**
     * The pending join request. It is cancelled if another join starts first, and cleared when the
     * reply arrives.
     */
    private BaseAsyncTask mGroupLoader;

    private GroupActivity getGroupActivity() {
        return (GroupActivity) getActivity();
    }

    private GroupManager getGroupManager() {
        return GroupManager.shareInstance(getActivity());
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Once detached, every message is ignored; in all cases false is returned.
        if (getActivity() == null)
            return false;
        switch(msg.what) {
            // What 0 is the code onPPPMessageNotify posts for camera status changes.
            case 0:
                onMessageStatusChange(msg);
                break;
            case MSG_RELOAD_DATA:
                reloadData();
                break;
            case GroupHomeFragment.MSG_SNAPHOST:
                onMessageSnapshot(msg);
                break;
            case MSG_ON_TIMER:
                onTimer();
                break;
        }
        return false;
    }

    private boolean isGroupJoined() {
        // Owners and admins count as joined even if GroupActivity reports otherwise.
        return isGroupManager() || (getGroupActivity() != null && getGroupActivity().isGroupJoined());
    }

    private boolean isGroupOwner() {
        GroupManager groupManager = getGroupManager();
        return groupManager.isGroupOwner(mGroupInfo);
    }

    private boolean isAdmin(){
        UserManager userManager = UserManager.shareInstance(getActivity());
        return userManager.isAdmin();
    }

    private boolean isGroupManager() {
        return isGroupOwner() || isAdmin();
    }

    private boolean isPublicGroup() {
        return mGroupInfo != null && mGroupInfo.privacy == GroupManager.GROUP_PRIVACY_PUBLIC;
    }

    private void loadGroupDevices() {
        // A load already started only stops the refresh spinner. onRefresh and onDeviceChanged
        // reset the timestamp to force a real request.
        if (mLastUpdated > 0) {
            endRefreshing();
        } else {
            mIsLoading = true;
            // The timestamp is set before the request, so a second call while one is in flight
            // does not send a duplicate.
            mLastUpdated = System.currentTimeMillis();

            final GroupManager groupManager = GroupManager
                    .shareInstance(getActivity());

            VisionManager.LoaderCallback callback = new VisionManager.LoaderCallback() {
                @Override
                public void onLoadFinished(int requestCode, int returnCode,
                                           JSONObject resultData) {
                    mIsLoading = false;

                    endRefreshing();

                    // On a negative return code the previous group info is kept, but reloadData
                    // still runs so the loading row is removed.
                    if (returnCode >= 0) {
                        setGroupInfo(groupManager.getGroup(mGroupId));
                    }

                    reloadData();
                }
            };

            groupManager.loadGroupDevices(mGroupId, callback);
        }
    }

    /**
     * Triggers a fetch when onDeviceChanged has cleared the timestamp, for example when returning
     * from the device list.
     */
    public void onBackStackChanged(int backStackEntryCount) {
        if (mLastUpdated == 0) {
            loadGroupDevices();
        }
    }

    private boolean onCameraSnapshotLoaded(String uid, Bitmap snapshot) {
        boolean result = false;

        if (snapshot != null) {
            CacheManager cacheManager = CacheManager.get(getActivity());
            // Cached under the camera uid, which is the key displayImage reads back.
            cacheManager.put(uid, snapshot);

            result = true;
        }

        return result;
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_base_refresh_list, container,
                false);

        GroupActivity activity = getGroupActivity();
        mGroupId = activity.getGroupId();

        GroupManager groupManager = getGroupManager();
        // The cache is read before the network load so that setGroupInfo below can show stored
        // data at once.
        groupManager.loadGroupDevicesFromCache(mGroupId);

        loadGroupDevices();

        setGroupInfo(groupManager.getGroup(mGroupId));

        mListAdapter = new ListViewAdapter(getActivity());
        mListView = mListAdapter.onCreateListView(view);

        initRefreshing(view);

        PPPManager pppManager = PPPManager.shareInstance();
        // Registered here and removed in onDestroy, or earlier in onMessageNotify once the
        // fragment is detached.
        pppManager.addListener(this);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        PPPManager pppManager = PPPManager.shareInstance();
        pppManager.removeListener(this);
    }

    private void onJoinGroup() {
        // Only one join request may be pending; an older one is cancelled before a new one starts.
        if (mGroupLoader != null) {
            mGroupLoader.cancel(true);
            mGroupLoader = null;
        }

        showProgress();

        VisionManager.LoaderCallback callback = new VisionManager.LoaderCallback() {

            @Override
            public void onLoadFinished(int requestCode, int returnCode,
                                       JSONObject resultData) {
                mGroupLoader = null;

                hideProgress();

                // The user may have left the screen before the reply came; there is then no
                // activity to tell or to finish.
                if (isFragmentDetached()) {
                    return;
                }

                boolean bError = showIfError(resultData);
                if (!bError) {
                    int resId = R.string.group_join_requested;
                    getGroupActivity().showToast(resId);

                    // Sets the manager's reload flag to 1 before finishing the activity.
                    getGroupManager().setReloadFlag(1);
                    getActivity().finish();
                }
            }

        };

        GroupManager groupManager = GroupManager.shareInstance(getActivity());
        mGroupLoader = groupManager.asyncJoin(mGroupId, callback);
    }

    @Override
    public void onMessageNotify(String uid, int cmd, int param, Bundle bundle) {

        // A detached fragment removes itself as a listener at the first callback it receives.
        if (isFragmentDetached()) {
            PPPManager pppManager = PPPManager.shareInstance();
            pppManager.removeListener(this);
        } else if (cmd == PPPChannel.CgiCommand.CGI_IESET_SNAPSHOT) {
            // The frame arrives as bytes under "imageData" with its length under "imageSize".
            byte[] bytes = bundle.getByteArray("imageData");
            int size = bundle.getInt("imageSize");
            onPPPSnapshotNotify(uid, bytes, size);
        } else if (cmd == 0) {
            onPPPMessageNotify(uid, cmd, param);
        }
    }

    private void onMessageSnapshot(Message msg) {
        Bundle bundle = msg.getData();
        String uid = bundle.getString("camera_uid");
        Bitmap snapshot = (Bitmap) msg.obj;

        // Passes -1 as the status together with the bitmap, while onMessageStatusChange passes a
        // status with a null bitmap.
        mListAdapter.updateItemStatus(mListView, uid, -1, snapshot);
    }

    private void onMessageStatusChange(Message msg) {

        Bundle bundle = msg.getData();
        int status = msg.arg1;
        String uid = bundle.getString("camera_uid");

        // Request a fresh snapshot once the camera is online
        if (status == 2) {
            PPPControl.sendGetSnapshot(uid);
        }

        // The row for this uid is updated with the new status and no bitmap.
        mListAdapter.updateItemStatus(mListView, uid, status, null);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void onPPPMessageNotify(String cameraId, int msgType, int status) {

        Bundle bundle = new Bundle();
        bundle.putString("camera_uid", cameraId);

        // The incoming message type becomes msg.what, so command 0 arrives in handleMessage at
        // case 0.
        Message msg = obtainMessage();
        msg.what = msgType;
        msg.arg1 = status;
        msg.setData(bundle);
        sendMessage(msg);
    }

    private void onPPPSnapshotNotify(String cameraId, byte[] bytes, int size) {

        // Decodes only the first size bytes. Data that does not decode is dropped with no row
        // update.
        Bitmap snapshot = BitmapFactory.decodeByteArray(bytes, 0, size);
        if (snapshot == null) {
            return;
        }

        // The frame is cached first, and the list row is updated later, from handleMessage, with
        // the same bitmap.
        if (onCameraSnapshotLoaded(cameraId, snapshot)) {
            Bundle bundle = new Bundle();
            bundle.putString("camera_uid", cameraId);

            Message msg = obtainMessage();
            msg.what = MSG_SNAPHOST;
            msg.setData(bundle);
            msg.obj = snapshot;
            sendMessage(msg);
        }
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh always clears the gate, so a new request is sent even if one was made
        // before.
        mLastUpdated = 0;
        loadGroupDevices();
    }

    @Override
    public void onResume() {
        super.onResume();
        reloadData();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Rebuilds the rows and starts a timer with a 2000 interval; onTimer acts on its ticks.
        reloadData();
        setTimer(2000);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private void onTimer() {
        // Channels are only restarted while the list is not scrolling.
        if (mListAdapter.isScrollIdle()) {
            mListAdapter.onTimer(mListView);
        }
    }

    private void reloadData() {
        // The adapter uses the activity for strings and login checks, so no rebuild happens once
        // the fragment is detached.
        if(isFragmentDetached()==false)
            mListAdapter.reloadData();
    }

    /**
     * Null, or a fragment that has left its activity, leaves mGroupInfo and the activity title
     * unchanged.
     */
    private void setGroupInfo(GroupEntity groupInfo) {
        if (groupInfo != null && !isFragmentDetached()) {
            GroupActivity activity = getGroupActivity();
            // The activity and its title are updated before the fragment keeps the same object.
            activity.setGroupInfo(groupInfo);
            activity.setTitle(groupInfo.name);

            mGroupInfo = groupInfo;
        }
    }

    private void showGroupDetailFragment() {
        GroupActivity activity = getGroupActivity();
        activity.showGroupDetailFragment();
    }

    private void showJoinGroupDialog() {
        BaseDialogListener listener = new BaseDialogListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Confirming the dialog sends the join request; the result is handled in
                // onJoinGroup's callback.
                onJoinGroup();
            }

        };

        int resId = R.string.group_join_confirm;
        showConfirmDialog(resId, 0, listener);
    }

    private void startGroupDeviceListActivity() {
        Intent intent = new Intent(getActivity(), GroupDeviceListActivity.class);
        // The device list reads the group id under the "group_id" key.
        intent.putExtra("group_id", mGroupId);

        startActivity(intent);
    }

    private void startPPPChannel(CameraEntity info) {
        if (info != null) {
            int status = PPPManager.getStatus(info.uid);
            // Statuses 0 to 2 are left alone; a negative value or one above 2 restarts the
            // channel. For example, -1 or 5 restarts it, and 1 does not.
            if (status < 0
                    || status > 2) {
                PPPManager pppManager = PPPManager.shareInstance();
                pppManager.startChannel(info.uid, info.uri);
            }
        }
    }
}
