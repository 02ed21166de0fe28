/*
 * Final step of adding a camera: on first creation it saves the camera collected by the host
 * AddInstallActivity, either on the device through LocalManager or on the server through
 * PrivateManager. mIsCompleted is the one flag reloadData reads to choose between a progress view
 * and a completion view, and onBindCompleted sets it and rebuilds the list. Tapping the complete
 * row finishes the host and sends AddActivity's finish broadcast, so the add menu behind it closes
 * too.
 */
package object.chinav.client.add;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import object.chinav.client.R;
import object.chinav.client.common.LocalManager;
import object.chinav.client.common.PrivateManager;
import object.chinav.client.common.VisionManager;
import object.chinav.client.common.model.CameraEntity;
import object.chinav.client.widget.BaseFragment;
import object.chinav.client.widget.BaseListAdapter;

import org.json.JSONObject;

public class AddCompleteFragment extends BaseFragment {

    private ListViewAdapter mListAdapter;

    /**
     * False until a bind succeeds; it stays false if the server reports an error.
     */
    private boolean mIsCompleted;

    public class ListViewAdapter extends BaseListAdapter {
        public ListViewAdapter(Context context) {
            super(context);
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Only the complete row reacts; any other row ID is ignored.
            switch ((int) id) {
                case R.string.add_install_complete:
                    onOptionsCompleteClick();
                    break;
            }
        }

        /**
         * Before binding, the list shows a progress header, padding and a loading button; after
         * binding it shows a header with a subtitle, padding and a complete button. Both states
         * end with padding.
         */
        @Override
        public void reloadData() {
            clearDataSet();

            if (mIsCompleted) {
                reloadSectionHeader();
                reloadSectionMenu();
            } else {
                reloadSectionProgressHeader();
                reloadSectionBinding();
            }

            addSectionPadding();
            notifyDataSetChanged();
        }

        private void reloadSectionBinding() {
            addSectionPadding();
            addButton(R.string.add_loading);
        }

        private void reloadSectionHeader() {
            int imageId;
            int Id;
            String text;

            imageId = R.drawable.ic_l_camera;
            Id = R.string.add_install_complete;
            text = AddCompleteFragment.this.getString(R.string.add_install_complete_subtitle);
            addItem(Id, text, imageId, R.drawable.ic_arrow_right, R.layout.list_layout_header);
        }

        private void reloadSectionMenu() {
            addSectionPadding();

            int Id = R.string.add_install_complete;
            addButton(Id);
        }

        private void reloadSectionProgressHeader() {
            int Id = R.string.add_progress;
            addItem(Id, null, 0, 0, R.layout.list_layout_header);
        }
    }

    /**
     * The cast assumes the host is an AddInstallActivity; any other host throws
     * ClassCastException.
     */
    private AddInstallActivity getInstallActivity() {
        return (AddInstallActivity) getActivity();
    }

    private LocalManager getLocalManager() {
        return LocalManager.shareInstance(getActivity());
    }

    private PrivateManager getPrivateManager() {
        return PrivateManager.shareInstance(getActivity());
    }

    /**
     * A type matching neither constant saves nothing and leaves the list in its progress state.
     */
    private void onBindCamera() {
        AddInstallActivity activity = getInstallActivity();
        int type = activity.getCameraType();
        CameraEntity value = activity.getCameraInfo();
        // type 1 binds to the account, type 0 keeps the camera on the device
        if (type == CameraEntity.CAMERA_TYPE_PERSON) {
            onBindPersonCamera(value);
        } else if (type == CameraEntity.CAMERA_TYPE_LOCAL) {
            onBindLocalCamera(value);
        }
    }

    private void onBindCompleted() {
        mIsCompleted = true;
        reloadData();
    }

    /**
     * A uid that is already stored has its user and password updated, with null passed for the
     * name; a new uid is added with its name. No callback is involved, so the list switches to
     * completed before this returns.
     */
    private void onBindLocalCamera(CameraEntity value) {
        String uid = value.uid;
        String name = value.name;
        String user = value.username;
        String pass = value.password;

        LocalManager manager;
        manager = getLocalManager();
        CameraEntity entity;
        entity = manager.getCamera(uid);

        if (entity != null) {
            manager.updateCamera(uid, null, user, pass);
        } else {
            manager.addCamera(uid, name, user, pass);
        }

        onBindCompleted();
    }

    /**
     * Copies the host's entity rather than changing it, then replaces the password with the person
     * password and fills in the URI. A reinstall clears the name and description before the edit
     * request; a first install sends the add request with them.
     */
    private void onBindPersonCamera(CameraEntity value) {
        AddInstallActivity activity = getInstallActivity();
        boolean isReinstall = activity.isReinstall();

        CameraEntity entity;
        entity = new CameraEntity();
        entity.copy(value);
        entity.password = activity.getPersonPassword();
        entity.uri = CameraEntity.getURI(value);

        showProgress();
        VisionManager.LoaderCallback callback = new VisionManager.LoaderCallback() {
            @Override
            public void onLoadFinished(int requestId, int responseCode, JSONObject response) {
                hideProgress();

                // showIfError returns true when it has shown an error, and then completion is
                // skipped, so the user stays on the progress view.
                if (!showIfError(response)) {
                    onBindCompleted();
                }
            }
        };

        PrivateManager manager;
        manager = getPrivateManager();

        if (isReinstall) {
            entity.name = null;
            entity.description = null;
            manager.doPersonCameraEdit(entity, callback);
        } else {
            manager.doPersonCameraAdd(entity, callback);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final int Id = R.layout.fragment_base_list;
        final View root = inflater.inflate(Id, container, false);
        // The adapter must exist before onBindCamera, because the local path calls reloadData
        // synchronously. Binding runs once, not again when the fragment is restored from saved
        // state.
        mListAdapter = new ListViewAdapter(getActivity());
        mListAdapter.onCreateListView(root);
        if (savedInstanceState == null) {
            onBindCamera();
        }
        return root;
    }

    /**
     * getActivity still returns the host right after finish, because finishing an activity does
     * not happen at once.
     */
    private void onOptionsCompleteClick() {
        getActivity().finish();
        AddActivity.sendFinishBroadcast(getActivity());
    }

    /**
     * A server response can arrive after the fragment has left its activity; the check skips the
     * rebuild in that case.
     */
    private void reloadData() {
        if (isFragmentDetached()) return;
        mListAdapter.reloadData();
    }
}
