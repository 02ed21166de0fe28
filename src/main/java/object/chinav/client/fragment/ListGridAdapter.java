/*
 * Lays out camera entries as list rows: the first offset cameras become full-width banner rows and
 * the rest are packed two per row into ListItemObject pairs. Binding fills each cell with name,
 * subtitle, cover image and an online marker from PPPManager, and sizes image areas from the
 * screen width. onTimer and updateItemStatus then refresh only the rows visible in a ListView,
 * finding cells through the holders tagged on views during binding, so binding must have run
 * first. Clicks go to onCameraClick, which has an empty body here.
 */
package object.chinav.client.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.List;

import object.chinav.client.R;
import object.chinav.client.common.model.CameraEntity;
import object.chinav.client.utils.DensityUtils;
import object.chinav.client.utils.UIUtils;
import object.chinav.client.widget.BaseListAdapter;

import vstc2.nativecaller.PPPManager;

public class ListGridAdapter extends BaseListAdapter {
    /**
     * Stored and returned only; reloadSectionCameras packs exactly two cameras per row whatever
     * this holds.
     */
    private int mColumnCount = 2;

    public ListGridAdapter(Context context) {
        super(context);
    }

    public void displayImage(ListViewHolder holder, CameraEntity camera) {
        if (holder == null || camera == null) {
            return;
        }

        String url = camera.getCoverURL();
        asyncLoadImage(holder.imageIcon, url);
    }

    public int getColumnCount() {
        return mColumnCount;
    }

    /**
     * Maps the connection status PPPManager holds for uid to a string resource id and resolves it
     * to text.
     */
    public String getStatusText(String uid) {
        int status = PPPManager.getStatus(uid);
        int resid = PPPManager.getStatusText(status);
        return getContext().getString(resid);
    }

    /**
     * Public cameras use their own subtitle; personal and local cameras show the connection status
     * text. Any other type, or an empty result, gives a string of three spaces instead of empty
     * text.
     */
    public String getSubtitle(CameraEntity camera) {
        String subtitle = "";
        if (camera.type == CameraEntity.CAMERA_TYPE_PUBLIC) {
            subtitle = camera.getSubtitle();
        } else if (camera.type == CameraEntity.CAMERA_TYPE_PERSON) {
            subtitle = getStatusText(camera.uid);
        } else if (camera.type == CameraEntity.CAMERA_TYPE_LOCAL) {
            subtitle = getStatusText(camera.uid);
        }

        if (TextUtils.isEmpty(subtitle)) {
            subtitle = "  " + " ";
        }

        return subtitle;
    }

    /**
     * Finds the holder for an adapter position among the visible children: position 12 with first
     * visible 10 is child 2. With col below 0 it returns the row's own holder; col 0 picks the
     * holder on cellWrapper1 and col 1 or more the one on cellWrapper2. It returns null when the
     * row is off screen, untagged, or lacks that cell.
     */
    private ListViewHolder getViewHolder(ListView listView, int position, int col) {
        ListViewHolder holder;
        int start = listView.getFirstVisiblePosition();
        int index = position - start;
        View rootView = listView.getChildAt(index);

        if (rootView == null) {
            holder = null;
        } else {
            holder = (ListViewHolder) rootView.getTag();
            if (holder == null) {
                holder = null;
            } else if (col >= 0) {
                int viewId = (col < 1) ? R.id.cellWrapper1 : R.id.cellWrapper2;
                View cellWrapper = rootView.findViewById(viewId);
                if (cellWrapper == null) {
                    holder = null;
                } else {
                    holder =  (ListViewHolder) cellWrapper.getTag();
                }
            }
        }

        return holder;
    }

    /**
     * Fills title and subtitle, loads the cover and shows textStatus only while the camera's uid
     * is online. A new click listener is set on each bind so it captures the camera now bound to
     * the recycled view.
     */
    private void onBindCameraCellView(ListViewHolder holder, final CameraEntity camera) {
        holder.setViewText(holder.labelTitle, camera.name);
        holder.setViewText(holder.labelSubtitle, getSubtitle(camera));

        if (holder.imageIcon != null) {
            displayImage(holder, camera);
            holder.imageIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onCameraImageClick(camera);
                }
            });
        }

        PPPManager manager = PPPManager.shareInstance();
        boolean isOnline = manager.isOnline(camera.uid);
        holder.setVisibility(R.id.textStatus, isOnline);
    }

    /**
     * A new holder is created and tagged on the cell each bind, which is what getViewHolder later
     * reads. A null camera leaves the cell INVISIBLE rather than GONE, so it keeps its half of the
     * row. Image height is (screen width − 32) × 9 / 32, e.g. 1080 gives 294.75, a 16:9 box on
     * half of the width less 32.
     */
    private void onBindCameraCellView(View convertView, int viewId, final CameraEntity camera) {
        View cellWrapper = convertView.findViewById(viewId);
        if (cellWrapper != null) {
            ListViewHolder holder = new ListViewHolder(cellWrapper);
            cellWrapper.setTag(holder);
            if (camera == null) {
                cellWrapper.setVisibility(View.INVISIBLE);
            } else {
                cellWrapper.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onCameraClick(camera);
                    }
                });

                cellWrapper.setVisibility(View.VISIBLE);
                float width = DensityUtils.getScreenWidth(getContext());

                float height = (width - 32) * 9 / 32;
                holder.setViewHeight(R.id.imageWrapper, height);
                onBindCameraCellView(holder, camera);
            }
        }
    }

    public void onBindCameraGridView(ListViewHolder viewHolder, ListItemObject itemObject) {
        if (viewHolder == null || itemObject == null) {
            return;
        }

        View convertView = viewHolder.getRootView();
        // Binds the second cell before the first; each call handles a null camera on its own.
        onBindCameraCellView(convertView, R.id.cellWrapper2, itemObject.camera2);
        onBindCameraCellView(convertView, R.id.cellWrapper1, itemObject.camera1);
    }

    /**
     * Single-camera rows get a full-width 16:9 cell, e.g. a 1080-pixel screen gives 607.5.
     */
    public void onBindCameraView(int position, ListViewHolder viewHolder, CameraEntity camera) {
        if (viewHolder == null || camera == null) {
            return;
        }

        onBindCameraCellView(viewHolder, camera);

        float width = DensityUtils.getScreenWidth(getContext());
        float height = width * 9 / 16;
        viewHolder.setViewHeight(R.id.cellWrapper, height);
    }

    public void onCameraClick(CameraEntity cameraInfo) {
    }

    public void onCameraImageClick(CameraEntity camera) {
        onCameraClick(camera);
    }

    /**
     * Walks the positions from first to last visible and, for each row that has a child view,
     * refreshes only the online marker of its one or two cameras. Items are fetched by the list's
     * position, so the list must show this adapter with no header views shifting positions.
     */
    public void onTimer(ListView listView) {
        BaseListAdapter.ListItemData listItem;
        int start = listView.getFirstVisiblePosition();
        int end = listView.getLastVisiblePosition();
        for (int position = start; position <= end; position++) {
            int index = position - start;
            View rootView = listView.getChildAt(index);
            if (rootView == null) {
                continue;
            }

            listItem = getItem(position);
            Object object = listItem.getObject();
            if (object instanceof ListItemObject) {
                ListItemObject itemObject = (ListItemObject) object;
                View cell1 = rootView.findViewById(R.id.cellWrapper1);
                updateLiveStatus(cell1, itemObject.camera1);

                View cell2 = rootView.findViewById(R.id.cellWrapper2);
                updateLiveStatus(cell2, itemObject.camera2);
            } else if (object instanceof CameraEntity) {
                CameraEntity cameraInfo = (CameraEntity) object;
                updateLiveStatus(rootView, cameraInfo);
            }
        }
    }

    /**
     * Appends items without clearing first. With offset 1 and cameras A, B, C, D: A becomes a
     * banner row, (B, C) one grid row, and D a grid row whose camera2 stays null and is shown as
     * an invisible cell. itemObject is reset after each pair so the next camera starts a new row.
     */
    public void reloadSectionCameras(List<CameraEntity> cameras, int offset) {
        int image = R.drawable.camera_default;
        ListItemObject itemObject = null;

        int count = 0;
        for (CameraEntity cameraInfo : cameras) {
            ++count;
            if (count <= offset) {
                int layout = R.layout.list_grid_item_camera_banner;
                ListItemData item = addItem(0, null, image, 0, layout);
                item.setTitle(cameraInfo.name);
                item.setSubTitle(getSubtitle(cameraInfo));
                item.setObject(cameraInfo);
            } else {
                if (itemObject == null) {
                    itemObject = new ListItemObject();
                    itemObject.camera1 = cameraInfo;
                    int layout = R.layout.list_grid_item_camera;
                    addItem(0, null, image, 0, layout).setObject(itemObject);
                } else {
                    itemObject.camera2 = cameraInfo;
                    itemObject = null;
                }
            }
        }

    }

    public void setColumnCount(int columnCount) {
        mColumnCount = columnCount;
    }

    /**
     * Does nothing for an empty uid; otherwise the cameras of every visible item are checked and
     * only those with a matching uid are updated.
     */
    public void updateItemStatus(ListView listView, String uid, int status, Bitmap image) {
        if (TextUtils.isEmpty(uid)) {
            return;
        }

        BaseListAdapter.ListItemData listItem;
        BaseListAdapter.ListViewHolder holder;

        int start = listView.getFirstVisiblePosition();
        int end = listView.getLastVisiblePosition();
        for (int position = start; position <= end; position++) {
            listItem = getItem(position);
            Object object = listItem.getObject();
            if (object instanceof CameraEntity) {
                CameraEntity camera = (CameraEntity) object;
                holder = getViewHolder(listView, position, -1);
                updateItemStatus(holder, camera, uid, status, image);
            } else if (object instanceof ListGridAdapter.ListItemObject) {
                ListGridAdapter.ListItemObject item = (ListGridAdapter.ListItemObject) object;

                holder = getViewHolder(listView, position, 0);
                updateItemStatus(holder, item.camera1, uid, status, image);

                holder = getViewHolder(listView, position, 1);
                updateItemStatus(holder, item.camera2, uid, status, image);
            }
        }
    }

    /**
     * A negative status skips the text and marker so a call can update just the image; only status
     * 2 shows the textStatus marker. A null image leaves the current picture in place.
     */
    private void updateItemStatus(ListViewHolder holder, CameraEntity camera, String uid, int status, Bitmap image) {
        if (camera != null && holder != null && uid != null && uid.equals(camera.uid)) {
            if (status >= 0) {
                holder.setViewText(holder.labelSubtitle, getStatusText(uid));
                holder.setVisibility(R.id.textStatus, (status == 2));
            }

            ImageView imageView = holder.imageIcon;
            if (imageView != null && image != null) {
                imageView.setImageBitmap(image);
            }
        }
    }

    /**
     * Shows textStatus under rootView only while PPPManager reports the camera's uid online, and
     * hides it otherwise.
     */
    private void updateLiveStatus(View rootView, CameraEntity cameraInfo) {
        if (rootView == null || cameraInfo == null) {
            return;
        }

        PPPManager manager = PPPManager.shareInstance();
        boolean isOnline = manager.isOnline(cameraInfo.uid);
        UIUtils.setVisibility(rootView, R.id.textStatus, isOnline);
    }

    /**
     * Pairs the two cameras of one grid row; camera2 is null when the row holds a single leftover
     * camera.
     */
    public class ListItemObject {
        public CameraEntity camera1;
        public CameraEntity camera2;
    }
}
