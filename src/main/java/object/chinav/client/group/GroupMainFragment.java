/*
 * Shows the logged-in user's groups as a pull-to-refresh list. The cached group response in
 * RecentManager is parsed into mGroups first, so rows can be drawn at once. A GroupManager request
 * then replaces mGroups, writes the raw response back to the cache and rebuilds the rows. The
 * inner adapter rebuilds every row from mGroups on each reloadData call, drawing the first group
 * with an image header and every group with its cameras and a view-all button. A 2-second timer
 * started in onStart hands the list to the adapter only while scrolling is idle.
 */
package object.chinav.client.group;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import object.chinav.client.CommonActivity;
import object.chinav.client.R;
import object.chinav.client.common.CacheManager;
import object.chinav.client.common.GroupManager;
import object.chinav.client.common.RecentManager;
import object.chinav.client.common.UserManager;
import object.chinav.client.common.VisionManager;
import object.chinav.client.common.model.CameraEntity;
import object.chinav.client.common.model.GroupEntity;
import object.chinav.client.fragment.ListGridAdapter;
import object.chinav.client.utils.ActivityUtils;
import object.chinav.client.utils.DensityUtils;
import object.chinav.client.widget.BaseFragment;
import object.chinav.client.widget.BaseListAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 监控
 */
public class GroupMainFragment extends BaseFragment
		implements SwipeRefreshLayout.OnRefreshListener {

	/**
	 * Cache key for the last successful group-list response, stored as a JSON string and parsed
	 * again the next time the view is created.
	 */
	private static final String KEY_GROUP_TOP_CAMERAS = "group_top_cameras";

	/**
	 * Set at view creation and at each request start, and cleared as soon as a request callback
	 * runs.
	 */
	private boolean mIsLoading;
	private ListViewAdapter mListAdapter;
	private ListView mListView;

	/**
	 * The adapter iterates this list while a response may clear and refill it. Copy-on-write
	 * iteration works on a snapshot, so that loop cannot fail with a
	 * ConcurrentModificationException.
	 */
	private List<GroupEntity> mGroups = new CopyOnWriteArrayList<GroupEntity>();

	private GroupManager getGroupManager() {
		return GroupManager.shareInstance(getActivity());
	}

	@Override 
	public boolean handleMessage(Message msg) {
		// MSG_ON_TIMER arrives from the timer set in onStart. Every message, handled or not, is
		// still passed on to the superclass.
		switch (msg.what) {
		case MSG_ON_TIMER: // timer tick
			onTimer();
			break;
		}
		return super.handleMessage(msg);	
	}

	private void loadGroups() {
		// When the user is not logged in, no request is sent. Ending the refresh state here keeps
		// a pull-to-refresh spinner from running forever.
		if (!UserManager.isLogin(getActivity())) {
			endRefreshing();
			return;
		}

		mIsLoading = true;
		getGroupManager().doGroupDeviceListAll(new VisionManager.LoaderCallback() {
			
			@Override
			public void onLoadFinished(int loaderId, int errorCode, JSONObject respone) {
				// The flag and the spinner are cleared before the error check, so a failed request
				// also ends the refresh state. On error, the cache and mGroups are left unchanged.
				mIsLoading = false;
				endRefreshing();
				if (showIfError(respone))
					return;

				// The order is: cache the raw JSON, parse it into mGroups, then rebuild the rows
				// from the new list.
				onSaveData(respone.toString());
				loadGroupsResponse(respone);
				reloadData();
			}
		});
	}
	
	private void loadGroupsResponse(JSONObject respone) {
		JSONArray array = respone.optJSONArray("data");
		List<GroupEntity> result = GroupEntity.parseGroupList(array);

		// When parseGroupList returns null, the previous groups are kept rather than cleared.
		if (result != null) {
			mGroups.clear();			
			mGroups.addAll(result);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_base_refresh_list,
				container, false);

		Activity activity = getActivity();
		// Set before any request, so the first reloadData call already sees a load in progress.
		mIsLoading = true;
		mListAdapter = new ListViewAdapter(activity);
		mListView = mListAdapter.onCreateListView(view);
		initRefreshing(view);

		getGroupManager().setReloadFlag(0);
		// GroupManager loads its own cache here. This is separate from the RecentManager response
		// that onLoadData parses into mGroups.
		getGroupManager().loadGroupsFromCache();

		// The cached response is applied before the network request. The reloadData below then
		// draws the cached groups, and the request callback redraws when the response arrives.
		onLoadData();
		loadGroups();

		reloadData();
		return view;
	}

	private void onListItemClick(int itemId) {
		// The item id is compared with string resource ids. It matches the text id that
		// reloadSectionMore passes to addButton.
		switch (itemId) {
		case R.string.action_all_business:
			startGroupIndexActivity();
			break;
		}
	}

	private void onLoadData() {
		RecentManager recent = RecentManager.shareInstance(getActivity());
		JSONObject json = recent.getCacheJsonValue(KEY_GROUP_TOP_CAMERAS);
		// With nothing cached, mGroups stays empty and the adapter shows the empty-state row.
		if (json != null) {
			loadGroupsResponse(json);
		}
	}

	@Override
	public void onRefresh() {
		loadGroups();
	}
	
	private void onSaveData(String respone) {
		// An empty response string is not cached, so an earlier cached value survives.
		if (!TextUtils.isEmpty(respone)) {
			Context context = getActivity();
			RecentManager recent = RecentManager.shareInstance(context);
			recent.putCacheValue(KEY_GROUP_TOP_CAMERAS, respone);
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		reloadData();

		// By this point mGroups may already hold cached groups. A cache hit therefore skips the
		// automatic request, and new data waits for pull-to-refresh.
		if (mListAdapter.isListEmpty()) { // 如果列表为空，则自动刷新数据
			loadGroups();
		}

		// 开启更新定时器
		setTimer(2000);
	}
	
	private void onTimer() {
		// Ticks that arrive during a scroll or fling are dropped, not queued.
		if (mListAdapter.isScrollIdle()) {
			mListAdapter.onTimer(mListView);
		}
	}

	private void reloadData() {
		// A request callback can arrive after the fragment has left its activity. Rebuilding rows
		// then would call getActivity and getString without an activity.
		if (!isFragmentDetached()) {
			mListAdapter.reloadData();
		}
	}

	private void startGroupActivity(int groupId) {
		// Non-positive ids open nothing, so an entity without a usable id is ignored.
		if (groupId <= 0) {
			return;
		}
		
		Intent intent = new Intent(getBaseActivity(), GroupActivity.class);
		intent.putExtra("group_id", groupId);
		startActivity(intent);
	}

	private void startGroupIndexActivity() {
		Intent intent = new Intent(getActivity(), CommonActivity.class);
		intent.putExtra("type", "groups");
		startActivity(intent);
	}

	private class ListViewAdapter extends ListGridAdapter {

		public ListViewAdapter(Context context) {
			super(context);
		}

		@Override
		public void displayImage(ListViewHolder holder, CameraEntity cameraInfo) {
			// The cached bitmap, keyed by camera uid, is used first. Only on a miss is the cover
			// URL loaded asynchronously.
			if (holder == null || cameraInfo == null) {
				return;
			}

			CacheManager cache = CacheManager.get(GroupMainFragment.this.getActivity());
			Bitmap bitmap = cache.getAsBitmap(cameraInfo.uid);
			if (bitmap != null) {
				holder.imageIcon.setImageBitmap(bitmap);
			} else {
				String coverURL = cameraInfo.getCoverURL();
				asyncLoadImage(holder.imageIcon, coverURL);
			}
		}

		public boolean isListEmpty() {
			return mGroups.isEmpty();
		}

		private void onBindHeaderView(ListViewHolder viewHolder, int position) {
			ListItemData item = getItem(position);
			GroupEntity groupInfo = (GroupEntity) item.getObject();
			if (groupInfo == null || viewHolder == null) {
				return;
			}

			// 加载缩略图
			ImageView imageView = viewHolder.findImageView(R.id.cellImage);
			asyncLoadImage(imageView, groupInfo.thumbnail);

			// 调整缩略图高宽比例8:16
			float width = DensityUtils.getScreenWidth(GroupMainFragment.this.getActivity());
			// The height is half the screen width. For a 1080-pixel-wide screen, 1080 * 8 / 16 =
			// 540.
			float height = width * 8 / 16;
			viewHolder.setViewHeight(R.id.cellWrapper, height);
		}

		@Override
		protected void onBindViewHolder(ListViewHolder viewHolder, int position) {
			final ListItemData item = getItem(position);
			// Image-header rows get the group thumbnail and height. Other rows are bound as a
			// camera grid only when their object is a ListItemObject, and they get no extra
			// binding here otherwise.
			if (item.getLayout() == R.layout.list_item_image_header) {
				onBindHeaderView(viewHolder, position);
			} else {
				
				Object obj = item.getObject();
				if (obj instanceof ListItemObject) {
					ListItemObject listObject = (ListItemObject) obj;
					onBindCameraGridView(viewHolder, listObject);
				}
			}
		}

		@Override
		public void onCameraClick(CameraEntity camera) {
			ActivityUtils.startPlayActivity(GroupMainFragment.this.getActivity(), camera);
		}

		/**
		 * 响应列表项点击事件
		 * <p>
		 * 点击列表项，进入详情页面
		 */
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view,
				int position, long id) {
			// Both checks run on every click. The string-id dispatch runs first. Then any row
			// whose object is a GroupEntity opens that group: the header, the summary row and its
			// view-all button.
			onListItemClick((int) id);

			ListItemData item = getItem(position);
			Object obj = item.getObject();
			if (obj instanceof GroupEntity) {
				GroupEntity groupInfo = (GroupEntity) obj;
				startGroupActivity(groupInfo.id);
			}
		}

		@Override
		public void reloadData() {
			// Rows are rebuilt from scratch. When logged in, the list gets the empty-state row or
			// the group rows, then the all-business button; otherwise it gets a login prompt. In
			// both cases it ends with padding and a change notification.
			clearDataSet();
			
			if (UserManager.isLogin(GroupMainFragment.this.getActivity())) {
				if (mGroups.isEmpty()) { // 未加载分组列表
					reloadSectionEmpty();
				} else {
					reloadSectionGroups(); // 热门分组
				}

				reloadSectionMore();
			} else {
				reloadSectionLogin();
			}

			addSectionPadding();
			notifyDataSetChanged();
		}
		
		/**
		 * Adds one group block: a summary row titled with the group name, the group's cameras, a
		 * view-all button and a divider. It returns the button item.
		 */
		private ListItemData reloadRowGroupItem(GroupEntity entity) {
			int layout = R.layout.list_item_subtitle;
			int icon = R.drawable.ic_m_group;
			String subtitle = entity.getSubtitle();
			ListItemData item = addItem(0, subtitle, icon, R.drawable.ic_arrow_right, layout);
			item.setObject(entity);
			item.setTitle(entity.name);
			
			reloadSectionCameras(entity.groupDevices, 0);
			
			// 查看全部
			int text = R.string.action_view_all;
			ListItemData button = addButton(text, R.layout.list_item_button_border);
			button.setObject(entity);
			addSectionDivider();
			
			return button;
		}
		
		/**
		 * The first group gets an image row and is then followed by the same summary block every
		 * other group gets.
		 */
		private ListItemData reloadRowHeader(GroupEntity entity) {
			int layout = R.layout.list_item_image_header;
			ListItemData item = addItem(0, null, 0, 0, layout);
			item.setObject(entity);
			item.setTitle(entity.name);
			
			addSectionPadding();
			return reloadRowGroupItem(entity);
		}
		
		private void reloadSectionEmpty() {
			int icon = R.drawable.ic_people_outline;
			int layout = R.layout.list_layout_header_light;
			String subtitle = GroupMainFragment.this.getString(R.string.group_list_footer);
			addItem(R.string.group_empty, subtitle, icon, 0, layout);
		}

		private void reloadSectionGroups() {
			if (mGroups.isEmpty()) {
				if (mIsLoading) {
					addLoadingItem(0);
				}
			} else {
				int index = 0;
				for (GroupEntity entity : mGroups) {
					// The pre-increment makes this true only for the first entity: index becomes
					// 1, then 2, 3 and so on.
					if (++index <= 1) { // 显示详情
						reloadRowHeader(entity);
					} else { // 显示概要
						reloadRowGroupItem(entity);
					}
				}
			}
		}
		
		private void reloadSectionLogin() {
			int icon = R.drawable.ic_people_outline;
			int layout = R.layout.list_layout_header_light;
			String subtitle = GroupMainFragment.this.getString(R.string.user_login_subtitle);
			addItem(R.string.user_not_login, subtitle, icon, 0, layout);
		}

		private void reloadSectionMore() {
			addButton(R.string.action_all_business, R.layout.list_item_button_noborder);
		}
	}
}
