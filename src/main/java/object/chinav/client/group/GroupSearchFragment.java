/*
 * Lets a logged-in user find a group by its numeric invite code, open a found group, or create a
 * new one. A search goes from the button through onSearchClick, which parses the code, to
 * loadGroupInfo, which fills mGroups from the server. Each change to mGroups or mIsLoading is
 * followed by reloadData, so the inner adapter redraws the list from those two fields. Creating a
 * group goes from a list row through a name dialog to onAddGroup. mGroupLoader holds the single
 * request in flight, and every new request or onDestroy cancels the old one first.
 */
package object.chinav.client.group;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import object.chinav.client.R;
import object.chinav.client.common.BaseAsyncTask;
import object.chinav.client.common.GroupManager;
import object.chinav.client.common.UserManager;
import object.chinav.client.common.VisionManager;
import object.chinav.client.common.model.GroupEntity;
import object.chinav.client.widget.BaseDialogListener;
import object.chinav.client.widget.BaseFragment;
import object.chinav.client.widget.BaseListAdapter;

import org.json.JSONObject;
import org.garritia.utils.NumberUtils;

public class GroupSearchFragment extends BaseFragment implements View.OnClickListener {
	
	public static final String TAG = "GroupSearchFragment";
	
	private EditText mEditName;
	/**
	 * Holds the result of the last search, at most one group; it is cleared when a search starts
	 * and replaced by the parsed group on success.
	 */
	private List<GroupEntity> mGroups = new CopyOnWriteArrayList<>();
	private ListViewAdapter mListAdapter;
	/**
	 * Passed back to showEditDialog, so a reopened create dialog receives the last name typed;
	 * onAddGroup reads it as the name to create.
	 */
	private String mNewGroupName;
	/**
	 * Stays 0 unless onCreateView finds a login; onAddClick treats 0 or less as not logged in.
	 */
	private int mUserId = 0;
	
	private String mInviteCode;
	/**
	 * True only while a search is pending; reloadGroupData shows a loading row instead of results
	 * while it is set.
	 */
	private boolean mIsLoading;
	
	private BaseAsyncTask mGroupLoader;

	@Override
	public GroupListActivity getBaseActivity() {
		return (GroupListActivity)getActivity(); 
	}

	@Override
	public boolean handleMessage(Message msg) {
		return super.handleMessage(msg);
	}
	
	/**
	 * Cancels any pending request so only one callback can touch mGroups. The list is cleared and
	 * redrawn before the call, so the loading row appears at once. The callback resets the flags
	 * and redraws on every path, so an error or a response without a data object leaves the empty
	 * header instead of the loading row.
	 */
	private void loadGroupInfo(int groupId) {
		if (mGroupLoader != null) {
			mGroupLoader.cancel(true);
			mGroupLoader = null;
		}
		
		mIsLoading = true;
		
		VisionManager.LoaderCallback callback = new VisionManager.LoaderCallback() {
				
			@Override
			public void onLoadFinished(int id, int code, JSONObject result) {
				mGroupLoader = null;
				mIsLoading = false;
				
				if (showIfError(result)) {
					reloadData();
					return;
				}
				
				JSONObject data = result.optJSONObject("data");
				if (data == null) {
					reloadData();
					return;
				}
				
				GroupEntity group = GroupEntity.parse(data);
				
				mGroups.clear();
				mGroups.add(group);
				
				reloadData();
			}

		};
		
		mGroups.clear();
		reloadData();
		
		GroupManager mgr = GroupManager.shareInstance(getActivity());
		mGroupLoader = mgr.asyncGetInfo(groupId, callback);
	}
	
	/**
	 * Refuses before any dialog when mUserId is 0 or less; the dialog's OK handler rejects an
	 * empty name and otherwise submits it.
	 */
	private void onAddClick() {
		if (mUserId <= 0) {
			showToast("您还没有登录");
			return;
		}
		
		BaseDialogListener listener = new BaseDialogListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				mNewGroupName = getValue();
				if (TextUtils.isEmpty(mNewGroupName)) {
					showToast("请输入一个群组名");
					return;
				}
				
				onAddGroup();
			}
		};
		
		int title = R.string.group_create;
		getBaseActivity().showEditDialog(title, mNewGroupName, listener);
	}
	
	private void onAddGroup() {
		if (mGroupLoader != null) {
			mGroupLoader.cancel(true);
			mGroupLoader = null;
		}
		
		showProgress();
		
		VisionManager.LoaderCallback callback = new VisionManager.LoaderCallback() {
			@Override
			public void onLoadFinished(int id, int code, JSONObject result) {
				mGroupLoader = null;
				hideProgress();
			
				if (showIfError(result)) {
					reloadData();
					return;
				}
				
				// On success the host activity is finished instead of the list being refreshed; on
				// error the list is only redrawn.
				getActivity().finish();
			}
		};
		
		GroupManager mgr = GroupManager.shareInstance(getActivity());
		mGroupLoader = mgr.asyncAdd(mNewGroupName, -1, callback);
	}
	
	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View sender) {
		switch (sender.getId()) {
		case R.id.buttonSearch:
			onSearchClick();
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.fragment_group_list, container, false);
		
		final GroupListActivity ctx = getBaseActivity();
		
		UserManager userManager = UserManager.shareInstance(ctx);
		if (userManager.isLogin()) {
			mUserId = userManager.getLoginUserId();
		}
		
		mListAdapter = new ListViewAdapter(ctx);
		
		ListView listView = findListView(layout, R.id.listView);
		listView.setOnItemClickListener(mListAdapter);
		listView.setAdapter(mListAdapter);
		
		mListAdapter.reloadData();
		
		mEditName = findEditText(layout, R.id.editName);
		
		setClickListener(layout, R.id.buttonSearch, this);
		
		return layout;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		hideProgress();
		
		if (mGroupLoader != null) {
			mGroupLoader.cancel(true);
			mGroupLoader = null;
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == (R.id.action_add)) {
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * The invite code is used directly as the group id, so "42" leads to loadGroupInfo(42). Empty
	 * text, and text that parses to 0 or less, get the same toast and send no request.
	 */
	private void onSearchClick() {
		mInviteCode = mEditName.getText().toString();
		if (TextUtils.isEmpty(mInviteCode)) {
			showToast("请输入一个有效的邀请码");
			
			return;
		}
		
		int gid = NumberUtils.parseInt(mInviteCode);
		if (gid <= 0) {
			showToast("请输入一个有效的邀请码");
			
			return;
		}
		
		loadGroupInfo(gid);
	}
	
	private void reloadData() {
		// A callback can arrive after the fragment is detached, so the redraw is skipped then;
		// mListAdapter is also null until onCreateView has run.
		if (isFragmentDetached()) {
			return;
		}
		
		if (mListAdapter != null) {
			mListAdapter.reloadData();
		}
	}
	
	/**
	 * Sends the group id as the group_id extra and the whole entity as the serializable group
	 * extra.
	 */
	private void startGroupActivity(GroupEntity group) {
		Intent intent = new Intent(getActivity(), GroupActivity.class);
		intent.putExtra("group_id", group.id);
		
		Bundle bundle = new Bundle();
		bundle.putSerializable("group", group);
		intent.putExtras(bundle);
		
		startActivity(intent);
	}
	
	private class ListViewAdapter extends BaseListAdapter implements AdapterView.OnItemClickListener {

		public ListViewAdapter(Context context) {
			super(context);
		}

		/**
		 * The id comes from the rows built in reloadGroupData and reloadGroupData2: the create row
		 * carries R.string.group_create, and group rows carry the group id. Any other row acts
		 * only if its attached object is a GroupEntity.
		 */
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
			switch ((int)id) {
			case R.string.group_create:
				onAddClick();
				break;
				
			default:
				ListItemData item = getItem(index);
				Object obj = item.getObject();
				if (obj instanceof GroupEntity) {
					startGroupActivity((GroupEntity)obj);
				}
				break;
			}
		}

		/* (non-Javadoc)
		 * @see object.chinav.client.widget.BaseListAdapter#reloadData()
		 */
		@Override
		public void reloadData() {
			clearDataSet();
			
			reloadGroupData();
			reloadGroupData2();
			
			notifyDataSetChanged();
		}

		public void reloadGroupData() {
			if (mIsLoading) {
				addLoadingItem(0);
				return;
			}
			
			int image = R.drawable.ic_people_outline;
			int layout = R.layout.list_item_subtitle;
			
			if (mGroups.isEmpty()) {
				addSectionHeader(R.string.group_empty);
			} else {
				for (GroupEntity group : mGroups) {
					int id = group.id;
					String text = group.name;
					String subtitle = group.getSubtitle();
					
					ListItemData item = addItem(0, subtitle, image, R.drawable.ic_arrow_right);
					item.setLayout(layout).setTitle(text).setId(id);
					item.setObject(group);
					item.setDivider(0);
				}
			}
		}
		
		/**
		 * Fixed rows after a padding gap, the create row and the invite-code row, both using the
		 * subtitle layout.
		 */
		public void reloadGroupData2() {
			int image = R.drawable.icon_activity;
			int layout = R.layout.list_item_subtitle;
			
			addSectionPadding();
			addItem(R.string.group_create, null, image, R.drawable.ic_arrow_right, layout, 16);
			addItem(R.string.group_invite_code_input, null, image, R.drawable.ic_arrow_right, layout, 0);
		}
	
	}

}
