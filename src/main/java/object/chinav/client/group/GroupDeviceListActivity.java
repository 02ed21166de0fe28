/*
 * Manages the cameras shared into one group, given by the group_id extra. The screen lists the
 * group's shared cameras first, then the user's own cameras that are not in the group. A
 * group-device list request and a personal-camera load each end in reloadData, which rebuilds both
 * lists from the managers' caches and redraws the adapter. Tapping a shared row opens its
 * management screen, but only for the group owner or an admin. Tapping a personal row offers
 * playback or adding the camera to the group; an add or remove that succeeds notifies the optional
 * GroupDeviceListener.
 */
package object.chinav.client.group;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import object.chinav.client.R;
import object.chinav.client.common.BaseAsyncTask;
import object.chinav.client.common.GroupManager;
import object.chinav.client.common.PrivateManager;
import object.chinav.client.common.UserManager;
import object.chinav.client.common.VisionManager;
import object.chinav.client.common.model.CameraEntity;
import object.chinav.client.common.model.GroupEntity;
import object.chinav.client.play.PlayActivity;
import object.chinav.client.widget.BaseActivity;
import object.chinav.client.widget.BaseDialogListener;
import object.chinav.client.widget.BaseListAdapter;

import org.json.JSONObject;

public class GroupDeviceListActivity extends BaseActivity
{
    public static final int ACTION_REMOVE = 1;
    public static final int ACTION_ADD = 2;
    
    protected static final String TAG = "GroupDeviceListActivity";

    /**
     * What value handleMessage checks to redraw the list and hide the progress indicator.
     */
    private static final int MSG_RELOAD_DATA = 11101;
    
    private ListViewAdapter mListAdapter;
    private GroupDeviceListener mListener;
    
    /**
     * True while the group-device list request is pending; the adapter then shows a single loading
     * row instead of the shared section.
     */
    private boolean mIsLoading;
    /**
     * The one group request tracked at a time. An add or a list refresh cancels whatever it holds,
     * while a remove is ignored if it is non-null. Each callback clears it except the list
     * callback, which leaves it to be replaced by the next request.
     */
    private BaseAsyncTask mDeviceLoader;
    /**
     * Copy-on-write lists let onSharedRemove call remove while it loops, and let the adapter
     * iterate while callbacks replace the contents.
     */
    private List<CameraEntity> mPersonDevices = new CopyOnWriteArrayList<CameraEntity>();
    private List<CameraEntity> mSharedDevices = new CopyOnWriteArrayList<CameraEntity>();
    
    private GroupEntity mGroupInfo;
    /**
     * Falls back to 0 when the launching intent has no group_id extra.
     */
    private int mGroupId;
    /**
     * Acts as a gate: reloadSharedDevices only fetches while this is 0 or less and sets it to the
     * current time once a request starts. Callers reset it to 0 to force a refetch.
     */
    private long mLastUpdated;

    private GroupManager getGroupManager()
    {
        return GroupManager.shareInstance(getActivity());
    }
    
    /**
     * Returns the personal cameras whose uid is not among the shared devices, keeping the
     * PrivateManager order. For example, personal cameras A, B and C with B shared give A and C.
     * The result is only as current as mSharedDevices, so it should run after setSharedCameras.
     */
    private List<CameraEntity> getPersonCameras()
    {
        Set<String> cameraSet = new HashSet<String>();
        for (CameraEntity cameraBean : this.mSharedDevices)
        {
            cameraSet.add(cameraBean.uid);
        }
        
        PrivateManager cameraManager = PrivateManager.shareInstance(getActivity());
        List<CameraEntity> cameraList = cameraManager.getCameras();
        List<CameraEntity> results = new ArrayList<CameraEntity>();
        for (CameraEntity cameraBean : cameraList)
        {
            String uid = cameraBean.uid;
            if (!cameraSet.contains(uid))
                results.add(cameraBean);
        }
        return results;
    }
    
    /**
     * Any other message goes straight to the base class. The reload case also passes through after
     * redrawing.
     */
    @Override
    public boolean handleMessage(Message message)
    {
        switch (message.what)
        {
            case MSG_RELOAD_DATA:
                this.mListAdapter.reloadData();
                hideProgress();
                break;
        }
        return super.handleMessage(message);
    }

    private boolean isGroupOwner()
    {
        return getGroupManager().isGroupOwner(this.mGroupInfo);
    }
    
    /**
     * True for the group owner, or otherwise for any user the UserManager reports as an admin.
     */
    private boolean isGroupManager()
    {
        if (isGroupOwner())
            return true;
        return UserManager.shareInstance(getActivity()).isAdmin();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_base_list);
        
        // The adapter is built before the first reloadData, so the initial draw shows an empty
        // shared section and no personal cameras until the requests return.
        mGroupId = this.getIntent().getIntExtra("group_id", 0);
        mListAdapter = new ListViewAdapter(this);
        
        ListView listView = findListView(R.id.listView);
        listView.setOnItemClickListener(mListAdapter);
        listView.setAdapter(mListAdapter);

        mListAdapter.reloadData();
        
        // Clearing the gate here makes the next call always start the group-device list request.
        mLastUpdated = 0;
        reloadSharedDevices();
    }
    
    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }
    
    /**
     * Starts the add request for the camera's deviceId, cancelling any pending request first. On
     * success it resets the gate and refetches the whole group list instead of patching the local
     * lists.
     */
    private void onSharedAdd(CameraEntity item)
    {
        if (item == null)
            return;
        
        // Cancelling prevents two requests from writing mDeviceLoader, but the cancelled request's
        // callback may then never clear the progress indicator it showed.
        if (this.mDeviceLoader != null)
        {
            this.mDeviceLoader.cancel(true);
            this.mDeviceLoader = null;
        }
        int deviceId = item.deviceId;
        
        showProgress();
        VisionManager.LoaderCallback callback = new VisionManager.LoaderCallback()
        {
            @Override
            public void onLoadFinished(int requestCode, int resultCode, JSONObject resultData)
            {
                mDeviceLoader = null;
                hideProgress();
                // showIfError is assumed to show the error and return true on failure; only on
                // success are the lists refreshed and the listener told.
                if (!showIfError(resultData))
                {
                    mLastUpdated = 0;
                    reloadSharedDevices();
                    if (mListener != null)
                        mListener.onDeviceChanged();
                }
            }
        };
        
        GroupManager manager = GroupManager.shareInstance(getActivity());
        this.mDeviceLoader = manager.doGroupDeviceAdd(this.mGroupId, deviceId, callback);
    }

    // action: remove
    private void onSharedRemove(int removeId)
    {
        for (CameraEntity item : this.mSharedDevices)
        {
            if (removeId == item.id)
            {
                this.mSharedDevices.remove(item);
                break;
            }
        }
    }

    /**
     * Takes the group-device id (CameraEntity.id), not the deviceId used when adding. It does
     * nothing while another request is pending, so a tap during a load is lost rather than queued.
     */
    private void onSharedRemoveClick(final int groupDeviceId)
    {
        if (this.mDeviceLoader != null)
            return;
        
        showProgress();
        VisionManager.LoaderCallback callback = new VisionManager.LoaderCallback()
        {
            @Override
            public void onLoadFinished(int requestCode, int resultCode, JSONObject resultData)
            {
                mDeviceLoader = null;
                hideProgress();
                if (!showIfError(resultData))
                {
                    onSharedRemove(groupDeviceId);
                    // reloadData next rebuilds mSharedDevices from the cached group when it
                    // exists, so the list shows whatever that cache holds.
                    reloadData();
                    if (mListener != null)
                        mListener.onDeviceChanged();
                }
            }
        };
        
        GroupManager manager = GroupManager.shareInstance(getActivity());
        this.mDeviceLoader = manager.doGroupDeviceRemove(groupDeviceId, callback);
    }
    
    @Override
    public void onStart()
    {
        // The personal-camera load runs on every start, not only the first, so returning from
        // another screen picks up changes to the user's cameras.
        reloadPersonCameras();
        
        super.onStart();
    }

    /**
     * Takes the cached group, copies its devices into the shared list, then derives the personal
     * list from it. The order matters, because getPersonCameras filters against mSharedDevices. If
     * the group is not cached, the previous shared list is kept.
     */
    private void reloadData()
    {
        this.mGroupInfo = getGroupManager().getGroup(this.mGroupId);
        if (this.mGroupInfo != null)
        {
            setSharedCameras(this.mGroupInfo.groupDevices);
        }
        this.mPersonDevices.clear();
        this.mPersonDevices.addAll(getPersonCameras());
        this.mListAdapter.reloadData();
    }

    private void reloadPersonCameras()
    {
        Activity activity = getActivity();
        
        // Without a login no load is started, so the personal section stays as it was.
        if (UserManager.isLogin(activity))
        {
            PrivateManager manager = PrivateManager.shareInstance(activity);
            VisionManager.LoaderCallback callback = new VisionManager.LoaderCallback()
            {
                @Override
                public void onLoadFinished(int requestCode, int resultCode, JSONObject resultData)
                {
                    reloadData();
                }
            };
            manager.loadCameras(callback);
        }
    }
    
    private void reloadSharedDevices()
    {
        if (this.mLastUpdated <= 0)
        {
            if (this.mDeviceLoader != null)
            {
                this.mDeviceLoader.cancel(true);
                this.mDeviceLoader = null;
            }
            
            this.mIsLoading = true;
            showProgress();
            VisionManager.LoaderCallback callback = new VisionManager.LoaderCallback()
            {
                @Override
                public void onLoadFinished(int requestCode, int resultCode, JSONObject resultData)
                {
                    hideProgress();
                    mIsLoading = false;
                    if (!showIfError(resultData))
                    {
                        // The fetched list is stored on the cached group so that reloadData reads
                        // it back through getGroup. When the group is not cached the response is
                        // discarded.
                        mGroupInfo = getGroupManager().getGroup(mGroupId);
                        if (mGroupInfo != null)
                            mGroupInfo.setGroupCameras(GroupManager.toGroupCameraList(resultData));
                        
                        reloadData();
                    }
                }
            };
            GroupManager manager = GroupManager.shareInstance(getActivity());
            this.mDeviceLoader = manager.doGroupDeviceList(this.mGroupId, callback);
            this.mLastUpdated = System.currentTimeMillis();
        }
    }

    public void setListener(GroupDeviceListener listener)
    {
        this.mListener = listener;
    }

    /**
     * Marks every incoming entity as a group camera in place, changing the objects held by the
     * group cache too. PlayActivity therefore receives the group type for shared rows.
     */
    private void setSharedCameras(List<CameraEntity> cameraList)
    {
        this.mSharedDevices.clear();
        for(CameraEntity camera : cameraList)
        {
            camera.type = CameraEntity.CAMERA_TYPE_GROUP;
        }
        this.mSharedDevices.addAll(cameraList);
    }
    
    private void showPersonContextMenu(final CameraEntity camera)
    {
        // The order of these options fixes the indexes used in the switch below: 0 plays, 1 adds
        // to the group.
        List<String> options = new ArrayList<String>();
        options.add(getString(R.string.group_camera_info));
        options.add(getString(R.string.group_camera_add));
        String[] items = options.toArray(new String[0]);
        
        int title = R.string.group_device_manager;
        BaseDialogListener listener = new BaseDialogListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case 0:
                        startPlayActivity(camera);
                        break;
                    case 1:
                        onSharedAdd(camera);
                        break;
                }
            }
        };
        showMenuDialog(title, items, listener);
    }

    /**
     * Only owners and admins get through. An admin who is not the owner opens the screen without
     * is_edit_mode, and a plain member's tap does nothing.
     */
    private void startGroupDeviceActivity(CameraEntity item)
    {
        if (isGroupManager())
        {
            Intent intent = new Intent(getActivity(), GroupDeviceActivity.class);
            intent.putExtra("group_id", this.mGroupId);
            if (isGroupOwner())
                intent.putExtra("is_edit_mode", true);
            
            Log.w(TAG, "cameraInfo.id: " + item.id);
            Bundle bundle = new Bundle();
            // The camera travels as a Serializable extra, so CameraEntity must stay serializable.
            bundle.putSerializable("camera", item);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }
    
    private void startPlayActivity(CameraEntity item)
    {
        if (item != null)
        {
            Intent intent = new Intent(getActivity(), PlayActivity.class);
            intent.putExtra("camera_type", item.type);
            intent.putExtra("camera_uid", item.uid);
            intent.putExtra("camera_name", item.name);
            intent.putExtra("camera_uri", item.uri);
            startActivity(intent);
        }
    }


    ////////////////////////////////////////////////////////////////////////////
    // List Adapter
    ////////////////////////////////////////////////////////////////////////////
    private class ListViewAdapter extends BaseListAdapter implements
        AdapterView.OnItemClickListener
    {
        /**
         * Inclusive list positions of the shared rows, used by onItemClick to tell the two
         * sections apart.
         */
        public int mDeviceEndIndex = 0;
        public int mDeviceStartIndex = 0;
        
        public ListViewAdapter(Context context)
        {
            super(context);
        }
        
        @Override
        protected void onBindViewHolder(ListViewHolder viewHolder, int position)
        {
            ListItemData itemData = getItem(position);
            CameraEntity item = (CameraEntity) itemData.getObject();
            if (item != null)
            {
                displayImage(viewHolder, item);
            }
        }

        /**
         * Fetches the cover asynchronously into the row's icon. Rows without a camera object get
         * no image, because onBindViewHolder skips them.
         */
        private void displayImage(ListViewHolder viewHolder, CameraEntity item)
        {
            if (viewHolder == null || item == null)
                return;

            String url = item.getCoverURL();
            {
                asyncLoadImage(viewHolder.imageIcon, url);
            }
        }
        
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            // Positions within the shared range open the management screen; every other position,
            // including header and footer rows, falls through to the personal menu. Rows without a
            // camera object are ignored in both branches.
            if (position >= this.mDeviceStartIndex && position <= this.mDeviceEndIndex)
            {
                ListItemData itemData = getItem(position);
                CameraEntity item = (CameraEntity) itemData.getObject();
                if (item != null)
                    startGroupDeviceActivity(item);
            }
            else
            {
                ListItemData itemData = getItem(position);
                CameraEntity item = (CameraEntity) itemData.getObject();
                if (item != null)
                {
                    showPersonContextMenu(item);
                }
            }
        }

        @Override
        public void reloadData()
        {
            // Rows are appended in order, so getCount at each step is the position of the next
            // row; this is what the index bookkeeping in reloadSectionSharedCameras relies on.
            clearDataSet();
            
            reloadSectionSharedCameras();
            reloadSectionPersonCameras();
            addSectionFooter(R.string.group_cameras_footer);
            addSectionPadding();
            
            notifyDataSetChanged();
        }

        private void reloadSectionPersonCameras()
        {
            addSectionHeader(R.string.group_not_shared_devices);

            final int icon = R.drawable.icon_webcam;
            final int layout = R.layout.list_layout_camera_simple;
            
            ListItemData itemData = null;
            for (CameraEntity item : mPersonDevices)
            {
                int id = item.id;
                String title = item.name;
                String info = item.description;
                if (TextUtils.isEmpty(info))
                    info = item.uid;

                // Shows the description, or the uid when the description is empty, as the row
                // text, with the camera name as its title.
                itemData = addItem(0, info, icon, R.drawable.ic_arrow_right, layout);
                itemData.setTitle(title).setId(id);
                
                itemData.setObject(item);
            }
            // Only the last personal row loses its divider; an empty section leaves itemData null
            // and adds no rows.
            if (itemData != null)
                itemData.setDivider(HIDE_DIVIDER);
        }
        
        private void reloadSectionSharedCameras()
        {
            // empty shared range until the section is rebuilt
            mDeviceStartIndex = 0;
            // An end below the start makes the range empty, so no position counts as shared while
            // loading or when the group has no cameras.
            mDeviceEndIndex = -1;

            if (mIsLoading)
            {
                addItem(R.string.title_loading, null).setDivider(0);
                return;
            }
            
            addSectionHeader(R.string.group_shared_devices);
            // The count right after the header is the position of the first shared row.
            mDeviceStartIndex = getCount();

            final int icon = R.drawable.icon_webcam;
            final int layout = R.layout.list_layout_camera_simple;
            
            for (CameraEntity item : mSharedDevices)
            {
                // Set before each addItem, so it ends on the last shared row. For example, with a
                // count of 1 after the header and two cameras, the range becomes 1 to 2.
                mDeviceEndIndex = getCount();
                
                int id = item.id;
                String title = item.name;
                String info = item.description;
                // Shared rows show "-" for an empty description, unlike personal rows, which fall
                // back to the uid.
                if (TextUtils.isEmpty(info))
                    info = "-";

                ListItemData itemData = addItem(0, info, icon, R.drawable.ic_arrow_right, layout);
                itemData.setTitle(title).setId(id);
                
                itemData.setObject(item);
            }
            addSectionDivider();
        }
        
    }
    
    /**
     * Called after a successful add or remove. It is set through setListener and never called when
     * no listener is set.
     */
    public interface GroupDeviceListener
    {
        void onDeviceChanged();
    }
    
}
