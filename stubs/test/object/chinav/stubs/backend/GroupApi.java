// Stands in for the app's backend server: groups with members, roles, invites, member tags and shared
// cameras (g/, gd/, m/ and mtag/ calls of shared/api.md).
package object.chinav.stubs.backend;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import static object.chinav.stubs.backend.BackendServer.fail;
import static object.chinav.stubs.backend.BackendServer.json;

/**
 * Every group has member records (the owner's with role 1, made with the group): role 0 member,
 * 1 manager, 2 join request waiting for approval, 5 invited by mobile. The invite code of a group
 * is its id. A camera shared into a group (a "link") has privacy 0 public (also listed to
 * non-members), 1 members only, 2 members in the link's tags only; managers see all.
 */
class GroupApi {

	static class Group {
		int id, ownerId, privacy;
		String name = "", description = "", thumbnail = "", created = "";
	}

	static class Member {
		int id, groupId, userId, role;
		String name = "", mobile = "", email = "";
	}

	static class Tag {
		int id, groupId;
		String name = "";
		final Set<Integer> memberIds = new LinkedHashSet<Integer>();
	}

	static class Link {
		int id, groupId, cameraId, privacy = 1, adderId;
		String name = "", description = "";
		final Set<Integer> tagIds = new LinkedHashSet<Integer>();
	}

	private static final int ROLE_MEMBER = 0, ROLE_MANAGER = 1, ROLE_JOIN = 2, ROLE_INVITE = 5;

	private final BackendServer mServer;
	private final List<Group> mGroups = new ArrayList<Group>();
	private final List<Member> mMembers = new ArrayList<Member>();
	private final List<Tag> mTags = new ArrayList<Tag>();
	private final List<Link> mLinks = new ArrayList<Link>();
	private int mNextId = 1;

	GroupApi(BackendServer server) {
		mServer = server;
		server.route("g/list", this::list);
		server.route("g/get_info", this::getInfo);
		server.route("g/add", this::add);
		server.route("g/edit", this::edit);
		server.route("g/join", this::join);
		server.route("g/exit", this::exit);
		server.route("g/del", this::delete);
		server.route("g/upload_cover", this::uploadCover);
		server.route("gd/list", this::listDevices);
		server.route("gd/add", this::addDevice);
		server.route("gd/del", this::deleteDevice);
		server.route("gd/get_info", this::getDevice);
		server.route("gd/edit", this::editDevice);
		server.route("gd/edit_tags", this::editDeviceTags);
		server.route("m/list", this::listMembers);
		server.route("m/add", this::addMember);
		server.route("m/edit", this::editMember);
		server.route("m/del", this::deleteMember);
		server.route("mtag/list", this::listTags);
		server.route("mtag/add", this::addTag);
		server.route("mtag/edit", this::editTag);
		server.route("mtag/get_info", this::getTag);
		server.route("mtag/add_member", this::addTagMembers);
		server.route("mtag/del_member", this::deleteTagMembers);
		server.route("mtag/del", this::deleteTag);
	}

	/** Drops the shares of a camera that its owner removed. */
	void removeCamera(int cameraId) {
		mLinks.removeIf(l -> l.cameraId == cameraId);
	}

	// ---- lookups and rights ----

	private Group group(int id) throws BackendServer.ApiException {
		for (Group g : mGroups) {
			if (g.id == id) {
				return g;
			}
		}
		throw new BackendServer.ApiException(-4, "群组不存在");
	}

	/** The user's record in the group, an invite to the user's mobile included, or null. */
	private Member record(Group g, UserApi.User u) {
		if (u == null) {
			return null;
		}
		for (Member m : mMembers) {
			if (m.groupId == g.id && (m.userId == u.id || (m.userId == 0 && !u.mobile.isEmpty() && u.mobile.equals(m.mobile)))) {
				return m;
			}
		}
		return null;
	}

	private boolean isJoined(Group g, UserApi.User u) {
		Member m = record(g, u);
		return u != null && (g.ownerId == u.id || (m != null && m.role <= ROLE_MANAGER));
	}

	private boolean isManager(Group g, UserApi.User u) {
		Member m = record(g, u);
		return u != null && (g.ownerId == u.id || mServer.users.isAdmin(u) || (m != null && m.role == ROLE_MANAGER));
	}

	private Group managed(int groupId, UserApi.User u) throws BackendServer.ApiException {
		Group g = group(groupId);
		if (!isManager(g, u)) {
			throw new BackendServer.ApiException(-3, "没有权限");
		}
		return g;
	}

	private Member member(int id) throws BackendServer.ApiException {
		for (Member m : mMembers) {
			if (m.id == id) {
				return m;
			}
		}
		throw new BackendServer.ApiException(-4, "成员不存在");
	}

	private Tag tag(int id) throws BackendServer.ApiException {
		for (Tag t : mTags) {
			if (t.id == id) {
				return t;
			}
		}
		throw new BackendServer.ApiException(-4, "标签不存在");
	}

	private Link link(int id) throws BackendServer.ApiException {
		for (Link l : mLinks) {
			if (l.id == id) {
				return l;
			}
		}
		throw new BackendServer.ApiException(-4, "设备不存在");
	}

	private boolean canSee(Link l, Group g, UserApi.User u) {
		if (l.privacy == 0 || isManager(g, u) || (u != null && l.adderId == u.id)) {
			return true;
		}
		if (!isJoined(g, u)) {
			return false;
		}
		if (l.privacy != 2) {
			return true;
		}
		Member m = record(g, u);
		for (Tag t : mTags) {
			if (l.tagIds.contains(t.id) && m != null && t.memberIds.contains(m.id)) {
				return true;
			}
		}
		return false;
	}

	private boolean canEdit(Link l, Group g, UserApi.User u) {
		CameraApi.Camera c = mServer.cameras.camera(l.cameraId);
		return isManager(g, u) || l.adderId == u.id || (c != null && c.ownerId == u.id);
	}

	// ---- JSON ----

	private JSONObject toJson(Group g, UserApi.User viewer) {
		int members = 0, devices = 0;
		for (Member m : mMembers) {
			if (m.groupId == g.id && m.role <= ROLE_MANAGER) {
				members++;
			}
		}
		for (Link l : mLinks) {
			if (l.groupId == g.id) {
				devices++;
			}
		}
		return json("id", g.id, "name", g.name, "description", g.description, "privacy", g.privacy,
				"member_count", members, "device_count", devices, "created", g.created, "owner_id", g.ownerId,
				"thumbnail", g.thumbnail, "is_join", isJoined(g, viewer) ? 1 : 0);
	}

	/** The group with "devices": the shared cameras the viewer may see. */
	private JSONObject toJsonWithDevices(Group g, UserApi.User viewer) throws Exception {
		return toJson(g, viewer).put("devices", devices(g, viewer, false));
	}

	private JSONArray devices(Group g, UserApi.User viewer, boolean publicOnly) throws Exception {
		JSONArray array = new JSONArray();
		for (Link l : mLinks) {
			if (l.groupId == g.id && (publicOnly ? l.privacy == 0 : canSee(l, g, viewer))) {
				array.put(toJson(l));
			}
		}
		return array;
	}

	/** A shared camera: the Camera schema with the link's id, name and description, plus device_id. */
	private JSONObject toJson(Link l) throws Exception {
		CameraApi.Camera c = mServer.cameras.camera(l.cameraId);
		JSONObject o = mServer.cameras.toJson(c);
		return o.put("id", l.id).put("device_id", c.id).put("group_id", l.groupId).put("privacy", l.privacy)
				.put("name", l.name).put("description", l.description);
	}

	private JSONObject toJson(Member m) {
		UserApi.User u = mServer.users.find(m.userId);
		return json("id", m.id, "name", m.name, "email", m.email, "mobile", m.mobile, "role", m.role,
				"user_id", m.userId, "user_name", u == null ? "" : u.name, "user_email", u == null ? "" : u.email,
				"user_mobile", u == null ? "" : u.mobile);
	}

	private JSONObject toJson(Tag t) {
		return json("id", t.id, "name", t.name, "member_count", t.memberIds.size());
	}

	// ---- g/ ----

	/** By uid or device_id: the groups holding the caller's camera. Otherwise the joined groups with their cameras, and the invites. */
	private JSONObject list(BackendServer.Request r) throws Exception {
		UserApi.User u = r.user();
		JSONArray data = new JSONArray();
		if (r.param("uid") != null || r.param("device_id") != null) {
			CameraApi.Camera c = r.param("uid") != null ? mServer.cameras.camera(u.id, r.text("uid"))
					: mServer.cameras.camera(r.intParam("device_id", 0));
			for (Group g : mGroups) {
				for (Link l : mLinks) {
					if (c != null && l.groupId == g.id && l.cameraId == c.id) {
						data.put(toJson(g, u));
						break;
					}
				}
			}
			return json("ret", 0, "data", data);
		}
		JSONArray invites = new JSONArray();
		for (Group g : mGroups) {
			Member m = record(g, u);
			if (isJoined(g, u)) {
				data.put(toJsonWithDevices(g, u));
			} else if (m != null && m.role == ROLE_INVITE) {
				invites.put(toJson(g, u));
			}
		}
		return json("ret", 0, "data", data, "invites", invites);
	}

	private JSONObject getInfo(BackendServer.Request r) throws Exception {
		return json("ret", 0, "data", toJson(group(r.intParam("group_id", 0)), r.caller()));
	}

	private JSONObject add(BackendServer.Request r) throws Exception {
		UserApi.User u = r.user();
		if (r.text("name").trim().isEmpty()) {
			throw fail("请输入群组名称");
		}
		Group g = new Group();
		g.id = mNextId++;
		g.ownerId = u.id;
		g.name = r.text("name").trim();
		g.created = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date());
		mGroups.add(g);
		Member owner = newMember(g, ROLE_MANAGER);
		owner.userId = u.id;
		return json("ret", 0, "data", toJson(g, u));
	}

	private Member newMember(Group g, int role) {
		Member m = new Member();
		m.id = mNextId++;
		m.groupId = g.id;
		m.role = role;
		mMembers.add(m);
		return m;
	}

	/** Changes the fields sent (privacy 0 or 2, name, description). */
	private JSONObject edit(BackendServer.Request r) throws Exception {
		Group g = managed(r.intParam("id", 0), r.user());
		if (r.param("privacy") != null) {
			g.privacy = r.intParam("privacy", 0) == 2 ? 2 : 0;
		}
		if (r.param("name") != null) {
			if (r.text("name").trim().isEmpty()) {
				throw fail("请输入群组名称");
			}
			g.name = r.text("name").trim();
		}
		if (r.param("description") != null) {
			g.description = r.text("description");
		}
		return json("ret", 0);
	}

	/** Accepts an invite, or asks to join (role 2, until a manager approves with m/add member_id). */
	private JSONObject join(BackendServer.Request r) throws Exception {
		UserApi.User u = r.user();
		Group g = group(r.intParam("group_id", 0));
		Member m = record(g, u);
		if (isJoined(g, u)) {
			throw fail("已经加入该群组");
		}
		if (m != null && m.role == ROLE_JOIN) {
			throw fail("已经申请, 请等待审核");
		}
		if (m == null) {
			m = newMember(g, ROLE_JOIN);
		} else {
			m.role = ROLE_MEMBER;
		}
		m.userId = u.id;
		return json("ret", 0);
	}

	/** Leaves the group, refuses an invite or withdraws a request. The owner deletes instead. */
	private JSONObject exit(BackendServer.Request r) throws Exception {
		UserApi.User u = r.user();
		Group g = group(r.intParam("group_id", 0));
		Member m = record(g, u);
		if (g.ownerId == u.id) {
			throw fail("群主不能退出群组");
		}
		if (m == null) {
			throw new BackendServer.ApiException(-4, "不是该群组的成员");
		}
		removeMember(m);
		return json("ret", 0);
	}

	private void removeMember(Member m) {
		mMembers.remove(m);
		for (Tag t : mTags) {
			t.memberIds.remove(m.id);
		}
	}

	private JSONObject delete(BackendServer.Request r) throws Exception {
		UserApi.User u = r.user();
		Group g = group(r.intParam("group_id", 0));
		if (g.ownerId != u.id && !mServer.users.isAdmin(u)) {
			throw new BackendServer.ApiException(-3, "只有群主可以删除群组");
		}
		mGroups.remove(g);
		mMembers.removeIf(m -> m.groupId == g.id);
		mTags.removeIf(t -> t.groupId == g.id);
		mLinks.removeIf(l -> l.groupId == g.id);
		return json("ret", 0);
	}

	private JSONObject uploadCover(BackendServer.Request r) throws Exception {
		Group g = managed(r.intParam("group_id", 0), r.user());
		byte[] pic = r.files.get("pic");
		if (pic == null) {
			throw fail("没有图片");
		}
		String path = "cover/groups/group_" + g.id + ".jpg";
		mServer.files.put(path, pic);
		g.thumbnail = mServer.getBaseUrl() + path + "?t=" + System.currentTimeMillis();
		return json("ret", 0, "data", json("thumbnail", g.thumbnail));
	}

	// ---- gd/ ----

	/**
	 * group_id=-2: the caller's joined groups, each with its cameras. Otherwise one group: "group",
	 * "owner", "data" (the cameras a member may see; none for others) and "public" (privacy 0).
	 */
	private JSONObject listDevices(BackendServer.Request r) throws Exception {
		int groupId = r.intParam("group_id", 0);
		if (groupId == -2) {
			UserApi.User u = r.user();
			JSONArray data = new JSONArray();
			for (Group g : mGroups) {
				if (isJoined(g, u)) {
					data.put(toJsonWithDevices(g, u));
				}
			}
			return json("ret", 0, "data", data);
		}
		UserApi.User u = r.caller();
		Group g = group(groupId);
		JSONArray data = isJoined(g, u) || isManager(g, u) ? devices(g, u, false) : new JSONArray();
		return json("ret", 0, "group", toJson(g, u), "owner", toJson(ownerRecord(g)), "data", data,
				"public", devices(g, u, true));
	}

	private Member ownerRecord(Group g) {
		for (Member m : mMembers) {
			if (m.groupId == g.id && m.userId == g.ownerId) {
				return m;
			}
		}
		return new Member();
	}

	/** Shares one of the caller's cameras (device_id = its id, or uid) into a group the caller joined. */
	private JSONObject addDevice(BackendServer.Request r) throws Exception {
		UserApi.User u = r.user();
		Group g = group(r.intParam("group_id", 0));
		if (!isJoined(g, u)) {
			throw new BackendServer.ApiException(-3, "请先加入该群组");
		}
		CameraApi.Camera c = r.param("uid") != null ? mServer.cameras.camera(u.id, r.text("uid"))
				: mServer.cameras.camera(r.intParam("device_id", 0));
		if (c == null || c.ownerId != u.id) {
			throw new BackendServer.ApiException(-4, "摄像头不存在");
		}
		for (Link l : mLinks) {
			if (l.groupId == g.id && l.cameraId == c.id) {
				throw fail("该摄像头已分享到此群组");
			}
		}
		Link l = new Link();
		l.id = mNextId++;
		l.groupId = g.id;
		l.cameraId = c.id;
		l.adderId = u.id;
		l.name = c.name;
		mLinks.add(l);
		return json("ret", 0, "data", toJson(l));
	}

	/** By link id, or by group_id with uid or device_id. */
	private JSONObject deleteDevice(BackendServer.Request r) throws Exception {
		UserApi.User u = r.user();
		Link found = null;
		if (r.param("id") != null) {
			found = link(r.intParam("id", 0));
		} else {
			CameraApi.Camera c = r.param("uid") != null ? mServer.cameras.camera(u.id, r.text("uid"))
					: mServer.cameras.camera(r.intParam("device_id", 0));
			for (Link l : mLinks) {
				if (c != null && l.cameraId == c.id && l.groupId == r.intParam("group_id", 0)) {
					found = l;
				}
			}
			if (found == null) {
				throw new BackendServer.ApiException(-4, "设备不存在");
			}
		}
		if (!canEdit(found, group(found.groupId), u)) {
			throw new BackendServer.ApiException(-3, "没有权限");
		}
		mLinks.remove(found);
		return json("ret", 0);
	}

	private JSONObject getDevice(BackendServer.Request r) throws Exception {
		UserApi.User u = r.user();
		Link l = link(r.intParam("id", 0));
		if (!canSee(l, group(l.groupId), u)) {
			throw new BackendServer.ApiException(-3, "没有权限");
		}
		JSONArray tags = new JSONArray();
		for (Tag t : mTags) {
			if (l.tagIds.contains(t.id)) {
				tags.put(toJson(t));
			}
		}
		return json("ret", 0, "data", json("id", l.id, "uid", mServer.cameras.camera(l.cameraId).uid,
				"name", l.name, "description", l.description, "privacy", l.privacy, "tags", tags));
	}

	private Link editable(BackendServer.Request r) throws Exception {
		Link l = link(r.intParam("id", 0));
		if (!canEdit(l, group(l.groupId), r.user())) {
			throw new BackendServer.ApiException(-3, "没有权限");
		}
		return l;
	}

	private JSONObject editDevice(BackendServer.Request r) throws Exception {
		Link l = editable(r);
		int privacy = r.intParam("privacy", l.privacy);
		l.privacy = privacy == 0 || privacy == 2 ? privacy : 1;
		if (r.param("name") != null) {
			l.name = r.text("name");
		}
		if (r.param("description") != null) {
			l.description = r.text("description");
		}
		return json("ret", 0);
	}

	/** Sets the link's tags to the comma-separated tag ids (of its group). */
	private JSONObject editDeviceTags(BackendServer.Request r) throws Exception {
		Link l = editable(r);
		l.tagIds.clear();
		for (int id : ids(r.text("tags"))) {
			Tag t = tag(id);
			if (t.groupId == l.groupId) {
				l.tagIds.add(id);
			}
		}
		return json("ret", 0);
	}

	private static List<Integer> ids(String csv) throws BackendServer.ApiException {
		List<Integer> ids = new ArrayList<Integer>();
		for (String part : csv.split(",")) {
			if (!part.trim().isEmpty()) {
				try {
					ids.add(Integer.parseInt(part.trim()));
				} catch (NumberFormatException e) {
					throw fail("无效的ID: " + part);
				}
			}
		}
		return ids;
	}

	// ---- m/ ----

	/** "owner" and the other records; managers see requests and invites too, others roles 0 and 1 only. */
	private JSONObject listMembers(BackendServer.Request r) throws Exception {
		UserApi.User u = r.user();
		Group g = group(r.intParam("group_id", 0));
		Member owner = ownerRecord(g);
		boolean manager = isManager(g, u);
		JSONArray data = new JSONArray();
		for (Member m : mMembers) {
			if (m.groupId == g.id && m != owner && (manager || m.role <= ROLE_MANAGER)) {
				data.put(toJson(m));
			}
		}
		return json("ret", 0, "owner", toJson(owner), "data", data);
	}

	/** member_id: approves that join request. Otherwise invites the mobile (with a remark name). */
	private JSONObject addMember(BackendServer.Request r) throws Exception {
		Group g = managed(r.intParam("group_id", 0), r.user());
		if (r.param("member_id") != null) {
			Member m = member(r.intParam("member_id", 0));
			if (m.groupId != g.id || m.role != ROLE_JOIN) {
				throw fail("没有该加入申请");
			}
			m.role = ROLE_MEMBER;
			return json("ret", 0);
		}
		String mobile = r.text("mobile").trim();
		if (mobile.isEmpty()) {
			throw fail("请输入手机号码");
		}
		for (Member m : mMembers) {
			UserApi.User linked = mServer.users.find(m.userId);
			if (m.groupId == g.id && (mobile.equals(m.mobile) || (linked != null && mobile.equals(linked.mobile)))) {
				throw fail("该成员已在群组中");
			}
		}
		UserApi.User invited = mServer.users.find(mobile);
		Member m = newMember(g, ROLE_INVITE);
		m.mobile = mobile;
		m.name = r.text("name");
		m.userId = invited != null && mobile.equals(invited.mobile) ? invited.id : 0;
		return json("ret", 0, "data", toJson(m));
	}

	private JSONObject editMember(BackendServer.Request r) throws Exception {
		Member m = member(r.intParam("member_id", 0));
		managed(m.groupId, r.user());
		if (r.param("name") != null) {
			m.name = r.text("name");
		}
		return json("ret", 0);
	}

	private JSONObject deleteMember(BackendServer.Request r) throws Exception {
		Member m = member(r.intParam("id", 0));
		Group g = managed(m.groupId, r.user());
		if (m.userId == g.ownerId) {
			throw fail("不能删除群主");
		}
		removeMember(m);
		return json("ret", 0);
	}

	// ---- mtag/ ----

	private JSONObject listTags(BackendServer.Request r) throws Exception {
		UserApi.User u = r.user();
		Group g = group(r.intParam("group_id", 0));
		if (!isJoined(g, u) && !isManager(g, u)) {
			throw new BackendServer.ApiException(-3, "没有权限");
		}
		JSONArray data = new JSONArray();
		for (Tag t : mTags) {
			if (t.groupId == g.id) {
				data.put(toJson(t));
			}
		}
		return json("ret", 0, "data", data);
	}

	private JSONObject addTag(BackendServer.Request r) throws Exception {
		Group g = managed(r.intParam("group_id", 0), r.user());
		if (r.text("name").trim().isEmpty()) {
			throw fail("请输入标签名称");
		}
		Tag t = new Tag();
		t.id = mNextId++;
		t.groupId = g.id;
		t.name = r.text("name").trim();
		mTags.add(t);
		return json("ret", 0, "data", toJson(t));
	}

	private Tag managedTag(BackendServer.Request r) throws Exception {
		Tag t = tag(r.intParam("tag_id", 0));
		managed(t.groupId, r.user());
		return t;
	}

	private JSONObject editTag(BackendServer.Request r) throws Exception {
		Tag t = managedTag(r);
		if (r.text("name").trim().isEmpty()) {
			throw fail("请输入标签名称");
		}
		t.name = r.text("name").trim();
		return json("ret", 0);
	}

	private JSONObject getTag(BackendServer.Request r) throws Exception {
		UserApi.User u = r.user();
		Tag t = tag(r.intParam("tag_id", 0));
		Group g = group(t.groupId);
		if (!isJoined(g, u) && !isManager(g, u)) {
			throw new BackendServer.ApiException(-3, "没有权限");
		}
		JSONArray members = new JSONArray();
		for (int id : t.memberIds) {
			members.put(toJson(member(id)));
		}
		return json("ret", 0, "data", toJson(t).put("members", members));
	}

	/** Adds the comma-separated member ids (records of the tag's group); ids already in stay. */
	private JSONObject addTagMembers(BackendServer.Request r) throws Exception {
		Tag t = managedTag(r);
		for (int id : ids(r.text("member_id"))) {
			if (member(id).groupId != t.groupId) {
				throw fail("成员不在该群组中");
			}
			t.memberIds.add(id);
		}
		return json("ret", 0);
	}

	private JSONObject deleteTagMembers(BackendServer.Request r) throws Exception {
		Tag t = managedTag(r);
		t.memberIds.removeAll(ids(r.text("member_id")));
		return json("ret", 0);
	}

	private JSONObject deleteTag(BackendServer.Request r) throws Exception {
		Tag t = managedTag(r);
		mTags.remove(t);
		for (Link l : mLinks) {
			l.tagIds.remove(t.id);
		}
		return json("ret", 0);
	}
}
