/*
 * Shows a timeline of image-type comments across all public cameras. The list can be pulled to
 * refresh. The CommentLoader from VisionManager is set to no camera and the image type, then
 * reloaded. Its callback clears mIsLoading and rebuilds the adapter from the loader's current
 * comments. Until the first load finishes, the adapter shows a single loading row. After that it
 * shows one row per comment, with the user, content, time and a 16:9 image. Tapping a row opens
 * playback of that comment's camera as a public camera.
 */
package object.chinav.client.global;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.List;

import object.chinav.client.R;
import object.chinav.client.common.CommentLoader;
import object.chinav.client.common.CommentManager;
import object.chinav.client.common.VisionManager;
import object.chinav.client.common.model.CameraEntity;
import object.chinav.client.common.model.CommentEntity;
import object.chinav.client.utils.ActivityUtils;
import object.chinav.client.utils.DensityUtils;
import object.chinav.client.widget.BaseFragment;
import object.chinav.client.widget.BaseListAdapter;

import org.json.JSONObject;

/**
 * 公共热点
 */
public class PublicHotsFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {
	protected static final String TAG = "TimelineFragment";

	private SwipeRefreshLayout mRefreshLayout;
	private ListViewAdapter mListAdapter;
	private CommentLoader mCommentManager;
	/**
	 * Set to true before the first reloadData and cleared by the load callback; it is unboxed in
	 * reloadData, so it must not be null there.
	 */
	private Boolean mIsLoading;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_base_refresh_list, container, false);
		Activity activity = getActivity();
		activity.setTitle(R.string.action_activities);

		mCommentManager = VisionManager.get(activity).getCommentLoader();
		mIsLoading = true;
		mListAdapter = new ListViewAdapter(activity);
		ListView listView = findListView(rootView, R.id.listView);
		listView.setAdapter(mListAdapter);
		listView.setOnItemClickListener(mListAdapter);
		mListAdapter.reloadData();

		mRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
		mRefreshLayout.setOnRefreshListener(this);

		reloadComments();
		return rootView;
	}

	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * The indicator is hidden immediately rather than when the load ends, and no loading row is
	 * shown again, so the old rows stay until the callback rebuilds them.
	 */
	public void onRefresh() {
		mRefreshLayout.setRefreshing(false);
		reloadComments();
	}

	public void onStart() {
		super.onStart();
	}

	private void reloadComments() {
		// Both filters are set before every request, so each reload asks for image comments
		// without a camera id.
		mCommentManager.setCameraId(null);
		mCommentManager.setType(CommentEntity.TYPE_IMAGE);
		mCommentManager.reloadComments(new VisionManager.LoaderCallback() {
			@Override
			public void onLoadFinished(int requestId, int resultCode, JSONObject resultData) {
				// Clearing the flag first makes reloadData build the comment rows instead of the
				// loading row.
				mIsLoading = false;
				mRefreshLayout.setRefreshing(false);
				reloadData();
			}
		});
	}

	private void reloadData() {
		if (!isFragmentDetached()) {
			mListAdapter.reloadData();
		}
	}

	/**
	 * Builds a CameraEntity holding only the uid and the public type, which is all the play
	 * activity receives for this camera.
	 */
	private void startPlayActivity(String uuid) {
		CameraEntity cameraInfo = new CameraEntity();
		cameraInfo.uid = uuid;
		cameraInfo.type = CameraEntity.CAMERA_TYPE_PUBLIC;
		ActivityUtils.startPlayActivity(getActivity(), cameraInfo);
	}

	private class ListViewAdapter extends BaseListAdapter implements AdapterView.OnItemClickListener {

		public ListViewAdapter(Context context) {
			super(context);
		}

		protected void onBindViewHolder(ListViewHolder vh, int dataPosition) {
			ListItemData item = getItem(dataPosition);
			if (vh != null) {
				displayImage(vh, (CommentEntity) item.getObject());
			}
		}

		/**
		 * A comment with no URL has its image hidden. Otherwise the image height is set to 9/16 of
		 * the screen width minus 16dp on each side. For example, 1080px wide at density 3 gives
		 * (1080 - 96) * 9 / 16 = 553px.
		 */
		public void displayImage(ListViewHolder vh, CommentEntity comment) {
			if (vh != null && comment != null) {
				ImageView imageView = vh.imageIcon;
				String url = comment.url;
				if (TextUtils.isEmpty(url)) {
					imageView.setVisibility(View.GONE);
				} else {
					imageView.setVisibility(View.VISIBLE);
					asyncLoadImage(imageView, url);
					ViewGroup.LayoutParams layout = imageView.getLayoutParams();
					DisplayMetrics dm = getResources().getDisplayMetrics();
					int dp = DensityUtils.dip2px(getActivity(), 16);
					layout.height = (dm.widthPixels - 2 * dp) * 9 / 16;
				}
			}
		}

		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			ListItemData item = getItem(position);
			// Loading, padding and message rows carry no comment, so the null check makes them
			// ignore taps.
			CommentEntity comment = (CommentEntity) item.getObject();
			if (comment != null) {
				startPlayActivity(comment.uid);
			}
		}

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

		private void reloadSectionComment() {
			// An empty list shows the same fixed network-error row whether the request failed or
			// simply returned no comments.
			List<CommentEntity> list = mCommentManager.getComments();
			if (list.isEmpty()) {
				String title = "查询失败, 请检查网络!";
				addItem(title, null);
			} else {
				String hint = getString(R.string.comment_user);
				int layout = R.layout.list_layout_comment_timeline;
				for (CommentEntity comment : list) {
					String content = comment.content;
					String user = comment.user;
					// Comments without a user name show the generic comment_user string as their
					// title.
					String userName = TextUtils.isEmpty(user) ? hint : user;
					ListItemData listDataItem = addItem(0, content, 0, 0, layout, 16);
					listDataItem.setObject(comment);
					listDataItem.setTitle(userName);
					String timeString = CommentManager.getTimeString(getContext(), comment.time);
					listDataItem.setStatus(timeString);
				}
			}
		}
	}
}
