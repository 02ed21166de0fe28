/*
 * Drives the camera settings screens against TestServer and a camera set that PersonJobsTest.reset
 * returns, while logged in as "cat". A camera enters either as an account camera, through p/add on
 * the server, or as a local one in LocalManager. settings() reaches SettingActivity by tapping the
 * camera in PrivateActivity's list. Sub-screens open through tap(), which waits for a row, clicks
 * it and builds the activity the click started. Dialogs are answered through ok(), dialog() and
 * title() on the latest AlertDialog after idling the main looper. Results are checked on the
 * camera's fields and request log, on the server and in the local stores; tearDown closes
 * everything through PersonJobsTest.closeAll.
 */
package object.chinav.client.settings;

import static object.chinav.client.TestCameras.waitFor;
import static object.chinav.client.person.PersonJobsTest.click;
import static object.chinav.client.person.PersonJobsTest.item;
import static object.chinav.client.person.PersonJobsTest.list;
import static object.chinav.client.person.PersonJobsTest.logIn;
import static object.chinav.client.Jobs.started;
import static object.chinav.client.person.PersonJobsTest.row;
import static object.chinav.client.person.PersonJobsTest.start;
import static object.chinav.client.person.PersonJobsTest.view;
import static object.chinav.client.person.PersonJobsTest.with;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.util.concurrent.TimeUnit;

import object.chinav.client.R;
import object.chinav.client.TestCameras;
import object.chinav.client.TestServer;
import object.chinav.client.add.AddInstallActivity;
import object.chinav.client.add.AddStartFragment;
import object.chinav.client.add.AddWifiFragment;
import object.chinav.client.common.GroupManager;
import object.chinav.client.common.LocalManager;
import object.chinav.client.common.PrivateManager;
import object.chinav.client.person.PersonCameraFragment;
import object.chinav.client.person.PersonJobsTest;
import object.chinav.client.person.PrivateActivity;
import object.chinav.client.widget.BaseListAdapter.ListItemData;
import object.chinav.stubs.backend.BackendServer;
import object.chinav.stubs.camera.CameraStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import vstc2.nativecaller.PPPManager;

/** The camera settings, opened from a camera of PrivateActivity as the app opens them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsJobsTest {

	/**
	 * Kept for its port, which the firmware download command has to contain.
	 */
	private BackendServer mServer;
	private Application mApp;
	private CameraStandIn mCameras;
	/**
	 * The login that logIn returns; with() merges it into every server call made here.
	 */
	private String[] mAuth;

	@Before
	public void setUp() throws Exception {
		mServer = TestServer.start();
		mApp = RuntimeEnvironment.getApplication();
		mCameras = PersonJobsTest.reset(mApp);
		// Logging in before any screen opens makes the account cameras and groups belong to this
		// user.
		mAuth = logIn(mApp, "cat");
	}

	@After
	public void tearDown() {
		PersonJobsTest.closeAll();
	}

	/** An account camera as the install leaves it (user admin), and the camera itself. */
	private CameraStandIn.Camera account(String uid, String name) throws Exception {
		// Registers the camera on the server with the admin credentials and a matching uri, then
		// adds it to the camera set so the app can connect to it.
		TestServer.get("p/add", with(mAuth, "uid", uid, "name", name, "username", "admin", "password", "888888", "uri",
				TestCameras.uri(uid, "admin", "888888")));
		return mCameras.addCamera(uid, name);
	}

	private CameraStandIn.Camera local(String uid, String name) {
		// Local cameras live only in LocalManager; the server never hears of them, so their
		// removal and renaming are checked in the store.
		LocalManager.shareInstance(mApp).addCamera(uid, name, "admin", "888888");
		return mCameras.addCamera(uid, name);
	}

	/** SettingActivity as a tap on the camera in PrivateActivity opens it. */
	private SettingActivity settings(String name) {
		PrivateActivity cameras = PersonJobsTest.open();
		ListView l = list(cameras, PersonCameraFragment.class);
		// As everywhere in this class, a row counts as listed only when its index is above 0.
		waitFor(() -> row(l, name) > 0);
		// The tap goes to the freshly bound row's cellWrapper1, which starts SettingActivity.
		// started() returns that intent and start() builds the activity from it.
		view(l, row(l, name)).findViewById(R.id.cellWrapper1).performClick();
		return start(SettingActivity.class, started(cameras, SettingActivity.class));
	}

	/** Taps the row once it is listed, and opens the screen that the tap starts (if cls). */
	private static <T extends Activity> T tap(Activity a, Object key, Class<T> cls) {
		// key is either a string or a resource id, whichever row() matches.
		ListView l = a.findViewById(R.id.listView);
		waitFor(() -> row(l, key) > 0);
		click(l, row(l, key));
		// When cls is null the tap is made but no activity is built; otherwise the activity is
		// built from the intent the tap started.
		return cls == null ? null : start(cls, started(a, cls));
	}

	private static AlertDialog dialog() {
		// Idling the main looper first lets a dialog that was posted actually show, so "latest" is
		// the one just opened.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Types the text (if any) into the latest dialog and presses its OK button. */
	private static void ok(String text) {
		AlertDialog d = dialog();
		// A null text only confirms; a given text goes into the dialog's editText before
		// confirming.
		if (text != null) {
			((EditText) d.findViewById(R.id.editText)).setText(text);
		}
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling after the click runs what the click posted, such as the next dialog or a finish.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String title() {
		// String.valueOf turns a missing title into "null", so a comparison fails instead of
		// throwing.
		return String.valueOf(shadowOf(dialog()).getTitle());
	}

	@Test
	public void rowsFollowConnectionAndAdminLogsInWithCameraPassword() throws Exception {
		CameraStandIn.Camera cam = mCameras.addCamera("VSTC200001AAAAA", "客厅");
		// Registered with the public credentials, so the app is not admin on this camera.
		TestServer.get("p/add", with(mAuth, "uid", cam.uid, "name", "客厅", "uri", TestCameras.uri(cam.uid, "public", "public")));
		cam.online = false;
		// The same slot of user_pwd that the admin password change writes; here it holds the
		// password the test types below.
		cam.user_pwd[2] = "abc123";
		SettingActivity s = settings("客厅");
		ListView l = s.findViewById(R.id.listView);
		assertTrue(row(l, R.string.settings_not_connected) > 0);
		assertTrue(row(l, R.string.settings_group_share) > 0);
		// Back online, the not-connected row reconnects, then the not-admin row asks for a
		// password.
		cam.online = true;
		tap(s, R.string.settings_not_connected, null);
		tap(s, R.string.settings_not_admin, null);
		ok("abc123");
		waitFor(() -> row(l, R.string.settings_image) > 0 && row(l, R.string.settings_password) > 0);
		// After the admin login, the not-admin row is gone; row() returns -1 for a missing row.
		assertEquals(-1, row(l, R.string.settings_not_admin));
	}

	@Test
	public void removeDeletesAccountCameraOnServerAndLocalOneFromStore() throws Exception {
		account("VSTC200002BBBBB", "客厅");
		local("VSTC200003CCCCC", "门口");
		for (String name : new String[] { "客厅", "门口" }) {
			SettingActivity s = settings(name);
			tap(s, R.string.settings_remove, null);
			ok(null);
			// Removal finishes the screen with RESULT_OK for both kinds of camera.
			waitFor(s::isFinishing);
			assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
		}
		// The account camera is gone from the server and the local one from LocalManager.
		assertEquals(0, TestServer.get("p/list_person", mAuth).getJSONArray("data").length());
		assertTrue(LocalManager.shareInstance(mApp).loadCameras().isEmpty());
	}

	@Test
	public void renameSavesAccountCameraByPEditAndLocalOneInStore() throws Exception {
		account("VSTC200004DDDDD", "客厅");
		local("VSTC200005EEEEE", "门口");
		for (String name : new String[] { "客厅", "门口" }) {
			SettingDetailsActivity details = tap(settings(name), R.string.settings_title_details, SettingDetailsActivity.class);
			tap(details, R.string.camera_name, null);
			// Each camera is renamed to its name with "2" appended.
			ok(name + "2");
		}
		// Waits for PrivateManager's copy to carry the new name, then checks the server's list.
		waitFor(() -> "客厅2".equals(PrivateManager.shareInstance(mApp).getCamera("VSTC200004DDDDD").name));
		assertEquals("客厅2", TestServer.get("p/list_person", mAuth).getJSONArray("data").getJSONObject(0).getString("name"));
		assertEquals("门口2", LocalManager.shareInstance(mApp).loadCameras().get(0).name);
	}

	@Test
	public void imageSettingsSentToCameraAndReadBack() throws Exception {
		CameraStandIn.Camera cam = account("VSTC200006FFFFF", "客厅");
		SettingImageActivity image = tap(settings("客厅"), R.string.settings_image, SettingImageActivity.class);
		// the quality rows come with the camera's answer
		tap(image, R.string.video_quality_hd, null);
		tap(image, R.string.video_flip_1, null);
		tap(image, R.string.settings_night_open, null);
		shadowOf(image).clickMenuItem(R.id.action_save);
		assertTrue(image.isFinishing());
		// The camera's own fields must hold the values that the three taps chose.
		waitFor(() -> cam.resolution == 3 && cam.flip == 3 && cam.ircut == 1);
		// Reopening with the same intent reads the values back from the camera. The accept icon
		// marks each chosen row.
		SettingImageActivity again = start(SettingImageActivity.class, image.getIntent());
		ListView l = again.findViewById(R.id.listView);
		waitFor(() -> row(l, R.string.video_quality_hd) > 0);
		for (int id : new int[] { R.string.video_quality_hd, R.string.video_flip_1, R.string.settings_night_open }) {
			assertEquals(R.drawable.ic_action_accept, item(l, row(l, id)).getArrow());
		}
	}

	@Test
	public void sdCardSizesAndFormat() throws Exception {
		CameraStandIn.Camera cam = account("VSTC200007GGGGG", "客厅");
		// A free value of 1024 is shown as "1.000GB", so the subtitle is the value divided by
		// 1024, with three decimals.
		cam.sdfree = 1024;
		SettingRecordActivity sd = tap(settings("客厅"), R.string.settings_record, SettingRecordActivity.class);
		// Tapping format opens the confirmation dialog; the size rows are read while it is open,
		// before ok() confirms it.
		tap(sd, R.string.settings_format, null);
		ListView l = sd.findViewById(R.id.listView);
		assertEquals("7.402GB", item(l, row(l, R.string.settings_sdcard_total)).getSubTitle());
		assertEquals("1.000GB", item(l, row(l, R.string.settings_sdcard_free)).getSubTitle());
		ok(null);
		waitFor(() -> sd.getString(R.string.setings_format_response).equals(title()));
		// After formatting, the camera reports all of its space as free.
		assertEquals(cam.sdtotal, cam.sdfree);
	}

	@Test
	public void adminPasswordChecksOldOneSetsUsersAndReboots() throws Exception {
		CameraStandIn.Camera cam = local("VSTC200008HHHHH", "门口");
		SettingPasswordActivity p = tap(settings("门口"), R.string.settings_password, SettingPasswordActivity.class);
		// The password fields are shown only once the screen is ready; typing before that would be
		// lost.
		waitFor(() -> p.findViewById(R.id.passwordWrapper).getVisibility() == View.VISIBLE);
		EditText old = p.findViewById(R.id.editOldPassword);
		// A wrong old password must set an error on the field instead of saving.
		old.setText("111111");
		((EditText) p.findViewById(R.id.editNewPassword)).setText("65&43=21");
		((EditText) p.findViewById(R.id.editConfirmPassword)).setText("65&43=21");
		p.findViewById(R.id.action_save).performClick();
		assertNotNull(old.getError());
		old.setText("888888");
		p.findViewById(R.id.action_save).performClick();
		waitFor(() -> p.getString(R.string.done).equals(title()));
		assertEquals("65&43=21", cam.user_pwd[2]);
		// Saving the admin password also reboots the camera.
		assertTrue(cam.requests.contains("reboot.cgi?"));
		// The local store keeps the new password for later logins.
		assertEquals("65&43=21", LocalManager.shareInstance(mApp).getCamera(cam.uid).password);
	}

	@Test
	public void firmwareUpgradeComparesVersionsAndSendsDownloadCommand() throws Exception {
		CameraStandIn.Camera cam = account("VSTC200009IIIII", "客厅");
		SettingUpgradeActivity u = tap(settings("客厅"), R.string.settings_upgrade, SettingUpgradeActivity.class);
		// listed once the server's version is in
		tap(u, R.string.upgrade_now, null);
		ListView l = u.findViewById(R.id.listView);
		// The camera's version comes from the camera, and the latest version from the server.
		assertEquals("48.53.64.170", item(l, row(l, R.string.upgrade_camera_version)).getTitle());
		ListItemData latest = item(l, row(l, R.string.upgrade_last_version));
		assertEquals("48.53.64.31", latest.getTitle());
		assertEquals(u.getString(R.string.version_has_new), latest.getSubTitle());
		ok(null);
		assertTrue(u.isFinishing());
		// The download command carries the server's address with mServer's port, and a path built
		// from the latest version.
		waitFor(() -> cam.requests.contains("auto_download_file.cgi?server=127.0.0.1:" + mServer.getPort()
				+ "&file=/cloud/firmware/48.53.64.31.zip&type=0&"));
	}

	@Test
	public void firmwareScreenTakesOnlyItsCameraAndSaysWhenItGetsNoAnswer() throws Exception {
		CameraStandIn.Camera other = account("VSTC200015OOOOO", "门口");
		other.sys_ver = "48.53.64.99";
		// the screen of a camera that never answers stays open while the other camera answers its own screen
		SettingUpgradeActivity u = start(SettingUpgradeActivity.class,
				new Intent(mApp, SettingUpgradeActivity.class).putExtra("camera_uid", "VSTC200014NNNNN"));
		ListView o = tap(settings("门口"), R.string.settings_upgrade, SettingUpgradeActivity.class).findViewById(R.id.listView);
		waitFor(() -> row(o, "48.53.64.99") > 0);
		ListView l = u.findViewById(R.id.listView);
		// Until an answer arrives, the version row shows "...".
		assertEquals("...", item(l, row(l, R.string.upgrade_camera_version)).getTitle());
		// Five seconds of looper time must be enough for the screen to give up, show a toast and
		// close its progress.
		shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
		assertEquals("查询失败", ShadowToast.getTextOfLatestToast());
		// its progress, the first dialog of the test
		assertFalse(ShadowDialog.getShownDialogs().get(0).isShowing());
	}

	@Test
	public void wifiScanPickNetworkAndSetIt() throws Exception {
		CameraStandIn.Camera cam = account("VSTC200010JJJJJ", "客厅");
		cam.wifi_ssid = "Home";
		SettingActivity s = settings("客厅");
		// Waits for the connection before opening the wifi screen, so the scan request can be
		// sent.
		waitFor(() -> PPPManager.isConnected(cam.uid));
		SettingWifiActivity wifi = tap(s, R.string.settings_wifi, SettingWifiActivity.class);
		ListView l = wifi.findViewById(R.id.listView);
		waitFor(() -> row(l, "Office") > 0 && row(l, "Home") > 0);
		assertTrue(row(l, "Guest") < row(l, "Office"));
		click(l, row(l, "Office"));
		// The Wi-Fi password contains & and =, and must reach the camera unchanged.
		ok("tom&jerry=1");
		waitFor(() -> wifi.getString(R.string.done).equals(title()));
		assertEquals("Office", cam.wifi_ssid);
		assertEquals("tom&jerry=1", cam.wifi_wpa_psk);
		// Confirming the done dialog finishes the wifi screen.
		ok(null);
		assertTrue(wifi.isFinishing());
	}

	@Test
	public void wifiOpenedFromInstallConnectsWithCameraUri() throws Exception {
		CameraStandIn.Camera cam = mCameras.addCamera("VSTC200011KKKKK", "IPCAM");
		// The camera is then opened through the install flow, starting from AddInstallActivity
		// with only its uid.
		cam.user_pwd[1] = "person1";
		AddInstallActivity add = start(AddInstallActivity.class,
				new Intent(mApp, AddInstallActivity.class).putExtra("camera_uid", cam.uid));
		ListView start = list(add, AddStartFragment.class);
		// Next step leads to the wifi fragment, whose settings row starts SettingWifiActivity.
		click(start, row(start, R.string.action_next_step));
		waitFor(() -> add.getFragmentManager().findFragmentById(R.id.container) instanceof AddWifiFragment);
		ListView l = list(add, AddWifiFragment.class);
		click(l, row(l, R.string.add_install_wifi_settings));
		Intent intent = started(add, SettingWifiActivity.class);
		// the camera dropped off in the meantime
		PPPManager.shareInstance().stopChannel(cam.uid);
		SettingWifiActivity wifi = start(SettingWifiActivity.class, intent);
		ListView w = wifi.findViewById(R.id.listView);
		assertTrue(row(w, R.string.camera_is_offline) > 0);
		// The refresh must reconnect using the uri from the intent and then list the networks.
		wifi.onRefresh();
		waitFor(() -> row(w, "Office") > 0);
	}

	@Test
	public void wifiRefreshOfOfflineCameraEndsItsProgress() throws Exception {
		CameraStandIn.Camera cam = mCameras.addCamera("VSTC200016PPPPP", "IPCAM");
		cam.online = false;
		SettingWifiActivity wifi = start(SettingWifiActivity.class, new Intent(mApp, SettingWifiActivity.class)
				.putExtra("camera_uid", cam.uid).putExtra("camera_uri", TestCameras.uri(cam.uid, "admin", "888888")));
		// Refreshing an offline camera shows a progress dialog, which must close even though no
		// answer comes.
		shadowOf(wifi).clickMenuItem(R.id.action_refresh);
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		waitFor(() -> !progress.isShowing());
	}

	@Test
	public void shareToPublicAndPrivateGroupsAndCancelAShare() throws Exception {
		String uid = "VSTC200012LLLLL";
		account(uid, "客厅");
		// 家人 keeps the default privacy; 企业 is then edited with privacy 2, and 朋友 already holds the
		// camera.
		TestServer.get("g/add", with(mAuth, "name", "家人"));
		String pub = TestServer.get("g/add", with(mAuth, "name", "企业")).getJSONObject("data").getString("id");
		TestServer.get("g/edit", with(mAuth, "privacy", "2", "id", pub));
		String friends = TestServer.get("g/add", with(mAuth, "name", "朋友")).getJSONObject("data").getString("id");
		TestServer.get("gd/add", with(mAuth, "group_id", friends, "uid", uid));
		SettingShareActivity share = tap(settings("客厅"), R.string.settings_group_share, SettingShareActivity.class);
		ListView l = share.findViewById(R.id.listView);
		// the user's groups, as the shared-groups tab of PrivateActivity loaded them
		waitFor(() -> row(l, "朋友") > 0 && GroupManager.shareInstance(mApp).getGroups().stream()
				.anyMatch(g -> friends.equals("" + g.id) && "朋友".equals(g.name)));
		click(l, row(l, "朋友"));
		// The first item of the dialog cancels the share, so 朋友 leaves the list.
		shadowOf(dialog()).clickOnItem(0);
		waitFor(() -> row(l, "朋友") < 0);
		// Each pair is the row to tap and the group expected to appear; item 0 and OK share the
		// camera with that group.
		for (Object[] to : new Object[][] { { R.string.group_share_to_public, "企业" }, { R.string.group_share_to_private, "家人" } }) {
			tap(share, to[0], null);
			AlertDialog d = dialog();
			shadowOf(d).clickOnItem(0);
			d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			waitFor(() -> row(l, to[1]) > 0);
		}
		// The camera ends up in exactly two groups, 企业 and 家人.
		assertEquals(2, TestServer.get("g/list", with(mAuth, "uid", uid)).getJSONArray("data").length());
	}

	@Test
	public void publishEditAndWithdrawPublicCamera() throws Exception {
		account("VSTC200013MMMMM", "客厅");
		SettingActivity s = settings("客厅");
		SettingPublicActivity publish = tap(s, R.string.settings_public, SettingPublicActivity.class);
		// listed once p/get_info answered
		tap(publish, R.string.camera_city, null);
		ok("北京");
		// Publishing confirms through a dialog, then finishes the screen once the server has
		// answered.
		tap(publish, R.string.public_camera_publish, null);
		ok(null);
		waitFor(publish::isFinishing);
		assertEquals("北京", TestServer.get("p/list_public", "keyword", "客厅").getJSONArray("data").getJSONObject(0).getString("city"));

		SettingPublicActivity edit = tap(s, R.string.settings_public, SettingPublicActivity.class);
		tap(edit, R.string.camera_name, null);
		ok("客厅直播");
		// Saving the edit also asks for confirmation, which the following ok() accepts.
		shadowOf(edit).clickMenuItem(R.id.action_save);
		ok(null);
		waitFor(edit::isFinishing);
		assertEquals("客厅直播", TestServer.get("p/list_public", "keyword", "客厅").getJSONArray("data").getJSONObject(0).getString("name"));

		SettingPublicActivity withdraw = tap(s, R.string.settings_public, SettingPublicActivity.class);
		tap(withdraw, R.string.public_camera_cancel, null);
		ok(null);
		waitFor(withdraw::isFinishing);
		// Withdrawing shows the completion toast and removes the camera from the public list.
		assertEquals(withdraw.getString(R.string.public_cancel_completed), ShadowToast.getTextOfLatestToast());
		assertEquals(0, TestServer.get("p/list_public", "keyword", "客厅").getJSONArray("data").length());
	}
}
