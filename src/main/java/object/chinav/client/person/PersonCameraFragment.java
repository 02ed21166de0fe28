/*
 * Shows the signed-in user's cameras and the locally stored cameras in a pull-to-refresh list that
 * renders either as a grid or as a list, and keeps each camera's thumbnail and status current over
 * PPP channels. Camera lists come from PrivateManager and LocalManager; reloadData copies them
 * into two copy-on-write lists, and the inner adapter's reloadData turns those into rows.
 * PPPManager callbacks arrive in onMessageNotify, are repackaged as Messages that carry the camera
 * uid in a Bundle, and are handled in handleMessage, which updates the matching row. A 2000 ms
 * timer set in onStart reaches onTimer, which starts channels for visible cameras and requests
 * snapshots no more than once every five seconds per camera.
 */
package object.chinav.client.person;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import object.chinav.client.R;
import object.chinav.client.common.CacheManager;
import object.chinav.client.common.LocalManager;
import object.chinav.client.common.PrivateManager;
import object.chinav.client.common.UserManager;
import object.chinav.client.common.VisionManager;
import object.chinav.client.common.model.CameraEntity;
import object.chinav.client.fragment.ListGridAdapter;
import object.chinav.client.utils.ActivityUtils;
import object.chinav.client.utils.LogUtil;
import object.chinav.client.utils.UIUtils;
import object.chinav.client.widget.BaseActivity;
import object.chinav.client.widget.BaseFragment;
import object.chinav.client.widget.BaseListAdapter;

import org.json.JSONObject;

import vstc2.nativecaller.PPPChannel;
import vstc2.nativecaller.PPPControl;
import vstc2.nativecaller.PPPManager;

public class PersonCameraFragment extends BaseFragment implements
        PPPManager.OnMessageListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Cache key in PrivateManager for the display mode. A stored "list" selects list mode; any
     * other value, or no value, keeps grid mode. onGridMode writes "grid" or "list".
     */
    public static final String KEY_GRID_MODE = "person_grid_mode";

    /**
     * Message what code for a decoded snapshot; obj carries the Bitmap and the data Bundle carries
     * "camera_uid".
     */
    public static final int MSG_SNAPHOST = 1100034;

    protected LogUtil log = LogUtil.getLog(getClass());

    private PrivateManager mPrivateManager;

    /**
     * Per-uid snapshot throttle state, guarded by synchronizing on this map in onSnaphostTimer.
     * Entries are created on first use and are not removed here.
     */
    private Map<String, CameraStatus> mCameraStatus = new HashMap<String, CameraStatus>();

    /**
     * lastSnapshotTime starts at 0, so the first throttle check for a new uid always passes.
     */
    public class CameraStatus {
        public String uid;
        public long lastSnapshotTime; //最后一次获取缩略图时间
    }

    /**
     * Grid mode sets the banner count to 0 and list mode to 64. mIsLoading replaces all rows with
     * one loading item. mIsStarted makes the first timer tick rebuild the rows once.
     */
    private boolean mIsGridMode = true;
    private boolean mIsLoading = false;
    private boolean mIsStarted = false;

    private ListView mListView;
    private PersonListAdapter mListAdapter = null;

    /**
     * Copy-on-write lists let reloadData clear and refill them while other code iterates them
     * without a ConcurrentModificationException.
     */
    private List<CameraEntity> mLocalCameras = new CopyOnWriteArrayList<CameraEntity>();
    private List<CameraEntity> mPrivateCameras = new CopyOnWriteArrayList<CameraEntity>();

    public class PersonListAdapter extends ListGridAdapter {

        public PersonListAdapter(Context context) {
            super(context);
        }

        @Override
        public void displayImage(BaseListAdapter.ListViewHolder holder, CameraEntity camera) {
            // Looks in CacheManager under the camera uid first, which is the key
            // onCameraSnapshotLoaded writes, and falls back to loading the cover URL only when
            // nothing is cached.
            if (holder == null || camera == null) {
                return;
            }
            CacheManager cacheManager = CacheManager.get(getContext());
            Bitmap image = cacheManager.getAsBitmap(camera.uid);
            if (image != null) {
                holder.imageIcon.setImageBitmap(image);
            } else {
                String url = camera.getCoverURL();
                asyncLoadImage(holder.imageIcon, url);
            }
        }

        /**
         * Returns null when the row holds something other than a single CameraEntity, such as a
         * header, button or grid pair; every caller here passes the result to a null-checking
         * method.
         */
        private CameraEntity getCameraInfo(int position) {
            BaseListAdapter.ListItemData item = getItem(position);
            Object object = item.getObject();
            CameraEntity camera = null;
            if (object instanceof CameraEntity) {
                camera = (CameraEntity) object;
            }
            return camera;
        }

        private void onBindTopbarView(BaseListAdapter.ListViewHolder holder,int position) {
            // Both buttons share one listener, so any click that is not from buttonGrid switches
            // to list mode.
            View.OnClickListener listener = new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    if(view.getId() == R.id.buttonGrid){
                        onGridMode(true);
                    }else{
                        onGridMode(false);
                    }

                }
            };
            View rootView = holder.getRootView();
            UIUtils.setClickListener(rootView, R.id.buttonGrid, listener);
            UIUtils.setClickListener(rootView, R.id.buttonList, listener);
        }

        @Override
        protected void onBindViewHolder(BaseListAdapter.ListViewHolder viewHolder, int position) {
            // The topbar row is recognised by its layout id. Single cameras and two-camera grid
            // pairs are bound separately, and rows holding any other object get no extra binding
            // here.
            BaseListAdapter.ListItemData item = getItem(position);
            if(item.getLayout() == R.layout.list_layout_person_topbar){
                onBindTopbarView(viewHolder,position);
                return;
            }
            Object object = item.getObject();
            CameraEntity camera = null;
            if(object instanceof CameraEntity){
                camera = (CameraEntity)object;
                onBindCameraView(position,viewHolder, camera);
            }else if(object instanceof ListItemObject){
                ListItemObject listObject = (ListItemObject)object;
                onBindCameraGridView(viewHolder, listObject);
            }

        }

        @Override
        public void onCameraClick(CameraEntity cameraInfo) {
            if (cameraInfo != null) {
                ActivityUtils.startSettingsActivity(getActivity(), cameraInfo);
            }
        }

        @Override
        public void onCameraImageClick(CameraEntity cameraInfo) {
            if (cameraInfo != null) {
                ActivityUtils.startPlayActivity(getActivity(), cameraInfo);
            }
        }

        @Override
        public void onItemArrowClick(View view, int position, int id) {
            // Goes through onCameraSettingsClick, which does nothing for a null camera, so an
            // arrow on a non-camera row has no effect.
            onCameraSettingsClick(getCameraInfo(position));
        }

        @Override
        public void onItemClick(AdapterView<?> parentView, View view,
                int position, long id) {
            // item ids of the add-camera button and the login item
            if (id == R.string.person_add_new_camera) {
                ActivityUtils.startAddActivity(getActivity());
            } else if (id == R.string.person_not_login_tip) {
                ActivityUtils.startLoginActivity(getActivity());
            } else {
                // For any other row, a camera opens its settings through onCameraClick; non-camera
                // rows yield null and are ignored.
                onCameraClick(getCameraInfo(position));
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            super.onScrollStateChanged(view, scrollState);
            // Channels are started only once scrolling stops, not for rows that pass by during a
            // fling.
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                onTimer(mListView);
            }
        }

        @Override
        public void onTimer(ListView listView) {
            // Uses the mListView field rather than the parameter, and walks the visible positions
            // inclusively. A grid row contributes both of its cameras, and startPPPChannel ignores
            // a null camera.
            int start = mListView.getFirstVisiblePosition();
            int end = mListView.getLastVisiblePosition();
            for (int i = start; i <= end; i++) {
                BaseListAdapter.ListItemData item = getItem(i);
                Object object = item.getObject();
                if (object instanceof CameraEntity) {
                    CameraEntity camera = (CameraEntity) object;
                    startPPPChannel(camera);
                } else if (object instanceof ListItemObject) {
                    ListItemObject listObject = (ListItemObject) object;
                    startPPPChannel(listObject.camera1);
                    startPPPChannel(listObject.camera2);
                }
            }
        }

        @Override
        public void reloadData() {
            // While a load is pending, only a loading item at position 0 is shown. Otherwise the
            // account section comes first, then local cameras, then the add button. A trailing
            // padding is added in both cases.
            clearDataSet();
            if (mIsLoading) {
                addLoadingItem(0);
            } else {

                reloadSectionPerson();
                reloadSectionLocal();
                reloadSectionButton();
            }
            addSectionPadding();
            notifyDataSetChanged();
        }

        private void reloadSectionButton() {
            addSectionPadding();
            addButton(R.string.person_add_new_camera,R.layout.list_item_button_noborder);
        }

        private void reloadSectionLocal() {
            List<CameraEntity> cameras = mLocalCameras;
            if (!cameras.isEmpty()) {
                // The banner count is 0 in grid mode and 64 in list mode.
                int bannerCount = mIsGridMode ? 0 : 64;
                addSectionHeader(R.string.person_local_cameras);
                reloadSectionCameras(cameras, bannerCount);
            }
        }

        private void reloadSectionPerson() {
            // A signed-out user sees a login prompt row. Its string id is the id onItemClick
            // checks to open the login screen.
            if (!UserManager.isLogin(getActivity())) {
                addSectionPadding();
                int resid = R.string.person_not_login_tip;

                addItem(resid, null, R.drawable.aa_avatar_default_circle,R.drawable.ic_arrow_right, R.layout.list_item_subtitle);
            } else {
                addSectionPadding();
                // The topbar row holds the grid and list buttons wired in onBindTopbarView.
                addItem(R.string.person_cameras, null, 0, 0, R.layout.list_layout_person_topbar);
                List<CameraEntity> cameras = mPrivateCameras;
                if (cameras.isEmpty()) {
                    addItem(R.string.person_no_cameras,null);
                } else {
                    int bannerCount = mIsGridMode ? 0 : 64;
                    reloadSectionCameras(cameras, bannerCount);
                }
            }
        }
    }

    private void loadCameras() {
        // Local cameras load synchronously and rebuild the list first. The account cameras may
        // then finish later through a callback.
        loadLocalCameras();
        loadPersonCameras();
    }

    private void loadLocalCameras() {
        getLocalManager().loadCameras();
        // Clears the reload flag so that onStart does not load the local cameras again on the next
        // start.
        getLocalManager().setReloadFlag(0);
        reloadData();
    }

    private void loadPersonCameras() {
        // When signed out, there is nothing to fetch, so the loading state and the refresh spinner
        // end right away.
        if (!UserManager.isLogin(getActivity())) {
            mIsLoading = false;
            endRefreshing();
            reloadData();
        } else {
            // Setting mIsLoading before the request makes the rebuilt list show only the loading
            // item until onLoadFinished runs.
            mIsLoading = true;
            mPrivateManager.loadCameras(new VisionManager.LoaderCallback() {

                @Override
                public void onLoadFinished(int requestCode, int resultCode,
                        JSONObject resultData) {
                    // The result arguments are not inspected; the rows are rebuilt from whatever
                    // PrivateManager now holds. The detach check keeps views from being touched
                    // after the fragment has gone.
                    if (!isFragmentDetached()) {
                        mIsLoading = false;
                        endRefreshing();
                        reloadData();
                    }
                }
            });
        }
    }

    private LocalManager getLocalManager() {
        return LocalManager.shareInstance(getActivity());
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Messages arriving with no attached activity are dropped. The method returns false in
        // every case.
        if (getActivity() != null) {
            switch (msg.what) {
                // What code 0 is the status-change message built by onPPPMessageNotify, which
                // copies the PPP msgId of 0 into what.
                case 0:
                    onMessageStatusChange(msg);
                    break;
                case MSG_SNAPHOST:
                    onMessageSnapshot(msg);
                    break;
                case MSG_RELOAD_DATA:
                    reloadData();
                    break;
                case MSG_ON_TIMER:
                    onTimer();
                    break;
            }
        }
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, R.id.action_add, 0, R.string.action_add).setIcon(
                R.drawable.ic_action_new_dark).setShowAsAction(
                MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_person, container, false);
        BaseActivity activity = getBaseActivity();
        mPrivateManager = PrivateManager.shareInstance(activity);
        // The mode is read before the adapter is created, so the first reloadData already uses the
        // saved mode.
        String mode = mPrivateManager.getCacheString(KEY_GRID_MODE);

        if ("list".equals(mode)) {
            mIsGridMode = false;
        }
        log.d("mode: " + mode);
        setTitle(R.string.person_cameras);

        mListAdapter = new PersonListAdapter(activity);
        mListView = mListAdapter.onCreateListView(rootView);

        // 处理下拉刷新状态
        initRefreshing(rootView);
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Removes the PPP listener added in onStart.
        PPPManager.shareInstance().removeListener(this);
        super.onDestroy();
    }

    private void onGridMode(boolean isGridMode) {
        // Does nothing when the mode is unchanged. Otherwise it rebuilds the rows and saves the
        // new mode under KEY_GRID_MODE.
        if(mIsGridMode != isGridMode){
            mIsGridMode = isGridMode;
            reloadData();
            String mode = isGridMode ? "grid" : "list";
            mPrivateManager.putCacheValue(KEY_GRID_MODE, mode);
            log.d("onGridMode: " + mode);
        }
    }

    @Override
    public void onMessageNotify(String uid, int msgId, int param, Bundle data) {
        // A callback after detachment unregisters this listener instead of posting messages.
        // Message ids other than the snapshot command and 0 are ignored.
        if (isFragmentDetached()) {
            PPPManager.shareInstance().removeListener(this);
        } else if(msgId == PPPChannel.CgiCommand.CGI_IESET_SNAPSHOT){
            // snapshot data
            byte[] imageData = data.getByteArray("imageData");
            int imageSize = data.getInt("imageSize");
            onPPPSnapshotNotify(uid, imageData, imageSize);
        } else if(msgId == 0){
            // status change
            onPPPMessageNotify(uid, msgId, param);
        }
    }

    private void onMessageSnapshot(Message msg) {
        // Passes -1 as the status together with the new image to updateItemStatus.
        Bundle data = msg.getData();
        String uid = data.getString("camera_uid");
        Bitmap image = (Bitmap) msg.obj;
        mListAdapter.updateItemStatus(mListView, uid, -1, image);
    }

    private void onMessageStatusChange(Message msg) {
        Bundle data = msg.getData();
        int status = msg.arg1;
        String uid = data.getString("camera_uid");
        // Status 2 triggers an immediate snapshot request, in addition to the row update.
        if (status == 2) {
            // 摄像机上线后获取摄像机图像
            PPPControl.sendGetSnapshot(uid);
        }
        mListAdapter.updateItemStatus(mListView, uid, status, null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_refresh:
                onOptionsRefresh();
                break;
            case R.id.action_add:
                ActivityUtils.startAddActivity(getActivity());
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void onOptionsRefresh() {
        loadPersonCameras();
    }

    private void onPPPMessageNotify(String uid, int msgId, int param) {
        // msgId is always 0 on this path, so handleMessage routes it to onMessageStatusChange,
        // with the status carried in arg1.
        Bundle bundle = new Bundle();
        bundle.putString("camera_uid", uid);
        Message msg = obtainMessage();
        msg.what = msgId;
        msg.arg1 = param;
        msg.setData(bundle);
        sendMessage(msg);
    }

    private void onPPPSnapshotNotify(String uid, byte[] imageData, int length) {
        // 转换为bitmap
        Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, length);
        // 缓存缩略图
        if (bitmap != null && onCameraSnapshotLoaded(uid, bitmap)) {
            Bundle data = new Bundle();
            data.putString("camera_uid", uid);
            Message msg = obtainMessage();
            msg.what = MSG_SNAPHOST;
            msg.setData(data);
            msg.obj = bitmap;
            sendMessage(msg);
        }
    }

    private boolean onCameraSnapshotLoaded(String uid, Bitmap bitmap) {
        // Returns true whenever the bitmap is cached, which lets onPPPSnapshotNotify send the row
        // update only after the cache holds the image displayImage will read.
        if (bitmap == null) {
            return false;
        }
        CacheManager.get(getActivity()).put(uid, bitmap);
        return true;
    }

    private void onCameraSettingsClick(CameraEntity cameraInfo) {
        // A null camera, such as one from a non-camera row, is ignored.
        if (cameraInfo != null) {
            ActivityUtils.startSettingsActivity(getActivity(), cameraInfo);
        }
    }

    @Override
    public void onRefresh() {
        onOptionsRefresh();
    }

    /**
     * Requests a snapshot only when more than 5000 ms separate now from the last request for this
     * uid. For example, with the last request at 10000 ms, a check at 14000 ms gives 4000 and
     * sends nothing, while a check at 15001 ms gives 5001, sends a request and stores 15001.
     * Math.abs means a clock that moves back by more than five seconds also triggers a request.
     */
    private void onSnaphostTimer(CameraEntity camera){
        String cameraId = camera.uid;
        synchronized(mCameraStatus){
            CameraStatus status = mCameraStatus.get(cameraId);
            if(status == null){
             status = new CameraStatus();
             status.uid = cameraId;
             mCameraStatus.put(cameraId, status);
            }
            long timeNow = System.currentTimeMillis();
            if(Math.abs(timeNow - status.lastSnapshotTime) > 5 * 1000){
                status.lastSnapshotTime = timeNow;
                PPPControl.sendGetSnapshot(cameraId);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // A pending private reload takes precedence and reloads both sources. A pending local
        // reload reloads only local cameras; otherwise the rows are rebuilt from the current
        // manager data.
        if (mPrivateManager.getReloadFlag() > 0) {
            mPrivateManager.setReloadFlag(0);
            mIsLoading = true;
            loadCameras();
        } else if (getLocalManager().getReloadFlag() > 0) {
            loadLocalCameras();
        } else {
            reloadData();
        }
        // The listener and the 2000 ms timer are set up on every start.
        PPPManager.shareInstance().addListener(this);
        setTimer(2000);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private void onTimer() {
        // Timer ticks are skipped while the list is scrolling. The first tick that runs rebuilds
        // the rows once before starting channels.
        if (getActivity() != null && mListAdapter.isScrollIdle()) {
            if (!mIsStarted) {
                mIsStarted = true;
                reloadData();
            }
            mListAdapter.onTimer(mListView);
        }

    }

    private void reloadData() {
        // Refreshes both copies from the managers before rebuilding. The adapter is null until
        // onCreateView has run.
        if (!isFragmentDetached()) {
            mPrivateCameras.clear();
            mPrivateCameras.addAll(mPrivateManager.getCameras());
            mLocalCameras.clear();
            mLocalCameras.addAll(getLocalManager().getCameras());
            if (mListAdapter != null) {
                mListAdapter.reloadData();
            }
        }
    }

    private void startPPPChannel(CameraEntity camera) {

        if (camera != null) {
            int status = PPPManager.getStatus(camera.uid);
            // Status 2 goes to the snapshot throttle, and a negative status or one above 2 starts
            // the channel again. Statuses 0 and 1 are left alone; for example, a camera with
            // status 1 gets neither a snapshot request nor a new channel.
            if (status < 0 || status >= 2) {
                if (status == 2) {
                    // 每隔5秒获取一次图像
                    onSnaphostTimer(camera);
                } else {
                    log.w("startPPPChannel:" + camera.uid + "/" + camera.uri);
                    PPPManager manager = PPPManager.shareInstance();
                    manager.startChannel(camera.uid, camera.uri);
                }
            }
        }
    }
}
