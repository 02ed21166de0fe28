/*
 * Lists the groups a camera is shared with, and lets the user share it with more groups or stop
 * sharing. loadGroups fetches the camera's groups asynchronously, replaces mGroups and rebuilds
 * the list. The adapter records in mStartIndex where the group rows begin, so a click position
 * maps back to an index in mGroups. Sharing opens a dialog of the user's groups not yet in
 * mGroups, split by privacy, and adds the camera to the chosen one before reloading. Removal goes
 * through a context menu and drops the group from mGroups locally on success. mGroupLoader holds
 * the one pending list or remove request.
 */
package object.chinav.client.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.CopyOnWriteArrayList;

import object.chinav.client.R;
import object.chinav.client.common.BaseAsyncTask;
import object.chinav.client.common.GroupManager;
import object.chinav.client.common.UserManager;
import object.chinav.client.common.VisionManager;
import object.chinav.client.common.model.GroupEntity;
import object.chinav.client.group.GroupActivity;
import object.chinav.client.widget.BaseActivity;
import object.chinav.client.widget.BaseDialogListener;
import object.chinav.client.widget.BaseListAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

public class SettingShareActivity extends BaseActivity {

	public class ShareListAdapter extends BaseListAdapter {

		public ShareListAdapter(Context context) {
			super(context);
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The two share rows are matched by id before the position check, because they are
			// added after the group rows and would otherwise be taken as groups.
			if (id == R.string.group_share_to_public) {
				startGroupAddActivity(true);
			} else if (id == R.string.group_share_to_private) {
				startGroupAddActivity(false);
			} else if (position >= mStartIndex) {
				showContextMenu(position - mStartIndex);
			}
		}

		@Override
		public void reloadData() {
			clearDataSet();
			reloadSectionGroups();
			addSectionPadding();
			notifyDataSetChanged();
		}

		private void reloadSectionAdd() {
			int layout = R.layout.list_item_link;
			int arrow = R.drawable.ic_arrow_right;
			addItem(R.string.group_share_to_public, null, 0, arrow, layout, 16);
			addItem(R.string.group_share_to_private, null, 0, arrow, layout, 16);
		}

		private void reloadSectionGroups() {
			// Reset so an empty or loading list maps clicks from position 0; showContextMenu's
			// range check then rejects them against the empty mGroups.
			mStartIndex = 0;
			addSectionHeader(R.string.group_shared);
			if (!mGroups.isEmpty()) {
				// The count after the header is the first group row's position; with one header
				// row, mStartIndex is 1 and group k sits at position 1 + k. This mapping holds
				// only if each group below adds exactly one row.
				mStartIndex = getCount();
				int icon = R.drawable.ic_m_group;
				int layout = R.layout.list_item_subtitle;
				int arrow = R.drawable.ic_arrow_right;
				for (GroupEntity group : mGroups) {
					int id = group.id;
					String title = group.name;
					String subtitle = group.description;
					ListItemData data = mListAdapter.addItem(0, subtitle, icon, arrow);
					data.setLayout(layout).setTitle(title).setId(id);
					data.setObject(group).setDivider(16);
				}
				reloadSectionAdd();
				addSectionFooter(R.string.group_share_footer);
			} else if (mIsLoading) {
				addLoadingItem(0);
			} else {
				addItem(R.string.title_list_empty, null);
				reloadSectionAdd();
				addSectionFooter(R.string.group_share_empty);
			}
		}
	}

	/**
	 * Copy-on-write lists let iterations work on a snapshot while the lists are cleared and
	 * refilled.
	 */
	private List<GroupEntity> mGroups = new CopyOnWriteArrayList<GroupEntity>();
	private BaseAsyncTask mGroupLoader;
	private boolean mIsLoading;
	private ShareListAdapter mListAdapter;
	private int mStartIndex = 0;
	// for dialog
	private GroupEntity mSelectedGroup;
	/**
	 * Points at either mPublicGroups or mPrivateGroups, depending on which share row was tapped.
	 */
	private List<GroupEntity> mSelectedGroups;
	private List<GroupEntity> mPublicGroups = new CopyOnWriteArrayList<GroupEntity>();
	private List<GroupEntity> mPrivateGroups = new CopyOnWriteArrayList<GroupEntity>();

	private String mCameraId;
	private int mCameraType;

	private boolean inSharedGroups(int id) {
		for (GroupEntity entity : mGroups) {
			if (id == entity.id) {
				return true;
			}
		}
		return false;
	}

	private boolean isAdmin() {
		UserManager manager = UserManager.shareInstance(getActivity());
		return manager.isAdmin();
	}

	private void loadGroups() {
		// Any pending list or remove request is cancelled first, since both share mGroupLoader.
		if (mGroupLoader != null) {
			mGroupLoader.cancel(true);
			mGroupLoader = null;
		}
		if (mCameraId != null) {
			mIsLoading = true;
			VisionManager.LoaderCallback callback = new VisionManager.LoaderCallback() {
				@Override
				public void onLoadFinished(int id, int error, JSONObject reply) {
					// Loader state is cleared before the error check, so a failed reply still ends
					// the loading state and the refresh indicator.
					mGroupLoader = null;
					mIsLoading = false;

					endRefreshing();

					if (showIfError(reply)) {
						return;
					}

					JSONArray json = reply.optJSONArray("data");
					List<GroupEntity> groups = GroupEntity.parseGroupList(json);

					// The list is replaced wholesale with the server's reply rather than merged.
					mGroups.clear();
					mGroups.addAll(groups);
					mListAdapter.reloadData();
				}
			};
			// load group
			GroupManager manager = GroupManager.shareInstance(getActivity());
			mGroupLoader = manager.asyncListByCamera(mCameraId, callback);
			// Rebuilds straight away so the loading row appears while the request runs, if no
			// groups are cached.
			mListAdapter.reloadData();
		}
	}

	/**
	 * Filters against the current mGroups, so the result is only as fresh as the last loadGroups
	 * reply.
	 */
	private void loadNotSharedGroups() {
		GroupManager manager = GroupManager.shareInstance(this);
		mPublicGroups.clear();
		mPrivateGroups.clear();

		List<GroupEntity> groups = manager.getGroups();
		for (GroupEntity entity : groups) {
			if (!inSharedGroups(entity.id)) {
				// Every privacy value other than public counts as private.
				if (entity.privacy == GroupManager.GROUP_PRIVACY_PUBLIC) {// public group
					mPublicGroups.add(entity);
				} else {
					mPrivateGroups.add(entity);
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_base_refresh_list);

		mListAdapter = new ShareListAdapter(this);
		mListAdapter.onCreateListView(this);
		initRefreshing();

		onInitParameters();

		loadGroups();
	}

	private void onGroupRemove(int groupId) {
		ListIterator<GroupEntity> iterator = mGroups.listIterator();
		while (iterator.hasNext()) {
			GroupEntity entity = iterator.next();
			if (groupId == entity.id) {
				// The list's own remove is used because copy-on-write iterators do not support
				// remove; the break stops after the first matching id.
				mGroups.remove(entity);
				break;
			}
		}
	}

	private void onInitParameters() {
		Intent intent = getIntent();
		mCameraType = intent.getIntExtra("camera_type", 0);
		mCameraId = intent.getStringExtra("camera_uid");
	}

	@Override
	public void onRefresh() {
		super.onRefresh();
		loadGroups();
	}

	private void onRemoveClick(final int groupId) {
		// A pending list load is cancelled, and this removal request then takes over mGroupLoader.
		if (mGroupLoader != null) {
			mGroupLoader.cancel(true);
			mGroupLoader = null;
		}
		if (mCameraId != null) {
			showProgress();
			VisionManager.LoaderCallback callback = new VisionManager.LoaderCallback() {
				@Override
				public void onLoadFinished(int id, int error, JSONObject reply) {
					mGroupLoader = null;

					hideProgress();
					if (showIfError(reply)) {
						return;
					}
					// On success the group is dropped locally instead of reloading from the
					// server.
					onGroupRemove(groupId);
					mListAdapter.reloadData();
				}
			};
			GroupManager manager = GroupManager.shareInstance(getActivity());
			mGroupLoader = manager.doGroupDeviceRemove(groupId, mCameraId, callback);
		}
	}

	private void onShareClick(GroupEntity group) {
		// The group is null when the positive button is pressed without picking a group, and then
		// nothing is sent.
		if (group != null) {
			final int groupId = group.id;
			showProgress();
			VisionManager.LoaderCallback callback = new VisionManager.LoaderCallback() {
				@Override
				public void onLoadFinished(int id, int error, JSONObject reply) {
					hideProgress();

					if (showIfError(reply)) {
						return;
					}
					// After adding, the whole list is reloaded from the server, unlike removal.
					loadGroups();
				}
			};
			GroupManager manager = GroupManager.shareInstance(getActivity());
			// This request is not stored in mGroupLoader, so loadGroups and onRemoveClick do not
			// cancel it.
			manager.doGroupDeviceAdd(groupId, mCameraId, callback);
		}
	}

	private void showContextMenu(int position) {
		// Rows after the group rows, such as the empty-list row, map outside mGroups and are
		// ignored.
		if (position < 0 || position >= mGroups.size()) {
			return;
		}
		final GroupEntity group = mGroups.get(position);
		final int groupId = group.id;
		BaseDialogListener listener = new BaseDialogListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					// The cases follow the order of the items array below: entry 0 is the
					// stop-sharing text and entry 1 the detail text.
					case 0:// remove
						onRemoveClick(groupId);
						break;
					case 1:// group detail
						startGroupActivity(group);
						break;
					default:
						break;
				}
			}
		};
		String[] items = new String[] {
				getString(R.string.group_share_cancel),
				getString(R.string.group_detail)
		};
		showSelectDialog(R.string.group_device_manager, items, listener);
	}

	private void showSelectDialog(boolean publicGroup) {
		loadNotSharedGroups();
		mSelectedGroups = mPublicGroups;
		int title = R.string.group_share_to_public;
		if (!publicGroup) {
			mSelectedGroups = mPrivateGroups;
			title = R.string.group_share_to_private;
		}
		if (mSelectedGroups != null && !mSelectedGroups.isEmpty()) {
			BaseDialogListener listener = new BaseDialogListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Non-negative values are list taps; negative values are DialogInterface
					// button constants, and only the positive one shares.
					if (which >= 0) {
						mSelectedGroup = mSelectedGroups.get(which);
					} else if (which == DialogInterface.BUTTON_POSITIVE) {
						onShareClick(mSelectedGroup);
						mSelectedGroup = null;
					}
				}
			};
			int count = mSelectedGroups.size();
			String[] names = new String[count];
			for (int i = 0; i < count; i++) {
				names[i] = mSelectedGroups.get(i).name;
			}
			// Cleared so that a choice from an earlier dialog is not shared by mistake.
			mSelectedGroup = null;
			showSelectDialog(title, names, -1, listener);
		} else {
			showToast(R.string.group_share_no_groups);
		}
	}

	private void startGroupActivity(GroupEntity group) {
		if (group != null) {
			Intent intent = new Intent(getActivity(), GroupActivity.class);
			// The id goes in as an extra and the whole entity as a serialized bundle entry.
			intent.putExtra("group_id", group.id);
			Bundle bundle = new Bundle();
			bundle.putSerializable("group", group);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}

	private void startGroupAddActivity(boolean publicGroup) {
		// Only opens the group selection dialog; no activity is started.
		showSelectDialog(publicGroup);
	}
}
