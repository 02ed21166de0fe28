/*
 * Models a group with its devices, members and member tags; parse and parseGroupList build it from
 * JSON, and setter and remove methods keep it in step afterwards. Its lists are
 * CopyOnWriteArrayList, so the remove methods can call remove while iterating, and readers iterate
 * over a snapshot. Cameras placed into groupDevices or publicDevices have their type forced to the
 * group or public value, which changes the caller's objects. parse fills only scalar fields;
 * parseGroupList adds devices, and members, tags, owner and public devices arrive only through the
 * setters.
 */
package object.chinav.client.common.model;

import android.annotation.SuppressLint;
import android.os.Bundle;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import object.chinav.client.common.BundleWrapper;
import object.chinav.client.common.GroupManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupEntity implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final String KEY_IS_OWNER = "is_owner";
	public static final String KEY_IS_JOIN = "is_join";
	public static final String KEY_GROUP_ID = "group_id";
	public static final String KEY_ID = "id";
	
    public String name;
	public int id;
	public int privacy;
	public int owner_id;
    public int memberCount;
	public int deviceCount;
    public String created;
	public String thumbnail;
	public String description;
	public int isJoined;
	/**
	 * Copy-on-write iterators run over a snapshot and do not support Iterator.remove, which is why
	 * the loops below call the list's own remove and then break.
	 */
	public List<CameraEntity> groupDevices = new CopyOnWriteArrayList<CameraEntity>();
	public List<MemberEntity> groupMembers = new CopyOnWriteArrayList<MemberEntity>();
	public List<MemberTag> memberTags = new CopyOnWriteArrayList<MemberTag>();
	public List<CameraEntity> publicDevices = new CopyOnWriteArrayList<CameraEntity>();
	public MemberEntity ownerInfo;
	public Object data;

	/**
	 * A null array gives an empty list, and entries that are not objects are skipped. Each group's
	 * devices array is parsed into cameras marked CAMERA_TYPE_GROUP and added to groupDevices; a
	 * missing devices array adds nothing.
	 */
	public static List<GroupEntity> parseGroupList(JSONArray jsonArray) {
		List<GroupEntity> des = new ArrayList<GroupEntity>();
		if(jsonArray != null) {
			int length = jsonArray.length();
			for(int i = 0; i < length; ++i) {
				JSONObject json = jsonArray.optJSONObject(i); 
				GroupEntity group = parse(json);
				if(group != null) {
					JSONArray deviceArray = json.optJSONArray("devices");
					List<CameraEntity> cameraList = CameraEntity.parseCameraList(deviceArray);
					if(cameraList != null){
						for (Iterator<CameraEntity> iterator = cameraList.iterator(); iterator.hasNext();) {
							CameraEntity cameraEntity = iterator.next();
							cameraEntity.type = CameraEntity.CAMERA_TYPE_GROUP;
						}
						group.groupDevices.addAll(cameraList);
					}
					des.add(group);
				}
			}
		}
		return des;
	}
	
	/**
	 * Fills only the scalar fields, taking isJoined from the is_join key; the lists stay empty and
	 * ownerInfo and data stay null. A null wrapper gives null.
	 */
	public static GroupEntity parse(BundleWrapper wrapper){
		if(wrapper == null) return null;
		GroupEntity group = new GroupEntity();
		group.name = wrapper.getString("name");
		group.id = wrapper.getInt("id");
		group.privacy = wrapper.getInt("privacy");
		group.memberCount = wrapper.getInt("member_count");
		group.deviceCount = wrapper.getInt("device_count");
		group.created = wrapper.getString("created");
		group.owner_id = wrapper.getInt("owner_id");
		group.thumbnail = wrapper.getString("thumbnail");
		group.isJoined = wrapper.getInt("is_join");
		group.description = wrapper.getString("description");
		return group;
	}
	
	/**
	 * Copies the JSON into a Bundle so that the wrapper-based parse can read it; null JSON gives
	 * null.
	 */
	public static GroupEntity parse(JSONObject json){
		if(json == null) return null;
		Bundle bundle = new Bundle();
		BundleWrapper wrapper = new BundleWrapper(bundle);
		wrapper.put(json);
		return parse(wrapper);
	}
	
	/**
	 * Finds the first member with this id and moves it from ROLE_JOIN to ROLE_MEMBER; a member in
	 * any other role is left as is, but the search still stops there. When no member matches,
	 * nothing changes.
	 */
	public void approveMember(int memberId){
		for (Iterator<MemberEntity> iterator = groupMembers.iterator(); iterator.hasNext();) {
			MemberEntity member = iterator.next();
			if(member.id == memberId){
				if(member.role == GroupManager.ROLE_JOIN){
					member.role = GroupManager.ROLE_MEMBER;
				}
				break;
			}
		}
	}

	@SuppressLint("DefaultLocale")
	public String getSubtitle() {
		// e.g. 3 devices and 5 members give 视频(3), 成员(5).
		return String.format("视频(%d), 成员(%d)", deviceCount, memberCount);
	}

	/**
	 * Matches on the camera's id field, not deviceId, and removes only the first match;
	 * CameraEntity.parse gives both the same value.
	 */
	public void removeDevice(int deviceId){
		for (Iterator<CameraEntity> iterator = groupDevices.iterator(); iterator.hasNext();) {
			CameraEntity cameraEntity = iterator.next();
			if(cameraEntity.id == deviceId){
				groupDevices.remove(cameraEntity);
				break;
			}
		}
	}
	
	/**
	 * Removes only the first member whose id matches; later duplicates stay.
	 */
	public void removeMember(int memberId){
		for (Iterator<MemberEntity> iterator = groupMembers.iterator(); iterator.hasNext();) {
			MemberEntity memberEntity = iterator.next();
			if(memberEntity.id == memberId){
				groupMembers.remove(memberEntity);
				break;
			}
		}
	}

	public void removeMemberTag(int tagId){
		for (Iterator<MemberTag> iterator = memberTags.iterator(); iterator.hasNext();) {
			MemberTag tag = iterator.next();
			if(tag.id == tagId){
				memberTags.remove(tag);
				break;
			}
		}
	}
	/**
	 * Marks each passed camera CAMERA_TYPE_GROUP in place, then replaces the list's contents.
	 * clear and addAll are two separate atomic steps, so a concurrent reader can see the list
	 * empty between them, and a null argument throws after the list has already been cleared.
	 */
	public void setGroupCameras(List<CameraEntity> groupCameraList) {
		groupDevices.clear();
		for (Iterator<CameraEntity> iterator = groupCameraList.iterator(); iterator.hasNext();) {
			CameraEntity cameraEntity = iterator.next();
			cameraEntity.type = CameraEntity.CAMERA_TYPE_GROUP;
		}
		groupDevices.addAll(groupCameraList);
	}
	
	public void setMembers(List<MemberEntity> memberList) {
		groupMembers.clear();
		groupMembers.addAll(memberList);
	}

	/**
	 * Copies the tag's values into the stored tag with the same id; a tag not already in the list
	 * is not added, and null is ignored.
	 */
	public void setMemberTag(MemberTag tag){
		if(tag == null) return;
		int id = tag.id;
		for (Iterator<MemberTag> iterator = memberTags.iterator(); iterator.hasNext();) {
			MemberTag tmp = iterator.next();
			if(tmp.id == id){
				tmp.copy(tag);
				break;
			}
		}
	}
	
	/**
	 * The passed tag objects themselves are stored, so later changes to them show up here.
	 */
	public void setMemberTags(List<MemberTag> tagList) {
		memberTags.clear();
		memberTags.addAll(tagList);
	}
	
	public void setOwnerInfo(MemberEntity ownerInfo) {
		this.ownerInfo = ownerInfo;
	}
	
	/**
	 * Works like setGroupCameras but on publicDevices, marking each camera CAMERA_TYPE_PUBLIC.
	 */
	public void setPublicCameras(List<CameraEntity> publicDeviceList) {
		publicDevices.clear();
		for (Iterator<CameraEntity> iterator = publicDeviceList.iterator(); iterator.hasNext();) {
			CameraEntity cameraEntity = iterator.next();
			cameraEntity.type = CameraEntity.CAMERA_TYPE_PUBLIC;
		}
		publicDevices.addAll(publicDeviceList);
	}
}
