/*
 * Lists public cameras of one category in a pull-to-refresh list, ordered according to the
 * fragment's type: hot, top-rated or newest. onCreateView reads the category id from the host
 * activity's intent and the type from the arguments, builds a PublicLoader and a list adapter,
 * then starts the first load. Each load ends in a callback that stops the refresh spinner, shows
 * any error, and otherwise copies the loader's cameras into mCameraList and rebuilds the adapter
 * rows. A more row queries again without resetting the loader, and a timer started in onStart lets
 * the adapter update visible rows while the list is not scrolling.
 */
package object.chinav.client.global;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.List;

import object.chinav.client.R;
import object.chinav.client.common.PublicLoader;
import object.chinav.client.common.VisionManager;
import object.chinav.client.common.model.CameraEntity;
import object.chinav.client.fragment.ListGridAdapter;
import object.chinav.client.utils.ActivityUtils;
import object.chinav.client.utils.UIUtils;
import object.chinav.client.widget.BaseFragment;

import org.json.JSONObject;

public class CategoryFragment extends BaseFragment {
	protected static final String TAG = "PublicCategoryFragment";
	
	/**
	 * Values match the tab positions in CategoryActivity's pager; they choose the query order in
	 * loadCameras and the banner count in the adapter.
	 */
	protected static final int TYPE_HOT = 0;
	protected static final int TYPE_STAR = 1;
	protected static final int TYPE_NEWEST = 2;
	
	private ListView mListView;
	private ListViewAdapter mListAdapter;
	
	private PublicLoader mPublicLoader;
	private List<CameraEntity> mCameraList;
	
	private int mCategoryId;
	private int mType;

	@Override
	public boolean handleMessage(Message msg) {
		// MSG_ON_TIMER runs onTimer first; every message, that one included, is then passed on to
		// the base class as well.
		switch (msg.what) {
		case MSG_ON_TIMER:
			onTimer();
			break;
		default:
			break;
		}
		return super.handleMessage(msg);
	}

	@Override
	public void onRefresh() {
		loadCameras(true);
	}
	
	/**
	 * With reload true the loader is marked loading and reset, so a refresh starts over; with
	 * false its state is kept so the query carries on from it. Each call sends the category, a
	 * page size of 30 and the order before querying.
	 */
	private void loadCameras(boolean reload) {
		VisionManager.LoaderCallback callback = new VisionManager.LoaderCallback() {
			@Override
            public void onLoadFinished(int loaderId, int resultCode, JSONObject data) {
				endRefreshing();
				
				// When showIfError returns true the rows are not rebuilt and the previous list
				// stays on screen.
				if (showIfError(data)) {
					return;
				}
				
				reloadData();
            }
		};
		
		if (reload) {
			mPublicLoader.setLoading(true);
			mPublicLoader.reset();
		}
		
		// Worked case: TYPE_HOT (0) leaves order null, TYPE_STAR (1) sends score, TYPE_NEWEST (2)
		// sends latest; any other value also leaves it null.
		String order = null;
		if (mType == TYPE_STAR) {
			order = "score";
		} else if (mType == TYPE_NEWEST) {
			order = "latest";
		}
		mPublicLoader.setCategoryId(mCategoryId);
		mPublicLoader.setLimitCount(30);
		mPublicLoader.setOrder(order);
		mPublicLoader.query(callback);
	}
	
	public void loadMoreCameras() {
		loadCameras(false);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		int layout = R.layout.fragment_base_refresh_list;
		View view = inflater.inflate(layout, container, false);
		
		Activity activity = getActivity();
		Intent it = activity.getIntent();
		
		// Falls back to -1 when the intent has no category id; because it is read here, a value
		// passed earlier through setCategory is overwritten.
		mCategoryId = it.getIntExtra("category_id", -1);
		// A fragment that the system restores is a new instance; its type comes back with the
		// arguments that setType stored.
		if (getArguments() != null) {
			mType = getArguments().getInt("type");
		}
		mPublicLoader = new PublicLoader(activity);
		// For as long as the loader reports loading, an empty list shows the loading row rather
		// than the empty message.
		mPublicLoader.setLoading(true);
		
		mListAdapter = new ListViewAdapter(activity);
		mListView = mListAdapter.onCreateListView(view);
		
		initRefreshing(view);
		// Loading starts only after the adapter and refresh view exist, since the callback
		// rebuilds through them.
		loadCameras(true);
	    return view;
    }
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
    public void onStart() {
		setTimer(2000);
	    super.onStart();
    }
	
	@Override
    public void onStop() {
	    super.onStop();
    }
	
	private void onTimer() {
		// Rows are only updated by the adapter while the list is not being scrolled.
		if (mListAdapter.isScrollIdle()) {
			mListAdapter.onTimer(mListView);
		}
	}
	
	public int getType() {
		return mType;
	}
	
	private void reloadData() {
		// The load callback can arrive after the fragment has left its activity; the detached
		// check then skips touching the loader and adapter.
		if (isFragmentDetached()) {
			return;
		}
		
		mCameraList = mPublicLoader.getCameras();
		mListAdapter.reloadData();
	}
	
	public void setCategory(int category) {
		mCategoryId = category;
	}
	
	/**
	 * Sets both the field and new arguments; setArguments can only be called before the fragment
	 * is added, and onCreateView reloads mType from these arguments.
	 */
	public void setType(int type) {
		mType = type;
		Bundle args = new Bundle();
		args.putInt("type", type);
		setArguments(args);
	}
	
	private class ListViewAdapter extends ListGridAdapter implements View.OnClickListener {
		public ListViewAdapter(Context context) {
			super(context);
		}
		
		/**
		 * Returns null when the row's object is not a CameraEntity.
		 */
		private CameraEntity getCamera(int position) {
			ListItemData item = getItem(position);
			Object data = item.getObject();
			return (data instanceof CameraEntity) ? (CameraEntity) data : null;
		}
		
		public void onBindMenu(ListViewHolder holder, View view) {
			UIUtils.setClickListener(view, R.id.buttonWrapper1, this);
			UIUtils.setClickListener(view, R.id.buttonWrapper2, this);
		}
		
		@Override
		protected void onBindViewHolder(ListViewHolder holder, int position) {
			View view = holder.getRootView();
			ListItemData item = getItem(position);
			
			Object data = item.getObject();
			
			// The menu layout is tested first, so a menu row is bound as a menu whatever its
			// object; other rows bind by the class of their object, and rows matching neither are
			// left unbound.
			if (item.getLayout() == R.layout.list_layout_public_menu) {
				onBindMenu(holder, view);
			} else if (data instanceof CameraEntity) {
				onBindCameraView(position, holder, (CameraEntity) data);
			} else if (data instanceof ListItemObject) {
				onBindCameraGridView(holder, (ListItemObject) data);
			}
		}

		@Override
		public void onCameraClick(CameraEntity camera) {
			ActivityUtils.startPlayActivity(CategoryFragment.this.getActivity(), camera);
		}
		
		@Override
		public void onClick(View v) {
			int id = v.getId();
			switch (id) {
			case R.id.buttonWrapper1:
				break;
			}
		}
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The more row is recognised by comparing the id with the same string resource that
			// reloadSectionCategories passes as that row's first addItem argument.
			if (id == R.string.public_more_cameras) {
				loadMoreCameras();
			} else {
				CameraEntity camera = getCamera(position);
				if (camera != null) {
					// The camera is marked public before the play screen opens.
					camera.type = CameraEntity.CAMERA_TYPE_PUBLIC;
					ActivityUtils.startPlayActivity(CategoryFragment.this.getActivity(), camera);
				}
			}
		}
		
		@Override
		public void reloadData() {
			// Rows are rebuilt from scratch on every reload: clear, camera rows or placeholder,
			// bottom padding, then notify the list.
			clearDataSet();
			reloadSectionCategories();
			addSectionPadding();
			notifyDataSetChanged();
		}
		
		private void reloadSectionCategories() {
			List<CameraEntity> cameras = mCameraList;
			// With no cameras, the loader's loading flag decides between a loading row and the
			// empty message.
			if (cameras == null || cameras.isEmpty()) {
				if (mPublicLoader.isLoading()) {
					addLoadingItem(0);
				} else {
					addEmptyItem(R.string.category_title_empty, R.string.category_subtitle_empty);
				}
			} else {
				// TYPE_STAR passes 64 as the banner count to reloadSectionCameras; the other types
				// pass 0.
				int bannerCount = 0;
				if (mType == TYPE_STAR) {
					bannerCount = 64;
				}
				reloadSectionCameras(cameras, bannerCount);
				
				int total = mPublicLoader.getTotal();
				int count = mPublicLoader.getCount();
				// Worked case: a total of 75 with 30 loaded adds the more row; once the count
				// reaches 75 it is no longer added.
				if (total > count) {
					addItem(R.string.public_more_cameras, 0, 0, 0, R.layout.list_item_button_noborder);
				}
			}
		}
		
		private void reloadSectionMenu() {
			addItem(0, null, 0, 0, R.layout.list_layout_public_menu);
			addSectionDivider();
		}
	}
}
