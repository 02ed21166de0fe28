/*
 * Runs the Wi-Fi step of adding a camera. It offers a row that opens SettingWifiActivity for this
 * camera, and a next-step entry that calls the bind action on the hosting AddInstallActivity. An
 * OK result from the settings screen sets mIsSettingsDone, which turns the next-step entry from an
 * ordinary row into a button. Both forms lead to the bind step. Rows are rebuilt on every resume
 * and after an OK result.
 */
package object.chinav.client.add;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import object.chinav.client.R;
import object.chinav.client.common.model.CameraEntity;
import object.chinav.client.settings.SettingWifiActivity;
import object.chinav.client.widget.BaseFragment;
import object.chinav.client.widget.BaseListAdapter;

/**
 * 加入摄像机 WIFI设置
 * 
 */
public class AddWifiFragment extends BaseFragment {

    /**
     * Request code that marks results coming back from the Wi-Fi settings screen.
     */
    private static final int REQUEST_CODE_WIFI = 4560;
    /**
     * Becomes true only on an OK result for that request, and nothing in this class resets it.
     */
    private boolean mIsSettingsDone;
    private ListViewAdapter mListAdapter;

    private String mCameraId;

    private AddInstallActivity getInstallActivity() {
        return (AddInstallActivity) getActivity();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes, or a cancelled result, leave the rows as they are.
        if (requestCode == REQUEST_CODE_WIFI && resultCode == Activity.RESULT_OK) {
            this.mIsSettingsDone = true;
            reloadData();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int layout = R.layout.fragment_base_list;
        View rootView = inflater.inflate(layout, container, false);
        this.mListAdapter = new ListViewAdapter(getActivity());
        this.mListAdapter.onCreateListView(rootView);
        return rootView;
    }

    private void onListItemClick(long id) {
        // The row id is compared with title string resources. The plain next row and both next
        // buttons all lead to the bind step.
        switch ((int) id) {
            case R.string.add_install_wifi_settings:
                onOptionsWifiSettings();
                break;
            case R.string.add_install_wifi_next:
            case R.string.action_next_step:
                onOptionsNextStep();
                break;
        }
    }
    
    private void onOptionsNextStep() {
        AddInstallActivity activity = getInstallActivity();
        activity.onOptionsBindClick();
    }
    
    private void onOptionsWifiSettings() {
        startWifiSettingsActivify();
    }

    @Override
    public void onResume() {
        super.onResume();
        reloadData();
    }

    private void reloadData() {
        // Skipped while isFragmentDetached reports true. The rows are rebuilt again on the next
        // onResume.
        if (!isFragmentDetached())
            this.mListAdapter.reloadData();
    }
    
    public void setCameraId(String cameraId) {
        this.mCameraId = cameraId;
    }

    /**
     * Passes the uid and a URI built from the host activity's camera info. The reply arrives in
     * onActivityResult under REQUEST_CODE_WIFI.
     */
    private void startWifiSettingsActivify() {
        Intent intent = new Intent(getActivity(), SettingWifiActivity.class);
        intent.putExtra("camera_uid", this.mCameraId);
        intent.putExtra("camera_uri", CameraEntity.getURI(getInstallActivity().getCameraInfo()));
        startActivityForResult(intent, REQUEST_CODE_WIFI);
    }
    
    public class ListViewAdapter extends BaseListAdapter {

        public ListViewAdapter(Context context) {
            super(context);
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            onListItemClick(id);
        }

        public void reloadData() {
            clearDataSet();
            reloadSectionHeader();
            reloadSectionMenu();
            addSectionPadding();
            notifyDataSetChanged();
        }
        
        private void reloadSectionHeader() {
            int layout = R.layout.list_layout_header;
            int icon = R.drawable.ic_l_wifi;
            int title = R.string.add_install_wifi_title;
            String subtitle = AddWifiFragment.this.getString(R.string.add_install_wifi_subtitle);
            addItem(title, subtitle, icon, R.drawable.ic_arrow_right, layout);
        }
        
        /**
         * The settings row is always present. The next step shows as a padded button once settings
         * succeeded, and as a plain row with a divider before that.
         */
        private void reloadSectionMenu() {
            int title = R.string.add_install_wifi_settings;
            addItem(title, null, 0, R.drawable.ic_arrow_right).setDivider(16);
            
            if (mIsSettingsDone) {
                addSectionPadding();
                addButton(R.string.add_install_wifi_next);

            } else {
                title = R.string.add_install_wifi_next;
                addItem(title, null, 0, R.drawable.ic_arrow_right).setDivider(16);                
            }
        }
    }
}
