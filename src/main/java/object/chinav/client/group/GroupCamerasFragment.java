/*
 * Lists cameras under section headers, one header per group that has cameras, through the inner
 * adapter. setCamers and setGroups store their input and rebuild mMap, a sparse array from group
 * id to that group's cameras; reloadData then has the adapter walk mGroups in order and emit each
 * header followed by its camera rows. The setters rebuild only the map, so the list changes on the
 * next reloadData. A tap on a row goes to the ListListener given to setListener, and a tap on a
 * row's arrow goes to showContextMenu.
 */
package object.chinav.client.group;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import object.chinav.client.R;
import object.chinav.client.common.model.CameraEntity;
import object.chinav.client.common.model.GroupEntity;
import object.chinav.client.widget.BaseFragment;
import object.chinav.client.widget.BaseListAdapter;

import org.garritia.utils.NumberUtils;

public class GroupCamerasFragment extends BaseFragment {
    public interface ListListener {
        void onCameraClick(CameraEntity camera);
    }

    public class PlayListAdapter extends BaseListAdapter implements 
            View.OnClickListener, AdapterView.OnItemClickListener 
    {

        public PlayListAdapter(Context context) {
            super(context);
        }

        protected void bindCameraVew(
                final ListViewHolder holderView,
                final CameraEntity camera) 
        {
            final ImageView imageView = holderView.imageIcon;
            asyncLoadImage(imageView, camera.getCoverURL());
        }

        @Override
        protected void onBindViewHolder(ListViewHolder holderView, int position) {
            final ListItemData item = getItem(position);
            CameraEntity camera = (CameraEntity) item.getObject();
            if (holderView != null && camera != null)
            {
                bindCameraVew(holderView, camera);
                ImageView imageEdit = holderView.imageArrow;
                if (imageEdit != null) {
                    // The row position is kept as the arrow's tag so the one shared click handler
                    // can map the view back to its camera.
                    imageEdit.setTag(position);
                    imageEdit.setOnClickListener(this);
                }
            }
        }

        public CameraEntity getCamera(int position) {
            final ListItemData item = this.getItem(position);
            // Returns null when the position has no item data, which startPlayActivity then
            // ignores.
            return (item == null) ? null : (CameraEntity) item.getObject();
        }

        @Override
        public void onClick(View v) {
            final int viewID = v.getId();
            if (viewID == R.id.imageArrow) {
                int position = NumberUtils.parseInt(v.getTag());
                final CameraEntity camera = getCamera(position);
                showContextMenu(camera);
            }
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                int position, long id) {
            CameraEntity camera = getCamera(position);
            startPlayActivity(camera);
        }

        @SuppressLint("DefaultLocale")
        protected void reloadCameras(List<CameraEntity> cameras) {
            int iconId = R.drawable.camera_default;
            int layoutId= R.layout.list_layout_camera;
            ListItemData item = null;
            // Each camera becomes one row titled with its name and described by its group id; the
            // last row added hides its divider, and an empty list leaves item null so no divider
            // is touched.
            for (CameraEntity camera : cameras) {
                final String title = camera.name;
                final String desc  = String.format("%d", camera.groupId);
                item = addItem(0, desc, iconId, R.drawable.menu_more, layoutId, 12);
                item.setTitle(title);
                item.setObject(camera);
            }
            if (item != null) {
                item.setDivider(HIDE_DIVIDER);
            }
        }

        protected void reloadCamereData() {
            int iconId = 0;
            int titleId = 0;
            int layoutId = R.layout.list_layout_header_light;
            boolean isEmpty = true;
            ListItemData info = null;

            // Groups with no cameras are skipped, so headers appear only for groups owning at
            // least one camera, in mGroups order; cameras whose group id is missing from mGroups
            // are never shown.
            for (GroupEntity group : mGroups) {
                List<CameraEntity> array = mMap.get(group.id);
                if (array == null) {
                    continue;
                }
                isEmpty = false;
                info = addSectionHeader(0);
                info.setTitle(group.name);
                reloadCameras(array);
            }
            // When no group matched, a single placeholder row with the empty-state title, tip and
            // icon is added instead.
            if (isEmpty) {
                iconId = R.drawable.ic_people_outline;
                titleId = R.string.group_device_empty;
                String desc = GroupCamerasFragment.this.getString(R.string.group_device_empty_tip);
                addItem(titleId, desc, iconId, 0, layoutId);
            }
        }

        @Override
        public void reloadData() {
            // Order matters: the data set is cleared, headers and rows rebuilt, padding appended,
            // and only then the view notified.
            this.clearDataSet();
            this.reloadCamereData();
            this.addSectionPadding();
            this.notifyDataSetChanged();
        }
    }

    public static final boolean mIsLoading = false;

    private List<CameraEntity>          mCameras = new CopyOnWriteArrayList<CameraEntity>();
    private List<GroupEntity>           mGroups = new CopyOnWriteArrayList<GroupEntity>();
    private SparseArray<List<CameraEntity>> mMap  = new SparseArray<List<CameraEntity>>();

    private ListListener                mListener;
    private PlayListAdapter             mListAdapter;
    private ListView                    mListView;

    public int getPPPStatus(String uuid) {
        return 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int layoutID = R.layout.fragment_base_list;
        View rootView = inflater.inflate(layoutID, container, false);
        Activity activity = getActivity();
        mListAdapter = new PlayListAdapter(activity);
        mListView = (ListView) rootView.findViewById(R.id.listView);
        mListView.setAdapter(mListAdapter);
        mListView.setOnItemClickListener(mListAdapter);
        // Builds rows from whatever groups and cameras were set before the view was created.
        mListAdapter.reloadData();

        return rootView;
    }

    public void reloadData() {
        // Does nothing while the fragment is detached or before onCreateView has created the
        // adapter.
        if (isFragmentDetached()) {
            return;
        }
        if (mListAdapter != null) {
            mListAdapter.reloadData();
        }
    }

    public void reloadListData() {
        // The map is rebuilt from scratch each time, so repeated setter calls don't duplicate
        // cameras; within a group, cameras keep their input order.
        mMap.clear();
        for (CameraEntity camera : mCameras) {
            int id = camera.groupId;
            List<CameraEntity> array = mMap.get(id);
            if (array == null) {
                array = new ArrayList<CameraEntity>();
                mMap.put(id, array);
            }
            array.add(camera);
        }
    }

    public void setCamers(List<CameraEntity> array) {
        mCameras.clear();
        // The elements are copied into mCameras, so later changes to the caller's list don't reach
        // it.
        mCameras.addAll(array);
        reloadListData();
    }

    public void setGroups(List<GroupEntity> array) {
        // Unlike setCamers, this keeps the caller's list itself, so later changes to it appear on
        // the next reload.
        mGroups = array;
        reloadListData();
    }

    public void setListener(ListListener listener) {
        mListener = listener;
    }

    public void showContextMenu(CameraEntity camera) {
    }

    public void startPlayActivity(CameraEntity camera) {
        // The click is dropped when no listener is set or the position yielded no camera.
        if (camera != null && mListener != null) {
            mListener.onCameraClick(camera);
        }
    }
}
