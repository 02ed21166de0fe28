/*
 * Shows and edits one camera inside a group: its name, description, privacy level and, when
 * privacy is 2, which member tags it is shared with. Camera values arrive first from the launching
 * intent and then from a GroupManager fetch, and are kept as strings in mCameraAttributes, which
 * the adapter reads every time it rebuilds the list. Row taps are routed through onListItemClick
 * by a string resource id, and edits change the local properties and rebuild the list. Save sends
 * the camera fields, plus the selected tag ids when privacy is 2. Each request's LoaderCallback
 * hides progress and reports errors through showIfError before any result is applied.
 */
package object.chinav.client.group;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import object.chinav.client.R;
import object.chinav.client.common.GroupManager;
import object.chinav.client.common.MemberManager;
import object.chinav.client.common.VisionManager;
import object.chinav.client.common.model.CameraEntity;
import object.chinav.client.common.model.GroupEntity;
import object.chinav.client.common.model.MemberEntity;
import object.chinav.client.common.model.MemberTag;
import object.chinav.client.widget.BaseActivity;
import object.chinav.client.widget.BaseDialogListener;
import object.chinav.client.widget.BaseListAdapter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.garritia.utils.NumberUtils;

public class GroupDeviceActivity extends BaseActivity {
	private static final String TAG = "GroupDeviceActivity";
	
	// Attributes
	private Properties mCameraAttributes;
	/**
	 * Last camera set from the intent or the fetch; only its id and uid are read directly, since
	 * edits go into mCameraAttributes.
	 */
	private CameraEntity mCameraInfo;
	/**
	 * Replaced from the GroupManager cache on every reloadData, so it may be null if the group is
	 * not cached.
	 */
	private GroupEntity mGroupInfo;
	private int mGroupId;
	/**
	 * All tags of the group, recopied from mGroupInfo.memberTags on each reloadData and listed in
	 * the tag section.
	 */
	private List<MemberTag> mMemberTags; 
	/**
	 * Tag ids checked for this camera; tag taps toggle them, and setSelectedTags adds to this set
	 * without clearing it first.
	 */
	private Set<Integer> mSelectedTagIds;
	private List<MemberTag> mSelectedTags;
	
	// ListView
	private ListViewAdapter mListAdapter;
	
	/**
	 * Collections are created here so they are non-null before onCreate and any callback touch
	 * them.
	 */
	public GroupDeviceActivity() {
		mCameraAttributes = new Properties();
		mMemberTags = new CopyOnWriteArrayList<MemberTag>();
		mSelectedTagIds = new HashSet<Integer>();
		mSelectedTags = new CopyOnWriteArrayList<MemberTag>();
	}
	//-----------------------------------------------------
	// Camera
	//-----------------------------------------------------
	private int getCameraId() {
		// Returns -1 when the intent carried no camera, and requests then go out with that id.
		return mCameraInfo == null ? -1 : mCameraInfo.id;
	}
	
	private String getCameraProperty(String name) {
		return mCameraAttributes.getProperty(name);
	}
	
	private int getCameraPropertyInt(String name) {
		return NumberUtils.parseInt(getCameraProperty(name));
	}
	
	public int getGroupId() {
		return mGroupId;
	}
	
	//-----------------------------------------------------
	// Helper
	//-----------------------------------------------------
	private GroupManager getGroupManager() {
		return GroupManager.shareInstance(getActivity());
	}
	
	private int getPrivacyArrow(int privacy) {
		int currentPrivacy = getCameraPropertyInt("privacy");
		// Android resource ids are positive, so callers test the result with > 0; for example,
		// with privacy "2", getPrivacyArrow(2) returns the check drawable and the tag section is
		// shown.
		return currentPrivacy == privacy ? R.drawable.ic_action_accept : -1;
	}
	
	private int getTagArrow(int id) {
		return mSelectedTagIds.contains(id) ? R.drawable.icon_check_box : R.drawable.icon_check_box_empty;
	}
	
	private int[] getTagIdArray() {
		// The set is copied to an array, so the order of ids follows HashSet iteration and is not
		// fixed; null entries become -1.
		Integer[] list = mSelectedTagIds.toArray(new Integer[0]);
		int[] array = new int[list.length];
		for (int i = 0; i < list.length; i++) {
			array[i] = list[i] != null ? list[i] : -1;
		}
		return array;
	}
	
	//-----------------------------------------------------
	// Group Devices
	//-----------------------------------------------------
	private void loadGroupDevice() {
		// Fetches the current camera's details; on success the camera info and selected tags are
		// replaced and the list is rebuilt.
		showProgress();
		VisionManager.LoaderCallback callback = new VisionManager.LoaderCallback() {
			@Override
			public void onLoadFinished(int code, int status, JSONObject result) {
				hideProgress();
				if (!showIfError(result)) {
					loadGroupDeviceResponse(result);
				}
			}
		};
		
		GroupManager manager = GroupManager.shareInstance(getActivity());
		manager.doGroupDeviceGetInfo(getCameraId(), callback);
	}
	
	private void loadGroupDeviceResponse(JSONObject result) {
		if (result != null) {
			Log.d(TAG, "result=" + result);
			
			// Fields are read from the "data" object, and each missing field gets a default; a
			// result without "data" changes nothing.
			JSONObject entry = result.optJSONObject("data");
			if (entry != null) {
				CameraEntity cameraInfo = new CameraEntity();
				cameraInfo.privacy = entry.optInt("privacy", 0);
				cameraInfo.name = entry.optString("name", "");
				cameraInfo.id = entry.optInt("id", 0);
				cameraInfo.uid = entry.optString("uid", "");
				cameraInfo.description = entry.optString("description", "");
				setCameraInfo(cameraInfo);
				
				JSONArray array = entry.optJSONArray("tags");
				// Selected tags change only when a "tags" array is present; otherwise the earlier
				// selection stays.
				if (array != null) {
					List<MemberTag> tags = MemberEntity.toMemberTagList(array);
					setSelectedTags(tags);
				}
				Log.w(TAG, "tags:" + array);
				reloadData();
			}
		}
	}
	
	private void loadMemberTag() {
		VisionManager.LoaderCallback callback = new VisionManager.LoaderCallback() {
			@Override
			public void onLoadFinished(int code, int status, JSONObject data) {
				// No progress is shown for this load. On success the tag list is stored on the
				// cached group, and reloadData then copies the group's memberTags into
				// mMemberTags.
				if (!showIfError(data)) {
					if (mGroupInfo != null) {
						mGroupInfo.setMemberTags(MemberEntity.toMemberTagList(data));
					}
					reloadData();
				}
				
			}
		};
		getMemberManager().doMemberTagList(mGroupId, callback);
	}
	
	private MemberManager getMemberManager() {
		return MemberManager.shareInstance(this);
	}
	
	private void onCameraSubmit(CameraEntity cameraInfo) {
		showProgress();
		VisionManager.LoaderCallback callback = new VisionManager.LoaderCallback() {
			@Override
			public void onLoadFinished(int code, int status, JSONObject result) {
				hideProgress();
				if (!showIfError(result)) {
					// The entity holds only the id, name, description and privacy built in
					// onSaveCameraInfo; success just shows a toast.
					showToast("保存成功!");
				}
			}
		};
		
		GroupManager manager = GroupManager.shareInstance(getActivity());
		manager.doGroupDeviceEdit(cameraInfo, callback);
	}
	
	//-----------------------------------------------------
	// Event
	//-----------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_base_list);
		
		Intent intent = getIntent();
		// A missing extra gives group id 0.
		mGroupId = intent.getIntExtra("group_id", 0);
		mGroupInfo = getGroupManager().getGroup(mGroupId);
		// The intent's camera seeds the properties so the rows show values before the fetch
		// returns; a missing or non-positive id is only logged.
		setCameraInfo((CameraEntity) intent.getSerializableExtra("camera"));
		if (mCameraInfo == null) {
			Log.w(TAG, "NULL camera parameter");
		} else if (mCameraInfo.id <= 0) {
			Log.w(TAG, "Bad camera id:" + mCameraInfo.id);
		}
		
		// Init ListView
		mListAdapter = new ListViewAdapter(this);
		ListView listView = findListView(R.id.listView);
		listView.setOnItemClickListener(mListAdapter);
		listView.setAdapter(mListAdapter);
		
		// Load DataSet
		mListAdapter.reloadData();
		loadGroupDevice();
		loadMemberTag();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.group_device, menu);
		return true;
	}
	
	/**
	 * Opens a dialog holding the current value, a text-view dialog for the description and an edit
	 * dialog otherwise. Confirming stores the value, rebuilds the list and saves the camera fields
	 * at once, without the tags.
	 */
	private void onEditAttribute(int title, String name) {
		BaseDialogListener listener = new BaseDialogListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				setCameraProperty(name, getValue());
				reloadData();
				onSaveCameraInfo();
			}
		};
		String value = mCameraAttributes.getProperty(name);
		if (title == R.string.camera_description) {
			showTextViewDialog(title, value, listener, -1);
		} else {
			showEditDialog(title, value, listener);
		}
	}
	
	private void onGroupDeviceRemove(final int cameraId) {
		showProgress();
		VisionManager.LoaderCallback callback = new VisionManager.LoaderCallback() {
			@Override
			public void onLoadFinished(int code, int status, JSONObject result) {
				hideProgress();
				if (!showIfError(result)) {
					onGroupDeviceRemoveSuccessfully(cameraId);
				}
			}
		};
		
		GroupManager manager = GroupManager.shareInstance(getActivity());
		manager.doGroupDeviceRemove(cameraId, callback);
	}
	
	/**
	 * The device is dropped from the cached group before the screen closes, so screens reading
	 * that cache no longer list it.
	 */
	private void onGroupDeviceRemoveSuccessfully(int cameraId) {
		if (mGroupInfo != null) {
			mGroupInfo.removeDevice(cameraId);
		}
		finish();
	}
	
	/**
	 * itemId is the string resource id each row was added with. The three privacy rows only change
	 * the local property; for example, tapping the private row sets "1", and the rebuild drops the
	 * tag section. Nothing is sent until Save.
	 */
	private void onListItemClick(int itemId) {
		switch (itemId) {
		case R.string.action_save:
			onSaveClick();
			break;
		case R.string.camera_name:
			onEditAttribute(itemId, "name");
			break;
		case R.string.camera_description:
			onEditAttribute(itemId, "description");
			break;
		case R.string.group_tag_manager:
			startGroupTagListActivity();
			break;
		case R.string.group_device_remove:
			onRemoveClick();
			break;
		case R.string.camera_privacy:
			onEditAttribute(itemId, "privacy");
			break;
		case R.string.camera_privacy_public:
			setCameraProperty("privacy", "0");
			reloadData();
			break;
		case R.string.camera_privacy_private:
			setCameraProperty("privacy", "1");
			reloadData();
			break;
		case R.string.camera_privacy_tag: {
			setCameraProperty("privacy", "2");
			reloadData();
			break;
		}
		}
	}
	
	/**
	 * Toggles the tag locally; the change reaches the server only through Save while privacy is 2.
	 */
	private void onMemberTagClick(MemberTag memberTag) {
		if (mSelectedTagIds.contains(memberTag.id)) {
			mSelectedTagIds.remove(memberTag.id);
		} else {
			mSelectedTagIds.add(memberTag.id);
		}
		reloadData();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The save is handled here, but the method still returns whatever the superclass returns.
		case R.id.action_save:
			onSaveClick();
			break;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	private void onRemoveClick() {
		int title = R.string.group_device_remove_confirm;
		showConfirmDialog(title, 0, new BaseDialogListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The camera id is read when the user confirms, not when the dialog opens.
				onGroupDeviceRemove(getCameraId());
			}
		});
	}
	
	private void onSaveCameraInfo() {
		// With no camera it shows the loading message, and with an empty name a hint; in both
		// cases nothing is sent.
		if (mCameraInfo == null) {
			showToast(R.string.title_loading);
		} else {
			String cameraName = getCameraProperty("name");
			if (TextUtils.isEmpty(cameraName)) {
				String message = getString(R.string.camera_name_hint);
				showToast(message);
			} else {
				CameraEntity cameraInfo = new CameraEntity();
				cameraInfo.id = getCameraId();
				cameraInfo.name = getCameraProperty("name");
				cameraInfo.description = getCameraProperty("description");
				cameraInfo.privacy = getCameraPropertyInt("privacy");
				onCameraSubmit(cameraInfo);
			}
		}
	}
	
	private void onSaveCameraTags() {
		// Joins the ids with commas; for example, ids 3 and 7 give "3,7" or "7,3". An empty
		// selection sends "".
		int[] tagIds = getTagIdArray();
		if (tagIds != null) {
			StringBuilder tagString = new StringBuilder();
			String separator = "";
			for (int i = 0; i < tagIds.length; i++) {
				tagString.append(separator);
				tagString.append(tagIds[i]);
				separator = ",";
			}
			
			onSaveCameraTags(tagString.toString());
		}
	}
	
	private void onSaveCameraTags(String tags) {
		showProgress();
		VisionManager.LoaderCallback callback = new VisionManager.LoaderCallback() {
			@Override
			public void onLoadFinished(int code, int status, JSONObject result) {
				hideProgress();
				// The result is only checked for errors; the list is not rebuilt.
				showIfError(result);
			}
		};
		
		GroupManager manager = GroupManager.shareInstance(getActivity());
		manager.doGroupDeviceEditTags(getCameraId(), tags, callback);
	}
	
	private void onSaveClick() {
		// The two requests are independent: tags are still sent when privacy is 2, even if the
		// camera fields fail the name check.
		onSaveCameraInfo();
		if (getCameraPropertyInt("privacy") == 2) {
			onSaveCameraTags();
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Rebuilds on every start so changes to the cached group made while another screen was on
		// top, such as in the tag manager, are shown.
		reloadData();
	}
	
	private void reloadData() {
		// Reads the group from the cache again rather than keeping the old reference, so its
		// current tag list is used.
		mGroupInfo = getGroupManager().getGroup(mGroupId);
		if (mGroupInfo != null) {
			setMemberTags(mGroupInfo.memberTags);
		}
		mListAdapter.reloadData();
	}
	
	private void setCameraInfo(CameraEntity cameraInfo) {
		mCameraInfo = cameraInfo;
		setCameraProperties(cameraInfo);
	}
	
	private void setCameraProperties(CameraEntity cameraInfo) {
		if (cameraInfo != null) {
			setCameraProperty("name", cameraInfo.name);
			setCameraProperty("description", cameraInfo.description);
			// Privacy is stored as its decimal string, for example 2 becomes "2", and later parsed
			// back by getCameraPropertyInt.
			setCameraProperty("privacy", "" + cameraInfo.privacy);
		}
	}
	
	private void setCameraProperty(String name, String value) {
		// Both null and the text "null" remove the key, so the row shows no value and the
		// empty-name check in onSaveCameraInfo blocks the save.
		if (value == null || value.equals("null")) {
			mCameraAttributes.remove(name);
		} else {
			mCameraAttributes.setProperty(name, value);
		}
	}
	
	private void setMemberTags(List<MemberTag> list) {
		mMemberTags.clear();
		if (list != null) {
			mMemberTags.addAll(list);
		}
	}
	
	private void setSelectedTags(List<MemberTag> list) {
		// The tag list is replaced, but ids are only added to mSelectedTagIds, so ids from an
		// earlier fetch or tap remain checked.
		mSelectedTags.clear();
		if (list != null) {
			mSelectedTags.addAll(list);
			
			for (MemberTag tag : list) {
				mSelectedTagIds.add(tag.id);
			}
		}
	}
	
	private void startGroupTagListActivity() {
		Intent intent = new Intent(getActivity(), GroupTagListActivity.class);
		// The tag manager gets the same group id, and the new tags are picked up in onStart when
		// this screen returns.
		intent.putExtra("group_id", mGroupId);
		startActivity(intent);
	}
	
	//-----------------------------------------------------
	// ListViewAdapter
	//-----------------------------------------------------
	private class ListViewAdapter extends BaseListAdapter implements AdapterView.OnItemClickListener {
		public ListViewAdapter(Context context) {
			super(context);
		}
		
		@Override
		public void onItemArrowClick(View view, int position, int id) {
			// Only tag rows carry a MemberTag object, so an arrow tap on any other row is ignored.
			ListItemData item = getItem(position);
			Object obj = item.getObject();
			if (obj instanceof MemberTag) {
				onMemberTagClick((MemberTag) obj);
			}
			
		}
		
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			// The row id is the string resource id given to addItem, or tag.id for tag rows.
			onListItemClick((int) id);
		}
		
		@Override
		public void reloadData() {
			// The list is rebuilt from scratch in a fixed order: basic info, privacy, remove link,
			// then the save button.
			clearDataSet();
			reloadSectionBasicInfo();
			reloadSectionPrivacy();
			
			addItem(R.string.group_device_remove, null, 0, R.drawable.ic_arrow_right, R.layout.list_item_link);
			addSectionDivider();
			addButton(R.string.action_save, R.layout.list_item_button);
			addSectionPadding();
			notifyDataSetChanged();
		}
		
		private void reloadSectionBasicInfo() {
			int layout;
			
			addSectionPadding();
			layout = R.layout.list_item_subtitle;
			addItem(R.string.camera_name, getCameraProperty("name"), 0, R.drawable.ic_arrow_right, layout);
			addItem(R.string.camera_description, getCameraProperty("description"), 0, R.drawable.ic_arrow_right, layout);
			// The uid row has no arrow (0) and is not handled in onListItemClick, so it is
			// display-only.
			addItem(R.string.camera_uid, mCameraInfo != null ? mCameraInfo.uid : "", 0, 0, layout);
			addSectionDivider();
		}
		private void reloadSectionPrivacy() {
			addSectionHeader(R.string.camera_privacy);
			
			int layout = R.layout.list_item_detail;
			String defaultSubtitle = "";
			addItem(R.string.camera_privacy_public, defaultSubtitle, 0, getPrivacyArrow(0), layout);
			addItem(R.string.camera_privacy_private, defaultSubtitle, 0, getPrivacyArrow(1), layout);
			addItem(R.string.camera_privacy_tag, defaultSubtitle, 0, getPrivacyArrow(2), layout);
			
			addSectionDivider();
			// The tag section is added only when the stored privacy is 2.
			if (getPrivacyArrow(2) > 0) {
				reloadSectionTags();
				addSectionDivider();
			}
		}
		
		private void reloadSectionTags() {
			addSectionHeader(R.string.group_device_tags);
			
			if (mMemberTags.isEmpty()) {
				// A placeholder row is shown when the group has no tags; the loop below then adds
				// nothing.
				addItem(R.string.title_list_empty, null).setDivider(16);
			}
			
			int layout = R.layout.list_item_detail;
			for (MemberTag tag : mMemberTags) {
				// A tag named "Office" with 3 members gets the title "Office(3)"; the check icon
				// reflects whether its id is in mSelectedTagIds.
				String title = tag.name + "(" + tag.memberCount + ")";
				addItem(0, null, 0, getTagArrow(tag.id), layout)
					.setTitle(title)
					.setId(tag.id)
					.setObject(tag);
			}
			
			addSectionPadding();
			layout = R.layout.list_item_link;
			// The link to the tag manager sits at the end of the tag section, so it appears only
			// in tag privacy mode.
			addItem(R.string.group_tag_manager, null, 0, R.drawable.ic_arrow_right, layout);
		}
	}
}
