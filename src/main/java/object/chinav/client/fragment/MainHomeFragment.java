/*
 * Shows the home timeline of comments held by a CommentLoader obtained from VisionManager, in a
 * pull-to-refresh list. onCreateView first feeds any cached JSON stored under KEY_DATA into the
 * loader and draws it, while loadComments fetches a fresh page. When that fetch succeeds, the
 * response replaces the cache and the adapter rebuilds its rows from the loader. The adapter turns
 * each loaded comment into a timeline row, adds a "view more" row when the loader's total exceeds
 * what is loaded, and routes taps to comment, play, category, private or group screens. Likes and
 * paging go through the same shared loader.
 */
package object.chinav.client.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import java.util.List;

import object.chinav.client.R;
import object.chinav.client.common.CommentLoader;
import object.chinav.client.common.CommentManager;
import object.chinav.client.common.UserManager;
import object.chinav.client.common.VisionManager;
import object.chinav.client.common.model.CameraEntity;
import object.chinav.client.common.model.CommentEntity;
import object.chinav.client.common.model.GroupEntity;
import object.chinav.client.global.CategoryActivity;
import object.chinav.client.global.CommentListAdapter;
import object.chinav.client.person.PrivateActivity;
import object.chinav.client.utils.ActivityUtils;
import object.chinav.client.widget.BaseFragment;

import org.json.JSONObject;

@SuppressLint("DefaultLocale")
public class MainHomeFragment extends BaseFragment
		implements SwipeRefreshLayout.OnRefreshListener {

	/**
	 * Builds its rows only from mCommentLoader in reloadData; each row carries its CommentEntity
	 * or other object via setObject, which the bind and click handlers read back.
	 */
	private class ListViewAdapter extends CommentListAdapter {

		/**
		 * Positions at or above this index take the camera branch. It is 0 from the constructor,
		 * so every position qualifies and the camera helpers filter by object type themselves.
		 */
		private int mStartIndex;
		private int mGroupStartIndex;

		public ListViewAdapter(Context context) {
			super(context);

			mStartIndex = 0;
		}

		/**
		 * Returns null when the row holds anything other than a CameraEntity, such as a comment or
		 * a button row, which turns the camera bind and click paths into no-ops for those rows.
		 */
		private CameraEntity getCameraInfo(int position) {
			ListItemData object = getItem(position);
			Object rowObject = object.getObject();
			return rowObject instanceof CameraEntity ? (CameraEntity) rowObject : null;
		}

		private GroupEntity getGroupInfo(int position) {
			ListItemData object = getItem(position);
			Object rowObject = object.getObject();
			return rowObject instanceof GroupEntity ? (GroupEntity) rowObject : null;
		}

		@Override
		public boolean isLiked(int commentId) {
			return mCommentLoader.isLiked(commentId);
		}

		/**
		 * Only non-group cameras, whose uid does not start with "g_", get their cover image loaded
		 * asynchronously into the row icon.
		 */
		private void onBindCameraView(final ListViewHolder holder, int position) {
			CameraEntity cameraInfo = getCameraInfo(position);
			if (cameraInfo != null && isGroup(cameraInfo) == false) {
				String imageURL = cameraInfo.getCoverURL();
				asyncLoadImage(holder.imageIcon, imageURL);
			}
		}

		private void onBindCommentView(final ListViewHolder holder, CommentEntity comment) {
			if (holder != null && comment != null) {
				onBindReplyComments(holder, comment);
				onBindReplyButton(holder, comment);
				onBindLikeButton(holder, comment);
				onBindCommentImage(holder, comment);
				onBindAvatarView(holder, comment);
			}
		}

		/**
		 * Runs the camera binding first. Then, for rows whose object is a CommentEntity, it binds
		 * replies, the reply button, the like button, the attached image and the avatar, in that
		 * order.
		 */
		@Override
		protected void onBindViewHolder(ListViewHolder holder, final int position) {
			if (position >= mStartIndex) {
				onBindCameraView(holder, position);
			}

			ListItemData object = getItem(position);
			Object rowObject = object.getObject();
			if (rowObject instanceof CommentEntity) {
				onBindCommentView(holder, (CommentEntity) rowObject);
			}
		}

		/**
		 * The isLiked check stops a second like on the same comment; the like count is raised on
		 * the entity itself, ahead of the loader request.
		 */
		@Override
		protected void onCommentLikeClick(CommentEntity comment) {
			if (comment != null && mCommentLoader.isLiked(comment.id) == false) {
				comment.likes ++;

				mCommentLoader.likeComment(comment.id);
			}
		}

		@Override
		protected void onCommentReplyClick(CommentEntity comment) {
			if (comment != null) {
				startCommentActivity(comment);
			}
		}

		/**
		 * The row's object is cast straight to CommentEntity, and its uid is passed to
		 * startPlayActivity as a camera id.
		 */
		@Override
		public void onItemArrowClick(View view, int position, int id) {
			ListItemData dataSet = getItem(position);
			CommentEntity comment = (CommentEntity) dataSet.getObject();
			if (comment != null) {
				startPlayActivity(comment.uid);
			}
		}

		/**
		 * The id is the string resource id a row was added with, so fixed menu and button rows are
		 * recognised by it; timeline rows fall through to default.
		 */
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			switch ((int) id) {
				case R.string.person_cameras:
					startPrivateActivity();
					break;
				case R.string.home_hot:
					startCategoryActivity();
					break;
				case R.string.home_group:
				case R.string.home_business_all:
				case R.string.home_business:
					startGroupIndexActivity();
					break;
				case R.string.comment_view_more:
					loadMoreCommects();
					break;
				default:
					// A comment row opens its comment screen. The camera check that follows finds
					// no CameraEntity on such a row and does nothing, while a camera row opens its
					// player or group.
					ListItemData object = getItem(position);
					/* 主页时间轴 */
					Object rowObject = object.getObject();
					if(rowObject instanceof CommentEntity) {
						startCommentActivity((CommentEntity)rowObject);
					}
					if (position >= mStartIndex) {
						onListItemClick(getCameraInfo(position));
					} else if (position >= mGroupStartIndex){
						onListItemClick(getGroupInfo(position));
					}
					break;
			}
		}

		/**
		 * Clears and rebuilds every row from the loader's current comments, then pads and
		 * notifies; repeated calls do not duplicate rows because clearDataSet runs first.
		 */
		@Override
		public void reloadData() {
			clearDataSet();

			reloadSectionComment();
			addSectionPadding();
			
			notifyDataSetChanged();
		}

		/**
		 * Uses the localized comment_user label when the comment has no user name, and renders the
		 * time through CommentManager.getTimeString.
		 */
		private ListItemData reloadRowComment(CommentEntity comment) {
			String userInfo = getString(R.string.comment_user);
			String content  = comment.content;
			String userName = comment.user;
			long   timeVal  = comment.time;
			String userText = !TextUtils.isEmpty(userName) ? userName : userInfo;
			ListItemData rowData = addItem(0, content, 0, 0, R.layout.list_layout_comment_timeline, 16);
			rowData.setObject(comment);
			rowData.setTitle(userText);
			rowData.setStatus(CommentManager.getTimeString(getContext(), timeVal));

			return rowData;
		}

		/**
		 * Example: 20 comments loaded with a total of 50 gives 20 timeline rows plus the
		 * comment_view_more button. With no comments at all, only the timeline_invalid_network row
		 * is shown.
		 */
		private void reloadSectionComment() {
			List<CommentEntity> listComments = mCommentLoader.getComments();
			if (listComments.isEmpty() == false) {
				for (CommentEntity comment : listComments) {
					reloadRowComment(comment);
				}
				int commentTotal = mCommentLoader.getTotal();
				if (commentTotal > listComments.size()) {
					addItem(R.string.comment_view_more, null, 0, 0, R.layout.list_item_button_noborder);
				}
			} else {
				addItem(R.string.timeline_invalid_network, null);
			}
		}
	}

	private ListViewAdapter mListAdapter;
	private CommentLoader mCommentLoader;

	private boolean mIsLoading;

	public static final String KEY_DATA = "public_time_line";

	/**
	 * A camera whose uid starts with "g_" counts as a group; a null entity or null uid counts as
	 * not a group.
	 */
	public static boolean isGroup(CameraEntity cameraInfo) {
		return cameraInfo != null && cameraInfo.uid != null && cameraInfo.uid.startsWith("g_");
	}

	@Override
	public boolean handleMessage(Message msg) {
		return super.handleMessage(msg);
	}

	/**
	 * Requests the first page of all comments, with no camera id and type 1. On success the raw
	 * JSON is cached under KEY_DATA for the next onCreateView and the list is rebuilt; when
	 * showIfError reports an error, the rows are left as they were.
	 */
	private void loadComments() {
		mIsLoading = true;

		mCommentLoader.setCameraId(null);
		mCommentLoader.setType(1);
		mCommentLoader.reloadComments(new VisionManager.LoaderCallback() {

			@Override
			public void onLoadFinished(int loaderId, int loadCode,
					JSONObject jsonData) {
				mIsLoading = false;

				endRefreshing();

				boolean hasError = showIfError(jsonData);
				if (hasError == false) {
					VisionManager manager = VisionManager.get(getActivity());
					manager.putCacheValue(KEY_DATA, jsonData.toString());
					reloadData();
				}
			}
		});
	}

	/**
	 * Triggered by the comment_view_more row. Shows a progress indicator until the loader's next
	 * page returns, then rebuilds the list if showIfError reports no error.
	 */
	private void loadMoreCommects() {
		showProgress();

		VisionManager.LoaderCallback callback = new VisionManager.LoaderCallback() {

			@Override
			public void onLoadFinished(int loaderId, int loadCode,
					JSONObject jsonData) {
				hideProgress();

				boolean hasError = showIfError(jsonData);
				if (hasError == false) {
					reloadData();
				}
			}
		};
		mCommentLoader.loadMoreComments(callback);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Order matters here: the cached JSON must reach the loader before listAdapter.reloadData, so
	 * the first draw shows cached comments while loadComments is still in flight. The cache is
	 * read through UserManager.getCacheJsonValue and written through VisionManager.putCacheValue
	 * under the same key.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View baseView = inflater.inflate(R.layout.fragment_base_refresh_list, container, false);

		Activity context = getActivity();

		VisionManager  visionManager  = VisionManager.get(context);
		CommentLoader commentLoader = visionManager.getCommentLoader();
		mCommentLoader = commentLoader;

		/* create adapter */
		ListViewAdapter listAdapter = new ListViewAdapter(context);
		mListAdapter = listAdapter;
		mListAdapter.onCreateListView(baseView);

		/* Init SwipeRefreshLayout */
		initRefreshing(baseView);

		/* check login status */
		UserManager userManager = UserManager.shareInstance(getActivity());
		// Starts an asynchronous login check with no callback; its result is not used here.
		userManager.asyncIsLogin(null);

		/* load cache data */
		JSONObject commentJson = userManager.getCacheJsonValue(KEY_DATA);
		if (commentJson != null) {
			commentLoader.loadCommentsResponse(commentJson);
		}

		/* reload data */
		loadComments();
		listAdapter.reloadData();

		return baseView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Group entries, whose uid is prefixed "g_", open the group screen by groupId; others open the
	 * player with the entity as given.
	 */
	private void onListItemClick(CameraEntity cameraInfo) {
		if (cameraInfo != null && cameraInfo.uid != null) {
			if (cameraInfo.uid.startsWith("g_")) {
				startGroupActivity(cameraInfo.groupId);
			} else {
				ActivityUtils.startPlayActivity(getActivity(), cameraInfo);
			}
		}
	}

	private void onListItemClick(GroupEntity groupInfo) {
		if (groupInfo != null) {
			startGroupActivity(groupInfo.id);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_refresh:
				onOptionsRefresh();
				break;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void onOptionsRefresh() {
		onRefresh();
	}

	/**
	 * The swipe spinner is stopped at once, and stopped again when loadComments finishes.
	 */
	@Override
	public void onRefresh() {
		endRefreshing();

		loadComments();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Rebuilds the rows each time the fragment starts, picking up whatever the shared loader holds
	 * at that moment.
	 */
	@Override
	public void onStart() {
		super.onStart();

		reloadData();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Skips the rebuild when the fragment is detached or the adapter is not yet created, which
	 * covers load callbacks that arrive after the view is gone.
	 */
	private void reloadData() {
		if (isFragmentDetached() == false) {
			if (mListAdapter != null) {
				mListAdapter.reloadData();
			}
		}
	}

	private void startCategoryActivity() {
		Intent intent = new Intent(getActivity(), CategoryActivity.class);
		intent.putExtra("category_id", -1);
		intent.putExtra("category_name", getString(R.string.home_hot));
		startActivity(intent);
	}

	/**
	 * The loader is handed to the application object before the comment screen is launched, so it
	 * is in place by the time that activity starts.
	 */
	private void startCommentActivity(CommentEntity comment) {
		getMainApplication().setContextCommentLoader(mCommentLoader);

		Activity activity = getActivity();
		ActivityUtils.startCommentActivity(activity, comment);
	}

	private void startGroupActivity(int groupId) {
		Activity activity = getActivity();
		ActivityUtils.startGroupActivity(activity, groupId);
	}

	private void startGroupIndexActivity() {
		Activity activity = getActivity();
		ActivityUtils.startGroupIndexActivity(activity);
	}

    /**
     * Builds a minimal CameraEntity holding only the uid and the public type for the player.
     */
    private void startPlayActivity(String cameraId) {
		CameraEntity cameraInfo = new CameraEntity();
		cameraInfo.uid = cameraId;
		// The same type that MainMoreFragment assigns to recent non-group cameras.
		cameraInfo.type = CameraEntity.CAMERA_TYPE_PUBLIC;
		Activity activity = getActivity();
    	ActivityUtils.startPlayActivity(activity, cameraInfo);
    }

	private void startPrivateActivity() {
		startActivity(PrivateActivity.class);
	}
}
