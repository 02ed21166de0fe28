/*
 * Tests PrivateActivity's two tabs, the user's cameras and the shared groups, against TestServer
 * and a CameraStandIn. Each test opens the screen with Robolectric and reads rows from each
 * fragment's ListView. setUp starts the server and resets the app's managers and local cameras,
 * and start records every screen it builds so that tearDown destroys them all. The static helpers
 * are public so other tests can reuse them. Server calls take the openid and openkey pair that
 * logIn returns, extended by with.
 */
package object.chinav.client.person;

import static object.chinav.client.TestCameras.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import object.chinav.client.Jobs;
import object.chinav.client.MainApplication;
import object.chinav.client.R;
import object.chinav.client.TestCameras;
import object.chinav.client.TestServer;
import object.chinav.client.add.AddActivity;
import object.chinav.client.common.LocalManager;
import object.chinav.client.common.PrivateManager;
import object.chinav.client.common.UserManager;
import object.chinav.client.common.model.CameraEntity;
import object.chinav.client.fragment.ListGridAdapter;
import object.chinav.client.group.GroupActivity;
import object.chinav.client.play.PlayActivity;
import object.chinav.client.settings.SettingActivity;
import object.chinav.client.user.UserLoginActivity;
import object.chinav.client.widget.BaseListAdapter.ListItemData;
import object.chinav.stubs.camera.CameraStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** My cameras and my shared groups, in PrivateActivity as the drawer and the More tab open it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PersonJobsTest {

	private Application mApp;
	/**
	 * Fresh from reset before every test.
	 */
	private CameraStandIn mCameras;

	@Before
	public void setUp() throws Exception {
		// Started before every test; a test may also start it again partway through to drop its
		// sessions.
		TestServer.start();
		mApp = RuntimeEnvironment.getApplication();
		mCameras = reset(mApp);
	}

	/** A fresh camera stand-in; logged out, no account or local cameras in the app. */
	public static CameraStandIn reset(Application app) {
		// Clears the user and the account cameras, removes each stored local camera by uid, then
		// installs new cameras.
		UserManager.shareInstance(app).clear();
		PrivateManager.shareInstance(app).clear();
		LocalManager local = LocalManager.shareInstance(app);
		for (CameraEntity c : local.loadCameras()) {
			local.removeCamera(c.uid);
		}
		return TestCameras.install();
	}

	/** Logs in a new account and returns the query of its auth params. */
	public static String[] logIn(Application app, String name) throws Exception {
		JSONObject me = TestServer.register(name, name + "@example.com", "secret1");
		UserManager.shareInstance(app).onLoginSuccess(me);
		// The four entries, openid with the account id and openkey with its key, sign server
		// calls.
		return new String[] { "openid", me.getString("id"), "openkey", me.getString("openkey") };
	}

	public static String[] with(String[] auth, String... more) {
		// with(auth, "name", "x") gives the four auth entries followed by name and x, six in all.
		String[] all = Arrays.copyOf(auth, auth.length + more.length);
		System.arraycopy(more, 0, all, auth.length, more.length);
		return all;
	}

	/**
	 * Newest first, so get(0) is the screen started last.
	 */
	private static final List<ActivityController<?>> sOpened = new ArrayList<ActivityController<?>>();

	/** Starts the screen of the intent; closeAll() destroys it after the test. */
	public static <T extends Activity> T start(Class<T> cls, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(cls, intent);
		sOpened.add(0, c);
		// setup() takes the screen through create, start and resume, so its fragments exist on
		// return.
		return c.setup().get();
	}

	@After
	public void tearDown() {
		closeAll();
	}

	/** Screens left open would go on taking camera messages in later tests. */
	public static void closeAll() {
		for (ActivityController<?> c : sOpened) {
			// Every recorded screen is destroyed and the list emptied, so the next test starts
			// with none.
			c.destroy();
		}
		sOpened.clear();
	}

	public static PrivateActivity open() {
		// Started with a null intent.
		return start(PrivateActivity.class, null);
	}

	public static ListView list(Activity a, Class<? extends Fragment> page) {
		for (Fragment f : a.getFragmentManager().getFragments()) {
			if (page.isInstance(f)) {
				// Only the fragment's own view is searched, since both tabs hold a list with the
				// same id.
				return f.getView().findViewById(R.id.listView);
			}
		}
		throw new AssertionError(page);
	}

	public static ListItemData item(ListView list, int position) {
		// Every row of these lists is expected to be a ListItemData; the cast fails otherwise.
		return (ListItemData) list.getItemAtPosition(position);
	}

	/** Position of the row with this title, camera name or id; -1 if none. */
	public static int row(ListView list, Object key) {
		for (int i = 0; i < list.getCount(); i++) {
			ListItemData d = item(list, i);
			Object o = d.getObject();
			// Camera cells keep their camera in the row's object, so a camera's name matches even
			// though it is not the row's title.
			String name = o instanceof ListGridAdapter.ListItemObject ? ((ListGridAdapter.ListItemObject) o).camera1.name : null;
			// An Integer key such as a string resource matches when it equals the row's id.
			if (key.equals(d.getTitle()) || key.equals(name) || key.equals(d.getId())) {
				return i;
			}
		}
		return -1;
	}

	public static View view(ListView list, int position) {
		// Null when the row is not laid out on screen.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	public static void click(ListView list, int position) {
		// Fires the list's item click the way a tap on that row would.
		list.performItemClick(view(list, position), position, list.getItemIdAtPosition(position));
	}

	private boolean liveWithSnapshot(ListView list, String name) {
		int pos = row(list, name);
		// False while the row is missing or off screen.
		View cell = pos < 0 || view(list, pos) == null ? null : view(list, pos).findViewById(R.id.cellWrapper1);
		if (cell == null || cell.findViewById(R.id.textStatus).getVisibility() != View.VISIBLE) {
			return false;
		}
		Object image = ((ImageView) cell.findViewById(R.id.imageIcon)).getDrawable();
		// the camera's 320x240 snapshot instead of the cover
		return image instanceof BitmapDrawable && ((BitmapDrawable) image).getBitmap().getWidth() == 320;
	}

	@Test
	public void accountAndLocalCamerasLiveInGridOrListModeKept() throws Exception {
		String[] auth = logIn(mApp, "ann");
		// Both cameras exist on mCameras; 客厅 goes to the account with a uri carrying its login,
		// and 门口 goes only into LocalManager.
		mCameras.addCamera("VSTC100001AAAAA", "客厅");
		mCameras.addCamera("VSTC100002BBBBB", "门口");
		TestServer.get("p/add", with(auth, "uid", "VSTC100001AAAAA", "name", "客厅", "username", "admin", "password",
				"888888", "uri", TestCameras.uri("VSTC100001AAAAA", "admin", "888888")));
		LocalManager local = LocalManager.shareInstance(mApp);
		local.addCamera("VSTC100002BBBBB", "门口", "admin", "888888");
		// as at a new start: the store holds the local camera, memory not yet
		local.clear();
		// the More tab loads the account's cameras first
		PrivateManager cameras = PrivateManager.shareInstance(mApp);
		cameras.setReloadFlag(0);
		boolean[] loaded = new boolean[1];
		// The account load is awaited through its callback before the screen opens.
		cameras.loadCameras((id, code, result) -> loaded[0] = true);
		waitFor(() -> loaded[0]);

		PrivateActivity screen = open();
		ListView list = list(screen, PersonCameraFragment.class);
		// Account cameras come before the local-cameras header and local ones after it, and the
		// header is not the first row.
		waitFor(() -> row(list, "客厅") > 0 && row(list, "门口") > row(list, R.string.person_local_cameras)
				&& row(list, R.string.person_local_cameras) > 0);
		waitFor(() -> liveWithSnapshot(list, "客厅") && liveWithSnapshot(list, "门口"));

		View cell = view(list, row(list, "客厅")).findViewById(R.id.cellWrapper1);
		// The icon plays the camera and the rest of the cell opens its settings; an account camera
		// gives camera_type 1, a local one 0.
		cell.findViewById(R.id.imageIcon).performClick();
		assertEquals("VSTC100001AAAAA", Jobs.started(screen, PlayActivity.class).getStringExtra("camera_uid"));
		cell.performClick();
		Intent settings = Jobs.started(screen, SettingActivity.class);
		assertEquals(1, settings.getIntExtra("camera_type", -1));

		// Switching to list mode and opening the screen again shows the mode was kept: the local
		// camera now uses the banner layout.
		view(list, row(list, R.string.person_cameras)).findViewById(R.id.buttonList).performClick();
		PrivateActivity again = open();
		ListView list2 = list(again, PersonCameraFragment.class);
		waitFor(() -> row(list2, "门口") > 0);
		assertEquals(R.layout.list_grid_item_camera_banner, item(list2, row(list2, "门口")).getLayout());
		click(list2, row(list2, "门口"));
		assertEquals(0, Jobs.started(again, SettingActivity.class).getIntExtra("camera_type", -1));
		// Grid mode switches the same row back to list_grid_item_camera.
		view(list2, row(list2, R.string.person_cameras)).findViewById(R.id.buttonGrid).performClick();
		assertEquals(R.layout.list_grid_item_camera, item(list2, row(list2, "门口")).getLayout());
	}

	@Test
	public void loggedOutShowsLoginRowLocalCamerasAndAddRow() throws Exception {
		LocalManager.shareInstance(mApp).addCamera("VSTC100003CCCCC", "车库", "admin", "888888");
		PrivateActivity screen = open();
		ListView list = list(screen, PersonCameraFragment.class);
		waitFor(() -> row(list, "车库") > 0);
		// loaded: the next start of the screen keeps the list in memory
		assertEquals(0, LocalManager.shareInstance(mApp).getReloadFlag());
		// Logged out, there is no account-cameras header.
		assertEquals(-1, row(list, R.string.person_cameras));
		// The not-logged-in tip opens login, and both the add row and the add menu item open
		// AddActivity.
		click(list, row(list, R.string.person_not_login_tip));
		Jobs.started(screen, UserLoginActivity.class);
		click(list, row(list, R.string.person_add_new_camera));
		Jobs.started(screen, AddActivity.class);
		shadowOf(screen).clickMenuItem(R.id.action_add);
		Jobs.started(screen, AddActivity.class);
		// back on the screen after the first timer tick
		ActivityController<?> c = sOpened.get(0);
		// Pause through resume, as when the user comes back to the screen; the local camera must
		// still be listed afterwards.
		c.pause().stop().restart().resume();
		assertTrue(row(list, "车库") > 0);
		// logged in from there, as the login screen does, and back: the account's groups load
		MainApplication.clearAll(mApp);
		TestServer.get("g/add", with(logIn(mApp, "dan"), "name", "朋友"));
		// Only on coming back does the share tab load dan's group.
		c.pause().stop().restart().resume();
		ListView groups = list(screen, PersonShareFragment.class);
		waitFor(() -> row(groups, "朋友") > 0);
		// the menu still reaches the tab on screen once the system recreates the screen
		screen = (PrivateActivity) c.recreate().get();
		shadowOf(screen).clickMenuItem(R.id.action_add);
		Jobs.started(screen, AddActivity.class);
	}

	@Test
	public void failedAccountLoadKeepsCachedCameras() throws Exception {
		TestServer.get("p/add", with(logIn(mApp, "fay"), "uid", "VSTC100004DDDDD", "name", "书房"));
		PrivateManager cameras = PrivateManager.shareInstance(mApp);
		int[] loads = { 0 };
		cameras.loadCameras((id, code, result) -> loads[0]++);
		// The first load succeeds and caches the one camera added to fay's account.
		waitFor(() -> loads[0] == 1);
		// the server no longer knows the session: the next load fails
		TestServer.start();
		// The restarted server rejects the session, yet the callback still runs once.
		cameras.loadCameras((id, code, result) -> loads[0]++);
		waitFor(() -> loads[0] == 2);
		// The cache still holds the camera from the first load.
		assertTrue(cameras.loadCamerasFromCache());
		assertEquals(1, cameras.getCameraCount());
	}

	@Test
	public void sharedGroupsListedAndCreated() throws Exception {
		String[] eve = logIn(mApp, "eve");
		// eve's group, to which bob is invited below; logging bob in later does not stop eve's
		// pair from signing calls.
		int near = TestServer.get("g/add", with(eve, "name", "邻居")).getJSONObject("data").getInt("id");
		String[] auth = logIn(mApp, "bob");
		TestServer.get("g/add", with(auth, "name", "家人"));
		int pub = TestServer.get("g/add", with(auth, "name", "企业")).getJSONObject("data").getInt("id");
		// A group edited to privacy 2, which the share tab must not list.
		TestServer.get("g/edit", with(auth, "privacy", "2", "id", "" + pub));
		// bob needs a mobile number so that eve can invite him with m/add.
		TestServer.get("u/edit", with(auth, "mobile", "13900000001"));
		TestServer.get("m/add", with(eve, "group_id", "" + near, "mobile", "13900000001"));

		PrivateActivity screen = open();
		((ViewPager) screen.findViewById(R.id.pager)).setCurrentItem(1);
		ListView list = list(screen, PersonShareFragment.class);
		waitFor(() -> row(list, "家人") > 0);
		// A group bob created himself is marked as shared by himself.
		assertTrue(item(list, row(list, "家人")).getSubTitle().startsWith("由本人分享"));
		assertEquals(-1, row(list, "企业"));
		// an invite to another account's group, accepted from its row
		assertTrue(row(list, R.string.group_invites) < row(list, "邻居"));
		click(list, row(list, "邻居"));
		// Accepting from the row's sheet joins the group and removes the invites section.
		Jobs.sheet(screen, mApp.getString(R.string.group_invite_accept));
		waitFor(() -> row(list, R.string.group_invites) < 0 && row(list, "邻居") > 0);
		assertEquals(mApp.getString(R.string.group_join_accepted), ShadowToast.getTextOfLatestToast());

		shadowOf(screen).clickMenuItem(R.id.action_add);
		// The add menu item asks for the new group's name in a dialog.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.editText)).setText("同事");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> row(list, "同事") > 0);
		click(list, row(list, "同事"));
		// Opening the new group passes its row id as group_id.
		assertEquals(item(list, row(list, "同事")).getId(), Jobs.started(screen, GroupActivity.class).getIntExtra("group_id", 0));
	}
}
