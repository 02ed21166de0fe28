// Stands in for the app's backend server: app and firmware versions, weather per city (v/ and w/
// calls) and the plain pages about.php, feedback.php and help/.
package object.chinav.stubs.backend;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Properties;

import org.json.JSONObject;

import static object.chinav.stubs.backend.BackendServer.json;

/** Answers from the seed file's "app", "firmware" and "weather" entries. */
class InfoApi {

	private final BackendServer mServer;

	InfoApi(BackendServer server) {
		mServer = server;
		server.route("v/app", this::app);
		server.route("v/firmware", this::firmware);
		server.route("w/get", this::weather);
	}

	/** v/app: top-level "latest" (version code), "url" of the package and "msg" (what is new). */
	private JSONObject app(BackendServer.Request r) throws Exception {
		JSONObject app = mServer.seed.getJSONObject("app");
		return json("ret", 0, "latest", app.getInt("latest"), "url", mServer.getBaseUrl() + apkPath(), "msg", app.getString("msg"));
	}

	String apkPath() {
		return "apk/" + mServer.seed.optJSONObject("app").optString("apk");
	}

	/** The package offered for download: the app's own package archive of this build (Robolectric's test_config.properties names it), or null. */
	byte[] apk() throws IOException {
		Properties config = BackendServer.testConfig();
		File file = config == null ? null : new File(config.getProperty("android_resource_apk", ""));
		return file != null && file.isFile() ? Files.readAllBytes(file.toPath()) : null;
	}

	/** v/firmware: top-level "version", "download_server" (this server) and "download_file" for the camera to fetch. */
	private JSONObject firmware(BackendServer.Request r) throws Exception {
		JSONObject firmware = mServer.seed.getJSONObject("firmware");
		return json("ret", 0, "version", firmware.getString("version"), "download_server", "127.0.0.1:" + mServer.getPort(),
				"download_file", "/cloud/" + firmware.getString("file"));
	}

	/**
	 * w/get?city=<name>: {"ret":0,"data":{"city":<name as held>,"image":<kind>,"main":<title text>,
	 * "detail":<detail text>}}, where kind names the app's drawable weather_<kind> (sun, clouds,
	 * partly_cloudy_day, little_rain, rain, downpour, storm, snow, fog_day, haze, ...). A trailing
	 * "市" of the city is ignored. Unknown city: {"ret":-4,"error":"..."}.
	 */
	private JSONObject weather(BackendServer.Request r) throws Exception {
		String city = r.text("city").trim();
		JSONObject cities = mServer.seed.getJSONObject("weather");
		if (!cities.has(city) && city.endsWith("市")) {
			city = city.substring(0, city.length() - 1);
		}
		JSONObject w = cities.optJSONObject(city);
		if (w == null) {
			throw new BackendServer.ApiException(-4, "没有该城市的天气");
		}
		return json("ret", 0, "data", json("city", city, "image", w.getString("image"), "main", w.getString("main"),
				"detail", w.getString("detail")));
	}

	/** The plain pages below the base, or null. */
	String page(String path) {
		switch (path) {
		case "about.php":
			return html("关于我们", "网络摄像机客户端: 观看自己的摄像机, 公开摄像机, 评论和企业群组。");
		case "feedback.php":
			return html("意见反馈", "请把您的意见和建议发送给我们, 谢谢!");
		case "help/":
		case "help/index.html":
			return html("添加摄像机帮助", "1. 给摄像机通电并连接网络。<br>2. 扫描机身上的二维码, 或在局域网中搜索, 或手动输入UID。<br>3. 输入摄像机密码, 完成添加。");
		default:
			return null;
		}
	}

	private static String html(String title, String body) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title
				+ "</h1><p>" + body + "</p></body></html>";
	}
}
