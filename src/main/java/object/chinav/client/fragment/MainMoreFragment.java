/*
 * Builds the "more" menu tab with sections in a fixed order: account, up to three recently viewed
 * cameras, a link to private cameras, then about and settings. On resume it asks PrivateManager to
 * reload cameras when its reload flag is set, copies the latest recent cameras from RecentManager
 * into mRecentCameras, and rebuilds the list. A long press on a recent camera opens an action
 * sheet to pin, unpin or remove it, after which the lists are refreshed the same way. Menu taps
 * are dispatched by the string resource id each row was added with. A version check starts when
 * the view is created and rebuilds the list when its result arrives.
 */
package object.chinav.client.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import object.chinav.client.AboutActivity;
import object.chinav.client.CommonActivity;
import object.chinav.client.R;
import object.chinav.client.SystemSettingsActivity;
import object.chinav.client.common.CacheManager;
import object.chinav.client.common.PrivateManager;
import object.chinav.client.common.RecentManager;
import object.chinav.client.common.UserManager;
import object.chinav.client.common.VersionManager;
import object.chinav.client.common.VisionManager;
import object.chinav.client.common.model.CameraEntity;
import object.chinav.client.person.PrivateActivity;
import object.chinav.client.user.UserProfileActivity;
import object.chinav.client.utils.ActivityUtils;
import object.chinav.client.widget.ActionSheet;
import object.chinav.client.widget.BaseActivity;
import object.chinav.client.widget.BaseFragment;

import org.json.JSONObject;

public class MainMoreFragment extends BaseFragment {

    /**
     * Also acts as the long-press listener, registered in onCreateView on the ListView it creates.
     */
    private class ListViewAdapter extends BaseMenuAdapter implements AdapterView.OnItemLongClickListener {

    	public ListViewAdapter(Context context) {
			super(context);
		}

		private CameraEntity getCameraInfo(int position) {
			ListItemData object = getItem(position);
			Object cameraBean = object.getObject();
			return cameraBean instanceof CameraEntity ? (CameraEntity) cameraBean : null;
		}

    	/**
    	 * Prefers a bitmap cached in CacheManager under the camera uid and falls back to loading
    	 * the cover URL asynchronously only when none is cached; group entries get no image.
    	 */
    	private void onBindCameraView(final ListViewHolder holder, int position) {
			CameraEntity cameraInfo = getCameraInfo(position);
			if (cameraInfo != null) {
				if (isGroup(cameraInfo) == false) {
					Activity context = getActivity();
					CacheManager cache = CacheManager.get(context);
					Bitmap cachedImage = cache.getAsBitmap(cameraInfo.uid);
					if (cachedImage != null) {
						holder.imageIcon.setImageBitmap(cachedImage);
					} else {
						String imageURL = cameraInfo.getCoverURL();
						asyncLoadImage(holder.imageIcon, imageURL);
					}
				}
			}
		}

		/**
		 * The profile_info row binds an avatar. Every other row goes through the camera path,
		 * which does nothing unless the row carries a CameraEntity.
		 */
		@Override
		protected void onBindViewHolder(ListViewHolder holder, final int position) {
			ListItemData object = getItem(position);
			if (object.getId() == R.string.profile_info) {
				onBindAvatarView(holder, position);
			} else {
				onBindCameraView(holder, position);
			}
		}

		/**
		 * Rows carrying a camera open the player; all other rows are dispatched by their id, the
		 * string resource they were added with.
		 */
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			CameraEntity cameraInfo = getCameraInfo(position);
			if (cameraInfo != null) {
				Activity activity = getActivity();
				ActivityUtils.startPlayActivity(activity, cameraInfo);
			} else {
				onListItemClick((int) id);
			}
		}

		/**
		 * Returning true marks the long press as consumed, so Android does not also deliver a
		 * normal click for the same press. Rows without a camera do nothing.
		 */
		@Override
		public boolean onItemLongClick(AdapterView<?> adapterView, final View view, int position, long id) {
			CameraEntity cameraInfo = getCameraInfo(position);
			if (cameraInfo != null) {
				onListItemLongClick(cameraInfo);
			}

			return true;
		}

		/**
		 * Sections are added in a fixed order after a full clear, so repeated calls rebuild the
		 * list rather than append to it.
		 */
		@Override
		public void reloadData() {
			clearDataSet();

			reloadSectionAccount();
			reloadSectionRecent();
			reloadSectionPerson();
			reloadSectionVersion();
			addSectionPadding();

			notifyDataSetChanged();
		}

		private void reloadSectionPerson() {
			addSectionDivider();

			addItem(R.string.person_cameras, null, R.drawable.ic_m_person, R.drawable.ic_arrow_right);
		}

		/**
		 * Reads mRecentCameras, which reloadListData fills, and skips group cameras. Each shown
		 * camera is marked CAMERA_TYPE_PUBLIC on the shared entity, an empty description becomes
		 * three spaces, and a pinned camera (isLike) gets the liked background color.
		 */
		private void reloadSectionRecent() {
			if (mRecentCameras.isEmpty() == false) {
				addSectionDivider();

				addItem(R.string.home_recent_title, null, R.drawable.ic_m_star, R.drawable.ic_arrow_right);

				int resLayout = R.layout.list_layout_camera_simple;
				for (CameraEntity cameraInfo : mRecentCameras) {
					boolean isGroup = isGroup(cameraInfo);
					if (isGroup == false) {
						cameraInfo.type = CameraEntity.CAMERA_TYPE_PUBLIC;
						int iconRight = R.drawable.icon_webcam;
						String cameraDesc = cameraInfo.description;
						if (TextUtils.isEmpty(cameraDesc)) {
							cameraDesc = "   ";
						}

						int colorNormal = R.color.color_clear;
						if (cameraInfo.isLike) {
							colorNormal = R.color.color_liked_background;
						}
						ListItemData item = addItem(0, cameraDesc, iconRight, R.drawable.ic_arrow_right, resLayout);
						item.setTitle(cameraInfo.name);
						item.setObject(cameraInfo);
						item.setBackgroundColor(getColor(colorNormal));
					}
				}
			}
		}

		private void reloadSectionVersion() {
			addSectionDivider();

			addItem(R.string.action_about, null, R.drawable.ic_m_info, R.drawable.ic_arrow_right);
			addItem(R.string.action_settings, null, R.drawable.ic_m_settings, R.drawable.ic_arrow_right);
		}
    }

    private ListViewAdapter mListAdapter;
    private VersionManager  mVersionManager;

    /**
     * Both lists are copy-on-write, so clearing and refilling them in reloadListData never
     * disturbs a loop already iterating over them. An iteration sees the contents as they were
     * when it began.
     */
    private List<CameraEntity> mPersonCameras;
    private List<CameraEntity> mRecentCameras;

    public MainMoreFragment() {
    	mPersonCameras = new CopyOnWriteArrayList<CameraEntity>();
    	mRecentCameras = new CopyOnWriteArrayList<CameraEntity>();
    }

    public static boolean isGroup(CameraEntity cameraInfo) {
    	return cameraInfo != null && cameraInfo.uid != null && cameraInfo.uid.startsWith("g_");
    }

	/**
	 * Rebuilds once immediately and again when the latest-version request completes. When called
	 * from onCreateView the adapter does not exist yet, so the null check in reloadData skips the
	 * immediate rebuild.
	 */
	private void checkLastVersion() {
		VisionManager.LoaderCallback callback = new VisionManager.LoaderCallback() {

			@Override
			public void onLoadFinished(int loaderId, int loadCode,
					JSONObject jsonData) {
				reloadData();
			}
		};
		BaseActivity activity = getBaseActivity();
		mVersionManager.getLatestVersion(activity, callback);
		reloadData();
	}

	/**
	 * Copies at most the first three private cameras: with five cameras it returns the first
	 * three, and with none it returns an empty list.
	 */
	private List<CameraEntity> getPersonCameras() {
		Activity activity = getActivity();
		PrivateManager privateManager = PrivateManager.shareInstance(activity);
		List<CameraEntity> privateCameras = privateManager.getCameras();
		List<CameraEntity> personCameras = new ArrayList<CameraEntity>();
		for (CameraEntity cameraInfo : privateCameras) {
			personCameras.add(cameraInfo);
			if (personCameras.size() >= 3) {
				break;
			}
		}

		return personCameras;
	}

	private PrivateManager getPrivateManager() {
		Activity activity = getActivity();
		return PrivateManager.shareInstance(activity);
	}

	private RecentManager getRecentManager() {
		Activity activity = getActivity();
		return RecentManager.shareInstance(activity);
	}

	/**
	 * Runs only for a logged-in user and only when PrivateManager's reload flag is non-zero. The
	 * flag is reset to 0 before loadCameras starts, so later resumes do not repeat the request
	 * until the flag is set again.
	 */
	private void loadPrivateCameras() {
		Activity context = getActivity();
		if (UserManager.isLogin(context)) {
			VisionManager.LoaderCallback callback = new VisionManager.LoaderCallback() {

				@Override
				public void onLoadFinished(int loaderId, int loadCode,
						JSONObject jsonData) {
					reloadData();
				}
			};

			PrivateManager privateManager = getPrivateManager();
			if (privateManager.getReloadFlag() != 0) {
				privateManager.setReloadFlag(0);
				privateManager.loadCameras(callback);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View listLayout = inflater.inflate(R.layout.fragment_base_list, container, false);

		mVersionManager = VersionManager.shareInstance(getActivity());
		checkLastVersion();

		/* create adapter */
		mListAdapter = new ListViewAdapter(getActivity());

		/* register long click listener */
		ListView listView = mListAdapter.onCreateListView(listLayout);
		listView.setOnItemLongClickListener(mListAdapter);

		return listLayout;
	}

	/**
	 * Ids without a case, such as the home_recent_title header row, are ignored.
	 */
	private void onListItemClick(int menuId) {
		switch (menuId) {
		case R.string.user_login_title:
			ActivityUtils.startLoginActivity(getActivity());
			break;
		case R.string.profile_info:
			startProfileActivity();
			break;
		case R.string.person_cameras:
			startPrivateActivity();
			break;
		case R.string.action_favorites:
			startFavoritesActivity();
			break;
		case R.string.action_version_check:
			onVersionCheckClick();
			break;
		case R.string.action_about:
			startAboutActivity();
			break;
		case R.string.action_settings:
			showSettingsActivity();
			break;
		}
	}

	/**
	 * The sheet lists the pin or unpin label first and the remove label second. The switch expects
	 * tag 0 for the first and 1 for the second, so the two must stay in the same order.
	 */
	private void onListItemLongClick(final CameraEntity cameraInfo) {
		if (cameraInfo != null) {
			ActionSheet.ActionSheetListener listener = new ActionSheet.ActionSheetListener() {

				@Override
				public void onButtonClick(ActionSheet sheet, int tag) {
					switch (tag) {
					case 0:
						onRecentLike(cameraInfo);
						break;
					case 1:
						onRecentRemove(cameraInfo);
						break;
					default:
						break;
					}
				}
			};

			List<String> listItems = new ArrayList<String>();
			if (cameraInfo.isLike) {
				listItems.add(getString(R.string.action_unpinned));
			} else {
				listItems.add(getString(R.string.action_pin));
			}
			listItems.add(getString(R.string.action_remove));
			String[] items = listItems.toArray(new String[0]);
			getBaseActivity().showSelectSheet(R.string.member_manager, items, listener);
		}
	}

	/**
	 * Flips the pin state in RecentManager, then rereads the recent list before rebuilding, so the
	 * rows are built from what RecentManager now returns.
	 */
	private void onRecentLike(CameraEntity cameraInfo) {
		String cameraId = cameraInfo.uid;
		boolean isLike  = !cameraInfo.isLike;
		getRecentManager().setTop(cameraId, isLike);

		reloadListData();
		reloadData();
	}

	/**
	 * Follows the same order as pinning: remove in RecentManager, reread, then rebuild.
	 */
	private void onRecentRemove(CameraEntity cameraInfo) {
		String cameraId = cameraInfo.uid;
		getRecentManager().removeCamera(cameraId);

		reloadListData();
		reloadData();
	}

	/**
	 * The recent list is reread synchronously here before the immediate rebuild;
	 * loadPrivateCameras may trigger another rebuild later from its callback.
	 */
	@Override
	public void onResume() {
		super.onResume();

		loadPrivateCameras();
		reloadListData();
		reloadData();
	}

	/**
	 * When a newer version is already known, the upgrade dialog is shown directly; any other state
	 * starts a fresh check.
	 */
	private void onVersionCheckClick() {
		BaseActivity activity = getBaseActivity();
		int state = mVersionManager.getVersionCheckState(); 
		if (state == R.string.version_has_new) {
			mVersionManager.showUpgradeConfirmDialog(activity);
		} else {
			checkLastVersion();
		}
	}

	/**
	 * Skipped while detached, or before onCreateView has created the adapter.
	 */
	public void reloadData() {
		if (isFragmentDetached() == false && mListAdapter != null) {
			mListAdapter.reloadData();
		}
	}

	/**
	 * Asks RecentManager for 3 cameras and takes up to three private cameras into the fragment's
	 * lists; the adapter reads mRecentCameras on its next reloadData.
	 */
	private void reloadListData() {
		mRecentCameras.clear();
		mRecentCameras.addAll(getRecentManager().loadCameras(3));
		mPersonCameras.clear();
		mPersonCameras.addAll(getPersonCameras());
	}

	private void showSettingsActivity() {
		startActivity(SystemSettingsActivity.class);
	}

    private void startAboutActivity() {
        startActivity(AboutActivity.class);
    }

	/**
	 * Opens CommonActivity with type "favorites".
	 */
	private void startFavoritesActivity() {
		Intent intent = new Intent(getActivity(), CommonActivity.class);
		intent.putExtra("type", "favorites");
		startActivity(intent);
	}

	private void startPrivateActivity() {
		startActivity(PrivateActivity.class);
	}

	private void startProfileActivity() {
		startActivity(UserProfileActivity.class);
	}
}
