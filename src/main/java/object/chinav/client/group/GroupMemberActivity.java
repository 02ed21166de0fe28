/*
 * Shows one group member's profile and lets a manager rename, remove or approve them. onCreate
 * reads the member, the group id and two role flags from the launching intent. isGroupManager
 * gates every editing row, button and request. Row clicks come back as string resource ids and are
 * dispatched by onListItemClick. On success, remove and approve update the GroupEntity held by
 * GroupManager and finish; rename updates mMemberInfo and rebuilds the rows in place.
 */
package object.chinav.client.group;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import object.chinav.client.R;
import object.chinav.client.common.GroupManager;
import object.chinav.client.common.MemberManager;
import object.chinav.client.common.VisionManager;
import object.chinav.client.common.model.GroupEntity;
import object.chinav.client.common.model.MemberEntity;
import object.chinav.client.widget.BaseActivity;
import object.chinav.client.widget.BaseDialogListener;
import object.chinav.client.widget.BaseListAdapter;

import org.json.JSONObject;

public class GroupMemberActivity extends BaseActivity {

	private int mGroupId;
	private boolean mIsEditMode;
	private boolean mIsGroupOwner;
	private MemberEntity mMemberInfo;

	private ListViewAdapter mListAdapter;

	/**
	 * True only when opened in edit mode and not flagged as owner. For example, is_edit_mode=true
	 * with is_group_owner=true gives false, which hides all edit actions.
	 */
	private boolean isGroupManager() {
		return mIsEditMode && !mIsGroupOwner;
	}
	
	public int getGroupId() {
		return mGroupId;
	}

	private GroupManager getGroupManager() {
		return GroupManager.shareInstance(getActivity());
	}
	
	private MemberManager getMemberManager() {
		return MemberManager.shareInstance(this);
	}
	
	private void onApproveClick() {
		if (mMemberInfo != null) {
			final int memberId = mMemberInfo.id;
			onMemberApprove(memberId);
		}
	}

	private void onCloseClick() {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_base_list_without_actionbar);

		Intent intent = getIntent();
		mGroupId = intent.getIntExtra("group_id", 0);
		// When the "member" extra is missing, this is null and reloadSectionProfile adds no
		// profile rows. With no rows there is nothing to click, and approve and remove also check
		// for null.
		mMemberInfo = (MemberEntity) intent.getSerializableExtra("member");
		mIsGroupOwner = intent.getBooleanExtra("is_group_owner", false);
		mIsEditMode = intent.getBooleanExtra("is_edit_mode", false);

		mListAdapter = new ListViewAdapter(this);
		ListView listView = findListView(R.id.listView);
		listView.setOnItemClickListener(mListAdapter);
		listView.setAdapter(mListAdapter);
		mListAdapter.reloadData();
	}
	
	private void onEditMemberName() {
		if (isGroupManager()) {
			// The remark row exists only when mMemberInfo is non-null, so this dereference follows
			// a click on that row.
			final String oldValue = mMemberInfo.name;
			showEditDialog(R.string.member_remark, oldValue, new BaseDialogListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String name = getValue();
					// An empty name or an unchanged name sends no request.
					if (!TextUtils.isEmpty(name) && !name.equals(oldValue)) {
						onMemberUpdate(name);
					}
				}
			});			
		}
	}

	private void onListItemClick(int itemId) {
		switch (itemId) {
		case R.string.action_close:
			onCloseClick();
			break;
		case R.string.member_approve:
			onApproveClick();
			break;
		case R.string.member_remark:
			onEditMemberName();
			break;
		case R.string.member_remove:
			onRemoveClick();
			break;
		}
	}
	
	private void onMemberApprove(final int memberId) {
		// Approval reuses the member-add request, passing null name and mobile and the existing
		// member id.
		if (isGroupManager()) {
			VisionManager.LoaderCallback callback = new VisionManager.LoaderCallback() {
				
				@Override
				public void onLoadFinished(int loaderId, int errorCode, JSONObject respone) {
					hideProgress();
					if (showIfError(respone))
						return;
					
					// GroupManager's copy of the group is updated before finishing, so later
					// readers of that entity see the approved member.
					onMemberApproveSuccessfully(memberId);
					finish();
				}
			};
			
			showProgress();
			getMemberManager().doMemberAdd(mGroupId, null, null, memberId, callback);
		}
	}
	
	private void onMemberApproveSuccessfully(int memberId) {
		GroupEntity groupInfo = getGroupManager().getGroup(mGroupId);
		if (groupInfo != null) {
			groupInfo.approveMember(memberId);
		}
	}
	
	/**
	 * Reached only from the confirmation dialog. The member id is captured when the dialog is
	 * shown.
	 */
	private void onMemberRemove(final int memberId) {
		if (isGroupManager()) {
			VisionManager.LoaderCallback callback = new VisionManager.LoaderCallback() {
				
				@Override
				public void onLoadFinished(int loaderId, int errorCode, JSONObject respone) {
					hideProgress();
					if (showIfError(respone))
						return;
					
					onMemberRemoveSuccessfully(memberId);
					finish();
				}
			};
			
			showProgress();
			getMemberManager().doMemberRemove(memberId, callback);
		}
	}
	
	private void onMemberRemoveSuccessfully(int memberId) {
		GroupEntity groupInfo = getGroupManager().getGroup(mGroupId);
		if (groupInfo != null) {
			groupInfo.removeMember(memberId);
		}
	}

	private void onMemberUpdate(final String newValue) {
		if (isGroupManager()) {
			// Progress is shown before the request is sent and hidden first thing in the callback,
			// on success or error.
			showProgress();
			VisionManager.LoaderCallback callback = new VisionManager.LoaderCallback() {
				
				@Override
				public void onLoadFinished(int loaderId, int errorCode, JSONObject respone) {
					hideProgress();
					if (showIfError(respone))
						return;
					
					// The local name changes only after the server accepts it. reloadData then
					// redraws the header title and the remark row with the new value.
					mMemberInfo.name = newValue;
					reloadData();
				}
			};
			
			int memberId = mMemberInfo.id;
			getMemberManager().doMemberEdit(memberId, newValue, callback);
		}
	}
	
	private void onRemoveClick() {
		// Removal needs a manager and a member. The request is sent only if the confirmation
		// dialog is accepted.
		if (isGroupManager() && mMemberInfo != null) {
			final int memberId = mMemberInfo.id;
			BaseDialogListener listener = new BaseDialogListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					onMemberRemove(memberId);
				}
			};
			
			showConfirmDialog(R.string.member_remove_confirm, 0, listener);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}
	
	protected void reloadData() {
		mListAdapter.reloadData();
	}

	private class ListViewAdapter extends BaseListAdapter implements AdapterView.OnItemClickListener {

		public ListViewAdapter(Context context) {
			super(context);
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			onListItemClick((int) id);
		}

		@Override
		public void reloadData() {
			clearDataSet();
			reloadSectionProfile();
			addSectionPadding();
			notifyDataSetChanged();
		}
		
		private void reloadSectionProfile() {
			if (mMemberInfo != null) {
				// The header row uses the member name as its title and hides its divider. The
				// remark row shows an arrow only for managers, as a hint that it can be edited.
				ListItemData item = addItem(R.string.group_descrition,
						mMemberInfo.getSubtitle(), R.drawable.ic_people_outline, 0,
						R.layout.list_layout_header, HIDE_DIVIDER);
				item.setTitle(mMemberInfo.name);

				addItem(R.string.member_remark, mMemberInfo.name,
						0, isGroupManager() ? R.drawable.ic_arrow_right : 0).setDivider(16);				
				addItem(R.string.member_email, mMemberInfo.getEmail()).setDivider(16);
				addItem(R.string.member_mobile, mMemberInfo.getMobile()).setDivider(16);
				
				addSectionPadding();
				
				// Managers always get the remove button. The approve button is added only for
				// members whose role is ROLE_JOIN.
				if (isGroupManager()) {
					addButton(R.string.member_remove);
					// role 2: member waiting for approval
					if (mMemberInfo.role == GroupManager.ROLE_JOIN) {
						addButton(R.string.member_approve, R.layout.list_item_button_light);
					}
				}
			}
		}
	}
}
