/*
 * Shows a timeline of image comments in a pull-to-refresh list backed by the CommentLoader
 * obtained from VisionManager. reloadComments sets the loading flag, resets the loader's camera id
 * and type, and asks it to reload; its callback clears the flag and rebuilds the adapter rows.
 * While loading, the list holds a loading row; afterwards it holds one row per comment, plus a
 * view-more row when more exist, or an error row when there are none. Tapping a row hands the
 * loader to the application and opens the comment screen, the arrow opens public playback, and a
 * like updates the count locally.
 */
package object.chinav.client.global;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import java.util.List;

import object.chinav.client.R;
import object.chinav.client.common.CommentLoader;
import object.chinav.client.common.CommentManager;
import object.chinav.client.common.VisionManager;
import object.chinav.client.common.model.CameraEntity;
import object.chinav.client.common.model.CommentEntity;
import object.chinav.client.utils.ActivityUtils;
import object.chinav.client.widget.BaseFragment;

import org.json.JSONObject;

public class TimelineFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {
    private ListViewAdapter mListAdapter;

    private CommentLoader   mCommentLoader;

    /**
     * A boxed Boolean that is null until reloadComments runs; reloadData unboxes it, so it must be
     * set before any rebuild.
     */
    private Boolean         mIsLoading;

    /**
     * Rebuilds its whole row list from the fragment's mCommentLoader on each reloadData and routes
     * clicks back to the fragment.
     */
    private class ListViewAdapter extends CommentListAdapter {
        public ListViewAdapter(Context context) {
            super(context);
        }

        @Override
        public boolean isLiked(int cid) {
            return mCommentLoader.isLiked(cid);
        }

        private void onBindCommentView(ListViewHolder holder, CommentEntity item) {
            if (holder == null || item == null) {
                return;
            }

            onBindReplyComments(holder, item);
            onBindReplyButton(holder, item);
            onBindLikeButton(holder, item);
            onBindCommentImage(holder, item);
            onBindAvatarView(holder, item);
        }

        @Override
        protected void onBindViewHolder(ListViewHolder holder, int position) {
            // Only rows built by reloadRowComment get a comment attached through setObject.
            ListItemData data = getItem(position);
            CommentEntity comment = (CommentEntity) data.getObject();
            onBindCommentView(holder, comment);
        }

        /**
         * A like is counted once per comment: the local count rises at once and the loader records
         * it, while an already liked comment is ignored.
         */
        @Override
        protected void onCommentLikeClick(CommentEntity info) {
            if (info != null) {

                CommentLoader manager = mCommentLoader;
                if (!manager.isLiked(info.id)) {
                    info.likes++;
                    manager.likeComment(info.id);
                }
            }
        }

        @Override
        protected void onCommentReplyClick(CommentEntity item) {
            if (item != null) {
                startCommentActivity(item);
            }
        }

        @Override
        public void onItemArrowClick(View view, int position, int id) {
            ListItemData data = getItem(position);
            CommentEntity item = (CommentEntity) data.getObject();
            if (item != null) {
                startPlayActivity(item.uid);
            }
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // this id belongs to the "view more" row
            if (id == R.string.comment_view_more) {
                loadMoreCommects();
            } else {
                ListItemData data = getItem(position);
                CommentEntity item = (CommentEntity) data.getObject();
                if (item != null) {
                    startCommentActivity(item);
                }
            }
        }

        /**
         * Rows are cleared and rebuilt in order: a loading row or the comment section, then
         * trailing padding, then the list is notified.
         */
        @Override
        public void reloadData() {
            clearDataSet();

            if (mIsLoading) {
                addLoadingItem(0);
            } else {
                reloadSectionComment();
            }
            addSectionPadding();
            notifyDataSetChanged();
        }

        /**
         * A blank user name falls back to the localized default, and the status line shows the
         * comment time formatted by CommentManager.
         */
        private ListItemData reloadRowComment(CommentEntity commentInfo) {
            ListItemData item = null;
            String defaultName = TimelineFragment.this.getString(R.string.comment_user);
            int layout = R.layout.list_layout_comment_timeline;

            String content = commentInfo.content;
            String user = commentInfo.user;
            long time = commentInfo.time;

            if (TextUtils.isEmpty(user)) {
                user = defaultName;
            }

            item = addItem(0, content, 0, 0, layout, 16);
            item.setObject(commentInfo);
            item.setTitle(user);
            item.setStatus(CommentManager.getTimeString(getContext(), time));

            return item;
        }

        private void reloadSectionComment() {

            List<CommentEntity> commentList = mCommentLoader.getComments();

            if (!commentList.isEmpty()) {
                for (CommentEntity commentInfo : commentList) {
                    reloadRowComment(commentInfo);
                }

                // For example, with a total of 50 and 20 loaded, a view-more row is appended; with
                // 20 of 20 none is added.
                int total = mCommentLoader.getTotal();
                if (total > commentList.size()) {
                    int layout = R.layout.list_item_button_noborder;
                    addItem(R.string.comment_view_more, null, 0, 0, layout);
                }
            } else {
                // An empty comment list is shown as a network-error row, whether the request
                // failed or simply returned nothing.
                addItem(R.string.timeline_invalid_network, null);
            }
        }
    }

    /**
     * Shows progress while the loader fetches the next page; rows are rebuilt only if no error was
     * shown, otherwise the current list stays.
     */
    private void loadMoreCommects() {
        showProgress();
        VisionManager.LoaderCallback callback = new VisionManager.LoaderCallback() {
            @Override
            public void onLoadFinished(int loader, int code, JSONObject resultData) {
                hideProgress();
                if (!showIfError(resultData)) {
                    reloadData();
                }
            }
        };
        mCommentLoader.loadMoreComments(callback);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int layout = R.layout.fragment_base_refresh_list;
        View contentView = inflater.inflate(layout, container, false);
        Activity activity = getActivity();
        activity.setTitle(R.string.action_activities);

        VisionManager visionManager = VisionManager.get(activity);
        mCommentLoader = visionManager.getCommentLoader();

        initRefreshing(contentView);
        // Loading starts before the adapter exists, so the loading flag already has a value when
        // rows are first built.
        reloadComments();

        mListAdapter = new ListViewAdapter(activity);
        mListAdapter.onCreateListView(contentView);

        return contentView;
    }

    @Override
    public void onRefresh() {
        reloadComments();
    }

    private void reloadComments() {
        mIsLoading = true;
        // Both filters are reset on every reload because the loader comes from VisionManager
        // rather than from this fragment.
        mCommentLoader.setCameraId(null);
        mCommentLoader.setType(CommentEntity.TYPE_IMAGE);
        mCommentLoader.reloadComments(new VisionManager.LoaderCallback() {
            @Override
            public void onLoadFinished(int loader, int code, JSONObject resultData) {
                // Errors are not checked here: the rows are rebuilt either way, and an empty
                // result shows the error row.
                mIsLoading = false;
                endRefreshing();
                reloadData();
            }
        });
    }

    private void reloadData() {
        // A reload callback may arrive after the fragment has detached; the rebuild is skipped in
        // that case.
        if (!isFragmentDetached()) {
            mListAdapter.reloadData();
        }
    }

    private void startCommentActivity(CommentEntity item) {
        // The comment screen receives only the entity, so the loader is stored on the application
        // object before it starts.
        getMainApplication().setContextCommentLoader(mCommentLoader);
        ActivityUtils.startCommentActivity(getActivity(), item);
    }

    private void startPlayActivity(String cameraId) {
        // Builds a minimal entity holding just the comment's camera uid and the public type for
        // playback.
        CameraEntity cameraInfo = new CameraEntity();
        cameraInfo.uid = cameraId;
        cameraInfo.type = CameraEntity.CAMERA_TYPE_PUBLIC;
        ActivityUtils.startPlayActivity(getActivity(), cameraInfo);
    }
}
