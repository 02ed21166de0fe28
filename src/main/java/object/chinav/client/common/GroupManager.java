/*
 * Builds authenticated request URLs for group and group-device endpoints and hands them to the
 * inherited asyncLoad or asyncUpload, returning that task to the caller. It also holds in-memory
 * state: the user's groups and pending invites as lists, plus a map of detailed group entries
 * keyed by id. loadGroups and loadGroupDevices wrap the caller's callback so that a response is
 * first parsed into this state and saved to the inherited cache under a string key, and only then
 * forwarded. The FromCache methods replay those saved responses without a request. getGroup checks
 * the detail map before the list, and clear empties both lists, cancels mGroupLoader and resets
 * the reload flag to 1.
 */
package object.chinav.client.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import object.chinav.client.common.model.CameraEntity;
import object.chinav.client.common.model.GroupEntity;
import object.chinav.client.common.model.MemberEntity;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("UseSparseArrays")
public class GroupManager extends VisionManager {
	/**
	 * Created on the first shareInstance call with that call's context; contexts passed on later
	 * calls are ignored.
	 */
	private static GroupManager sInstance;

	public static final int ROLE_MEMBER = 0;
	public static final int ROLE_MANAGER = 1;
	public static final int ROLE_JOIN = 2;
	public static final int ROLE_INVITE = 5;
	/**
	 * Group privacy values; getPublicGroups keeps only groups whose privacy equals
	 * GROUP_PRIVACY_PUBLIC.
	 */
	public static final int GROUP_PRIVACY_PRIVAITE = 0;
	public static final int GROUP_PRIVACY_PUBLIC = 2;

	public static GroupManager shareInstance(Context context) {
		if (sInstance == null) {
			sInstance = new GroupManager(context);
		}
		return sInstance;
	}

	/**
	 * Returns an empty list, never null, when "data" is missing. Elements that CameraEntity.parse
	 * rejects are skipped. Kept cameras get id and deviceId taken from the element's "id" and
	 * "device_id", which become 0 when absent.
	 */
	public static List<CameraEntity> toGroupCameraList(JSONObject content) {
		JSONObject jo;
		List<CameraEntity> cameras = new ArrayList<CameraEntity>();
		JSONArray ja = content.optJSONArray("data");
		if (ja != null) {
			int size = ja.length();
			for (int i = 0; i < size; i++) {
				jo = ja.optJSONObject(i);
				CameraEntity camera = CameraEntity.parse(jo);
				if (camera != null) {
					camera.id = jo.optInt("id");
					camera.deviceId = jo.optInt("device_id");
					cameras.add(camera);
				}
			}
		}
		return cameras;
	}

	/**
	 * Filled only by setGroupInfo; getGroup looks here before scanning mGroups.
	 */
	private Map<Integer, GroupEntity> mGroupCache = new HashMap<Integer, GroupEntity>();
	/**
	 * Copy-on-write so callers iterating the list from getGroups are not disturbed when a response
	 * clears and refills it.
	 */
	private List<GroupEntity> mGroups = new CopyOnWriteArrayList<GroupEntity>();
	private List<GroupEntity> mInviteGroups = new CopyOnWriteArrayList<GroupEntity>();
	/**
	 * Cancelled and dropped by clear when set.
	 */
	private BaseAsyncTask mGroupLoader;

	/**
	 * Starts at 1 and clear sets it back to 1; otherwise it changes only through setReloadFlag.
	 */
	private int mReloadFlag = 1;

	public static final String KEY_GROUP_LIST = "group_list";
	/**
	 * The group id is appended to this key, so group 7's device list is cached as
	 * "group_device_list7".
	 */
	public static final String KEY_GROUP_DEVICE_LIST = "group_device_list";

	public GroupManager(Context context) {
		super(context);
	}

	/**
	 * When no user is logged in (id 0 or less), returns null and sends nothing; the same guard
	 * appears in both asyncEdit overloads, asyncExit, asyncJoin and asyncRemove. The user id is
	 * sent as "openid".
	 */
	public BaseAsyncTask asyncAdd(String name, int parentId, LoaderCallback listener) {
		int userId = getUserId();
		if (userId <= 0) {
			return null;
		}
		StringBuilder sb = getApiBaseURL("g/add");
		appendAuthParams(sb);
		appendParam(sb, "name", name);
		appendParam(sb, "openid", userId);
		appendParam(sb, "parent_id", parentId);
		return asyncLoad(sb.toString(), listener);
	}

	/**
	 * Changes only the privacy of the group identified by "id".
	 */
	public BaseAsyncTask asyncEdit(int groupId, int privacy, LoaderCallback listener) {
		int userId = getUserId();
		if (userId <= 0) {
			return null;
		}

		StringBuilder sb = getApiBaseURL("g/edit");
		appendAuthParams(sb);
		appendParam(sb, "privacy", privacy);
		appendParam(sb, "id", groupId);

		return asyncLoad(sb.toString(), listener);
	}

	/**
	 * Same endpoint as the privacy overload, but sends name and description instead.
	 */
	public BaseAsyncTask asyncEdit(int groupId, String name, String desp, LoaderCallback listener) {
		int userId = getUserId();
		if (userId <= 0) {
			return null;
		}

		StringBuilder sb = getApiBaseURL("g/edit");
		appendAuthParams(sb);
		appendParam(sb, "name", name);
		appendParam(sb, "description", desp);
		appendParam(sb, "id", groupId);

		return asyncLoad(sb.toString(), listener);
	}

	public BaseAsyncTask asyncExit(int groupId, LoaderCallback listener) {
		int userId = getUserId();
		if (userId <= 0) {
			return null;
		}

		StringBuilder sb = getApiBaseURL("g/exit");
		appendAuthParams(sb);
		appendParam(sb, "group_id", groupId);
		return asyncLoad(sb.toString(), listener);
	}

	/**
	 * Unlike the edit and membership calls, this runs without the logged-in check.
	 */
	public BaseAsyncTask asyncGetInfo(int groupId, LoaderCallback listener) {
		StringBuilder sb = getApiBaseURL("g/get_info");
		appendAuthParams(sb);
		appendParam(sb, "group_id", groupId);
		return asyncLoad(sb.toString(), listener);
	}

	public BaseAsyncTask asyncJoin(int groupId, LoaderCallback listener) {
		int userId = getUserId();
		if (userId <= 0) {
			return null;
		}

		StringBuilder sb = getApiBaseURL("g/join");
		appendAuthParams(sb);
		appendParam(sb, "group_id", groupId);
		return asyncLoad(sb.toString(), listener);
	}

	public BaseAsyncTask asyncList(LoaderCallback listener) {
		StringBuilder sb = getApiBaseURL("g/list");
		appendAuthParams(sb);
		return asyncLoad(sb.toString(), listener);
	}

	/**
	 * Same endpoint as asyncList, narrowed by a numeric device id.
	 */
	public BaseAsyncTask asyncListByCamera(int deviceId, LoaderCallback listener) {
		StringBuilder sb = this.getApiBaseURL("g/list");
		this.appendAuthParams(sb);
		this.appendParam(sb, "device_id", deviceId);
		return this.asyncLoad(sb.toString(), listener);
	}

	/**
	 * Same endpoint again, narrowed by the camera uid string.
	 */
	public BaseAsyncTask asyncListByCamera(String uid, LoaderCallback listener) {
		StringBuilder sb = this.getApiBaseURL("g/list");
		this.appendAuthParams(sb);
		this.appendParam(sb, "uid", uid);
		return this.asyncLoad(sb.toString(), listener);
	}

	public BaseAsyncTask asyncListPublic(LoaderCallback listener) {
		StringBuilder sb = getApiBaseURL("g/list_public");
		appendAuthParams(sb);
		return asyncLoad(sb.toString(), listener);
	}

	public BaseAsyncTask asyncRemove(int groupId, LoaderCallback listener) {
		int userId = getUserId();
		if (userId <= 0) {
			return null;
		}

		StringBuilder sb = getApiBaseURL("g/del");
		appendAuthParams(sb);
		appendParam(sb, "group_id", groupId);
		return asyncLoad(sb.toString(), listener);
	}

	public void clear() {
		mGroups.clear();
		mInviteGroups.clear();
		if (mGroupLoader != null) {
			mGroupLoader.cancel(true);
			mGroupLoader = null;
		}
		setReloadFlag(1);
	}

	public BaseAsyncTask doGroupDeviceAdd(int groupId, int deviceId, LoaderCallback listener) {
		StringBuilder sb = getApiBaseURL("gd/add");
		appendAuthParams(sb);
		appendParam(sb, "group_id", groupId);
		appendParam(sb, "device_id", deviceId);
		return asyncLoad(sb.toString(), listener);
	}

	/**
	 * Links a camera to a group by uid instead of numeric device id.
	 */
	public BaseAsyncTask doGroupDeviceAdd(int groupId, String uid, LoaderCallback listener) {
		StringBuilder sb = getApiBaseURL("gd/add");
		appendAuthParams(sb);
		appendParam(sb, "group_id", groupId);
		appendParam(sb, "uid", uid);
		return asyncLoad(sb.toString(), listener);
	}

	/**
	 * Returns null for a null camera. camera.id is the group-device entry id, as set by
	 * toGroupCameraList.
	 */
	public BaseAsyncTask doGroupDeviceEdit(CameraEntity camera, LoaderCallback listener) {
		if (camera == null) {
			return null;
		}
		StringBuilder sb = getApiBaseURL("gd/edit");
		appendAuthParams(sb);
		appendParam(sb, "id", camera.id);
		appendParam(sb, "privacy", camera.privacy);
		appendParam(sb, "name", camera.name);
		appendParam(sb, "description", camera.description);
		return asyncLoad(sb.toString(), listener);
	}

	/**
	 * Returns null without a request when tags is null.
	 */
	public BaseAsyncTask doGroupDeviceEditTags(int id, String tags, LoaderCallback listener) {
		if (tags == null) {
			return null;
		}
		StringBuilder sb = getApiBaseURL("gd/edit_tags");
		appendAuthParams(sb);
		appendParam(sb, "id", id);
		appendParam(sb, "tags", tags);
		return asyncLoad(sb.toString(), listener);
	}

	public BaseAsyncTask doGroupDeviceGetInfo(int id, LoaderCallback listener) {
		StringBuilder sb = getApiBaseURL("gd/get_info");
		appendAuthParams(sb);
		appendParam(sb, "id", id);
		return asyncLoad(sb.toString(), listener);
	}

	public BaseAsyncTask doGroupDeviceList(int groupId, LoaderCallback listener) {
		StringBuilder sb = getApiBaseURL("gd/list");
		appendAuthParams(sb);
		appendParam(sb, "group_id", groupId);
		return asyncLoad(sb.toString(), listener);
	}

	public BaseAsyncTask doGroupDeviceListAll(LoaderCallback listener) {
		StringBuilder sb = getApiBaseURL("gd/list");
		appendAuthParams(sb);
		// Same request as doGroupDeviceList but with group_id fixed at -2 rather than a
		// caller-supplied id.
		appendParam(sb, "group_id", -2);
		return asyncLoad(sb.toString(), listener);
	}

	public BaseAsyncTask doGroupDeviceRemove(int groupId, int deviceId, LoaderCallback listener) {
		StringBuilder sb = getApiBaseURL("gd/del");
		appendAuthParams(sb);
		appendParam(sb, "group_id", groupId);
		appendParam(sb, "device_id", deviceId);
		return asyncLoad(sb.toString(), listener);
	}

	/**
	 * Removes a single group-device entry by its own id rather than by group and device pair.
	 */
	public BaseAsyncTask doGroupDeviceRemove(int id, LoaderCallback listener) {
		StringBuilder sb = getApiBaseURL("gd/del");
		appendAuthParams(sb);
		appendParam(sb, "id", id);
		return asyncLoad(sb.toString(), listener);
	}

	public BaseAsyncTask doGroupDeviceRemove(int groupId, String uid, LoaderCallback listener) {
		StringBuilder sb = getApiBaseURL("gd/del");
		appendAuthParams(sb);
		appendParam(sb, "group_id", groupId);
		appendParam(sb, "uid", uid);
		return asyncLoad(sb.toString(), listener);
	}

	public BaseAsyncTask doGroupUploadCover(int groupId, Bitmap bmp, LoaderCallback listener) {
		StringBuilder sb = getApiBaseURL("g/upload_cover");
		appendAuthParams(sb);

		// The group id travels as an upload form field, not as a URL parameter.
		Map<String, String> params = new HashMap<String, String>();
		params.put("group_id", groupId + "");
		// Always scaled to 640x360 without filtering, whatever the source aspect ratio, so other
		// shapes are stretched.
		Bitmap bitmap = Bitmap.createScaledBitmap(bmp, 640, 360, false);
		return asyncUpload(sb.toString(), params, bitmap, null, listener);
	}

	/**
	 * Ids of 0 or less return null at once. Otherwise the detail map wins; on a miss, mGroups is
	 * scanned for the first entry with that id, and null comes back if neither holds it.
	 */
	public GroupEntity getGroup(int groupId) {
		if (groupId <= 0) {
			return null;
		}
		GroupEntity group = mGroupCache.get(groupId);
		if (group == null) {
			for (GroupEntity gr : mGroups) {
				if (groupId == gr.id) {
					group = gr;
					break;
				}
			}
		}
		return group;
	}

	/**
	 * Hands out the live list, not a copy, so its contents change on every reload.
	 */
	public List<GroupEntity> getGroups() {
		return mGroups;
	}

	public List<GroupEntity> getInviteGroups() {
		return mInviteGroups;
	}

	/**
	 * Builds a new list on each call, filtered from mGroups.
	 */
	public List<GroupEntity> getPublicGroups() {
		List<GroupEntity> list = new ArrayList<GroupEntity>();
		for (GroupEntity group : getGroups()) {
			if (group.privacy == GROUP_PRIVACY_PUBLIC) {
				list.add(group);
			}
		}
		return list;
	}

	public int getReloadFlag() {
		return mReloadFlag;
	}

	private int getUserId() {
		UserManager manager = UserManager.shareInstance(getContext());
		return manager.getLoginUserId();
	}

	/**
	 * An owner counts as joined even when the group's isJoined flag is not 1.
	 */
	public boolean isGroupJoined(GroupEntity group) {
		boolean isJoined = false;
		if (group != null) {
			if (isGroupOwner(group)) {
				isJoined = true;
			} else if (group.isJoined == 1) {
				isJoined = true;
			}
		}
		return isJoined;
	}

	/**
	 * True only when a user is logged in and that user's id equals the group's owner_id.
	 */
	public boolean isGroupOwner(GroupEntity groupEntity) {
		boolean isOwner = false;
		if (groupEntity != null) {
			UserManager userManager = UserManager.shareInstance(getContext());
			if (userManager.isLogin() && groupEntity.owner_id == userManager.getLoginUserId()) {
				isOwner = true;
			}
		}
		return isOwner;
	}

	public BaseAsyncTask loadGroupDevices(final int groupId, final LoaderCallback listener) {
		LoaderCallback callback = new LoaderCallback() {
			@Override
			public void onLoadFinished(int loader, int code, JSONObject jobj) {
				if (jobj != null) {
					loadGroupDevicesResponse(groupId, jobj);
					String key = KEY_GROUP_DEVICE_LIST + groupId;
					putCacheValue(key, jobj.toString());
				}
				if (listener != null) {
					listener.onLoadFinished(0, code, jobj);
				}
			}
		};

		return doGroupDeviceList(groupId, callback);
	}

	/**
	 * Returns true when a cached response for this group exists and has been applied.
	 */
	public boolean loadGroupDevicesFromCache(int groupId) {
		boolean isCached = false;
		String key = KEY_GROUP_DEVICE_LIST + groupId;
		JSONObject jobj = getCacheJsonValue(key);
		if (jobj != null) {
			loadGroupDevicesResponse(groupId, jobj);
			isCached = true;
		}
		return isCached;
	}

	/**
	 * Nothing is stored when "group" fails to parse. The group is stored through setGroupInfo
	 * before owner and cameras are set, so it takes any earlier entry's members, and the later
	 * setters change the very object now held in the map.
	 */
	private void loadGroupDevicesResponse(int groupId, JSONObject jobj) {
		if (jobj != null) {
			JSONObject jGroup = jobj.optJSONObject("group");
			GroupEntity group = GroupEntity.parse(jGroup);
			if (group != null) {
				setGroupInfo(group);

				JSONObject jOwner = jobj.optJSONObject("owner");
				MemberEntity owner = MemberEntity.parse(jOwner);
				if (owner != null) {
					group.setOwnerInfo(owner);
				}

				List<CameraEntity> cameras = GroupManager.toGroupCameraList(jobj);
				group.setGroupCameras(cameras);

				// Cameras under "public" are kept apart from the group's own cameras in "data".
				JSONArray jPubCameras = jobj.optJSONArray("public");
				List<CameraEntity> pubCameras = CameraEntity.parseCameraList(jPubCameras);
				group.setPublicCameras(pubCameras);
			}
		}
	}

	/**
	 * Owner and members are applied only when getGroup already knows this id; otherwise the parsed
	 * data is dropped.
	 */
	protected void loadGroupMembersResponse(int groupId, JSONObject jobj) {
		JSONObject jOwner = jobj.optJSONObject("owner");
		MemberEntity owner = MemberEntity.parse(jOwner);
		List<MemberEntity> members = MemberEntity.toMemberList(jobj);

		GroupEntity group = getGroup(groupId);
		if (group != null) {
			if (owner != null) {
				group.setOwnerInfo(owner);
			}
			group.setMembers(members);
		}
	}

	public void loadGroups(LoaderCallback listener) {
		loadGroups(listener, false);
	}

	/**
	 * The listener is always forwarded the result with loader 0. State and the cache are updated
	 * only when code is not negative and content is non-null.
	 */
	public void loadGroups(final LoaderCallback listener, final boolean useCache) {
		LoaderCallback callback = new LoaderCallback() {

			@Override
			public void onLoadFinished(int loader, int code, JSONObject content) {
				if (code >= 0 && content != null) {
					loadGroupsResponse(content);
					putCacheValue(KEY_GROUP_LIST, content.toString());
				}
				if (listener != null) {
					listener.onLoadFinished(0, code, content);
				}
			}

		};
		asyncList(callback);
	}

	/**
	 * Unlike a live load, this refreshes only mGroups and leaves mInviteGroups unchanged. It still
	 * returns true when the cached entry has no "data" array, leaving mGroups empty.
	 */
	public boolean loadGroupsFromCache() {
		boolean isCached = false;
		JSONObject content = getCacheJsonValue(KEY_GROUP_LIST);
		if (content != null) {
			JSONArray ja = content.optJSONArray("data");
			List<GroupEntity> groups = GroupEntity.parseGroupList(ja);
			mGroups.clear();
			if (groups != null) {
				mGroups.addAll(groups);
			}
			notifyDataSetChanged();
			isCached = true;
		}
		return isCached;
	}

	/**
	 * Both lists are cleared even when parsing yields null, so a response missing "data" or
	 * "invites" empties that list. Listeners are notified once, after both lists are rebuilt.
	 */
	private void loadGroupsResponse(JSONObject result) {
		if (result != null) {
			JSONArray ja = result.optJSONArray("data");
			List<GroupEntity> groups = GroupEntity.parseGroupList(ja);
			mGroups.clear();
			if (groups != null) {
				mGroups.addAll(groups);
			}

			mInviteGroups.clear();
			groups = GroupEntity.parseGroupList(result.optJSONArray("invites"));
			if (groups != null) {
				mInviteGroups.addAll(groups);
			}

			notifyDataSetChanged();
		}
	}

	/**
	 * The new entry replaces any mapped one but takes over its members. Example: group 7 is known
	 * with 3 members and fresh info for 7 arrives; the new object receives those 3 members, then
	 * is stored under key 7.
	 */
	public void setGroupInfo(GroupEntity groupInfo) {
		if (groupInfo != null) {
			GroupEntity lastInfo = getGroup(groupInfo.id);
			if (lastInfo != null) {
				groupInfo.setMembers(lastInfo.groupMembers);
			}
			mGroupCache.put(groupInfo.id, groupInfo);
		}
	}

	public void setReloadFlag(int flag) {
		this.mReloadFlag = flag;
	}
}
