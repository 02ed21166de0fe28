/*
 * Lists the logged-in user's favorite cameras, taken from the shared FavoritesManager, in a
 * pull-to-refresh list. loadFavorites asks the manager to refresh; its callback clears the loading
 * flag and rebuilds the adapter. The adapter reads the manager's current camera list on each
 * rebuild rather than keeping its own copy. mIsLoading is the shared state that chooses between a
 * loading row and the empty-state row when that list is empty. The arrow on a row opens an action
 * sheet whose only action removes the camera from favorites. Tapping a row starts playback.
 */
package object.chinav.client.global;

import android.annotation.SuppressLint;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import java.util.List;

import object.chinav.client.R;
import object.chinav.client.common.FavoritesManager;
import object.chinav.client.common.UserManager;
import object.chinav.client.common.VisionManager;
import object.chinav.client.common.model.CameraEntity;
import object.chinav.client.utils.ActivityUtils;
import object.chinav.client.utils.LogUtil;
import object.chinav.client.widget.ActionSheet;
import object.chinav.client.widget.BaseFragment;
import object.chinav.client.widget.BaseListAdapter;

import org.json.JSONObject;

/**
 * Covers the String.format call in reloadSectionList, which formats the camera count with the
 * default locale.
 */
@SuppressLint("DefaultLocale")
public class FavoritesFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

	protected LogUtil log = LogUtil
			.getLog(getClass());

	/**
	 * True only while a fetch is pending and no cached favorites existed when it began; this shows
	 * a loading row instead of the empty-state row.
	 */
	private boolean mIsLoading;
	private FavoritesListAdapter mListAdapter = null;

	@Override
	public FavoritesManager getFavoritesManager() {
		return FavoritesManager.shareInstance(getActivity());
	}

	/**
	 * Logged-out users get no request: the refresh indicator is stopped and the adapter later
	 * shows the login prompt.
	 */
	private void loadFavorites() {
		if (!UserManager.isLogin(getActivity())) {
			mIsLoading = false;
			endRefreshing();
			return;
		}

		FavoritesManager favManager = getFavoritesManager();
		List<CameraEntity> list = favManager.getFavoritesCameras();
		// With cached cameras the flag is left unchanged, so those rows stay visible during a
		// refresh instead of being replaced by a loading row.
		if (list.isEmpty()) {
			mIsLoading = true;
		}

		VisionManager.LoaderCallback callback = new VisionManager.LoaderCallback(){
			public void onLoadFinished(int requestId, int resultCode, JSONObject resultData) {
				// The flag is cleared before reloadData so that an empty result shows the
				// empty-state row, not the loading row again.
				mIsLoading = false;
				endRefreshing();
				showIfError(resultData);
				reloadData();
			}
		};
		favManager.loadFavorites(callback);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_base_refresh_list, container, false);

		setTitle(R.string.action_favorites);
		// This runs before the adapter exists. reloadData's null check skips a callback that
		// arrives that early, and onResume rebuilds the list afterwards.
		loadFavorites();

		mListAdapter = new FavoritesListAdapter(getActivity());
		mListAdapter.onCreateListView(rootView);
		initRefreshing(rootView);

		return rootView;
	}

	public void onRefresh() {
		loadFavorites();
	}

	public class FavoritesListAdapter extends BaseListAdapter implements AdapterView.OnItemClickListener {

		public FavoritesListAdapter(Context context) {
			super(context);
		}

		/**
		 * Returns null for rows that carry no CameraEntity, such as the header, padding or loading
		 * rows.
		 */
		private CameraEntity getCameraInfo(int dataPosition) {
			CameraEntity camInfo = null;
			ListItemData item = getItem(dataPosition);
			if (item != null) {
				Object info = item.getObject();
				if (info instanceof CameraEntity) {
					camInfo = (CameraEntity) item.getObject();
				}
			}

			return camInfo;
		}

		private List<CameraEntity> getCameras() {

			return getFavoritesManager().getFavoritesCameras();
		}

		@Override
		protected void onBindViewHolder(ListViewHolder vh, int dataPosition) {
			ListItemData item = getItem(dataPosition);
			CameraEntity camInfo = (CameraEntity) item.getObject();
			if (vh != null && camInfo != null) {
				ImageView imageIcon = vh.imageIcon;
				asyncLoadImage(imageIcon, camInfo.getCoverURL());
			}
		}

		@Override
		public void onItemArrowClick(View v, int position, int id) {
			CameraEntity camInfo = getCameraInfo(position);
			showContextMenu(camInfo);
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			CameraEntity camInfo = getCameraInfo(position);
			ActivityUtils.startPlayActivity(getActivity(), camInfo);
		}

		/**
		 * Each camera becomes a row: the name is the title and the subtitle is the text, with a 16
		 * divider. The last row's divider is hidden so the section ends cleanly before the
		 * padding.
		 */
		private void reloadCameras(List<CameraEntity> devices) {
			ListItemData last = null;
			for (CameraEntity camera : devices) {
				String title = camera.name;
				String subject = camera.getSubtitle();
				int imageId = R.drawable.camera_default;
				int arrowId = R.drawable.menu_more;
				int layoutId = R.layout.list_layout_camera;
				ListItemData item = addItem(0, subject, imageId, arrowId, layoutId);
				item.setTitle(title).setDivider(16);
				item.setObject(camera);

				last = item;
			}

			if (last != null) {
				last.setDivider(HIDE_DIVIDER);
			}
		}

		@Override
		public void reloadData() {
			clearDataSet();

			if (UserManager.isLogin(getActivity())) {
				reloadSectionList();
			} else {
				reloadSectionLogin();
			}

			addSectionPadding();
			notifyDataSetChanged();
		}

		private void reloadSectionEmpty() {
			int imgIcon = R.drawable.ic_l_favorite;
			int layout = R.layout.list_layout_header_light;
			int text = R.string.follow_title_empty;
			String preText = getString(R.string.follow_subtitle_empty);
			addItem(text, preText, imgIcon, 0, layout);
		}

		/**
		 * The header reads the count and a footer string, for example "3 " followed by the footer
		 * text for three cameras. The camera rows and a padding row follow it.
		 */
		private void reloadSectionList() {
			List<CameraEntity> cameras = getCameras();
			if (cameras.isEmpty()) {
				if (mIsLoading) {
					addLoadingItem(0);
				} else {
					reloadSectionEmpty();
				}
				return;
			}

			String tail = getString(R.string.favorites_footer);
			String title = String.format("%d %s", cameras.size(), tail);
			addSectionHeader(0).setTitle(title).setDivider(16);
			reloadCameras(cameras);
			addSectionPadding();
		}

		private void reloadSectionLogin() {
			int imgIcon = R.drawable.ic_people_outline;
			int layout = R.layout.list_layout_header_light;
			int text = R.string.user_not_login;
			String preText = getString(R.string.user_login_subtitle);
			addItem(text, preText, imgIcon, 0, layout);
		}
	}

	public void onResume() {
		super.onResume();

		reloadData();
	}

	/**
	 * Used by onResume, the load callback and removal; it does nothing once the fragment is
	 * detached or before onCreateView has built the adapter.
	 */
	private void reloadData() {
		if (!isFragmentDetached() && mListAdapter != null) {
			mListAdapter.reloadData();
		}
	}

	/**
	 * Removes the favorite by uid through the manager and rebuilds the list from the manager's
	 * camera list.
	 */
	private void onRemoveFavorites(CameraEntity camera) {
		getFavoritesManager().removeFavorites(camera.uid);
		showToast(R.string.action_cancel_like);
		reloadData();
	}

	private void showContextMenu(final CameraEntity cameraInfo) {
		String cancel = getString(R.string.action_cancel);
		String likeCancel = getString(R.string.action_cancel_like);
		FragmentManager fragMng = getFragmentManager();
		ActionSheet.Builder builder = ActionSheet.createBuilder(getActivity(), fragMng);
		builder.setCancelButtonTitle(cancel);
		builder.setOtherButtonTitles(likeCancel);
		builder.setCancelableOnTouchOutside(true);
		// Index 0 is the only other button, "cancel like". The cancel button and an outside touch
		// just dismiss the sheet.
		builder.setListener(new ActionSheet.ActionSheetListener() {
			public void onButtonClick(ActionSheet actionSheet, int index) {
				if (index == 0) {
					onRemoveFavorites(cameraInfo);
				}
			}

		});
		builder.show();
	}
}
