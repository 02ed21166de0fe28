/*
 * Builds the settings menu for one camera and routes taps on it to the matching settings screens,
 * the reinstall flow, removal, reconnection or an admin-password prompt. The camera's identity
 * comes from the host activity's intent in onCreateView and is passed unchanged to every child
 * screen. onStart reads the connection and camera-admin state from PPPManager and PPPControl,
 * registers for their notifications and draws the list. Later notifications that flip either state
 * post MSG_RELOAD_DATA, and the handler then rebuilds the list. The middle section depends on that
 * state, so it becomes a single recovery row while the camera is offline or not logged in as
 * admin.
 */
package object.chinav.client.settings;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import object.chinav.client.R;
import object.chinav.client.add.AddInstallActivity;
import object.chinav.client.common.LocalManager;
import object.chinav.client.common.PrivateManager;
import object.chinav.client.common.UserManager;
import object.chinav.client.common.VisionManager;
import object.chinav.client.common.model.CameraEntity;
import object.chinav.client.widget.BaseDialogListener;
import object.chinav.client.widget.BaseFragment;
import object.chinav.client.widget.BaseListAdapter;

import org.json.JSONObject;

import vstc2.nativecaller.PPPControl;
import vstc2.nativecaller.PPPManager;

public class SettingMainFragment extends BaseFragment implements PPPManager.OnMessageListener {

    /**
     * Posted from onMessageNotify when the connection or admin state changes; handleMessage then
     * hides any progress and rebuilds the list.
     */
    public static final int MSG_RELOAD_DATA = 110245;
    public static final Integer IR_CLOSE = 0;
    public static final Integer IR_OPEN = 1;

    private int mCameraType;
    private String mCameraId;
    private String mCameraName;
    private String mCameraUri;

    /**
     * Password sent to the camera for the admin login in onStart, and pre-filled in the password
     * dialog; whatever the user enters there replaces it.
     */
    private String mAdminPassword = "888888";
    /**
     * Last connection and camera-admin values seen; onMessageNotify compares fresh values against
     * these two to decide whether the list needs rebuilding.
     */
    private boolean mIsAdmin = false;
    private boolean mIsConnected = false;

    private PrivateManager mPersonManager;
    private ListViewAdapter mListAdapter;

    /**
     * Looks the camera up in the local store for local cameras and in PrivateManager for every
     * other type; returns null when the store has no entry, and onStart then keeps the name from
     * the intent.
     */
    private CameraEntity getCameraInfo() {
        CameraEntity camera = null;
        if (mCameraType == CameraEntity.CAMERA_TYPE_LOCAL) {
            camera = getLocalManager().getCamera(mCameraId);
        } else {
            camera = mPersonManager.getCamera(mCameraId);
        }
        return camera;
    }

    private LocalManager getLocalManager() {
        return LocalManager.shareInstance(getActivity());
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_RELOAD_DATA:
                hideProgress();
                reloadData();
                break;
        }
        return super.handleMessage(msg);
    }

    /**
     * Asks UserManager whether the app user is an admin, which is separate from the camera-admin
     * login checked with PPPControl.isAdmin.
     */
    private boolean isAdmin() {
        UserManager manager = UserManager.shareInstance(getActivity());
        return manager.isAdmin();
    }

    private boolean isConnected() {
        return PPPManager.isConnected(mCameraId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_base_refresh_list, container, false);

        // Must be set before onStart, because getCameraInfo uses it for non-local cameras.
        mPersonManager = PrivateManager.shareInstance(getActivity());

        mListAdapter = new ListViewAdapter(getActivity());
        mListAdapter.onCreateListView(rootView);

        initRefreshing(rootView);
        // Fills the camera fields from the intent here so they are ready when onStart queries
        // state by mCameraId.
        onLoadData();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the listener that onStart registered.
        PPPManager.shareInstance().removeListener(this);
    }

    /**
     * The id is the string resource a row was created with in ListViewAdapter, so each case
     * matches one addItem or addButton title; unknown ids do nothing.
     */
    private void onListItemClick(int id) {
        switch (id) {
            case R.string.settings_title_details:
            case R.string.settings_name:
                startDetailSettingsActivify();
                break;
            case R.string.settings_password:
                // password
                startPasswordSettingsActivity();
                break;
            case R.string.settings_public: // public
            case R.string.settings_public_share:
                startPublicSettingsActivify();
                break;
            case R.string.settings_upgrade:// upgrade
                startUpgradeActivity();
                break;
            case R.string.settings_image:// image
                startImageSettingsActivity();
                break;
            case R.string.settings_record: // record
                startRecordSettingsActivity();
                break;
            case R.string.settings_wifi: // wifi
                startWifiSettingsActivity();
                break;
            case R.string.settings_group_share: // group share
                startGroupShareActivify();
                break;
            case R.string.settings_check:// reinstall
                startInstallActivity();
                break;
            case R.string.settings_remove: // remove
                showRemoveConfirmDialog();
                break;
            // These two rows only exist while the camera is offline or not logged in as admin, and
            // lead to recovery actions instead of settings screens.
            case R.string.settings_not_connected:
                startConnect();
                break;
            case R.string.settings_not_admin:
                showPasswordDialog();
                break;
            default:
                break;
        }
    }

    private void onLoadData() {
        Intent intent = getActivity().getIntent();
        // A missing type defaults to local; the other three extras are null when absent.
        mCameraType = intent.getIntExtra("camera_type", CameraEntity.CAMERA_TYPE_LOCAL);
        mCameraId = intent.getStringExtra("camera_uid");
        mCameraName = intent.getStringExtra("camera_name");
        mCameraUri = intent.getStringExtra("camera_uri");
    }

    @Override
    public void onMessageNotify(String cameraId, int msgId, int param, Bundle bundle) {
        // Ignores notifications for other cameras and for a null id; for this camera both states
        // are read again instead of being taken from msgId.
        if (cameraId != null && cameraId.equals(mCameraId)) {
            boolean connected = PPPManager.isConnected(mCameraId);
            boolean admin = PPPControl.isAdmin(mCameraId);

            if (mIsConnected != connected) {
                mIsConnected = connected;
                sendEmptyMessage(MSG_RELOAD_DATA);
            } else if (mIsAdmin != admin) {
                mIsAdmin = admin;
                sendEmptyMessage(MSG_RELOAD_DATA);
            }
        }
    }

    @Override
    public void onRefresh() {
        // Stops the pull-to-refresh indicator at once; the result of a reconnection comes back
        // through onMessageNotify, not through this refresh.
        endRefreshing();

        if (!PPPManager.isConnected(mCameraId)) {
            startConnect();
        }
    }

    /**
     * Person cameras are removed on the server first and only then locally; local cameras are
     * removed from the local store at once. Any other type does nothing.
     */
    private void onRemoveCamera(String cameraId) {
        if (mCameraType == CameraEntity.CAMERA_TYPE_PERSON) {
            onRemovePersonCamera();
        } else if (mCameraType == CameraEntity.CAMERA_TYPE_LOCAL) {
            getLocalManager().removeCamera(cameraId);
            returnToMainActivity();
        }
    }

    private void onRemovePersonCamera() {
        VisionManager.LoaderCallback callback = new VisionManager.LoaderCallback() {
            @Override
            public void onLoadFinished(int id, int code, JSONObject json) {
                hideProgress();
                // The local copy is removed and the activity closed only when showIfError finds no
                // error in the server reply.
                if (showIfError(json) == false) {
                    mPersonManager.removeCamera(mCameraId);
                    returnToMainActivity();
                }
            }
        };
        showProgress();
        mPersonManager.doPersonCameraRemove(mCameraId, callback);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Prefers the stored name over the intent's, so the name reflects the store each time the
        // fragment starts.
        CameraEntity entity = getCameraInfo();
        if (entity != null) {
            mCameraName = entity.name;
        }

        // Snapshot taken before the listener is added, so later notifications are compared against
        // the state the list was first drawn with.
        mIsConnected = PPPManager.isConnected(mCameraId);
        mIsAdmin = PPPControl.isAdmin(mCameraId);

        reloadData();

        PPPManager.shareInstance().addListener(this);

        // Without admin rights, logs in with the stored password; a success shows up as an
        // admin-flag change in onMessageNotify, which redraws the list.
        if (!mIsAdmin) {
            PPPControl.setAdminPassword(mCameraId, mAdminPassword);
        }
    }

    private void reloadData() {
        // Skipped once the fragment is detached, so a reload still queued on the handler does not
        // touch the list.
        if (isFragmentDetached() == false) {
            mListAdapter.reloadData();
        }
    }

    private void returnToMainActivity() {
        Activity activity = getActivity();
        // Sets the result to OK before closing the host activity; both removal paths end here.
        activity.setResult(Activity.RESULT_OK);
        activity.finish();
    }

    private void showPasswordDialog() {
        BaseDialogListener listener = new BaseDialogListener() {
            @Override
            public void onOK(DialogInterface dialog) {
                // The entered value becomes the stored password, so it is pre-filled next time;
                // the login is cleared with null and then set to the new password.
                mAdminPassword = getValue();
                PPPControl.setAdminPassword(mCameraId, null);
                PPPControl.setAdminPassword(mCameraId, mAdminPassword);
            }
        };
        getBaseActivity().showEditDialog(R.string.settings_admin_password, mAdminPassword, listener, -1, R.layout.dialog_text_edit);
    }

    private void showRemoveConfirmDialog() {
        BaseDialogListener listener = new BaseDialogListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onRemoveCamera(mCameraId);
            }
        };
        showConfirmDialog(R.string.settings_remove_confirm_title, 0, listener);
    }

    @Override
    public void startActivity(Class<?> cls) {
        Intent intent = new Intent(getActivity(), cls);
        startNewActivity(intent);
    }

    private void startConnect() {
        // Opens a channel only when the status lies outside 0..2; for example a status of 1 or 2
        // leaves things unchanged, while -1 or 3 shows progress and starts the channel with
        // mCameraUri.
        int status = PPPManager.getStatus(mCameraId);
        if (status < 0 || status > 2) {
            showProgress();
            PPPManager manager = PPPManager.shareInstance();
            manager.startChannel(mCameraId, mCameraUri);
        }
    }

    private void startDetailSettingsActivify() {
        startActivity(SettingDetailsActivity.class);
    }

    private void startGroupShareActivify() {
        startActivity(SettingShareActivity.class);
    }

    private void startImageSettingsActivity() {
        startActivity(SettingImageActivity.class);
    }

    /**
     * Carries the same extras as the other screens plus a reinstall flag for AddInstallActivity.
     */
    private void startInstallActivity() {
        Intent intent = new Intent(getActivity(), AddInstallActivity.class);
        intent.putExtra("reinstall", true);
        startNewActivity(intent);
    }

    /**
     * Writes the four extras under the keys onLoadData reads, so a child screen can rebuild the
     * camera identity the same way; the name is the one onStart may have refreshed.
     */
    private void startNewActivity(Intent intent) {
        intent.putExtra("camera_type", mCameraType);
        intent.putExtra("camera_uid", mCameraId);
        intent.putExtra("camera_name", mCameraName);
        intent.putExtra("camera_uri", mCameraUri);
        startActivity(intent);
    }

    private void startPasswordSettingsActivity() {
        startActivity(SettingPasswordActivity.class);
    }

    private void startPublicSettingsActivify() {
        startActivity(SettingPublicActivity.class);
    }

    private void startRecordSettingsActivity() {
        startActivity(SettingRecordActivity.class);
    }

    private void startUpgradeActivity() {
        startActivity(SettingUpgradeActivity.class);
    }

    private void startWifiSettingsActivity() {
        startActivity(SettingWifiActivity.class);
    }

    private class ListViewAdapter extends BaseListAdapter implements AdapterView.OnItemClickListener {

        public ListViewAdapter(Context context) {
            super(context);
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            onListItemClick((int) id);
        }

        @Override
        public void reloadData() {
            clearDataSet();

            reloadSectionBasicInfo();
            reloadSectionSettings();
            reloadSectionShare();
            reloadSectionButton();

            notifyDataSetChanged();
        }

        private void reloadSectionBasicInfo() {
            addSectionPadding();
            addItem(R.string.settings_title_details, mCameraName, 0, R.drawable.ic_arrow_right);
            addSectionDivider();
            addItem(R.string.settings_wifi, null, 0, R.drawable.ic_arrow_right);
            addItem(R.string.settings_check, null, 0, R.drawable.ic_arrow_right);
        }

        private void reloadSectionButton() {
            addSectionDivider();
            addButton(R.string.settings_remove);
            addSectionPadding();
        }

        /**
         * Adds exactly one of three row sets: offline gives the reconnect row, connected without
         * camera admin gives the login row, and otherwise the four device-settings rows.
         */
        private void reloadSectionSettings() {
            addSectionDivider();
            if (!isConnected()) {
                addItem(R.string.settings_not_connected, null, 0, R.drawable.ic_arrow_right);
            } else if (!PPPControl.isAdmin(mCameraId)) {
                addItem(R.string.settings_not_admin, null, 0, R.drawable.ic_arrow_right);
            } else {
                addItem(R.string.settings_image, null, 0, R.drawable.ic_arrow_right);
                addItem(R.string.settings_upgrade, null, 0, R.drawable.ic_arrow_right);
                addItem(R.string.settings_record, null, 0, R.drawable.ic_arrow_right);
                addItem(R.string.settings_password, null, 0, R.drawable.ic_arrow_right);
            }
        }

        private void reloadSectionShare() {
            addSectionDivider();
            // Group sharing appears for every person camera, and for other cameras only when the
            // app user is an admin; the public row is added in all cases.
            if (mCameraType == CameraEntity.CAMERA_TYPE_PERSON) {
                addItem(R.string.settings_group_share, null, 0, R.drawable.ic_arrow_right);
            } else if (isAdmin()) {
                addItem(R.string.settings_group_share, null, 0, R.drawable.ic_arrow_right);
            }
            addItem(R.string.settings_public, null, 0, R.drawable.ic_arrow_right);
        }
    }
}
