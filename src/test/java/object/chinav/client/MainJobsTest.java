package object.chinav.client;

import static object.chinav.client.Jobs.*;
import static object.chinav.client.TestCameras.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;

import object.chinav.client.common.RecentManager;
import object.chinav.client.common.UserManager;
import object.chinav.client.common.VersionManager;
import object.chinav.client.common.model.CameraEntity;
import object.chinav.client.group.GroupMainActivity;
import object.chinav.client.person.PrivateActivity;
import object.chinav.client.play.PlayActivity;
import object.chinav.client.user.UserLoginActivity;
import object.chinav.client.user.UserProfileActivity;
import object.chinav.client.utils.ActivityUtils;
import object.chinav.client.widget.BaseListAdapter.ListItemData;
import object.chinav.stubs.backend.BackendServer;
import object.chinav.stubs.camera.CameraStandIn;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The main screen's jobs: start, tabs, drawer, business mode, version check, About, settings, the More tab. */
@RunWith(RobolectricTestRunner.class)
public class MainJobsTest {
	private static BackendServer sServer;
	private Application mApp;
	private CameraStandIn mCameras;

	@BeforeClass
	public static void startServer() throws Exception {
		sServer = TestServer.start();
	}

	@Before
	public void setUp() {
		mApp = RuntimeEnvironment.getApplication();
		UserManager.shareInstance(mApp).clear();
		StartActivity.setStartMode(mApp, null);
		RecentManager.shareInstance(mApp).removeAllCameras();
		mCameras = TestCameras.install();
	}

	private MainActivity main() {
		return open(MainActivity.class, new Intent(mApp, MainActivity.class));
	}

	private Intent splash() {
		StartActivity s = open(StartActivity.class, new Intent(mApp, StartActivity.class));
		assertNull(shadowOf(s).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(s.isFinishing());
		return shadowOf(s).getNextStartedActivity();
	}

	static ListView drawer(Activity a) {
		return (ListView) ((ViewGroup) a.findViewById(R.id.drawer_layout)).getChildAt(1);
	}

	static void back(Activity a) {
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		settle(a);
	}

	/** Lets the drawer's slide run: its steps are taken as the screen is drawn. */
	static void settle(Activity a) {
		View d = a.getWindow().getDecorView();
		Canvas canvas = new Canvas(Bitmap.createBitmap(d.getWidth(), d.getHeight(), Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 15; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
			d.draw(canvas);
		}
	}

	/** A finger drag across the view from x = from to x = to (fractions of its width). */
	static void drag(View v, float from, float to) {
		long t = SystemClock.uptimeMillis();
		float y = v.getHeight() / 2f;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from * v.getWidth(), y, 0));
		for (int i = 1; i <= 10; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, (from + (to - from) * i / 10) * v.getWidth(), y, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, to * v.getWidth(), y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	static ListItemData item(ListView lv, String text) {
		return (ListItemData) lv.getItemAtPosition(row(lv, text));
	}

	private String text(int id) {
		return mApp.getString(id);
	}

	@Test
	public void splashOpensMainScreen() {
		assertEquals(MainActivity.class.getName(), splash().getComponent().getClassName());
	}

	@Test
	public void tabsDrawerAndBackTwice() throws Exception {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, new Intent(mApp, MainActivity.class)).setup();
		MainActivity a = c.get();
		// WeChat registration went through the SDK although no WeChat app is installed
		assertTrue(shadowOf(mApp).getBroadcastIntents().stream()
				.anyMatch(i -> "com.tencent.mm.plugin.openapi.Intent.ACTION_HANDLE_APP_REGISTER".equals(i.getAction())));
		ViewPager pager = (ViewPager) a.findViewById(R.id.pager);
		TextView home = (TextView) a.findViewById(R.id.mainTabItemHome);
		TextView more = (TextView) a.findViewById(R.id.mainTabItemMore);
		more.performClick();
		assertEquals(3, pager.getCurrentItem());
		assertEquals(a.getColor(R.color.color_tint), more.getCurrentTextColor());
		assertEquals(a.getColor(R.color.color_gray), home.getCurrentTextColor());
		drag(pager, 0.1f, 0.9f);
		assertEquals(2, pager.getCurrentItem());
		assertEquals(a.getColor(R.color.color_tint), ((TextView) a.findViewById(R.id.mainTabItemGroup)).getCurrentTextColor());
		assertEquals(a.getColor(R.color.color_gray), more.getCurrentTextColor());

		a.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		settle(a);
		assertTrue(a.mDrawerLayout.isDrawerOpen(Gravity.LEFT));
		ListView menu = drawer(a);
		tap(menu, R.string.user_login_title);
		started(a, UserLoginActivity.class);
		tap(menu, R.string.person_cameras);
		started(a, PrivateActivity.class);
		tap(menu, R.string.action_favorites);
		assertEquals(CommonActivity.TYPE_FAVORITES, started(a, CommonActivity.class).getStringExtra(CommonActivity.TYPE));
		tap(menu, R.string.action_about);
		started(a, AboutActivity.class);
		tap(menu, R.string.action_settings);
		started(a, SystemSettingsActivity.class);
		// back from logging in, the account row names the user and opens the profile
		c.pause().stop();
		JSONObject u = user(true);
		c.restart().start().resume();
		tap(menu, u.getString("name"));
		started(a, UserProfileActivity.class);

		// Back closes the open drawer first, then asks once more before it leaves
		back(a);
		assertFalse(a.mDrawerLayout.isDrawerOpen(Gravity.LEFT));
		assertNull(ShadowToast.getTextOfLatestToast());
		back(a);
		assertEquals(text(R.string.app_exit_tip), ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		back(a);
		assertTrue(a.isFinishing());
	}

	@Test
	public void businessModeAndBack() {
		MainActivity a = main();
		tap(drawer(a), R.string.action_business_mode);
		assertTrue(a.isFinishing());
		GroupMainActivity g = follow(a, GroupMainActivity.class);
		assertEquals(GroupMainActivity.class.getName(), splash().getComponent().getClassName());
		tap(drawer(g), R.string.action_business_mode_exit);
		assertTrue(g.isFinishing());
		follow(g, MainActivity.class);
		assertEquals(MainActivity.class.getName(), splash().getComponent().getClassName());
	}

	@Test
	public void versionCheckPromptsOnceADayOnWifiAndDownloads() throws Exception {
		VersionManager versions = VersionManager.shareInstance(mApp);
		versions.putCacheValue("last_upgrade_time", null);
		// no Wi-Fi: the new version is only noted
		MainActivity a = main();
		waitFor(() -> versions.getVersionCheckState() == R.string.version_has_new);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf((ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		a = main();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		JSONObject latest = TestServer.get("v/app");
		assertEquals(latest.getString("msg"), shadowOf(prompt).getMessage());
		// once a day
		ShadowAlertDialog.reset();
		main();
		waitFor(() -> versions.getVersionCheckState() == R.string.version_has_new);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(text(R.string.version_upgrade_now), ShadowToast.getTextOfLatestToast());
		Intent start = shadowOf(a).getNextStartedService();
		while (!start.getComponent().getClassName().equals(UpgradeService.class.getName())) {
			start = shadowOf(a).getNextStartedService();
		}
		assertEquals(latest.getString("url"), start.getStringExtra(UpgradeService.DOWNLOAD_URL));
		ServiceController<UpgradeService> service = Robolectric.buildService(UpgradeService.class, start).create();
		File apk = new File(mApp.getExternalCacheDir(), "download/object.chinav.client.apk");
		// a server out of reach fails that download; the next start still downloads
		download(service.withIntent(new Intent(start).putExtra(UpgradeService.DOWNLOAD_URL, "http://127.0.0.1:1/app.apk")));
		service.withIntent(start);
		// the served build's package, unsigned: no installer, the service stays
		download(service);
		try (InputStream in = new URL(latest.getString("url")).openStream()) {
			assertArrayEquals(in.readAllBytes(), Files.readAllBytes(apk.toPath()));
		}
		assertNull(shadowOf(service.get()).getNextStartedActivity());
		assertNull(shadowOf(mApp).getNextStoppedService());
		// tried again on the running service with a package signed like the installed app (Robolectric's package parser
		// can't verify APK signatures on the JVM, so the host states both signers as Android would read them)
		Signature release = new Signature("0a0b0c");
		shadowOf(mApp.getPackageManager()).getInternalMutablePackageInfo(mApp.getPackageName()).signatures = new Signature[] { release };
		PackageInfo archive = mApp.getPackageManager().getPackageArchiveInfo(apk.getPath(), 0);
		archive.signatures = new Signature[] { release };
		shadowOf(mApp.getPackageManager()).setPackageArchiveInfo(apk.getPath(), archive);
		download(service);
		Intent install = shadowOf(service.get()).getNextStartedActivity();
		assertEquals("file://" + apk.getPath(), install.getDataString());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(UpgradeService.class.getName(), shadowOf(mApp).getNextStoppedService().getComponent().getClassName());
		// the system restarts the sticky service after its process was killed, with no intent
		Robolectric.buildService(UpgradeService.class).create().get().onStartCommand(null, 0, 1);
	}

	/** A start of the upgrade service; returns when its download thread has ended. */
	static void download(ServiceController<UpgradeService> service) throws Exception {
		service.startCommand(0, 1);
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().equals("Download")) {
				t.join(10000);
			}
		}
		idle();
	}

	@Test
	public void aboutRows() throws Exception {
		AboutActivity a = open(AboutActivity.class, new Intent(mApp, AboutActivity.class));
		assertEquals("网络摄像机 V1.0.1", ((TextView) a.findViewById(R.id.logoTextView)).getText().toString());
		ListView lv = (ListView) a.findViewById(R.id.listView);
		waitFor(() -> row(lv, text(R.string.version_has_new)) >= 0);
		tap(lv, R.string.action_about_us);
		WebActivity web = follow(a, WebActivity.class);
		assertEquals(text(R.string.action_about), web.getTitle());
		assertEquals(sServer.getBaseUrl() + "about.php", shadowOf((WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0)).getLastLoadedUrl());
		tap(lv, R.string.action_feedback);
		assertEquals(sServer.getBaseUrl() + "feedback.php", started(a, WebActivity.class).getStringExtra("url"));
		tap(lv, R.string.action_version_check);
		assertEquals(TestServer.get("v/app").getString("msg"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void settingsDecodeAndHdReadByPlayScreen() {
		SystemSettingsActivity s = open(SystemSettingsActivity.class, new Intent(mApp, SystemSettingsActivity.class));
		ListView lv = (ListView) s.findViewById(R.id.listView);
		assertEquals(R.drawable.ic_action_accept, item(lv, text(R.string.settings_decode_software)).getArrow());
		assertEquals(R.drawable.ic_action_accept, item(lv, text(R.string.settings_play_hd_always)).getArrow());
		tap(lv, R.string.settings_decode_hardware);
		tap(lv, R.string.settings_play_hd_never);
		lv = (ListView) open(SystemSettingsActivity.class, new Intent(mApp, SystemSettingsActivity.class)).findViewById(R.id.listView);
		assertEquals(R.drawable.ic_action_accept, item(lv, text(R.string.settings_decode_hardware)).getArrow());
		assertEquals(-1, item(lv, text(R.string.settings_decode_software)).getArrow());
		assertEquals(R.drawable.ic_action_accept, item(lv, text(R.string.settings_play_hd_never)).getArrow());
		assertEquals(-1, item(lv, text(R.string.settings_play_hd_always)).getArrow());
		// never HD: the play screen asks the camera for the low stream
		CameraStandIn.Camera camera = mCameras.addCamera("VSTC300001AAAAA", "门口");
		CameraEntity c = new CameraEntity();
		c.uid = camera.uid;
		c.uri = TestCameras.uri(c.uid, "admin", "888888");
		ActivityUtils.startPlayActivity(s, c);
		follow(s, PlayActivity.class);
		waitFor(() -> camera.requests.contains("livestream.cgi?streamid=10&substream=4&"));
	}

	@Test
	public void moreTabRows() throws Exception {
		JSONObject u = user(true);
		RecentManager recent = RecentManager.shareInstance(mApp);
		for (String name : new String[] { "门口", "车库" }) {
			CameraEntity c = new CameraEntity();
			c.uid = "VSTC40000" + name.hashCode();
			c.name = name;
			c.description = "最近";
			recent.updateCamera(c);
			Thread.sleep(5);
		}
		MainActivity a = main();
		ListView lv = list(page(a, 3));
		tap(lv, u.getString("name"));
		started(a, UserProfileActivity.class);
		// newest first; a tap plays it
		assertTrue(row(lv, "车库") < row(lv, "门口"));
		tap(lv, "门口");
		assertEquals("门口", started(a, PlayActivity.class).getStringExtra("camera_name"));
		// pin through the action sheet: first, highlighted
		longTap(lv, "门口");
		sheet(a, text(R.string.action_pin));
		assertTrue(row(lv, "门口") < row(lv, "车库"));
		assertEquals(a.getColor(R.color.color_liked_background), item(lv, "门口").getBackgroundColor());
		longTap(lv, "门口");
		assertNotNull(find(a.getFragmentManager().findFragmentByTag("actionSheet").getView(), text(R.string.action_unpinned)));
		sheet(a, text(R.string.action_remove));
		assertEquals(-1, row(lv, "门口"));
		tap(lv, R.string.person_cameras);
		started(a, PrivateActivity.class);
		tap(lv, R.string.action_about);
		started(a, AboutActivity.class);
		tap(lv, R.string.action_settings);
		started(a, SystemSettingsActivity.class);
		UserManager.shareInstance(mApp).clear();
		page(a, 3).onResume();
		tap(lv, R.string.user_login_title);
		started(a, UserLoginActivity.class);
	}

	static void longTap(ListView lv, String text) {
		int p = row(lv, text);
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, p, lv.getItemIdAtPosition(p));
		idle();
	}
}
