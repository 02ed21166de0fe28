/*
 * Shows the first install step: a header, the camera ID being added, and a next-step button that
 * calls the install action on the hosting AddInstallActivity. The ID comes from setCameraId and is
 * read only when the adapter rebuilds its rows.
 */
package object.chinav.client.add;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import object.chinav.client.R;
import object.chinav.client.widget.BaseFragment;
import object.chinav.client.widget.BaseListAdapter;

/**
 * 加入摄像机 向导 显示摄像机ID
 * 
 */
public class AddStartFragment extends BaseFragment {

    private String mCameraId;
    private ListViewAdapter mListAdapter;

    public AddStartFragment() {

    }

    /**
     * Casts the host activity, so the fragment must sit in an AddInstallActivity or this throws
     * ClassCastException.
     */
    private AddInstallActivity getInstallActivity() {
        return (AddInstallActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int layout = R.layout.fragment_base_list;
        View rootView = inflater.inflate(layout, container, false);
        this.mListAdapter = new ListViewAdapter(getActivity());
        this.mListAdapter.onCreateListView(rootView);
        return rootView;
    }

    private void onOptionsNextStep() {
        AddInstallActivity activity = getInstallActivity();
        activity.onOptionsInstallClick();
    }
    
    public void setCameraId(String cameraId) {
        this.mCameraId = cameraId;
    }
    
    public class ListViewAdapter extends BaseListAdapter {

        public ListViewAdapter(Context context) {
            super(context);
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Matches the clicked row's id against the string resource passed to addButton. Other
            // rows do nothing.
            switch ((int) id) {
                case R.string.action_next_step:
                    onOptionsNextStep();
                    break;
            }
        }

        /**
         * Clears all rows, adds the header, the ID section and padding again, then notifies the
         * list.
         */
        public void reloadData() {
            clearDataSet();
            reloadSectionHeader();
            reloadSectionCameraId();
            addSectionPadding();
            notifyDataSetChanged();
        }
        
        private void reloadSectionHeader() {
            
            int layout = R.layout.list_layout_header;
            int icon = R.drawable.ic_l_camera;
            int title = R.string.add_install_start_title;
            String subtitle = AddStartFragment.this.getString(R.string.add_install_start_subtitle);
            addItem(title, subtitle, icon, R.drawable.ic_arrow_right, layout, 0);
        }
        
        private void reloadSectionCameraId() {
            // Shows the ID as a title row. If setCameraId was not called first, the title is null.
            addItem(0, null).setTitle(mCameraId).setDivider(16);
            addSectionPadding();
            addButton(R.string.action_next_step);
        }
    }
}
