/*
 * Builds the public home screen as one list: a banner pager, a category grid, a two-button menu,
 * and one section per category with its cameras. ListViewAdapter.reloadData rebuilds all of these
 * rows from the fragment's mCategories and mCameraMap. Camera data comes from a network list
 * request. Its JSON response is parsed into those two fields and also cached under
 * KEY_PUBLIC_TOP_CAMERAS, so onResume can fill the list from the cache before, or instead of, a
 * fresh request. Banner pages come from the comment loader's image comments, which onStart and
 * onRefresh reload. Clicks on rows, menu buttons and the banner are routed to the start*Activity
 * methods.
 */
package object.chinav.client.global;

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
import android.widget.GridView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import object.chinav.client.CommonActivity;
import object.chinav.client.R;
import object.chinav.client.common.BaseAsyncTask;
import object.chinav.client.common.CommentLoader;
import object.chinav.client.common.PublicManager;
import object.chinav.client.common.RecentManager;
import object.chinav.client.common.VisionManager;
import object.chinav.client.common.model.CameraEntity;
import object.chinav.client.common.model.CategoryEntity;
import object.chinav.client.common.model.CommentEntity;
import object.chinav.client.fragment.ListGridAdapter;
import object.chinav.client.utils.ActivityUtils;
import object.chinav.client.utils.DensityUtils;
import object.chinav.client.utils.LogUtil;
import object.chinav.client.utils.UIUtils;
import object.chinav.client.widget.BaseActivity;
import object.chinav.client.widget.BaseFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.garritia.utils.NumberUtils;

public class PublicMainFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {
	
	public static final String KEY_DATA = "public_cameras";
	/**
	 * Cache key under which onSaveData stores the raw camera response and from which onLoadData
	 * reads it back.
	 */
	public static final String KEY_PUBLIC_TOP_CAMERAS = "public_top_cameras";

	protected LogUtil log = LogUtil.getLog(getClass());
	/**
	 * The request started by loadCameras. It is non-null only while that request runs, so a new
	 * load or onDestroy can cancel it, and the callback clears it on completion.
	 */
	private BaseAsyncTask mCameraLoader;
	
	/**
	 * Cameras grouped by the key strings of the response's data object. reloadSectionCategories
	 * looks them up with each category's id as a string, so a category gets a section only when
	 * its id matches a key.
	 */
	private Map<String, List<CameraEntity>> mCameraMap = new HashMap<String, List<CameraEntity>>( );
	private List<CategoryEntity> mCategories = new ArrayList<CategoryEntity>( );
	private PublicGridAdapter mGridAdapter;
	private GridView mGridView = null;
	private ListViewAdapter mListAdapter;
	private ListView mListView;
	/**
	 * Created with the fragment and kept for its lifetime, so the banner's page state and flip
	 * scheduler survive rebinding of the banner row. onStart and onStop start and stop the
	 * flipping.
	 */
	private PublicPagerAdapter mPagerAdapter = new PublicPagerAdapter(this); 
	
	/**
	 * Turns each comment held by the comment loader into a Bundle with its thumbnail under img and
	 * an empty title. It returns an empty list, not null, when there are no comments, and onResume
	 * reads that as no banner content yet.
	 */
	private List<Bundle> getBannerItems() {
		List<Bundle> items = new ArrayList<Bundle>();
		
		VisionManager vision = VisionManager.get(getActivity());
		CommentLoader commentManager = vision.getCommentLoader();
		List<CommentEntity> comments = commentManager.getComments();
		if (comments == null || comments.isEmpty()) {
			return items;
		}
		
		for (CommentEntity comment : comments) {
			Bundle item = new Bundle();
			item.putString("img", comment.thumbnail);
			item.putString("title", "");
			items.add(item);
		}
		
		return items;
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		// MSG_ON_TIMER comes from the timer set in onStart; MSG_BANNER_CLICK is sent by
		// PublicPagerAdapter when a banner image is tapped. Both still fall through to the base
		// handler.
		switch (msg.what) {
		case MSG_ON_TIMER:
			onTimer();
			break;
		case PublicPagerAdapter.MSG_BANNER_CLICK:
			startTimelineActivity();
			break;
		default:
			break;
		}
		return super.handleMessage(msg);
	}
	
	private void loadCameras() {
		// An earlier request is cancelled first, so only the latest response writes into the
		// shared fields.
		if (mCameraLoader != null) {
			mCameraLoader.cancel(true);
			mCameraLoader = null;
		}
		
		VisionManager.LoaderCallback callback = new VisionManager.LoaderCallback() {
			
			@Override
			public void onLoadFinished(int id, int errno, JSONObject respObject) {
				// The loader field is cleared and refreshing ended before the error check, so a
				// failed request still stops the refresh indicator.
				mCameraLoader = null;
				endRefreshing();
				
				if (showIfError(respObject)) {
					return;
				}
				
				// On success the response is cached, then parsed into the fields, then the list is
				// rebuilt, in that order.
				onSaveData(respObject.toString());
				loadCamerasResponse(respObject);
				reloadData();
			}
		};
		PublicManager manager = PublicManager.shareInstance(getActivity());
		mCameraLoader = manager.asyncList(10000, null, null, callback);
	}

	/**
	 * mCategories is replaced only when the categories array parses to a non-null list, and
	 * mCameraMap only when a data object is present. A response missing either part leaves the old
	 * values in place.
	 */
	private void loadCamerasResponse(JSONObject respObject) {
		if (respObject == null) {
			return;
		}
		
		JSONArray categories = respObject.optJSONArray("categories");
		List<CategoryEntity> list = CategoryEntity.parseCategories(categories);
		if (list != null) {
			mCategories.clear();
			mCategories.addAll(list);
		}
		
		JSONObject data = respObject.optJSONObject("data");
		if (data != null) {
			mCameraMap.clear();
			
			Iterator<?> iterator = data.keys();
			while (iterator.hasNext()) {
				String key = (String) iterator.next();
				JSONArray jsonList = data.optJSONArray(key);
				List<CameraEntity> cameras = CameraEntity.parseCameraList(jsonList);
				for (CameraEntity camera : cameras) {
					// Every parsed camera is tagged as a public camera before it is stored.
					camera.type = CameraEntity.CAMERA_TYPE_PUBLIC;
				}
				mCameraMap.put(key, cameras);
			}
		}
	}
	
	private void loadComments() {
		VisionManager visionManager = VisionManager.get(getActivity());
		CommentLoader commentLoader = visionManager.getCommentLoader();
		// The loader is set to image comments with no camera id before reloading. The callback
		// rebuilds the list whatever status it gets, so the banner picks up the new comments.
		commentLoader.setCameraId(null);
		commentLoader.setType(CommentEntity.TYPE_IMAGE);
		commentLoader.reloadComments(new VisionManager.LoaderCallback() {
			
			@Override
			public void onLoadFinished(int event, int status, JSONObject args) {
				reloadData();
			}
		});
	}
	
	/**
	 * The grid adapter is created once, with PublicManager's category list, and reused. The
	 * GridView is looked up again on each bind because the row's view may differ between binds.
	 */
	private void onBindGridView(View rootView) {
		if (mGridAdapter == null) {
			List<CategoryEntity> items = PublicManager.getCategories();
			
			mGridAdapter = new PublicGridAdapter(this, getActivity());
			mGridAdapter.setCategories(items);
		}
		
		mGridView = (GridView) rootView.findViewById(R.id.gridview);
		// Kept non-focusable so it does not take focus from the enclosing list row.
		mGridView.setFocusable(false);
		mGridView.setAdapter(mGridAdapter);
		mGridView.setOnItemClickListener(mGridAdapter);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		onRelayout();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_base_list, container, false);
		mListAdapter = new ListViewAdapter(getActivity());
		mListView = mListAdapter.onCreateListView(rootView);
		// mGridView is still null on first creation, so this only affects a grid bound earlier. A
		// newly bound grid keeps its layout's column count until the next configuration change.
		onRelayout();
		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Cancelling here keeps a late response from reaching the callback after the fragment is
		// gone.
		if (mCameraLoader != null) {
			mCameraLoader.cancel(true);
			mCameraLoader = null;
		}
	}

	/**
	 * Row ids are string resource ids set when the rows are added, so the target is chosen by the
	 * row's label resource. Any other id is ignored.
	 */
	private void onListItemClick(long id) {
		switch ((int) id) {
		case R.string.action_activities:
			startTimelineActivity();
			break;
		case R.string.action_all_cameras:
			startCategoryAllActivity();
			break;
		case R.string.action_favorites:
			startFavoritesActivity();
			break;
		case R.string.action_search:
			startSearchActivity();
			break;
		case R.string.home_hot:
			startHotsActivity();
			break;
		default:
			break;
		}
	}
	
	private void onLoadData() {
		// Restores categories and cameras from the response cached by onSaveData. When nothing is
		// cached, it does nothing.
		RecentManager manager = RecentManager.shareInstance(getActivity());
		JSONObject jsonObject = manager.getCacheJsonValue(KEY_PUBLIC_TOP_CAMERAS);
		if (jsonObject != null) {
			loadCamerasResponse(jsonObject);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_refresh:
			onRefresh();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onRefresh() {
		loadCameras();
		loadComments();
	}
	
	private void onRelayout() {
		// Portrait gets 4 columns and landscape 8. Any other orientation leaves the current count.
		Configuration config = getResources().getConfiguration();
		int orientation = config.orientation;
		
		if (mGridView != null) {
			if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				mGridView.setNumColumns(4);
			} else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				mGridView.setNumColumns(8);
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		PublicManager publicManager = getPublicManager();
		
		// With no banner comments yet, the cached response is loaded and a fresh request is always
		// made. With comments present, a request is made only when PublicManager's cache size is
		// zero or less. For example, comments present and a cache size of 5 mean no network call,
		// only a rebuild from the current fields.
		List<Bundle> bannerItems = this.getBannerItems();
		if (bannerItems == null || bannerItems.isEmpty()) {
			onLoadData();
		}

		if (bannerItems == null || bannerItems.isEmpty()) {
			loadCameras();
		} else {
			int cacheSize = publicManager.getCacheSize();
			if (cacheSize <= 0) {
				loadCameras();
			}
		}
		
		reloadData();
	}
	
	private void onSaveData(String value) {
		// An empty response string is not cached, so it cannot overwrite an earlier good one.
		if (TextUtils.isEmpty(value)) {
			return;
		}
		
		RecentManager manager = RecentManager.shareInstance(getActivity());
		manager.putCacheValue(KEY_PUBLIC_TOP_CAMERAS, value);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		if (mPagerAdapter != null) {
			// Banner flipping starts, banner comments reload, and a 2000 timer is set; its ticks
			// reach onTimer through handleMessage.
			mPagerAdapter.startFlip();
		}
		loadComments();
		setTimer(2000);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		if (mPagerAdapter != null) {
			// Stopping the flip shuts down the pager's scheduler, and the next onStart creates a
			// new one.
			mPagerAdapter.stopFlip();
		}
	}
	
	private void onTimer() {
		// The tick is passed to the list adapter only while the list is not scrolling, so timed
		// updates do not disturb a scroll in progress.
		if (mListAdapter.isScrollIdle()) {
			mListAdapter.onTimer(mListView);
		}
	}
	
	private void reloadData() {
		// Skipped once the fragment is detached, since load callbacks can arrive after that.
		// mListAdapter stays null until onCreateView runs.
		if (isFragmentDetached()) {
			return;
		}
		if (mListAdapter != null) {
			mListAdapter.reloadData();
		}
	}
	
	/**
	 * Opens CategoryActivity with the category id and display name. An id of -1 is passed by both
	 * the all-cameras and the hot entries.
	 */
	public void startCategoryActivity(String name, int category) {
		Intent intent = new Intent(getActivity(), CategoryActivity.class);
		intent.putExtra("category_id", category);
		intent.putExtra("category_name", name);
		startActivity(intent);
	}

	private void startCategoryAllActivity() {
		String name = getString(R.string.action_all_cameras);
		startCategoryActivity(name, -1);
	}
	
	private void startFavoritesActivity() {
		// Started without a type extra, unlike the search and timeline launches below.
		Intent intent = new Intent(getActivity(), CommonActivity.class);
		startActivity(intent);
	}

	private void startHotsActivity() {
		// Uses the same -1 id as startCategoryAllActivity and differs only in the name shown.
		Intent intent = new Intent(getActivity(), CategoryActivity.class);
		intent.putExtra("category_id", -1);
		intent.putExtra("category_name", getString(R.string.home_hot));
		startActivity(intent);
	}

	private void startSearchActivity() {
		Intent intent = new Intent(getActivity(), CommonActivity.class);
		intent.putExtra("type", "search");
		startActivity(intent);
	}
	
	private void startTimelineActivity() {
		Intent intent = new Intent(getActivity(), CommonActivity.class);
		intent.putExtra("type", "timeline");
		startActivity(intent);
	}

	/**
	 * Flattens the home screen into typed rows and binds each one by its id or layout. It also
	 * handles row clicks through onItemClick and the two menu buttons through onClick.
	 */
	private class ListViewAdapter extends ListGridAdapter implements View.OnClickListener {
		
		public ListViewAdapter(Context context) {
			super(context);
		}

		/**
		 * Reattaches the fragment's single pager adapter to this row's views and resets its pages
		 * from the current comments on every bind.
		 */
		private void onBindPagerView(ListViewHolder holder) {
			PublicPagerAdapter adapter = mPagerAdapter;
			View rootView = holder.getRootView();

			BaseActivity activity = PublicMainFragment.this.getBaseActivity();
			adapter.onInit(activity, rootView);
			List<Bundle> items = getBannerItems();
			adapter.setPages(items);
			
			Activity context = PublicMainFragment.this.getActivity();
			float width = DensityUtils.getScreenWidth(context);
			// The banner is 9/16 of the screen width in portrait, and (width − 32) × 4/16 in
			// landscape. For example, a width of 1080 gives 607.5, and a landscape width of 1920
			// gives 472.
			float height = width * 9 / 16;
			if (DensityUtils.isLandscape(context)) {
				height = (width - 32) * 4 / 16;
			}
			
			holder.setViewHeight(R.id.pagerWrapper, height);
		}

		@Override
		protected void onBindViewHolder(ListViewHolder holder, int position) {
			View convertView = holder.getRootView();
			ListItemData item = getItem(position);
			int itemId = item.getId();
			// The banner row is recognised by its id, not its layout. Other rows are chosen by
			// layout, and any remaining row binds as a camera grid only when its object is a
			// ListItemObject.
			if (itemId == R.string.action_activities) {
				onBindPagerView(holder);
				return;
			}
			
			int itemType = item.getLayout();
			if (itemType == R.layout.list_layout_public_grid) {
				PublicMainFragment.this.onBindGridView(convertView);
			} else if (itemType == R.layout.list_layout_public_menu) {
				onBindMenu(holder, convertView);
			} else {
				Object object = item.getObject();
				if (object instanceof ListItemObject) {
					onBindCameraGridView(holder, (ListItemObject) object);
				}
			}
		}
		
		public void onBindMenu(ListViewHolder holder, View convertView) {
			// Both menu buttons report to onClick below, which tells them apart by view id.
			UIUtils.setClickListener(convertView, R.id.buttonWrapper1, this);
			UIUtils.setClickListener(convertView, R.id.buttonWrapper2, this);
		}

		@Override
		public void onCameraClick(CameraEntity camera) {
			ActivityUtils.startPlayActivity(PublicMainFragment.this.getActivity(), camera);
		}
		
		private void onCategoryClick(int position) {
			// Section header rows carry their CategoryEntity as the row object. Its string id is
			// converted with NumberUtils.parseInt before the category screen opens.
			ListItemData item = getItem(position);
			Object object = item.getObject();
			if (object instanceof CategoryEntity) {
				CategoryEntity category = (CategoryEntity) object;
				int categoryId = NumberUtils.parseInt(category.id);
				String categoryName = category.name;
				PublicMainFragment.this.startCategoryActivity(categoryName, categoryId);
			}
		}

		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.buttonWrapper1) {
				PublicMainFragment.this.startCategoryAllActivity();
			} else if (id == R.id.buttonWrapper2) {
				PublicMainFragment.this.startFavoritesActivity();
			}
		}

		@Override
		public void onItemClick(AdapterView<?> adapterView, View convertView, int position, long id) {
			// All section headers share the id public_categorys, so the row position identifies
			// the category. Every other id goes to the fragment's onListItemClick.
			if (id == R.string.public_categorys) {
				onCategoryClick(position);
			} else {
				onListItemClick(id);
			}
		}

		@Override
		public void reloadData() {
			// Rebuilds every row from scratch in a fixed order: banner and grid, menu, one section
			// per category that has cameras, then trailing padding. The list is notified once at
			// the end.
			clearDataSet();
			
			reloadSectionHeader();
			reloadSectionMenu();
			reloadSectionCategories();
			
			addSectionPadding();

			notifyDataSetChanged();
		}

		private void reloadSectionCategories() {
			for (CategoryEntity category : mCategories) {
				// The id is converted to a string to match mCameraMap's keys.
				String key = "" + category.id;
				List<CameraEntity> cameras = mCameraMap.get(key);
				if (cameras == null || cameras.isEmpty()) {
					// A category without cameras gets no section; the later ones still do, in
					// the category order from the response.
					continue;
				}
				
				// Each section is a header row (category name, a view-all label and an arrow),
				// then the camera rows, then a divider.
				int layout = R.layout.list_layout_public_section_header;
				String title = category.name;
				String desc = PublicMainFragment.this.getString(R.string.action_view_all);
				ListItemData item = addItem(0, desc, 0, R.drawable.ic_arrow_right, layout);
				item.setTitle(title).setId(R.string.public_categorys);
				item.setObject(category);
				
				reloadSectionCameras(cameras, 0);
				addSectionDivider();
			}
		}
		
		private void reloadSectionHeader() {
			// The banner row takes the activities string id. That id is how onBindViewHolder finds
			// the row, and why a row click on it opens the timeline. The grid row follows with its
			// divider hidden.
			int layout = R.layout.list_layout_public_banner;
			addItem(R.string.action_activities, null, 0, 0, layout);
			
			layout = R.layout.list_layout_public_grid;
			addItem(0, null, 0, 0, layout, HIDE_DIVIDER);
		}
		
		private void reloadSectionMenu() {
			// The menu row is followed by two padding rows that separate it from the category
			// sections.
			int layout = R.layout.list_layout_public_menu;
			addItem(0, null, 0, 0, layout);
			
			addSectionPadding();
			addSectionPadding();
		}
	}
}
