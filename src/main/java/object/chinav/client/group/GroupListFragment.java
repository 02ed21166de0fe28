/*
 * Shows the logged-in user's groups as one sectioned list: pending invites, groups the user owns,
 * and groups the user belongs to. While a fetch runs the list shows a loading row, and when all
 * three are empty it shows a placeholder. A load starts from onCreateView, from a swipe refresh,
 * or from onResume when GroupManager's reload flag is set; its callback clears mIsLoading and
 * rebuilds the rows through ListViewAdapter.reloadData from GroupManager's cached lists. Each
 * section records the list positions of its rows so a click can tell them apart. Owned and joined
 * groups open GroupActivity, while an invite opens an action sheet whose accept or refuse sends a
 * join or exit request and then reloads.
 */
package object.chinav.client.group;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import object.chinav.client.R;
import object.chinav.client.common.BaseAsyncTask;
import object.chinav.client.common.GroupManager;
import object.chinav.client.common.UserManager;
import object.chinav.client.common.VisionManager;
import object.chinav.client.common.model.GroupEntity;
import object.chinav.client.widget.ActionSheet;
import object.chinav.client.widget.BaseFragment;
import object.chinav.client.widget.BaseListAdapter;

import org.json.JSONObject;

public class GroupListFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {
	private static final String TAG = "GroupIndexFragment";
	public static final int ACTION_LIST = 0;
	public static final int ACTION_ADD = 1;
	public static final int ACTION_JOIN = 2;
	
	/**
	 * Handled in handleMessage, where it rebuilds the rows and hides the progress indicator.
	 */
	private static final int MSG_RELOAD_DATA = 11101;
	
	private ListViewAdapter mListAdapter;
	private GroupManager mGroupManager;
	/**
	 * The pending join or exit request; only one is kept, and starting a new one cancels the old.
	 * It is cleared in its callback and cancelled in onDestroy.
	 */
	private BaseAsyncTask mGroupLoader;
	
	/**
	 * Stays 0 when no user is logged in; every network action here checks for a value above 0
	 * first.
	 */
	private int mUserId = 0;
	/**
	 * Invite groups copied from GroupManager on each rebuild; the fragment owns the list, but the
	 * adapter fills and reads it.
	 */
	private List<GroupEntity> mInviteGroups = new CopyOnWriteArrayList<GroupEntity>();
	
	/**
	 * While true, the list shows only a loading row instead of any section.
	 */
	private boolean mIsLoading;
	
	@Override
	public boolean handleMessage(Message message) {
		switch (message.what) {
			case MSG_RELOAD_DATA:
				reloadData();
				hideProgress();
				break;
		}
		return super.handleMessage(message);
	}
	
	/**
	 * The flag is set before the request so any rebuild in between shows the loading row. The
	 * callback ends the swipe refresh and rebuilds whatever the outcome, since resultCode is not
	 * checked.
	 */
	private void loadGroups() {
		mIsLoading = true;
		mGroupManager.loadGroups(new VisionManager.LoaderCallback() {
			@Override
			public void onLoadFinished(int requestCode, int resultCode, JSONObject resultData) {
				mIsLoading = false;
				endRefreshing();
				reloadData();
			}
		});
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		int layoutId = R.layout.fragment_base_refresh_list;
		View rootView = inflater.inflate(layoutId, container, false);
		Activity activity = getActivity();
		
		activity.setTitle(R.string.group_my_business);
		mGroupManager = GroupManager.shareInstance(activity);
		// Set before the adapter is built so the first rebuild shows the loading row rather than
		// the empty placeholder.
		mIsLoading = true;
		
		UserManager accountManager = UserManager.shareInstance(activity);
		if (accountManager.isLogin()) {
			mUserId = accountManager.getLoginUserId();
		}
		
		mListAdapter = new ListViewAdapter(activity);
		mListAdapter.onCreateListView(rootView);
		
		initRefreshing(rootView);
		
		// Clearing the flag here keeps the following onResume from starting a second load beside
		// the one below.
		mGroupManager.setReloadFlag(0);
		
		if (mUserId > 0) {
			loadGroups();
		}
		
		return rootView;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		hideProgress();
		
		// Only the join or exit task has a handle here; a loadGroups request is not cancelled.
		if (mGroupLoader != null) {
			mGroupLoader.cancel(true);
			mGroupLoader = null;
		}
	}
	
	private void onInviteAccept(final int groupId) {
		if (mUserId > 0) {
			// Cancelling first keeps one request tracked, so a refuse tapped after an accept
			// replaces it.
			if (mGroupLoader != null) {
				mGroupLoader.cancel(true);
				mGroupLoader = null;
			}
			
			showProgress();
			
			VisionManager.LoaderCallback callback = new VisionManager.LoaderCallback() {
				@Override
				public void onLoadFinished(int requestCode, int resultCode, JSONObject result) {
					mGroupLoader = null;
					hideProgress();
					
					// The toast and group reload run only when showIfError returns false; the
					// progress indicator is hidden in either case.
					if (! showIfError(result)) {
						showToast(R.string.group_join_accepted);
						loadGroups();
					}
				}
			};
			
			GroupManager manager = GroupManager.shareInstance(getActivity());
			// The returned task is kept so onDestroy or the next accept or refuse can cancel it.
			mGroupLoader = manager.asyncJoin(groupId, callback);
		}
	}
	
	private void onInviteMenuShow(final int groupId) {
		String titleCancel = getString(R.string.action_cancel);
		String titleAccept = getString(R.string.group_invite_accept);
		String titleReject = getString(R.string.group_invite_refuse);
		
		ActionSheet.ActionSheetListener listener = new ActionSheet.ActionSheetListener() {
			@Override
			public void onButtonClick(ActionSheet actionSheet, int index) {
				// Indexes follow the order passed to setOtherButtonTitles: 0 is accept and 1 is
				// refuse; any other index does nothing.
				switch (index) {
					case 0:
						onInviteAccept(groupId);
						break;
					case 1: 
						onInviteRefuse(groupId);
						break;
				}
			}
		};
		
		ActionSheet.Builder builder = ActionSheet.createBuilder(getActivity(), getFragmentManager());
		
		builder.setCancelButtonTitle(titleCancel);
		builder.setOtherButtonTitles(titleAccept, titleReject);
		builder.setCancelableOnTouchOutside(true);
		builder.setListener(listener);
		builder.show();
	}
	
	private void onInviteRefuse(int groupId) {
		if (mUserId > 0) {
			if (mGroupLoader != null) {
				mGroupLoader.cancel(true);
				mGroupLoader = null;
			}
			
			showProgress();
			
			VisionManager.LoaderCallback callback = new VisionManager.LoaderCallback() {
				@Override
				public void onLoadFinished(int requestCode, int resultCode, JSONObject result) {
					mGroupLoader = null;
					hideProgress();
					
					if (! showIfError(result)) {
						showToast(R.string.group_join_refused);
						loadGroups();
					}
				}
			};
			
			GroupManager manager = GroupManager.shareInstance(getActivity());
			// Refusing an invite sends the same exit request used for leaving a group.
			mGroupLoader = manager.asyncExit(groupId, callback);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onRefresh() {
		// Without a user there is nothing to fetch, so the refresh spinner is stopped at once.
		if (mUserId > 0) {
			loadGroups();
		} else {
			endRefreshing();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Without a user no load runs to end the loading state, so it ends here.
		if (mUserId <= 0) {
			mIsLoading = false;
		}
		
		// A value above 0 asks for a fresh fetch when this screen returns; it is cleared before
		// loading so the request runs once.
		if (mGroupManager.getReloadFlag() > 0) {
			mGroupManager.setReloadFlag(0);
			if (mUserId > 0) {
				loadGroups();
			}
		}
		
		// Rebuilds from the cached lists every time, even when no fetch starts.
		reloadData();
	}
	
	private void reloadData() {
		// Skipped once detached and before onCreateView builds the adapter, since load callbacks
		// can arrive at either time.
		if (! isFragmentDetached() && mListAdapter != null) {
			mListAdapter.reloadData();
		}
	}
	
	private void startGroupActivity(int groupId) {
		// Ids of 0 or below are not opened.
		if (groupId > 0) {
			Intent intent = new Intent(getBaseActivity(), GroupActivity.class);
			intent.putExtra("group_id", groupId);
			startActivity(intent);
		}
	}
	
	////////////////////////////////////////////////////////////
	private class ListViewAdapter extends BaseListAdapter implements AdapterView.OnItemClickListener {
		/**
		 * Each section's start and end are the list positions of its first and last group row,
		 * inclusive, so a click position maps back to a section. Headers, dividers and padding
		 * fall outside every range.
		 */
		private int mCreatedEndIndex;

		private List<GroupEntity> mCreatedGroups = new CopyOnWriteArrayList<GroupEntity>();
		private int mCreatedStartIndex;
		private int mInviteEndIndex;
		private int mInviteStartIndex;
		private List<GroupEntity> mJoinedGroups = new CopyOnWriteArrayList<GroupEntity>();
		private int mJoinedEndIndex;
		private int mJoinedStartIndex;
		
		public ListViewAdapter(Context context) {
			super(context);
		}
		
		/**
		 * Reads the outer mInviteGroups together with this adapter's two lists, so it only gives a
		 * current answer after reloadSectionList has run.
		 */
		private boolean isListEmpty() {
			return mInviteGroups.isEmpty() && mCreatedGroups.isEmpty() && mJoinedGroups.isEmpty();
		}
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Empty sections keep the empty 0..-1 range set in reloadData, so no row falls in them.
			if (position >= mCreatedStartIndex && position <= mCreatedEndIndex) {
				// The row id is the group id stored by reloadGroupItem.
				startGroupActivity((int) id);
			} else if (position >= mJoinedStartIndex && position <= mJoinedEndIndex) {
				startGroupActivity((int) id);
			} else if (position >= mInviteStartIndex && position <= mInviteEndIndex) {
				onInviteMenuShow((int)id);
			}
		}
		
		@Override
		public void reloadData() {
			// Everything is rebuilt from scratch; the created and joined lists must be cleared
			// because reloadSectionList only appends to them.
			clearDataSet();
			
			mCreatedStartIndex = 0;
			mCreatedEndIndex = -1;
			mJoinedStartIndex = 0;
			mJoinedEndIndex = -1;
			mInviteStartIndex = 0;
			mInviteEndIndex = -1;
			mCreatedGroups.clear();
			mJoinedGroups.clear();
			
			reloadSectionList();
			reloadSectionGroup();
			addSectionPadding();
			notifyDataSetChanged();
		}
		
		/**
		 * The subtitle fills the text slot and the group name is set as the title afterwards; the
		 * entity and its id are stored on the row for the click handler.
		 */
		private ListItemData reloadGroupItem(GroupEntity group) {
			int imageId = R.drawable.ic_m_group;
			int layoutId = R.layout.list_item_subtitle;
			
			String subtitle = group.getSubtitle();
			ListItemData item = addItem(0, subtitle, imageId, R.drawable.ic_arrow_right, layoutId);
			
			item.setObject(group).setTitle(group.name).setId(group.id);
			return item;
		}
		
		private void reloadSectionCreated() {
			if (! mCreatedGroups.isEmpty()) {
				int headerId = R.string.group_created;
				addSectionHeader(headerId);
				// Start and end are read from getCount after the header, so both point at the
				// first group row. Inside the loop, end is read just before each row is added, so
				// after the loop it holds the last row's position. Example: with 3 rows before the
				// first group and two groups, start is 3 and end goes 3, then 4.
				mCreatedStartIndex = getCount();
				mCreatedEndIndex = getCount();
				
				for (GroupEntity group : mCreatedGroups) {
					mCreatedEndIndex = getCount();
					reloadGroupItem(group);
				}
				
				// Only this section adds a trailing divider.
				addSectionDivider();
			}
		}
		
		private void reloadSectionGroup() {
			// The loading row wins even when cached groups exist, so a refresh hides the sections
			// until its callback clears mIsLoading.
			if (mIsLoading) {
				addLoadingItem(0);
			} else if (isListEmpty()) {
				reloadSectionEmpty();
			} else {
				reloadSectionInvite();
				reloadSectionCreated();
				reloadSectionJoined();
			}
		}
		
		private void reloadSectionEmpty() {
			int image = R.drawable.ic_people_outline;
			int layout = R.layout.list_layout_header_light;
			String footer = GroupListFragment.this.getString(R.string.group_list_footer);
			
			addItem(R.string.group_empty, footer, image, 0, layout);
		}
		
		private void reloadSectionInvite() {
			if (! mInviteGroups.isEmpty()) {
				// Padding goes above the invite header, which is the first section whenever
				// invites are shown.
				addSectionPadding();
				
				int headerId = R.string.group_invites;
				addSectionHeader(headerId);
				mInviteStartIndex = getCount();
				mInviteEndIndex = getCount();
				
				for (GroupEntity group : mInviteGroups) {
					mInviteEndIndex = getCount();
					ListItemData item = reloadGroupItem(group);
					// Invite rows are tinted and swap the right arrow for another icon, setting
					// them apart from groups the user is already in.
					item.setBackgroundColor(getColor(R.color.color_liked_background));
					item.setArrow(R.drawable.ic_m_about);
				}
			}
		}
		
		private void reloadSectionJoined() {
			if (! mJoinedGroups.isEmpty()) {
				int headerId = R.string.group_joined;
				addSectionHeader(headerId);
				mJoinedStartIndex = getCount();
				mJoinedEndIndex = getCount();
				
				for (GroupEntity group : mJoinedGroups) {
					mJoinedEndIndex = getCount();
					reloadGroupItem(group);
				}
			}
		}
		
		private void reloadSectionList() {
			mInviteGroups.clear();
			mInviteGroups.addAll(mGroupManager.getInviteGroups());
			
			for (GroupEntity group : mGroupManager.getGroups()) {
				// Groups whose privacy differs from GROUP_PRIVACY_PUBLIC are left out of both
				// sections.
				if (group.privacy != GroupManager.GROUP_PRIVACY_PUBLIC) {
					continue;
				}
				
				// A group is listed as created when its owner is the current user and as joined
				// otherwise; with no login, mUserId is 0.
				if (group.owner_id == mUserId) {
					mCreatedGroups.add(group);
				} else {
					mJoinedGroups.add(group);
				}
			}
		}
		
	}

}
