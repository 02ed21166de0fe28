// Stands in for the app's backend server (VisionManager.API_BASE_URL and CommentEntity's service base):
// a small HTTP server on loopback with its own state, answering the calls of shared/api.md.
package object.chinav.stubs.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTP, dispatch and multipart of the backend stand-in. GET /cloud/?api=family/action&... and the
 * multipart POST uploads go to the handlers that the family classes register; every API answer is
 * HTTP 200 with {"ret":0,...} or {"ret":<0,"error":"..."}. Files uploaded under cover/ are served
 * under both /cloud/cover/ and /service/cover/. One dispatcher thread serves the requests one by one.
 */
public class BackendServer {

	/** An API failure: answered as {"ret":ret,"error":message}. */
	public static class ApiException extends Exception {
		private static final long serialVersionUID = 1L;
		final int ret;

		public ApiException(int ret, String message) {
			super(message);
			this.ret = ret;
		}
	}

	interface Handler {
		JSONObject handle(Request r) throws Exception;
	}

	/** One API call: query and form fields, uploaded files, and the caller if the auth params are valid. */
	public class Request {
		final Map<String, String> params = new HashMap<String, String>();
		final Map<String, byte[]> files = new HashMap<String, byte[]>();

		String param(String key) {
			return params.get(key);
		}

		String text(String key) {
			String value = params.get(key);
			return value == null ? "" : value;
		}

		int intParam(String key, int def) {
			try {
				return Integer.parseInt(params.get(key).trim());
			} catch (Exception e) {
				return def;
			}
		}

		/** The logged-in caller (openid + openkey), or null. */
		UserApi.User caller() {
			String openkey = params.get("openkey");
			Integer id = openkey == null ? null : tokens.get(openkey);
			if (id == null || id != intParam("openid", -1)) {
				return null;
			}
			return users.find(id);
		}

		UserApi.User user() throws ApiException {
			UserApi.User user = caller();
			if (user == null) {
				throw new ApiException(-2, "请先登录");
			}
			return user;
		}
	}

	public static BackendServer start() throws IOException {
		return start(0);
	}

	/** Starts on 127.0.0.1 and the given port (0: a free one). */
	public static BackendServer start(int port) throws IOException {
		BackendServer server = new BackendServer();
		server.mHttp = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.mHttp.createContext("/", server::serve);
		server.mHttp.start();
		System.out.println("[backend] listening on " + server.getBaseUrl());
		return server;
	}

	/** openkey -> user id of every login. */
	final Map<String, Integer> tokens = new HashMap<String, Integer>();
	/** Uploaded files by path below the base, e.g. "cover/ABC123.jpg". */
	final Map<String, byte[]> files = new HashMap<String, byte[]>();
	final JSONObject seed;
	final UserApi users;
	final CameraApi cameras;
	final GroupApi groups;
	final InfoApi info;
	private final Map<String, Handler> mRoutes = new HashMap<String, Handler>();
	private HttpServer mHttp;

	private BackendServer() throws IOException {
		try (InputStream in = BackendServer.class.getResourceAsStream("seed.json")) {
			seed = new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
		} catch (JSONException e) {
			throw new IOException(e);
		}
		users = new UserApi(this);
		cameras = new CameraApi(this);
		groups = new GroupApi(this);
		info = new InfoApi(this);
	}

	void route(String api, Handler handler) {
		mRoutes.put(api, handler);
	}

	public int getPort() {
		return mHttp.getAddress().getPort();
	}

	/** "http://127.0.0.1:port/cloud/", the value for chinav.api.url. */
	public String getBaseUrl() {
		return "http://127.0.0.1:" + getPort() + "/cloud/";
	}

	/** "http://127.0.0.1:port/service/", the value for chinav.service.url. */
	public String getServiceUrl() {
		return "http://127.0.0.1:" + getPort() + "/service/";
	}

	/** The last SMS code that u/validator sent to this mobile, or null. */
	public synchronized String lastSmsCode(String mobile) {
		return users.smsCodes.get(mobile);
	}

	/** The text of the last mail (u/forgot) sent to this address, or null. */
	public synchronized String lastMail(String address) {
		return users.mails.get(address);
	}

	public void stop() {
		mHttp.stop(0);
	}

	private void serve(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			String api = queryParams(exchange.getRequestURI().getRawQuery()).get("api");
			if (path.equals("/cloud/") && api != null) {
				send(exchange, 200, "application/json; charset=utf-8", call(exchange).toString().getBytes(StandardCharsets.UTF_8));
				return;
			}
			String rel = path.startsWith("/cloud/") ? path.substring(7) : path.startsWith("/service/") ? path.substring(9) : null;
			byte[] body = null;
			String type = "text/html; charset=utf-8";
			synchronized (this) {
				if (rel != null && rel.startsWith("cover/")) {
					body = files.get(rel);
					type = rel.endsWith(".mp4") ? "video/mp4" : "image/jpeg";
				} else if (rel != null && path.startsWith("/cloud/")) {
					String page = info.page(rel);
					if (page != null) {
						body = page.getBytes(StandardCharsets.UTF_8);
					} else if (rel.equals(info.apkPath())) {
						body = info.apk();
						type = "application/vnd.android.package-archive";
					}
				}
			}
			if (body == null) {
				send(exchange, 404, "text/plain", ("not found: " + path).getBytes(StandardCharsets.UTF_8));
			} else {
				send(exchange, 200, type, body);
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private JSONObject call(HttpExchange exchange) throws IOException {
		Request r = new Request();
		r.params.putAll(queryParams(exchange.getRequestURI().getRawQuery()));
		byte[] body = readAll(exchange.getRequestBody());
		String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		if (contentType != null && contentType.toLowerCase().startsWith("multipart/form-data")) {
			parseMultipart(body, contentType, r);
		}
		String api = r.param("api");
		synchronized (this) {
			Handler handler = mRoutes.get(api);
			try {
				if (handler == null) {
					throw new ApiException(-404, "unknown api: " + api);
				}
				JSONObject reply = handler.handle(r);
				if (!reply.has("ret")) {
					reply.put("ret", 0);
				}
				return reply;
			} catch (ApiException e) {
				return json("ret", e.ret, "error", e.getMessage());
			} catch (Exception e) {
				e.printStackTrace();
				return json("ret", -500, "error", "server error: " + e);
			}
		}
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private static Map<String, String> queryParams(String rawQuery) {
		Map<String, String> params = new HashMap<String, String>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int eq = pair.indexOf('=');
				String key = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				if (!key.isEmpty() && !params.containsKey(key)) {
					params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
				}
			}
		}
		return params;
	}

	private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)");
	private static final Pattern NAME = Pattern.compile("[;\\s:]name=\"([^\"]*)\"");
	private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

	/**
	 * Splits a multipart/form-data body into text fields and files. Header lines are matched loosely,
	 * so "Content-Disposition:form-data; name=..." without the space after the colon is read too.
	 */
	private static void parseMultipart(byte[] body, String contentType, Request r) {
		Matcher m = BOUNDARY.matcher(contentType);
		if (!m.find()) {
			return;
		}
		byte[] delimiter = ("--" + m.group(1).trim()).getBytes(StandardCharsets.ISO_8859_1);
		byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delimiter, 0);
		while (pos >= 0) {
			int start = pos + delimiter.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				break;
			}
			while (start < body.length && (body[start] == '\r' || body[start] == '\n')) {
				start++;
			}
			int next = indexOf(body, delimiter, start);
			if (next < 0) {
				break;
			}
			int end = next >= 2 && body[next - 2] == '\r' && body[next - 1] == '\n' ? next - 2 : next;
			int split = indexOf(body, headerEnd, start);
			if (split >= 0 && split <= end) {
				String headers = new String(body, start, split - start, StandardCharsets.UTF_8);
				byte[] content = Arrays.copyOfRange(body, split + 4, end);
				Matcher name = NAME.matcher(headers);
				if (name.find()) {
					if (FILENAME.matcher(headers).find()) {
						r.files.put(name.group(1), content);
					} else {
						r.params.put(name.group(1), new String(content, StandardCharsets.UTF_8));
					}
				}
			}
			pos = next;
		}
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	/** Builds an object from key/value pairs. */
	static JSONObject json(Object... keyValues) {
		JSONObject o = new JSONObject();
		try {
			for (int i = 0; i < keyValues.length; i += 2) {
				o.put((String) keyValues[i], keyValues[i + 1]);
			}
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		return o;
	}

	/** Lower-case hex MD5 of the UTF-8 text, the form in which passwords are kept. */
	public static String md5(String text) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static ApiException fail(String message) {
		return new ApiException(-1, message);
	}

	/** Reads the build's test_config.properties (Robolectric's), or null outside such a build. */
	static Properties testConfig() {
		try (InputStream in = BackendServer.class.getResourceAsStream("/com/android/tools/test_config.properties")) {
			if (in == null) {
				return null;
			}
			Properties p = new Properties();
			p.load(in);
			return p;
		} catch (IOException e) {
			return null;
		}
	}
}
