/*
 * Drives every add path through real activities against TestServer's backend and a fresh
 * TestCameras handler, then checks started intents, list rows, dialogs, toasts, audio and the
 * stored cameras. Helpers find list rows by item id, which are the string resource ids, tap them
 * and idle the main looper. waitFor retries them while background threads work. Camera session
 * progress is read through PPPManager.getStatus, and the one-second timer is driven by sending
 * MSG_ON_TIMER by hand.
 */
package object.chinav.client.add;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.imageio.ImageIO;

import object.chinav.client.MainActivity;
import object.chinav.client.R;
import object.chinav.client.TestCameras;
import object.chinav.client.TestServer;
import object.chinav.client.WebActivity;
import object.chinav.client.common.LocalManager;
import object.chinav.client.common.PrivateManager;
import object.chinav.client.common.UserManager;
import object.chinav.client.common.model.CameraEntity;
import object.chinav.client.settings.SettingActivity;
import object.chinav.client.settings.SettingWifiActivity;
import object.chinav.client.widget.BaseActivity;
import object.chinav.client.widget.BaseListAdapter;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import voice.encoder.NumberEncoder;
import vstc2.nativecaller.PPPManager;

/** The ways to add a camera, from AddActivity to the saved camera. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AddCameraTest {

	/**
	 * Fifteen characters long; settle always polls this id's session.
	 */
	private static final String UID = "VSTC100001ABCDE";
	private static BackendServer sServer;
	private Context mApp;
	private CameraStandIn mCameras;

	@BeforeClass
	public static void startServer() throws Exception {
		// Runs before any activity of this class reads the API base URL.
		sServer = TestServer.start();
	}

	@Before
	public void setUp() {
		mApp = RuntimeEnvironment.getApplication();
		UserManager.shareInstance(mApp).clear();
		PrivateManager.shareInstance(mApp).clear();
		LocalManager.shareInstance(mApp).clear();
		// Stores are cleared first, then cameras are installed, so no camera saved by an earlier
		// test survives.
		mCameras = TestCameras.install();
	}

	@Test
	public void choosesAWayAndItsHelp() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// what the main screen started by itself
		while (shadowOf(main).getNextStartedActivity() != null);
		shadowOf(main).clickMenuItem(R.id.action_add);
		AddActivity add = open(main, AddActivity.class);
		// Paired by index: tapping rows[i] must start screens[i].
		int[] rows = { R.string.add_title_guide, R.string.add_title_qr_scan, R.string.add_title_lan_scan, R.string.add_title_manual };
		Class<?>[] screens = { AddGuideActivity.class, AddScanActivity.class, AddSearchActivity.class, AddInstallActivity.class };
		for (int i = 0; i < rows.length; i++) {
			click(add, rows[i]);
			// A click only queues an intent, so the add screen stays current for the next row.
			assertEquals(screens[i].getName(), shadowOf(add).getNextStartedActivity().getComponent().getClassName());
		}
		shadowOf(add).clickMenuItem(R.id.action_help);
		WebActivity web = open(add, WebActivity.class);
		WebView view = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
		// The help page is the API base URL followed by help/.
		assertEquals(sServer.getBaseUrl() + "help/", shadowOf(view).getLastLoadedUrl());
	}

	@Test
	public void pairsBySound() {
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setSSID("Home");
		shadowOf(wifi).setBSSID("00:1a:2b:3c:4d:5e");
		// These BSSID bytes are the ones encodeMacWiFi gets below.
		shadowOf((WifiManager) mApp.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
		ByteArrayOutputStream pcm = new ByteArrayOutputStream();
		// Collects every PCM buffer written to any AudioTrack. It synchronizes because writes may
		// come from another thread, and finally removes it so later tests do not feed it.
		ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
			synchronized (pcm) {
				pcm.write(data, 0, data.length);
			}
		};
		ShadowAudioTrack.addAudioDataListener(listener);
		try {
			AddGuideActivity guide = Robolectric.buildActivity(AddGuideActivity.class).setup().get();
			click(guide, R.string.add_guide_start_next);
			click(guide, R.string.add_guide_network_next);
			// too short a password is refused
			typeWifiPassword(guide, "1234567");
			click(guide, R.string.add_guide_wifi_next);
			// Seven characters are refused; the eight below pass.
			assertEquals(guide.getString(R.string.add_guide_wifi_password_wrong),
					shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			typeWifiPassword(guide, "12345678");
			click(guide, R.string.add_guide_wifi_next);
			click(guide, R.string.add_guide_voice_send);
			// each tone of 50 ms at 6500 + 200 * digit Hz: count its zero crossings
			String sent = NumberEncoder.encodeMacWiFi(new byte[] { 0, 0x1a, 0x2b, 0x3c, 0x4d, 0x5e }, "12345678");
			// 4410 bytes per 50 ms tone, read as two-byte samples.
			int tone = 4410;
			// Waits until audio for every digit has been written.
			TestCameras.waitFor(() -> pcm.size() >= sent.length() * tone);
			byte[] b = pcm.toByteArray();
			StringBuilder heard = new StringBuilder();
			for (int t = 0; t < sent.length() * tone; t += tone) {
				int crossings = 0;
				// Counts sign changes between neighbouring samples; the odd byte of each sample
				// carries its sign.
				for (int i = t; i < t + tone - 2; i += 2) {
					crossings += (b[i + 1] < 0) != (b[i + 3] < 0) ? 1 : 0;
				}
				// A 50 ms tone at f Hz crosses zero f/10 times, so crossings*10 gives f back.
				// Subtracting 6400 rather than 6500 lets truncation accept 100 Hz either side:
				// digit 3 is 7100 Hz, 710 crossings, (7100-6400)/200 = 3.
				heard.append((crossings * 10 - 6400) / 200);
			}
			assertEquals(sent, heard.toString());
		} finally {
			ShadowAudioTrack.removeAudioDataListener(listener);
		}
	}

	@Test
	public void screensMadeAnew() throws Exception {
		// as after a settings change or a restore of the process
		ActivityController<AddGuideActivity> controller = Robolectric.buildActivity(AddGuideActivity.class).setup();
		click(controller.get(), R.string.add_guide_start_next);
		AddGuideActivity guide = controller.recreate().get();
		// If the rebuilt screen already shows a later step, this click finds no row and returns
		// false. Either way the network step must show.
		click(guide, R.string.add_guide_start_next);
		assertTrue(shows(guide, R.string.add_guide_network_next));
		// the install screen, once the camera is saved: it is not sent again
		JSONObject login = TestServer.register("cid", "cid@example.cn", "secret1");
		UserManager.shareInstance(mApp).onLoginSuccess(login);
		// The second user is already set, as in reinstallsFromSettings.
		mCameras.addCamera(UID, "门口").user_pwd[1] = "person2";
		Intent intent = new Intent(mApp, AddInstallActivity.class).putExtra("camera_uid", UID);
		ActivityController<AddInstallActivity> install = Robolectric.buildActivity(AddInstallActivity.class, intent).setup();
		click(install.get(), R.string.action_next_step);
		// click returns false until the row exists, so it is retried until the Wi-Fi step is
		// reached and tapped.
		TestCameras.waitFor(() -> click(install.get(), R.string.add_install_wifi_next));
		TestCameras.waitFor(() -> shows(install.get(), R.string.add_install_complete));
		// Rebuilding after completion must not save the camera a second time: the account still
		// lists one camera.
		install.recreate();
		assertEquals(1, TestServer.get("p/list_person", "openid", login.getString("id"), "openkey", login.getString("openkey"))
				.getJSONArray("data").length());
	}

	@Test
	public void scansQrCode() throws Exception {
		// The scanner reads this file, named by chinav.scan.image.
		File image = File.createTempFile("qrcode", ".png");
		image.deleteOnExit();
		// Shorter than a camera id, so it is refused.
		writeQrCode(image, "VSTC100001");
		System.setProperty("chinav.scan.image", image.getPath());
		ActivityController<AddScanActivity> controller = Robolectric.buildActivity(AddScanActivity.class).setup();
		AddScanActivity scan = controller.get();
		SurfaceView surface = scan.findViewById(R.id.surfacePreview);
		// Robolectric creates no surface, so the callbacks are called by hand to start the
		// preview.
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(surface.getHolder());
		}
		// a code too short for a camera id: the phone buzzes and the scan goes on
		Vibrator vibrator = (Vibrator) mApp.getSystemService(Context.VIBRATOR_SERVICE);
		// The buzz shows that the short code was read and refused.
		TestCameras.waitFor(() -> shadowOf(vibrator).getMilliseconds() > 0);
		assertNull(shadowOf(scan).getNextStartedActivity());
		assertFalse(scan.isFinishing());
		// The same file is overwritten and the running scan picks up the new code.
		writeQrCode(image, UID);
		TestCameras.waitFor(scan::isFinishing);
		Intent install = shadowOf(scan).getNextStartedActivity();
		assertEquals(AddInstallActivity.class.getName(), install.getComponent().getClassName());
		assertEquals(UID, install.getStringExtra("camera_uid"));
		// Tears the screen down so its scanning stops.
		controller.pause().stop().destroy();
	}

	@Test
	public void searchesTheLan() throws Exception {
		// Discovery replies go over loopback.
		System.setProperty("chinav.discovery.host", "127.0.0.1");
		mCameras.addCamera(UID, "门口");
		mCameras.addCamera("VSTC100002FGHIJ", "客厅");
		// This camera is already stored locally, so the search must not list it.
		LocalManager.shareInstance(mApp).addCamera("VSTC100002FGHIJ", "客厅", "admin", "888888");
		mCameras.startDiscovery();
		ActivityController<AddSearchActivity> controller = null;
		try {
			controller = Robolectric.buildActivity(AddSearchActivity.class).setup();
			AddSearchActivity search = controller.get();
			ListView list = search.findViewById(R.id.listView);
			TestCameras.waitFor(() -> row(list, UID) >= 0);
			int row = row(list, UID);
			// getView builds the row. Its icon arrives later as a 4:3 bitmap, width*3 == height*4,
			// for example 640x480.
			ImageView icon = list.getAdapter().getView(row, null, list).findViewById(R.id.imageIcon);
			TestCameras.waitFor(() -> icon.getDrawable() instanceof BitmapDrawable
					&& ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth() * 3 == ((BitmapDrawable) icon.getDrawable()).getBitmap().getHeight() * 4);
			assertTrue(row(list, "VSTC100002FGHIJ") < 0);
			list.performItemClick(null, row, 0);
			Intent install = shadowOf(search).getNextStartedActivity();
			assertEquals(AddInstallActivity.class.getName(), install.getComponent().getClassName());
			assertEquals(UID, install.getStringExtra("camera_uid"));
			assertEquals("门口", install.getStringExtra("camera_name"));
		} finally {
			if (controller != null) {
				controller.pause().stop().destroy();
			}
			// Runs even on failure, so discovery does not outlive the test.
			mCameras.stopDiscovery();
		}
	}

	@Test
	public void installsToTheAccount() throws Exception {
		// Logging in to an account makes the install save to the account rather than locally.
		JSONObject login = TestServer.register("ann", "ann@example.cn", "secret1");
		UserManager.shareInstance(mApp).onLoginSuccess(login);
		CameraStandIn.Camera camera = mCameras.addCamera(UID, "门口");
		// Opened first so the test can check that it finishes once the install completes.
		AddActivity add = Robolectric.buildActivity(AddActivity.class).setup().get();
		// as the search screen opens it
		Intent intent = new Intent(mApp, AddInstallActivity.class).putExtra("camera_uid", UID).putExtra("camera_name", "门口");
		AddInstallActivity install = Robolectric.buildActivity(AddInstallActivity.class, intent).setup().get();
		// an offline camera is tried again ten seconds later
		camera.online = false;
		click(install, R.string.action_next_step);
		// Two equal looks at status 6 mean the failed attempt's thread has ended before the camera
		// comes back.
		settle(6);
		camera.online = true;
		// Ten ticks are ten seconds, which triggers the retry.
		tick(install);
		rebootAndReconnect(install, camera);
		assertEquals("public", camera.user_pwd[0]);
		// A ten-character password is set for the second user, and it is what the account stores.
		assertEquals(10, camera.user_pwd[1].length());
		assertEquals("888888", camera.user_pwd[2]);
		// Wi-Fi is optional
		click(install, R.string.add_install_wifi_settings);
		Intent wifi = shadowOf(install).getNextStartedActivity();
		assertEquals(SettingWifiActivity.class.getName(), wifi.getComponent().getClassName());
		assertEquals(UID, wifi.getStringExtra("camera_uid"));
		click(install, R.string.add_install_wifi_next);
		// Retried until the completion row appears and is tapped.
		TestCameras.waitFor(() -> click(install, R.string.add_install_complete));
		JSONObject saved = TestServer.get("p/list_person", "openid", login.getString("id"), "openkey", login.getString("openkey"))
				.getJSONArray("data").getJSONObject(0);
		assertEquals(UID, saved.getString("uid"));
		assertEquals("门口", saved.getString("name"));
		assertEquals(camera.user_pwd[1], saved.getString("password"));
		assertTrue(install.isFinishing());
		// Runs the pending work that finishes AddActivity.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(add.isFinishing());
	}

	@Test
	public void installsLocallyAskingForIdAndPassword() {
		CameraStandIn.Camera camera = mCameras.addCamera(UID, "门口");
		// Changing the admin password makes the default login fail.
		camera.user_pwd[2] = "secret";
		AddActivity add = Robolectric.buildActivity(AddActivity.class).setup().get();
		click(add, R.string.add_title_manual);
		AddInstallActivity install = open(add, AddInstallActivity.class);
		// an id that no camera has
		submit(install, R.id.editId, "vstc-999999-zzzzz");
		TestCameras.waitFor(() -> click(install, R.string.action_return));
		assertEquals("VSTC999999ZZZZZ", ((EditText) install.findViewById(R.id.editId)).getText().toString());
		submit(install, R.id.editId, UID);
		// the camera refuses the default admin password
		TestCameras.waitFor(() -> shows(install, R.string.action_return));
		// Waits until the refused login's thread has ended before the password is sent.
		settle(-1);
		click(install, R.string.action_return);
		submit(install, R.id.editPassword, "secret");
		rebootAndReconnect(install, camera);
		assertEquals("secret", camera.user_pwd[2]);
		click(install, R.string.add_install_wifi_next);
		click(install, R.string.add_install_complete);
		CameraEntity saved = null;
		// The last match wins. If none matches, saved stays null and the next line throws.
		for (CameraEntity c : LocalManager.shareInstance(mApp).loadCameras()) {
			saved = UID.equals(c.uid) ? c : saved;
		}
		// No camera_name came with the manual path, so the camera is stored as IPCAM.
		assertEquals("IPCAM", saved.name);
		assertEquals("admin", saved.username);
		assertEquals("secret", saved.password);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(add.isFinishing());
		// a camera already added is not installed again
		Intent again = new Intent(mApp, AddInstallActivity.class).putExtra("camera_uid", UID);
		AddInstallActivity second = Robolectric.buildActivity(AddInstallActivity.class, again).setup().get();
		click(second, R.string.action_next_step);
		assertEquals(mApp.getString(R.string.add_error_already_exists), ShadowToast.getTextOfLatestToast());
		// The second screen stays on its first step: no cancel row appears.
		assertFalse(shows(second, R.string.action_add_cancel));
	}

	@Test
	public void reinstallsFromSettings() throws Exception {
		JSONObject login = TestServer.register("bob", "bob@example.cn", "secret1");
		UserManager.shareInstance(mApp).onLoginSuccess(login);
		String id = login.getString("id"), key = login.getString("openkey");
		// The account already holds this camera with password old.
		TestServer.get("p/add", "openid", id, "openkey", key, "uid", UID, "name", "门口", "username", "admin", "password", "old",
				"uri", TestCameras.uri(UID, "admin", "888888"));
		CameraStandIn.Camera camera = mCameras.addCamera(UID, "门口");
		camera.user_pwd[1] = "person2";
		// as ActivityUtils.startSettingsActivity opens it for an account camera
		Intent intent = new Intent(mApp, SettingActivity.class).putExtra("camera_type", 1).putExtra("camera_uid", UID)
				.putExtra("camera_name", "门口").putExtra("camera_uri", TestCameras.uri(UID, "person", "old"));
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
		click(settings, R.string.settings_check);
		AddInstallActivity install = open(settings, AddInstallActivity.class);
		assertEquals(mApp.getString(R.string.settings_check), install.getTitle().toString());
		click(install, R.string.action_next_step);
		// the camera's users are already set: no reboot
		TestCameras.waitFor(() -> click(install, R.string.add_install_wifi_next));
		TestCameras.waitFor(() -> click(install, R.string.add_install_complete));
		JSONObject saved = TestServer.get("p/list_person", "openid", id, "openkey", key).getJSONArray("data").getJSONObject(0);
		// The stored password is replaced by the one the camera now has.
		assertEquals("person2", saved.getString("password"));
		assertEquals("门口", saved.getString("name"));
		assertFalse(camera.requests.contains("reboot.cgi?"));
	}

	/** Waits for the reboot after the users are set, lets its ten seconds pass, and waits for the Wi-Fi step. */
	private static void rebootAndReconnect(AddInstallActivity install, CameraStandIn.Camera camera) {
		// The reboot request is recorded. settle(-1) waits for the session thread to end, then ten
		// ticks pass the wait.
		TestCameras.waitFor(() -> camera.requests.contains("reboot.cgi?"));
		settle(-1);
		tick(install);
		TestCameras.waitFor(() -> shows(install, R.string.add_install_wifi_settings));
	}

	/** Ten ticks of the activity's one-second timer. */
	private static void tick(AddInstallActivity install) {
		for (int i = 0; i < 10; i++) {
			// Sent directly, so no real second has to pass.
			install.handleMessage(Message.obtain(null, BaseActivity.MSG_ON_TIMER));
		}
	}

	/** Waits until the camera's session shows this status on two looks in a row: its thread is done. */
	private static void settle(int status) {
		// A one-element array lets the lambda keep a count. It resets to 0 whenever the status
		// differs, so two consecutive matching polls are needed.
		int[] seen = { 0 };
		TestCameras.waitFor(() -> (seen[0] = PPPManager.getStatus(UID) == status ? seen[0] + 1 : 0) > 1);
	}

	private static void submit(Activity activity, int field, String text) {
		// Idling before lets pending work build the field; idling after runs the submit's
		// handling.
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) activity.findViewById(field)).setText(text);
		activity.findViewById(R.id.action_submit).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void typeWifiPassword(AddGuideActivity guide, String password) {
		click(guide, R.string.add_guide_wifi_password);
		// The latest dialog is the password dialog the click just opened.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.editText)).setText(password);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void writeQrCode(File file, String text) throws Exception {
		BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
		BufferedImage image = new BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 240; y++) {
			for (int x = 0; x < 240; x++) {
				// Set modules are black, others white.
				image.setRGB(x, y, matrix.get(x, y) ? 0 : 0xFFFFFF);
			}
		}
		// Writing to .part and then moving atomically means the scanner never reads a half-written
		// PNG.
		File part = new File(file.getPath() + ".part");
		ImageIO.write(image, "png", part);
		Files.move(part.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
	}

	/** The activity that the given one started, launched as Android would. */
	private static <T extends Activity> T open(Activity from, Class<T> cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		// Built with the started intent so its extras reach the new activity.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Taps the row with this id in the topmost list that has one; false when none has. */
	private static boolean click(Activity activity, int id) {
		boolean found = shows(activity, id, true);
		shadowOf(Looper.getMainLooper()).idle();
		return found;
	}

	private static boolean shows(Activity activity, int id) {
		return shows(activity, id, false);
	}

	private static boolean shows(Activity activity, int id, boolean tap) {
		shadowOf(Looper.getMainLooper()).idle();
		// The search starts at the content view, below the action bar.
		return row(activity.findViewById(android.R.id.content), id, tap);
	}

	private static boolean row(View view, int id, boolean tap) {
		// Inside a ListView the search matches item ids only and does not look at the rows'
		// children.
		if (view instanceof ListView) {
			ListView list = (ListView) view;
			for (int i = 0; i < list.getCount(); i++) {
				if (list.getItemIdAtPosition(i) == id) {
					if (tap) {
						// performItemClick is given a null view, so the handler must not need the
						// row view.
						list.performItemClick(null, i, id);
					}
					return true;
				}
			}
		} else if (view instanceof ViewGroup) {
			// Children are scanned from last to first, so the list drawn on top wins.
			for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
				if (row(((ViewGroup) view).getChildAt(i), id, tap)) {
					return true;
				}
			}
		}
		return false;
	}

	/** Position of the camera's row in the search list, -1 when it is not listed. */
	private static int row(ListView list, String uid) {
		for (int i = 0; i < list.getCount(); i++) {
			// Every item must be a ListItemData; rows whose object is not a CameraEntity are
			// skipped.
			Object camera = ((BaseListAdapter.ListItemData) list.getAdapter().getItem(i)).getObject();
			if (camera instanceof CameraEntity && uid.equals(((CameraEntity) camera).uid)) {
				return i;
			}
		}
		return -1;
	}
}
