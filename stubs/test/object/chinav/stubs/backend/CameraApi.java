// Stands in for the app's backend server: the users' cameras, public cameras with favorites, and
// comments (p/ and t/ calls of shared/api.md).
package object.chinav.stubs.backend;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import static object.chinav.stubs.backend.BackendServer.fail;
import static object.chinav.stubs.backend.BackendServer.json;

/**
 * A user's camera (p/add) keeps the credentials the app sends. Publishing (p/add_public) makes a
 * separate public record for the uid with the app's fixed "public" credentials; withdrawing
 * (p/del_public) sets its disabled flag, so a later p/add_public publishes it again. p/edit_public
 * and p/del_public must carry the public record's password. Covers are
 * kept at cover/<uid>.jpg, comment files at cover/comments/<id>.jpg|.mp4.
 */
class CameraApi {

	static class Camera {
		int id, ownerId;
		String uid = "", name = "", username = "", password = "", uri = "";
	}

	static class PublicCamera {
		int id, ownerId, category, privacy, views, sortOrder, score, disabled;
		String uid = "", name = "", description = "", username = "", password = "", city = "", address = "", phone = "", webpage = "";
		final Set<Integer> likers = new LinkedHashSet<Integer>();
	}

	static class Comment {
		int id, cid, userId, mimetype;
		long time;
		String uid = "", content = "", url = "", thumbnail = "";
		final Set<Integer> likers = new LinkedHashSet<Integer>();
	}

	private static final int HOME_CATEGORY = 10000;
	private static final int HOME_SECTION_SIZE = 6;
	private static final int COMMENT_PAGE = 20;

	private final BackendServer mServer;
	final List<Camera> cameras = new ArrayList<Camera>();
	private final List<PublicCamera> mPublic = new ArrayList<PublicCamera>();
	private final List<Comment> mComments = new ArrayList<Comment>();
	private int mNextCameraId = 1;

	CameraApi(BackendServer server) {
		mServer = server;
		server.route("p/list_person", this::listPerson);
		server.route("p/add", this::add);
		server.route("p/edit", this::edit);
		server.route("p/del", this::delete);
		server.route("p/list_public", this::listPublic);
		server.route("p/get_info", this::getInfo);
		server.route("p/add_public", this::addPublic);
		server.route("p/edit_public", this::editPublic);
		server.route("p/del_public", this::deletePublic);
		server.route("p/upload_pic", this::uploadPic);
		server.route("p/list_favorites", this::listFavorites);
		server.route("p/like", this::like);
		server.route("p/unlike", this::unlike);
		server.route("t/list", this::listComments);
		server.route("t/add", this::addComment);
		server.route("t/add_pic", this::addComment);
		server.route("t/add_video", this::addComment);
		server.route("t/like", this::likeComment);
	}

	Camera camera(int ownerId, String uid) {
		for (Camera c : cameras) {
			if (c.ownerId == ownerId && c.uid.equals(uid)) {
				return c;
			}
		}
		return null;
	}

	Camera camera(int id) {
		for (Camera c : cameras) {
			if (c.id == id) {
				return c;
			}
		}
		return null;
	}

	/** A user's camera as the Camera schema; the cover is the default cover/<uid>.jpg ("url" empty). */
	JSONObject toJson(Camera c) {
		return json("id", c.id, "uid", c.uid, "name", c.name, "description", "", "uri", c.uri,
				"username", c.username, "password", c.password, "url", "");
	}

	private PublicCamera findPublic(String uid) {
		for (PublicCamera p : mPublic) {
			if (p.uid.equals(uid)) {
				return p;
			}
		}
		return null;
	}

	private JSONObject toJson(PublicCamera p, UserApi.User viewer) {
		String uri = "pppp://camera-vendor.example/?uid=" + p.uid + "&u=" + p.username + "&p=" + p.password;
		return json("id", p.id, "uid", p.uid, "name", p.name, "description", p.description, "url", "", "uri", uri,
				"username", p.username, "password", p.password, "views", p.views, "likes", p.likers.size(),
				"is_like", viewer != null && p.likers.contains(viewer.id) ? 1 : 0, "category", p.category,
				"privacy", p.privacy, "disabled", p.disabled, "order", p.sortOrder, "sort_order", p.sortOrder,
				"score", p.score, "lat", 0, "lng", 0, "city", p.city, "address", p.address, "phone", p.phone,
				"webpage", p.webpage);
	}

	private JSONArray toJson(List<PublicCamera> list, int from, int to, UserApi.User viewer) {
		JSONArray array = new JSONArray();
		for (int i = from; i < Math.min(to, list.size()); i++) {
			array.put(toJson(list.get(i), viewer));
		}
		return array;
	}

	private boolean canManage(UserApi.User u, PublicCamera p) {
		return p.ownerId == u.id || mServer.users.isAdmin(u);
	}

	private JSONObject listPerson(BackendServer.Request r) throws Exception {
		UserApi.User u = r.user();
		JSONArray data = new JSONArray();
		for (Camera c : cameras) {
			if (c.ownerId == u.id) {
				data.put(toJson(c));
			}
		}
		return json("ret", 0, "data", data);
	}

	private JSONObject add(BackendServer.Request r) throws Exception {
		UserApi.User u = r.user();
		String uid = r.text("uid").trim();
		if (uid.isEmpty()) {
			throw fail("缺少摄像头UID");
		}
		if (camera(u.id, uid) != null) {
			throw fail("该摄像头已添加");
		}
		Camera c = new Camera();
		c.id = mNextCameraId++;
		c.ownerId = u.id;
		c.uid = uid;
		c.name = r.text("name");
		c.username = r.text("username");
		c.password = r.text("password");
		c.uri = r.text("uri");
		cameras.add(c);
		return json("ret", 0, "data", toJson(c));
	}

	/** Changes only the fields sent. */
	private JSONObject edit(BackendServer.Request r) throws Exception {
		Camera c = camera(r.user().id, r.text("uid"));
		if (c == null) {
			throw new BackendServer.ApiException(-4, "摄像头不存在");
		}
		if (r.param("name") != null) {
			c.name = r.text("name");
		}
		if (r.param("password") != null) {
			c.password = r.text("password");
		}
		if (r.param("uri") != null) {
			c.uri = r.text("uri");
		}
		if (r.param("username") != null) {
			c.username = r.text("username");
		}
		return json("ret", 0);
	}

	private JSONObject delete(BackendServer.Request r) throws Exception {
		Camera c = camera(r.user().id, r.text("uid"));
		if (c == null) {
			throw new BackendServer.ApiException(-4, "摄像头不存在");
		}
		cameras.remove(c);
		mServer.groups.removeCamera(c.id);
		return json("ret", 0);
	}

	/**
	 * Home (category=10000): "categories" lists only the categories that have public cameras, in the
	 * seed's order (the home screen skips a category without cameras), "data" maps each
	 * category id to its first cameras. With "keyword": every match. Otherwise one page of a
	 * category (all when omitted) by order score / latest / views, echoing "page".
	 */
	private JSONObject listPublic(BackendServer.Request r) throws Exception {
		UserApi.User viewer = r.caller();
		List<PublicCamera> shown = new ArrayList<PublicCamera>();
		for (PublicCamera p : mPublic) {
			if (p.disabled == 0) {
				shown.add(p);
			}
		}
		int category = r.intParam("category", -1);
		if (category == HOME_CATEGORY) {
			shown.sort(Comparator.comparingInt((PublicCamera p) -> -p.sortOrder).thenComparingInt(p -> -p.views));
			JSONArray categories = new JSONArray();
			JSONObject data = new JSONObject();
			JSONArray seeded = mServer.seed.getJSONArray("categories");
			for (int i = 0; i < seeded.length(); i++) {
				JSONObject c = seeded.getJSONObject(i);
				List<PublicCamera> inCategory = new ArrayList<PublicCamera>();
				for (PublicCamera p : shown) {
					if (p.category == c.getInt("id")) {
						inCategory.add(p);
					}
				}
				if (!inCategory.isEmpty()) {
					categories.put(c);
					data.put(String.valueOf(c.getInt("id")), toJson(inCategory, 0, HOME_SECTION_SIZE, viewer));
				}
			}
			return json("ret", 0, "categories", categories, "data", data);
		}
		String keyword = r.param("keyword");
		if (keyword != null) {
			String k = keyword.trim().toLowerCase(Locale.ROOT);
			for (Iterator<PublicCamera> it = shown.iterator(); it.hasNext();) {
				PublicCamera p = it.next();
				String text = (p.name + " " + p.description + " " + p.city + " " + p.address).toLowerCase(Locale.ROOT);
				if (k.isEmpty() || !text.contains(k)) {
					it.remove();
				}
			}
			return json("ret", 0, "data", toJson(shown, 0, shown.size(), viewer), "total", shown.size());
		}
		if (category != -1) {
			shown.removeIf(p -> p.category != category);
		}
		String order = r.text("order");
		if (order.equals("score")) {
			shown.sort(Comparator.comparingInt(p -> -p.score));
		} else if (order.equals("latest")) {
			shown.sort(Comparator.comparingInt(p -> -p.id));
		} else {
			shown.sort(Comparator.comparingInt(p -> -p.views));
		}
		int page = Math.max(1, r.intParam("page", 1));
		int count = Math.max(1, r.intParam("count", 30));
		int from = (page - 1) * count;
		return json("ret", 0, "data", toJson(shown, from, from + count, viewer), "total", shown.size(), "page", page);
	}

	/**
	 * By uid (or id): the public record, counting a view when someone other than its owner opens
	 * an enabled one; for the owner's camera that was never published, its data with disabled=1.
	 */
	private JSONObject getInfo(BackendServer.Request r) throws Exception {
		UserApi.User viewer = r.caller();
		PublicCamera p = null;
		if (r.param("uid") != null) {
			p = findPublic(r.text("uid"));
		} else {
			for (PublicCamera each : mPublic) {
				if (each.id == r.intParam("id", 0)) {
					p = each;
				}
			}
		}
		if (p != null && (p.disabled == 0 || (viewer != null && canManage(viewer, p)))) {
			if (p.disabled == 0 && (viewer == null || viewer.id != p.ownerId)) {
				p.views++;
			}
			return json("ret", 0, "data", toJson(p, viewer));
		}
		Camera c = viewer == null ? null : camera(viewer.id, r.text("uid"));
		if (c == null) {
			throw new BackendServer.ApiException(-4, "摄像头不存在");
		}
		JSONObject data = toJson(c);
		data.put("password", "");
		for (String key : new String[] { "city", "address", "phone", "webpage" }) {
			data.put(key, "");
		}
		for (String key : new String[] { "category", "privacy", "views", "likes", "is_like", "sort_order", "order", "score" }) {
			data.put(key, 0);
		}
		data.put("disabled", 1);
		return json("ret", 0, "data", data);
	}

	private void setPublicFields(PublicCamera p, BackendServer.Request r) {
		String[] keys = { "name", "description", "username", "password", "city", "address", "phone", "webpage" };
		for (String key : keys) {
			String value = r.param(key);
			if (value == null) {
				continue;
			}
			switch (key) {
			case "name": p.name = value; break;
			case "description": p.description = value; break;
			case "username": p.username = value; break;
			case "password": p.password = value; break;
			case "city": p.city = value; break;
			case "address": p.address = value; break;
			case "phone": p.phone = value; break;
			default: p.webpage = value; break;
			}
		}
		p.category = r.intParam("category", p.category);
		p.privacy = r.intParam("privacy", p.privacy);
	}

	private JSONObject addPublic(BackendServer.Request r) throws Exception {
		UserApi.User u = r.user();
		String uid = r.text("uid").trim();
		PublicCamera p = findPublic(uid);
		if (p == null) {
			if (camera(u.id, uid) == null && !mServer.users.isAdmin(u)) {
				throw new BackendServer.ApiException(-3, "只能公开自己的摄像头");
			}
			p = new PublicCamera();
			p.id = mPublic.size() + 1;
			p.ownerId = u.id;
			p.uid = uid;
			mPublic.add(p);
		} else if (!canManage(u, p)) {
			throw new BackendServer.ApiException(-3, "该摄像头已被他人公开");
		}
		setPublicFields(p, r);
		p.disabled = 0;
		return json("ret", 0);
	}

	private PublicCamera managedPublic(BackendServer.Request r) throws Exception {
		UserApi.User u = r.user();
		PublicCamera p = findPublic(r.text("uid"));
		if (p == null) {
			throw new BackendServer.ApiException(-4, "摄像头不存在");
		}
		if (!canManage(u, p)) {
			throw new BackendServer.ApiException(-3, "没有权限");
		}
		if (!r.text("password").equals(p.password)) {
			throw fail("密码错误");
		}
		return p;
	}

	/** Changes the fields sent; views and sort_order only for the admin. */
	private JSONObject editPublic(BackendServer.Request r) throws Exception {
		PublicCamera p = managedPublic(r);
		setPublicFields(p, r);
		if (mServer.users.isAdmin(r.user())) {
			p.views = r.intParam("views", p.views);
			p.sortOrder = r.intParam("sort_order", p.sortOrder);
		}
		return json("ret", 0);
	}

	private JSONObject deletePublic(BackendServer.Request r) throws Exception {
		managedPublic(r).disabled = 1;
		return json("ret", 0);
	}

	private JSONObject uploadPic(BackendServer.Request r) throws Exception {
		UserApi.User u = r.user();
		String uid = r.text("uid").trim();
		PublicCamera p = findPublic(uid);
		if (camera(u.id, uid) == null && (p == null || !canManage(u, p))) {
			throw new BackendServer.ApiException(-3, "没有权限");
		}
		byte[] pic = r.files.get("pic");
		if (pic == null) {
			throw fail("没有图片");
		}
		mServer.files.put("cover/" + uid + ".jpg", pic);
		return json("ret", 0);
	}

	private JSONObject listFavorites(BackendServer.Request r) throws Exception {
		UserApi.User u = r.user();
		List<PublicCamera> list = new ArrayList<PublicCamera>();
		for (PublicCamera p : mPublic) {
			if (p.disabled == 0 && p.likers.contains(u.id)) {
				list.add(p);
			}
		}
		return json("ret", 0, "data", toJson(list, 0, list.size(), u));
	}

	private JSONObject like(BackendServer.Request r) throws Exception {
		UserApi.User u = r.user();
		PublicCamera p = findPublic(r.text("uid"));
		if (p == null || p.disabled != 0) {
			throw new BackendServer.ApiException(-4, "摄像头不存在");
		}
		p.likers.add(u.id);
		return json("ret", 0);
	}

	private JSONObject unlike(BackendServer.Request r) throws Exception {
		UserApi.User u = r.user();
		PublicCamera p = findPublic(r.text("uid"));
		if (p != null) {
			p.likers.remove(u.id);
		}
		return json("ret", 0);
	}

	private Comment comment(int id) {
		for (Comment c : mComments) {
			if (c.id == id) {
				return c;
			}
		}
		return null;
	}

	private JSONObject toJson(Comment c, boolean withReplies) throws Exception {
		JSONArray replies = new JSONArray();
		int count = 0;
		for (Comment reply : mComments) {
			if (reply.cid == c.id) {
				count++;
				if (withReplies) {
					replies.put(toJson(reply, false));
				}
			}
		}
		JSONObject o = json("id", c.id, "cid", c.cid, "uid", c.uid, "user", mServer.users.displayName(c.userId),
				"user_id", c.userId, "content", c.content, "time", c.time, "url", c.url, "thumbnail", c.thumbnail,
				"mimetype", c.mimetype, "likes", c.likers.size(), "comment_count", count);
		if (withReplies) {
			o.put("comments", replies);
		}
		return o;
	}

	/**
	 * Newest first, 20 from "start" (echoed). comment_id: that comment's replies; otherwise the top
	 * comments of the camera "uid" (all cameras when omitted), of one mimetype when given; each top
	 * comment carries its replies inline.
	 */
	private JSONObject listComments(BackendServer.Request r) throws Exception {
		int parent = r.intParam("comment_id", 0);
		String uid = r.param("uid");
		int mimetype = r.intParam("mimetype", -1);
		List<Comment> list = new ArrayList<Comment>();
		for (int i = mComments.size() - 1; i >= 0; i--) {
			Comment c = mComments.get(i);
			boolean match = parent > 0 ? c.cid == parent
					: c.cid == 0 && (uid == null || uid.equals(c.uid)) && (mimetype == -1 || mimetype == c.mimetype);
			if (match) {
				list.add(c);
			}
		}
		int start = Math.max(0, r.intParam("start", 0));
		JSONArray data = new JSONArray();
		for (int i = start; i < Math.min(start + COMMENT_PAGE, list.size()); i++) {
			data.put(toJson(list.get(i), parent <= 0));
		}
		return json("ret", 0, "data", data, "total", list.size(), "start", start);
	}

	/** t/add (text, cid for a reply), t/add_pic (pic) and t/add_video (pic as thumbnail, video). */
	private JSONObject addComment(BackendServer.Request r) throws Exception {
		UserApi.User u = r.user();
		Comment c = new Comment();
		c.id = mComments.size() + 1;
		c.userId = u.id;
		c.uid = r.text("uid");
		c.content = r.text("content").trim();
		c.time = System.currentTimeMillis() / 1000;
		c.cid = r.intParam("cid", 0);
		if (c.cid > 0) {
			Comment parent = comment(c.cid);
			if (parent == null) {
				throw new BackendServer.ApiException(-4, "评论不存在");
			}
			c.uid = parent.uid;
		}
		if (c.uid.isEmpty()) {
			throw fail("缺少摄像头UID");
		}
		byte[] pic = r.files.get("pic");
		byte[] video = r.files.get("video");
		if (r.param("type") != null && pic == null) {
			throw fail("没有图片");
		}
		if (r.param("type") == null && c.content.isEmpty()) {
			throw fail("评论内容不能为空");
		}
		if (pic != null) {
			String path = "cover/comments/" + c.id + ".jpg";
			mServer.files.put(path, pic);
			c.thumbnail = mServer.getBaseUrl() + path;
			c.url = c.thumbnail;
			c.mimetype = 1;
		}
		if (video != null) {
			String path = "cover/comments/" + c.id + ".mp4";
			mServer.files.put(path, video);
			c.url = mServer.getBaseUrl() + path;
			c.mimetype = 2;
		}
		mComments.add(c);
		return json("ret", 0, "data", toJson(c, false));
	}

	private JSONObject likeComment(BackendServer.Request r) throws Exception {
		UserApi.User u = r.user();
		Comment c = comment(r.intParam("comment_id", 0));
		if (c == null) {
			throw new BackendServer.ApiException(-4, "评论不存在");
		}
		c.likers.add(u.id);
		return json("ret", 0);
	}
}
