/*
 * Lists cameras found on the local network whose uid is not yet stored, and opens the install
 * screen for the camera the user taps. onStart, pull-to-refresh and the menu refresh all clear the
 * list and start a discovery with a four-second timeout, and onStop stops it. Discovery callbacks
 * refill mListItems and the loading flag. The adapter then rebuilds every row from these two,
 * showing a camera list, a searching row, or an empty-state button. A broadcast with the
 * add-finish action closes the screen.
 */
package object.chinav.client.add;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import object.chinav.client.R;
import object.chinav.client.common.DiscoveryManager;
import object.chinav.client.common.PrivateManager;
import object.chinav.client.common.model.CameraEntity;
import object.chinav.client.utils.ImageUtils;
import object.chinav.client.widget.BaseActivity;
import object.chinav.client.widget.BaseListAdapter;

/**
 * 加入摄像机 搜索局域网摄像机列表
 * 
 */
public class AddSearchActivity extends BaseActivity implements DiscoveryManager.Listener {

    /**
     * Discovery timeout in milliseconds, passed to the manager before every start.
     */
    private static final int SEARCH_TIMEOUT = 4 * 1000;
    private DiscoveryManager mDiscoveryManager;
    /**
     * True from the start of a search until the first camera is found or discovery stops. It
     * chooses between the searching row and the empty state.
     */
    private boolean mIsLoading;
    private ListViewAdapter mListAdapter = null;
    /**
     * A copy-on-write list, so a loop over it in the adapter is not disturbed by a clear or add
     * made while it runs.
     */
    private List<CameraEntity> mListItems;

    public AddSearchActivity() {
        this.mListItems = new CopyOnWriteArrayList<CameraEntity>();
    }

    @Override
    protected void onBroadcastReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.chinav.client.add.finish".equals(action)) {
            finish();
        }
    }

    /**
     * Redraws the list when a dialog is cancelled.
     */
    public void onCancel(DialogInterface dialog) {
        reloadData();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_base_refresh_list_without_actionbar);
        setTitle("   ");
        this.mListAdapter = new ListViewAdapter(this);
        this.mListAdapter.onCreateListView(this);
        initRefreshing();
        // Registers for the same action that onBroadcastReceive handles.
        registerReceiver("com.chinav.client.add.finish");
        this.mDiscoveryManager = new DiscoveryManager();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.add_search, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDiscoveryFound(CameraEntity device) {
        // The loading flag clears on the first result. So if every camera found is already stored,
        // the empty state shows even though discovery may still be running.
        this.mIsLoading = false;
        PrivateManager share = PrivateManager.shareInstance(this);
        // Rebuilds the list from all cameras the manager holds so far, skipping uids that
        // PrivateManager already has. For example, if three cameras are found and one is stored,
        // two rows remain.
        this.mListItems.clear();
        Collection<CameraEntity> list = this.mDiscoveryManager.getCameras();
        for (CameraEntity cameraInfo : list) {
            boolean exist = share.containsCamera(cameraInfo.uid);
            if (!exist) {
                this.mListItems.add(cameraInfo);
            }
        }
        reloadData();
    }

    public void onDiscoveryStart() {
        Log.w("BaseActivity", "onDiscoveryStart");
    }

    public void onDiscoveryStop() {
        Log.w("BaseActivity", "onDiscoveryStop");
        // Ends loading even when nothing was found, so the empty-state button appears.
        this.mIsLoading = false;
        reloadData();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.action_refresh:
                onRefreshClick();
                break;            
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRefresh() {
        // Hides the pull-to-refresh spinner at once, and the searching row shows progress instead.
        endRefreshing();
        onRefreshClick();
    }

    /**
     * Old results are cleared and loading is set before the start, so the redraw right after it
     * shows the searching row.
     */
    private void onRefreshClick() {
        this.mListItems.clear();
        this.mIsLoading = true;

        this.mDiscoveryManager.setTimeout(SEARCH_TIMEOUT);
        this.mDiscoveryManager.setListener(this);
        this.mDiscoveryManager.start();
        reloadData();
    }

    @Override
    protected void onStart() {
        onRefreshClick();
        super.onStart();
    }

    @Override
    protected void onStop() {
        this.mDiscoveryManager.stop();
        super.onStop();
    }

    private void reloadData() {        
        this.mListAdapter.reloadData();
    }

    private void startInstallActivity(CameraEntity cameraInfo) {
        // Ignores null, which getCameraInfo returns for rows that carry no camera, so tapping such
        // rows does nothing.
        if (cameraInfo == null) 
            return;

        Intent intent = new Intent(getActivity(), AddInstallActivity.class);
        intent.putExtra("camera_uid", cameraInfo.uid);
        intent.putExtra("camera_name", cameraInfo.name);
        startActivity(intent);
    }
    
    public class ListViewAdapter extends BaseListAdapter {

        private DisplayImageOptions mAvatarImageOptions;

        public ListViewAdapter(Context context) {
            super(context);
            
            int defaultIcon = R.drawable.camera_default;
            this.mAvatarImageOptions = ImageUtils.getDefaultDisplayOptions(defaultIcon);
        }
        
        /**
         * Returns the camera attached to the row by setObject, or null for a row without one.
         */
        private CameraEntity getCameraInfo(int position) {
            CameraEntity cameraInfo = null;
            ListItemData item = getItem(position);
            Object tag = item.getObject();
            if (tag instanceof CameraEntity) {
                cameraInfo = (CameraEntity) tag;
            }
            return cameraInfo;
        }
        
        /**
         * Loads the camera's snapshot URL into the row icon, using options built around the
         * default camera drawable. Rows without a camera are left untouched.
         */
        private void onBindAvatarView(ListViewHolder holder, CameraEntity cameraInfo) {
            if (cameraInfo != null) {
                String url = cameraInfo.getSnapshotURL();
                holder.imageIcon.setVisibility(View.VISIBLE);
                Log.w("BaseActivity", "url: " + url);
                this.mImageLoader.displayImage(url, holder.imageIcon, mAvatarImageOptions, null);
            }
        }

        @Override
        protected void onBindViewHolder(ListViewHolder holder, int position) {
            CameraEntity cameraInfo = getCameraInfo(position);
            onBindAvatarView(holder, cameraInfo);
        }

        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            CameraEntity cameraInfo = getCameraInfo(position);
            AddSearchActivity.this.startInstallActivity(cameraInfo);
        }

        /**
         * Rebuilds every row from scratch in a fixed order (header, camera section, padding) and
         * then notifies the list.
         */
        public void reloadData() {
            clearDataSet();
            reloadSectionHeader();
            reloadSectionCameras();
            addSectionPadding();
            notifyDataSetChanged();
        }
        
        /**
         * There are three states. If cameras are present, the section is a titled list with one
         * row per camera and a footer. If the list is empty while loading, it is a single
         * searching row. If the list is empty after loading, it shows the empty-title button and
         * the empty footer.
         */
        private void reloadSectionCameras() {
            if (!mListItems.isEmpty()) {
                addSectionHeader(R.string.add_search_list_title);
                int layout = R.layout.list_layout_camera_simple;
                int image = R.drawable.icon_webcam;
                for (CameraEntity camera : mListItems) {
                    String name = camera.name;
                    String cameraId = camera.uid;
                    // Uses the uid as row text and the name as title, and attaches the entity so
                    // clicks and binding can read it back.
                    addItem(0, cameraId, image, R.drawable.ic_arrow_right, layout)
                    .setTitle(name).setObject(camera);
                }

                addSectionFooter(R.string.add_search_list_footer);
            } else {
                if (mIsLoading) {
                    addLoadingItem(R.string.add_searching);
                    
                } else {
                    addSectionPadding();
                    int title = R.string.add_search_title_empty;
                    int layout = R.layout.list_item_button_noborder;
                    addButton(title, layout);
                    
                    addSectionFooter(R.string.add_search_empty_footer);

                }
            }
        }
        
        private void reloadSectionHeader() {
            int title = R.string.add_search_title;
            String subtitle = AddSearchActivity.this.getString(R.string.add_search_subtitle);
            int icon = R.drawable.ic_l_search;
            int layout = R.layout.list_layout_header;
            addItem(title, subtitle, icon, R.drawable.ic_arrow_right, layout);
        }
    }
}
