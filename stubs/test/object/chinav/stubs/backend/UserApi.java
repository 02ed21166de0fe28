// Stands in for the app's backend server: the accounts (u/ calls of shared/api.md).
package object.chinav.stubs.backend;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import static object.chinav.stubs.backend.BackendServer.fail;
import static object.chinav.stubs.backend.BackendServer.json;
import static object.chinav.stubs.backend.BackendServer.md5;

/**
 * Users with their login tokens. Registration keeps the MD5 text the app sends; login and password
 * change send the plain password, which is compared by its MD5. SMS codes and mails are printed to
 * System.out and kept for BackendServer.lastSmsCode / lastMail.
 */
class UserApi {

	static class User {
		int id;
		String name = "", email = "", mobile = "", aboutMe = "", avatarUrl = "";
		/** MD5 hex of the password; "" for accounts made by SMS login, which have none. */
		String password = "";
	}

	private final BackendServer mServer;
	private final List<User> mUsers = new ArrayList<User>();
	private final SecureRandom mRandom = new SecureRandom();
	final Map<String, String> smsCodes = new HashMap<String, String>();
	final Map<String, String> mails = new HashMap<String, String>();

	UserApi(BackendServer server) {
		mServer = server;
		server.route("u/login", this::login);
		server.route("u/register", this::register);
		server.route("u/validator", this::validator);
		server.route("u/forgot", this::forgot);
		server.route("u/get_info", this::getInfo);
		server.route("u/edit", this::edit);
		server.route("u/edit_password", this::editPassword);
		server.route("u/upload_cover", this::uploadCover);
		server.route("u/logout", this::logout);
	}

	User find(int id) {
		for (User u : mUsers) {
			if (u.id == id) {
				return u;
			}
		}
		return null;
	}

	/** By name, e-mail or mobile. */
	User find(String account) {
		for (User u : mUsers) {
			if (!account.isEmpty() && (account.equals(u.name) || account.equalsIgnoreCase(u.email) || account.equals(u.mobile))) {
				return u;
			}
		}
		return null;
	}

	boolean isAdmin(User u) {
		return u != null && "admin".equals(u.name);
	}

	String displayName(int userId) {
		User u = find(userId);
		return u == null ? "" : u.name;
	}

	private JSONObject loginReply(User u, String openkey) {
		return json("ret", 0, "data", json("id", u.id, "name", u.name, "email", u.email, "openkey", openkey,
				"about_me", u.aboutMe, "mobile", u.mobile, "avatar_url", u.avatarUrl));
	}

	private JSONObject newLogin(User u) {
		String openkey = String.format("%032x", new java.math.BigInteger(128, mRandom));
		mServer.tokens.put(openkey, u.id);
		return loginReply(u, openkey);
	}

	private String digits(int count) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++) {
			sb.append(mRandom.nextInt(10));
		}
		return sb.toString();
	}

	/** With username and password: a login; without: a check of the token in openid/openkey. */
	private JSONObject login(BackendServer.Request r) throws Exception {
		if (r.param("username") == null) {
			return loginReply(r.user(), r.param("openkey"));
		}
		User u = find(r.text("username").trim());
		if (u == null || u.password.isEmpty() || !u.password.equalsIgnoreCase(md5(r.text("password")))) {
			throw fail("用户名或密码错误");
		}
		return newLogin(u);
	}

	/** By e-mail (name, MD5 password, email) or by mobile (mobile, SMS code: logs in, making the account once). */
	private JSONObject register(BackendServer.Request r) throws Exception {
		if (r.param("mobile") != null) {
			String mobile = r.text("mobile").trim();
			String code = smsCodes.get(mobile);
			if (code == null || !code.equals(r.text("code").trim())) {
				throw fail("验证码错误");
			}
			smsCodes.remove(mobile);
			for (User u : mUsers) {
				if (mobile.equals(u.mobile)) {
					return newLogin(u);
				}
			}
			return newLogin(add(mobile, "", mobile, ""));
		}
		String name = r.text("name").trim();
		String email = r.text("email").trim();
		String password = r.text("password").trim();
		if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
			return fieldError(-4001, "邮箱地址无效");
		}
		if (find(email) != null) {
			return fieldError(-4001, "该邮箱已被注册");
		}
		if (name.isEmpty()) {
			return fieldError(-4002, "请输入用户名");
		}
		if (find(name) != null) {
			return fieldError(-4002, "该用户名已被注册");
		}
		if (!password.matches("[0-9a-fA-F]{32}")) {
			return fieldError(-4003, "密码无效");
		}
		return newLogin(add(name, email, "", password.toLowerCase()));
	}

	/**
	 * A register field failure: the code only, without "error" text, since the app shows a server
	 * text as a toast and never reaches the field errors (UserRegisterFragment); the reason is logged.
	 */
	private JSONObject fieldError(int ret, String reason) {
		System.out.println("[backend] register failed " + ret + ": " + reason);
		return json("ret", ret);
	}

	private User add(String name, String email, String mobile, String password) {
		User u = new User();
		u.id = mUsers.size() + 1;
		u.name = name;
		u.email = email;
		u.mobile = mobile;
		u.password = password;
		mUsers.add(u);
		return u;
	}

	private JSONObject validator(BackendServer.Request r) throws Exception {
		String mobile = r.text("mobile").trim();
		if (!mobile.matches("1\\d{10,}")) {
			throw fail("手机号码无效");
		}
		String code = digits(6);
		smsCodes.put(mobile, code);
		System.out.println("[backend] SMS to " + mobile + ": 验证码 " + code);
		return json("ret", 0);
	}

	/** Mails a new password to the account's e-mail address (the app sends the typed name or e-mail as "email"). */
	private JSONObject forgot(BackendServer.Request r) throws Exception {
		User u = find(r.text("email").trim());
		if (u == null) {
			throw fail("用户不存在");
		}
		if (u.email.isEmpty()) {
			throw fail("该账户没有邮箱");
		}
		String password = digits(8);
		u.password = md5(password);
		String mail = "To: " + u.email + "\n用户 " + u.name + " 的新密码: " + password;
		mails.put(u.email, mail);
		System.out.println("[backend] mail " + mail.replace('\n', ' '));
		return json("ret", 0);
	}

	private JSONObject getInfo(BackendServer.Request r) throws Exception {
		User me = r.user();
		User u = find(r.intParam("user_id", me.id));
		if (u == null) {
			throw new BackendServer.ApiException(-4, "用户不存在");
		}
		return json("ret", 0, "data", json("id", u.id, "name", u.name, "email", u.email,
				"about_me", u.aboutMe, "mobile", u.mobile, "avatar_url", u.avatarUrl));
	}

	private JSONObject edit(BackendServer.Request r) throws Exception {
		User u = r.user();
		if (r.param("email") != null) {
			u.email = r.text("email");
		}
		if (r.param("mobile") != null) {
			u.mobile = r.text("mobile");
		}
		if (r.param("about_me") != null) {
			u.aboutMe = r.text("about_me");
		}
		return json("ret", 0);
	}

	private JSONObject editPassword(BackendServer.Request r) throws Exception {
		User u = r.user();
		if (!u.password.isEmpty() && !u.password.equalsIgnoreCase(md5(r.text("old_password")))) {
			throw fail("原密码错误");
		}
		if (r.text("new_password").length() < 6) {
			throw fail("新密码至少6位");
		}
		u.password = md5(r.text("new_password"));
		return json("ret", 0);
	}

	/** The avatar: kept as cover/users/user_<id>_64p.jpg, where UserManager.getUserAvatarURL looks. */
	private JSONObject uploadCover(BackendServer.Request r) throws Exception {
		User u = r.user();
		byte[] pic = r.files.get("pic");
		if (pic == null) {
			throw fail("没有图片");
		}
		String path = "cover/users/user_" + u.id + "_64p.jpg";
		mServer.files.put(path, pic);
		u.avatarUrl = mServer.getBaseUrl() + path + "?t=" + System.currentTimeMillis();
		return json("ret", 0, "data", json("avatar_url", u.avatarUrl));
	}

	private JSONObject logout(BackendServer.Request r) throws Exception {
		r.user();
		mServer.tokens.remove(r.param("openkey"));
		return json("ret", 0);
	}
}
