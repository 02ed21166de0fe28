/*
 * Lets the user search public cameras by keyword, shows the matches in a grid, and opens playback
 * when a cell is tapped. The search button stores the keyword and calls loadCameras. loadCameras
 * cancels any pending task and asks PublicManager for the list. Its callback clears the task
 * reference and ends the refresh spinner; unless an error was shown, it replaces the adapter
 * contents and redraws. Pull-to-refresh repeats the stored keyword, onDestroy cancels an
 * outstanding request, and on tablets the column count follows the screen orientation.
 */
package object.chinav.client.global;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import object.chinav.client.R;
import object.chinav.client.common.BaseAsyncTask;
import object.chinav.client.common.PublicManager;
import object.chinav.client.common.VisionManager;
import object.chinav.client.common.model.CameraEntity;
import object.chinav.client.utils.ActivityUtils;
import object.chinav.client.utils.AndroidUtils;
import object.chinav.client.utils.DensityUtils;
import object.chinav.client.utils.ImageUtils;
import object.chinav.client.widget.BaseFragment;
import object.chinav.client.widget.BaseViewHolder;

import org.json.JSONObject;

public class PublicSearchFragment extends BaseFragment implements AdapterView.OnItemClickListener,
        SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {
    protected static final String TAG = "PublicSearchFragment";

    /**
     * The search task in flight, or null; set when a request starts and cleared by its callback,
     * by the next search, or in onDestroy.
     */
    private BaseAsyncTask       mCameraLoader;

    private GridView            mGridView;

    private EditText            mEditKeyword;

    private PublicListAdapter   mListAdapter;

    /**
     * The last keyword accepted by the search button; pull-to-refresh reuses it, so a refresh
     * before any search requests nothing.
     */
    private String mKeyword;

    /**
     * True from the start of a request until its callback runs; also reset when a load is skipped
     * for lack of a keyword.
     */
    private boolean             mIsLoading  = false;

    private void loadCameras() {

        // With no keyword there is nothing to request, so the refresh spinner and progress
        // indicator are dismissed at once.
        if (TextUtils.isEmpty(mKeyword)) {

            mIsLoading = false;
            endRefreshing();
            hideProgress();

        } else {

            // Any earlier search is cancelled and dropped first, so mCameraLoader only ever refers
            // to the latest request.
            if (mCameraLoader != null) {
                mCameraLoader.cancel(true);
                mCameraLoader = null;
            }

            mIsLoading = true;
            VisionManager.LoaderCallback callback = new VisionManager.LoaderCallback() {
                @Override
                public void onLoadFinished(int loader, int code, JSONObject resultData) {
                    // Clearing the reference here keeps onDestroy and the next search from
                    // cancelling a task that has already finished.
                    mCameraLoader = null;
                    mIsLoading = false;

                    endRefreshing();
                    // The grid is only repopulated when showIfError reports that no error was
                    // displayed.
                    if (!showIfError(resultData)) {
                        loadCamerasResponse(resultData);
                        reloadData();
                    }
                }
            };

            PublicManager manager = PublicManager.shareInstance(getActivity());
            // -1 searches across all public cameras
            mCameraLoader = manager.asyncList(-1, mKeyword, null, callback);
        }
    }

    /**
     * Parses the response into cameras, reports the count in a toast and replaces the adapter
     * contents; a null response leaves the grid as it was.
     */
    private void loadCamerasResponse(JSONObject resultObject) {
        if (resultObject != null) {
            List<CameraEntity> cameras = CameraEntity.parseCameraList(resultObject);
            if (cameras != null && !cameras.isEmpty()) {
                // The count fills the %d placeholder, so 12 parsed cameras produce a message
                // containing 12.
                String template = "共返回 %d 条结果";
                String message = String.format(template, cameras.size());
                showToast(message);
            } else {
                showToast("没有找到任何结果!");

            }
            // addAll clears before adding, so an empty or null parse empties the grid instead of
            // keeping the previous results.
            mListAdapter.addAll(cameras);
            reloadData();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        onRelayout();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int layout = R.layout.fragment_search;
        View contentView = inflater.inflate(layout, container, false);
        Activity activity = getActivity();
        activity.setTitle(R.string.action_search);

        mListAdapter = new PublicListAdapter(activity);
        mListAdapter.setItemLayout(R.layout.grid_item_camera);
        mGridView = findGridView(contentView, R.id.gridView);
        mGridView.setOnItemClickListener(this);
        mGridView.setAdapter(mListAdapter);
        mGridView.setVisibility(View.VISIBLE);

        initRefreshing(contentView);
        // Must follow the mGridView assignment, because onRelayout sets columns on the grid
        // directly.
        onRelayout();

        mEditKeyword = findEditText(contentView, R.id.editKeyword);
        setClickListener(contentView, R.id.buttonSearch, this);

        return contentView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mCameraLoader != null) {
            mCameraLoader.cancel(true);
            mCameraLoader = null;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        CameraEntity info = mListAdapter.getItem(position);
        if (info != null) {
            // Results come from the public listing, so the entity is marked as public before
            // playback starts.
            info.type = CameraEntity.CAMERA_TYPE_PUBLIC;
            ActivityUtils.startPlayActivity(getActivity(), info);
        }
    }

    @Override
    public void onRefresh() {
        loadCameras();
    }

    /**
     * Only tablets are changed: 4 columns in landscape, 3 in portrait; phones keep the column
     * count from the layout.
     */
    private void onRelayout() {
        if (DensityUtils.isPad(getActivity())) {
            if (DensityUtils.isLandscape(getActivity())) {
                mGridView.setNumColumns(4);
            } else {
                mGridView.setNumColumns(3);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    private void reloadData() {
        // A search callback can arrive after the fragment has detached, in which case the adapter
        // is not notified.
        if (!isFragmentDetached()) {
            mListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.buttonSearch:
                onSearchClick();
                break;
        }
    }

    private void onSearchClick() {

        // TextUtils.isEmpty only rejects null or zero length, so a keyword made only of spaces is
        // still sent.
        mKeyword = mEditKeyword.getText().toString();
        if (TextUtils.isEmpty(mKeyword)) {
            showToast("请输入一个有效的关键词");
        } else {
            AndroidUtils.hideKeyboard(getActivity(), mEditKeyword);
            loadCameras();
        }
    }

    /**
     * Backs the grid with a list of CameraEntity, reuses cells through a CameraHolder stored in
     * each view's tag, and loads cover images through the Universal Image Loader.
     */
    public class PublicListAdapter extends BaseAdapter {
        protected static final String TAG = "PublicListAdapter";

        private ImageLoader             mImageLoader;

        private DisplayImageOptions     mImageLoaderOptions;

        private List<CameraEntity>        mCameraList;

        private Context                 mContext;

        /**
         * Default row layout; the fragment swaps in grid_item_camera before attaching the adapter.
         */
        private int                     mItemLayout = R.layout.list_layout_camera;

        private LayoutInflater          mInflater;

        public PublicListAdapter(Context context) {
            mContext = context;
            mImageLoader = ImageLoader.getInstance();
            mCameraList = new ArrayList<CameraEntity>();
            mInflater = LayoutInflater.from(context);
            mImageLoaderOptions = ImageUtils.getDefaultDisplayOptions();
        }

        /**
         * Replaces rather than appends; the caller must still call notifyDataSetChanged for the
         * grid to update.
         */
        public void addAll(Collection<CameraEntity> collection) {
            mCameraList.clear();
            if (collection != null) {
                mCameraList.addAll(collection);
            }
        }

        @Override
        public int getCount() {
            return mCameraList.size();
        }

        @Override
        public CameraEntity getItem(int position) {
            // Indexes the list directly, so an out-of-range position throws rather than returning
            // null.
            return mCameraList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids are not stable across searches.
            return position;
        }

        public int getItemLayout() {
            return mItemLayout;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CameraHolder holder = null;
            if (convertView == null) {
                convertView = mInflater.inflate(mItemLayout, parent, false);
                holder = new CameraHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (CameraHolder) convertView.getTag();
            }

            final CameraEntity info = mCameraList.get(position);
            holder.textLabel.setText(info.name);
            holder.detailLabel.setText(info.getSubtitle());

            String coverURL = info.getCoverURL();
            ImageView imageView = holder.imageView;
            DisplayImageOptions options = mImageLoaderOptions;
            // The cover loads asynchronously into the possibly recycled ImageView with the shared
            // default options and no listener.
            mImageLoader.displayImage(coverURL, imageView, options, null);

            return convertView;
        }

        public void setItemLayout(int layout) {
            mItemLayout = layout;
        }

        /**
         * Field initializers run after super(view) returns, so these lookups happen once the base
         * holder has received the cell view.
         */
        public class CameraHolder extends BaseViewHolder {
            public TextView  textLabel   = findTextView(R.id.labelTitle);
            public TextView  detailLabel = findTextView(R.id.labelSubtitle);
            public ImageView imageView   = findImageView(R.id.imageIcon);

            public CameraHolder(View view) {
                super(view);
            }
        }
    }
}
