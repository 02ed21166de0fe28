/*
 * Holds one camera's details and converts them to and from other forms: parse and parseCameraList
 * fill entities from JSON read through a BundleWrapper, copy overwrites one entity with another's
 * fields, and getURI, getSnapshotURL and getCoverURL build address strings from the fields. The
 * type field and its constants mark where a camera is listed, and GroupEntity sets the group and
 * public values on the cameras in its lists. The uri field holds the string getURI produces, which
 * RecentDataHelper stores and restores.
 */
package object.chinav.client.common.model;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import object.chinav.client.common.BundleWrapper;
import object.chinav.client.common.VisionManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.garritia.utils.StringUtils;

/**
 * 摄像机信息
 */
public class CameraEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	/** 摄像机在网络摄像机列表域中的排列顺序 */
	public int             order;

	public int             category;

	/** 摄像机的UID */
	public String          uid;
	/** 摄像机名称 */
	public String          name;
	/** 摄像机描述(摄像机用户自定义) */
	public String          description;
	/** 摄像机的IP地址 */
	public String          ipAddress;
	/** 摄像机所在城市 */
	public String          city;
	/** 摄像机连接的接入用户名 */
	public String          username;
	/** 摄像机连接的接入密码 */
	public String          password;
	public double          lat;
	public double          lng;

	/** 摄像机封面图片 */
	public String          thumbnail;

	/** 摄像机观看次数 */
	public int             views;

	public int             score;

	/** 点赞数 */
	public int             likes;

	/** 是否喜欢(点赞) */
	public boolean         isLike;

	/** 摄像机被禁用 */
	public int             disabled;

	/** 最后修改日期 */
	public long          updated;
	
	/** 摄像机视频点 */
	public String uri;
	
	public int             privacy;
	public String          webpage;
	public String          phone;
	public String          address;
	public String source;
	
	/**
	 * parse fills both id and deviceId from the same id key; GroupEntity.removeDevice matches on
	 * id, while RecentDataHelper stores deviceId.
	 */
	public int id;
	public int deviceId;
	/** 隶属组ID */
	public int groupId;

	/** 摄像机的分组类型 */
	public int type;
	/**
	 * type is 0, CAMERA_TYPE_LOCAL, unless some code sets it; parse never does.
	 */
	public static final int CAMERA_TYPE_LOCAL = 0;
	public static final int CAMERA_TYPE_PERSON = 1;
	public static final int CAMERA_TYPE_PUBLIC = 2;
	public static final int CAMERA_TYPE_GROUP = 3;
	
	public static final String KEY_UID = "uid";
	public static final String KEY_USERNAME = "username";
	public static final String KEY_PASSWORD = "password";
	public static final String KEY_URI = "uri";
	public static final String KEY_NAME = "name";
	public static final String KEY_CATEGORY = "category";
	public static final String KEY_LIKES = "likes";
	public static final String KEY_VIEWS = "views";
	public static final String KEY_SCORE = "score";
	public static final String KEY_UPDATED = "updated";
	public static final String KEY_DISABLED = "disabled";
	public static final String KEY_THUMBNAIL = "thumbnail";
	public static final String KEY_WEBPAGE = "webpage";
	public static final String KEY_ADDRESS = "address";
	public static final String KEY_CITY = "city";
	public static final String KEY_PHONE = "phone";
	public static final String KEY_DESCRIPTION = "description";
	public static final String KEY_PRIVACY = "privacy";
	public static final String KEY_ORDER = "order";
	public static final String KEY_TYPE = "type";
	
	/**
	 * 根据uid和username和password取得视频点
	 */
	public static String getURI(CameraEntity camera) {
		// An empty username or the literal text null becomes public, and an empty password becomes
		// public, before both are concatenated unencoded. Example: uid ABC123, username null and
		// password pw give a result ending in ?uid=ABC123&u=public&p=pw after the fixed base.
		String username = camera.username;
		if(TextUtils.isEmpty(username) || username.equals("null")) {
			username = "public";
		}
		String password = camera.password;
		if(TextUtils.isEmpty(password)) {
			password = "public";
		}
		return "pppp://camera-vendor.example/?uid=" + camera.uid + "&u=" + username + "&p=" + password;
	}
	
	/**
	 * Returns null for a null object. The JSON is copied into a Bundle so every field is read
	 * through BundleWrapper's typed getters. Two mappings differ from the field names: thumbnail
	 * comes from the url key, and both id and deviceId come from id; isLike is true for any
	 * is_like above 0. type, ipAddress and updated keep their defaults.
	 */
	public static CameraEntity parse(JSONObject json) {
		if(json == null) return null;
		Bundle bundle = new Bundle();
		BundleWrapper wrapper = new BundleWrapper(bundle);
		wrapper.put(json);
		
		CameraEntity camera = new CameraEntity();
		camera.address = wrapper.getString("address");
		camera.category = wrapper.getInt("category");
		camera.city = wrapper.getString("city");
		camera.description = wrapper.getString("description");
		camera.deviceId = wrapper.getInt("id");
		camera.disabled = wrapper.getInt("disabled");
		camera.groupId = wrapper.getInt("group_id");
		camera.id = wrapper.getInt("id");
		camera.lat = wrapper.getDouble("lat");
		camera.lng = wrapper.getDouble("lng");
		camera.isLike = wrapper.getInt("is_like") > 0;
		camera.likes = wrapper.getInt("likes");
		camera.name = wrapper.getString("name");
		camera.order = wrapper.getInt("order");
		camera.password = wrapper.getString("password");
		camera.phone = wrapper.getString("phone");
		camera.privacy = wrapper.getInt("privacy");
		camera.source = wrapper.getString("source");
		camera.thumbnail = wrapper.getString("url");
		camera.uid = wrapper.getString("uid");
		camera.uri = wrapper.getString("uri");
		camera.username = wrapper.getString("username");
		camera.views = wrapper.getInt("views");
		camera.webpage = wrapper.getString("webpage");
		camera.score = wrapper.getInt("score");
		return camera;
	}
	
	/**
	 * 格式化摄像机ID
	 */
	public static String tirmCameraId(String newCameraId){
		// Keeps only ASCII digits and letters, dropping every other character, then passes the
		// result to StringUtils.toUpperCase; e.g. ab-12 cd becomes ab12cd before that call. Null
		// input gives null.
		if(newCameraId != null){
			StringBuffer buffer = new StringBuffer();
			char ch;
			for(int i = 0; i < newCameraId.length(); i++){
				ch = newCameraId.charAt(i);
				if(ch >= '0' && ch <= '9'){
					buffer.append(ch);
					continue;
				}
				if(ch >= 'A' && ch <= 'Z'){
					buffer.append(ch);
					continue;
				}
				if(ch >= 'a' && ch <= 'z'){
					buffer.append(ch);
					continue;
				}
			}
			String uid = buffer.toString();
			return StringUtils.toUpperCase(uid);
		}
		return null;
	}
	
	public static List<CameraEntity> parseCameraList(JSONArray jsonArray) {
		// A null array yields an empty list, never null. An entry that is not a JSON object gives
		// null from optJSONObject, parse returns null for it, and it is skipped, so the list can
		// be shorter than the array.
		List<CameraEntity> des = new ArrayList<CameraEntity>();
		if(jsonArray != null) {
			int length = jsonArray.length();
			for(int i = 0; i < length; ++i) {
				CameraEntity camera = parse(jsonArray.optJSONObject(i));
				if(camera != null) des.add(camera);
			}
		}
		return des;
	}
	
	public static List<CameraEntity> parseCameraList(JSONObject json) {
		// json itself must not be null; a missing or non-array data key passes null on and yields
		// an empty list.
		JSONArray items = json.optJSONArray("data");
		return parseCameraList(items);
	}

	
	public CameraEntity() {}
	

	/**
	 * Overwrites every field with the source's values; references such as strings are shared, not
	 * duplicated. A null source leaves this entity unchanged.
	 */
	public void copy(CameraEntity source) {
		if(source == null) return;
		address = source.address;
		category = source.category;
		city = source.city;
		description = source.description;
		deviceId = source.deviceId;
		disabled = source.disabled;
		groupId = source.groupId;
		id = source.id;
		ipAddress = source.ipAddress;
		isLike = source.isLike;
		lat = source.lat;
		likes = source.likes;
		lng = source.lng;
		name = source.name;
		order = source.order;
		password = source.password;
		phone = source.phone;
		privacy = source.privacy;
		this.source = source.source;
		thumbnail = source.thumbnail;
		type = source.type;
		uid = source.uid;
		updated = source.updated;
		uri = source.uri;
		username = source.username;
		views = source.views;
		webpage = source.webpage;
		score = source.score;
	}

	public String getCoverURL(){
		return VisionManager.getCameraCoverURL(uid, thumbnail);
	}
	
	/**
	 * Formats the views count into the label, e.g. 12 views give 关注(12).
	 */
	public String getSubtitle() {
		return String.format("关注(%d)", views);
	}
	
	public String getSnapshotURL(){
		// Whole hours since the epoch, e.g. 7,200,000 ms gives 2, so the URL, and any cache keyed
		// on it, changes once an hour.
		long q = System.currentTimeMillis() / (60 * 60 * 1000); // 1小时更新
		// The camera's own login; a camera found on the LAN carries none yet, and the device's
		// default admin login is asked then.
		String user = TextUtils.isEmpty(username) ? "admin" : username;
		String pwd = TextUtils.isEmpty(password) ? "888888" : password;
		// Only user and pwd are URI-encoded; ipAddress is inserted as is, and a null one becomes
		// the text null in the host.
		return "http://" + ipAddress + ":81/snapshot.cgi?user=" + Uri.encode(user) + "&pwd=" + Uri.encode(pwd) + "&q=" + q;
	}
	
	@Override
	public String toString(){
		return "CameraBean={uid=" + uid + ", name=" + name + ", password=" + 
				password + ", imagePath=" + thumbnail + ", city=" + city + 
				", username=" + username + ", description=" + description + "}";
	}

}
