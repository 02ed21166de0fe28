/*
 * Shows one member tag of a group, which is a named set of members, and lets the user rename it,
 * add or remove members, or delete it. onCreate builds a provisional MemberTag from the launching
 * intent's extras. loadMemberTag then fetches the full tag and replaces mMemberTag and mMembers
 * before the adapter redraws from them. Each change goes to MemberManager with a callback that
 * hides the progress indicator: member changes fetch the tag again, a rename updates the cached
 * group's copy, and deleting the tag removes it from the cached group and closes the screen. New
 * members are chosen in GroupMemberPickActivity and come back through onActivityResult.
 */
package object.chinav.client.group;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import object.chinav.client.R;
import object.chinav.client.common.GroupManager;
import object.chinav.client.common.MemberManager;
import object.chinav.client.common.VisionManager;
import object.chinav.client.common.model.GroupEntity;
import object.chinav.client.common.model.MemberEntity;
import object.chinav.client.common.model.MemberTag;
import object.chinav.client.widget.BaseActivity;
import object.chinav.client.widget.BaseDialogListener;
import object.chinav.client.widget.BaseListAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupTagActivity extends BaseActivity {
	/**
	 * Request code for the member picker; onActivityResult acts only on this code together with
	 * RESULT_OK.
	 */
	public static final int R_CODE_SELECT = 111;
	
	private static final String TAG = "GroupTagActivity";
	
	private int mGroupId;
	private ListViewAdapter mListAdapter;
	
	private MemberTag mMemberTag;
	/**
	 * Members as last returned by the server; the list rows and the ids sent to the picker both
	 * come from here.
	 */
	private List<MemberEntity> mMembers = new CopyOnWriteArrayList<>();
	
	public int getGroupId() {
		return mGroupId;
	}
	
	private GroupManager getGroupManager() {
		return GroupManager.shareInstance(getActivity());
	}
	
	/**
	 * Copies the member ids in list order, so members 3, 7 and 9 give {3, 7, 9}.
	 */
	private int[] getMemberIdArray() {
		final int count = mMembers.size();
		
		int[] result = new int[count];
		for (int i = 0; i < count; i++) {
			MemberEntity member = mMembers.get(i);
			result[i] = member.id;
		}
		
		return result;
	}
	
	/**
	 * Valid once mMemberTag is set, which onCreate does before any request is sent.
	 */
	private int getTagId() {
		return mMemberTag.id;
	}
	
	/**
	 * Serves the first load, pull-to-refresh and the reload after member changes, so the callback
	 * ends both the progress indicator and the refresh state. The response is parsed only when
	 * showIfError returns false.
	 */
	private void loadMemberTag() {
		VisionManager.LoaderCallback callback = new VisionManager.LoaderCallback() {
			
			@Override
			public void onLoadFinished(int id, int responseCode,
					JSONObject response) {
				hideProgress();
				endRefreshing();
				
				if (!showIfError(response)) {
					loadMemberTagResponse(response);
				}
			}
		};
		
		showProgress();
		
		getMemberManager().doMemberTagGetInfo(getTagId(), callback);
	}
	
	/**
	 * Builds a new tag from the data object, with a missing count or id defaulting to 0 and a
	 * missing name to empty. Members are replaced only when a members array is present, so a
	 * response without one keeps the old list. A null response or missing data object changes
	 * nothing and skips the redraw.
	 */
	private void loadMemberTagResponse(JSONObject json) {
		if (json == null) {
			return;
		}
		
		JSONObject data = json.optJSONObject("data");
		if (data == null) {
			return;
		}
		
		// 分类
		MemberTag tag = new MemberTag();
		tag.memberCount = data.optInt("member_count", 0);
		tag.name = data.optString("name", "");
		tag.id = data.optInt("id", 0);
		
		setMemberTag(tag);
		
		// 成员
		JSONArray memberArray = data.optJSONArray("members");
		if (memberArray != null) {
			List<MemberEntity> members = MemberEntity.toMemberList(memberArray);
			setMembers(members);
		}
		
		reloadData();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == R_CODE_SELECT && resultCode == RESULT_OK) {
			int[] ids = intent.getIntArrayExtra("list");
			if (ids == null) {
				return;
			}
			
			StringBuilder idList = new StringBuilder();
			String split = "";
			for (int i = 0; i < ids.length; i++) {
				idList.append(split);
				idList.append(ids[i]);
				split = ",";
			}
			
			onTagAddMembers(idList.toString());
		}
	}
	
	private void onAddClick() {
		startGroupMemberPickActivity();
	}
	
	private void onCloseClick() {
		finish();
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_base_refresh_list);

		Intent intent = getIntent();
		mGroupId = intent.getIntExtra("group_id", 0);
		
		// 成员分组信息
		MemberTag tag = new MemberTag();
		tag.memberCount = intent.getIntExtra("member_count", 0);
		tag.name = intent.getStringExtra("name");
		tag.id = intent.getIntExtra("id", 0);
		
		setMemberTag(tag);
		
		mListAdapter = new ListViewAdapter(this);
		mListAdapter.onCreateListView(this);
		
		initRefreshing();
		
		loadMemberTag();
	}

	
	/* (non-Javadoc)
	 * @see object.chinav.client.widget.BaseActivity#onRefresh()
	 */
	@Override
	public void onRefresh() {
		loadMemberTag();
	}

	/**
	 * The dialog starts with the current tag name, and an empty entry is ignored. The list is
	 * redrawn at once, before the server answers, so it shows the old name until the callback in
	 * onEditSubmit stores the new one.
	 */
	private void onEditAttribute(int title, String key) {
		if (mMemberTag == null) {
			return;
		}
		
		BaseDialogListener listener = new BaseDialogListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String value = getValue();
				if (TextUtils.isEmpty(value)) {
					return;
				}
				
				onEditSubmit(key, value);
				reloadData();
			}
		};
		
		showEditDialog(title, mMemberTag.name, listener);
	}

	/**
	 * The tag takes the new name only after the server accepts it. The same tag object is then set
	 * on the cached GroupEntity; if the group is not in the cache, that step is skipped.
	 */
	private void onEditSubmit(final String key, final String value) {
		VisionManager.LoaderCallback callback = new VisionManager.LoaderCallback() {
			
			@Override
			public void onLoadFinished(int id, int responseCode,
					JSONObject response) {
				hideProgress();
				
				if (!showIfError(response)) {
					mMemberTag.name = value;
					
					// 更新本地缓存
					GroupEntity group = getGroupInfo();
					if (group != null) {
						group.setMemberTag(mMemberTag);
					}
					
					reloadData();
				}
			}
		};
		
		showProgress();
		
		getMemberManager().doMemberTagEdit(getTagId(), value, callback);
	}
	
	/**
	 * Handles the fixed action rows by their string-resource ids and returns 0; any other id
	 * returns -1, which tells onItemClick to treat the row as a member row.
	 */
	private int onListItemClick(int id) {
		switch (id) {
		case R.string.action_close:
			onCloseClick();
			break;
		
		case R.string.action_add:
			onAddClick();
			break;
			
		case R.string.label_name:
			onEditAttribute(id, "name");
			break;
			
		case R.string.action_remove:
			onRemoveClick();
			break;
			
		default:
			return -1;
		}
		
		return 0;
	}
	
	private void onMemberClick(MemberEntity member) {
		
	}
	
	/**
	 * Asks for confirmation, then removes one member; its id is sent in the same comma-list form
	 * as onActivityResult uses, here with a single entry.
	 */
	private void onMemberRemoveClick(final MemberEntity member) {
		final String memberIds = String.valueOf(member.id);
		int title = R.string.group_tag_member_remove_confirm;
		showConfirmDialog(title, 0, new BaseDialogListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onTagRemoveMembers(memberIds);
			}
		});
	}

	private void onRemoveClick() {
		int title = R.string.group_tag_remove_confirm;
		showConfirmDialog(title, 0, new BaseDialogListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onTagRemove(getTagId());
			}
		});
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		
	}
	
	/**
	 * After a successful add the whole tag is fetched again, so the members and count shown come
	 * from the server.
	 */
	private void onTagAddMembers(String memberIds) {
		VisionManager.LoaderCallback callback = new VisionManager.LoaderCallback() {
			
			@Override
			public void onLoadFinished(int id, int responseCode,
					JSONObject response) {
				hideProgress();
				
				if (!showIfError(response)) {
					loadMemberTag();
				}
			}
		};
		
		showProgress();
		
		getMemberManager().doMemberTagAddMember(getTagId(), memberIds, callback);
	}
	
	/**
	 * tagId is captured for the callback; success ends in onTagRemoveSuccessfully, which finishes
	 * the activity.
	 */
	private void onTagRemove(final int tagId) {
		VisionManager.LoaderCallback callback = new VisionManager.LoaderCallback() {
			
			@Override
			public void onLoadFinished(int id, int responseCode,
					JSONObject response) {
				hideProgress();
				
				if (!showIfError(response)) {
					onTagRemoveSuccessfully(tagId);
					
					reloadData();
				}
			}
		};
		
		showProgress();
		
		getMemberManager().doMemberTagRemove(tagId, callback);
	}
	
	private MemberManager getMemberManager() {
		return MemberManager.shareInstance(this);
	}
	
	private void onTagRemoveMembers(String memberIds) {
		VisionManager.LoaderCallback callback = new VisionManager.LoaderCallback() {
			
			@Override
			public void onLoadFinished(int id, int responseCode,
					JSONObject response) {
				hideProgress();
				
				if (!showIfError(response)) {
					loadMemberTag();
				}
			}
		};
		
		showProgress();
		
		getMemberManager().doMemberTagRemoveMember(getTagId(), memberIds, callback);
	}
	
	/**
	 * Reads from GroupManager's cache; every caller skips its update when this returns null.
	 */
	private GroupEntity getGroupInfo() {
		return getGroupManager().getGroup(mGroupId);
	}
	
	private void onTagRemoveSuccessfully(int tagId) {
		GroupEntity group = getGroupInfo();
		if (group != null) {
			group.removeMemberTag(tagId);
		}

		finish();
	}
	
	private void reloadData() {
		mListAdapter.reloadData();
	}
	
	/**
	 * Clears first, so a null list leaves no members rather than the previous ones.
	 */
	private void setMembers(List<MemberEntity> members) {
		mMembers.clear();
		if (members != null) {
			mMembers.addAll(members);
		}
	}
	
	private void setMemberTag(MemberTag tag) {
		mMemberTag = tag;
	}
	
	/**
	 * Sends the group id and the current member ids, then waits for the result under
	 * R_CODE_SELECT.
	 */
	private void startGroupMemberPickActivity() {
		Intent intent = new Intent(getActivity(), GroupMemberPickActivity.class);
		intent.putExtra("group_id", mGroupId);
		
		Bundle bundle = new Bundle();
		bundle.putIntArray("list", getMemberIdArray());
		intent.putExtras(bundle);
		
		startActivityForResult(intent, R_CODE_SELECT);
	}
	
	private class ListViewAdapter extends BaseListAdapter implements 
		AdapterView.OnItemClickListener {
	
		public ListViewAdapter(Context context) {
			super(context);
		}
		
		/* (non-Javadoc)
		 * @see object.chinav.client.widget.BaseListAdapter#onItemArrowClick(android.view.View, int, int)
		 */
		@Override
		public void onItemArrowClick(View sender, int positionInList, int id) {
			ListItemData item = getItem(positionInList);
			Object obj = item.getObject();
			
			if (obj instanceof MemberEntity) {
				onMemberRemoveClick((MemberEntity)obj);
			}
		}

		/* (non-Javadoc)
		 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
		 */
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			int ret = onListItemClick((int)id);
			
			if (ret < 0) {
				ListItemData item = getItem(position);
				Object obj = item.getObject();
				
				if (obj instanceof MemberEntity) {
					onMemberClick((MemberEntity)obj);
				}
			}
		}
		
		/* (non-Javadoc)
		 * @see object.chinav.client.widget.BaseListAdapter#reloadData()
		 */
		@Override
		public void reloadData() {
			clearDataSet();
			
			reloadSectionBasicInfo();
			reloadSectionMember();
			
			addSectionPadding();
			
			addButton(R.string.action_remove, R.layout.list_item_button);
			
			addSectionPadding();
			
			notifyDataSetChanged();
		}
		
		private void reloadSectionBasicInfo() {
			if (mMemberTag == null) {
				return;
			}
			
			addSectionPadding();
			
			int layout = R.layout.list_item_subtitle;
			
			addItem(R.string.label_name, mMemberTag.name, 0, R.drawable.ic_arrow_right, layout);
			
			addSectionDivider();
		}
		
		/**
		 * The last member row has its divider hidden before the section divider closes the
		 * section. With no members, last stays null and no row is changed. The add row always
		 * follows.
		 */
		private void reloadSectionMember() {
			addSectionHeader(R.string.group_members);
			
			ListItemData last = null;
			int icon = R.drawable.login_icon_username;
			int layout = R.layout.list_item_subtitle;
			for (MemberEntity member : mMembers) {
				int id = member.id;
				String text = member.getDisplayName();
				String desc = member.getSubtitle();
				
				last = addItem(0, desc, icon, R.drawable.menu_more, layout);
				last.setTitle(text).setId(id).setObject(member);
			}		

			if (last != null) {
				last.setDivider(HIDE_DIVIDER);
			}
			
			addSectionDivider();
			
			layout = R.layout.list_item_link;
			addItem(R.string.action_add, null, icon, R.drawable.ic_arrow_right, layout);
		}
	}
	
}
