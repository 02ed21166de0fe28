package object.chinav.client.group;

import static object.chinav.client.TestCameras.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import object.chinav.client.MainApplication;
import object.chinav.client.R;
import object.chinav.client.TestCameras;
import object.chinav.client.TestServer;
import object.chinav.client.common.UserManager;
import object.chinav.client.widget.BaseListAdapter.ListItemData;
import object.chinav.stubs.camera.CameraStandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Accounts, groups made as their users would, and taps on the group screens. */
abstract class GroupTestBase {
	private static int sUsers;
	CameraStandIn mCameras;

	@BeforeClass
	public static void startServer() throws Exception {
		TestServer.start();
	}

	@Before
	public void logOut() {
		MainApplication.clearAll(RuntimeEnvironment.getApplication());
		mCameras = TestCameras.install();
	}

	/** A new account with a mobile number (its "mobile"). */
	static JSONObject user(String name) throws Exception {
		int n = ++sUsers;
		JSONObject u = TestServer.register(name + n, name + n + "@example.cn", "secret" + n);
		u.put("mobile", "13900" + (100000 + n));
		api(u, "u/edit", "mobile", u.getString("mobile"));
		return u;
	}

	static void login(JSONObject u) {
		UserManager.shareInstance(RuntimeEnvironment.getApplication()).onLoginSuccess(u);
	}

	/** An API call made as the user. */
	static JSONObject api(JSONObject u, String api, String... kv) throws Exception {
		String[] all = new String[kv.length + 4];
		System.arraycopy(new String[] { "openid", u.getString("id"), "openkey", u.getString("openkey") }, 0, all, 0, 4);
		System.arraycopy(kv, 0, all, 4, kv.length);
		return TestServer.get(api, all);
	}

	static int group(JSONObject owner, String name, int privacy) throws Exception {
		int id = api(owner, "g/add", "name", name).getJSONObject("data").getInt("id");
		api(owner, "g/edit", "id", "" + id, "privacy", "" + privacy);
		return id;
	}

	/** The member accepts the owner's invite. */
	static void join(JSONObject owner, int group, JSONObject member) throws Exception {
		api(owner, "m/add", "group_id", "" + group, "mobile", member.getString("mobile"));
		api(member, "g/join", "group_id", "" + group);
	}

	/** Adds the owner's camera (on the camera stand-in) and shares it into the group; returns the share's id. */
	int share(JSONObject owner, int group, String uid, String name) throws Exception {
		mCameras.addCamera(uid, name);
		int id = api(owner, "p/add", "uid", uid, "name", name, "uri", TestCameras.uri(uid, "admin", "888888"))
				.getJSONObject("data").getInt("id");
		return api(owner, "gd/add", "group_id", "" + group, "device_id", "" + id).getJSONObject("data").getInt("id");
	}

	/** The members of a group as its owner lists them: name (role) ... */
	static String members(JSONObject owner, int group) throws Exception {
		JSONArray a = api(owner, "m/list", "group_id", "" + group).getJSONArray("data");
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < a.length(); i++) {
			sb.append(a.getJSONObject(i).getString("user_name")).append(':').append(a.getJSONObject(i).getString("name"))
					.append('(').append(a.getJSONObject(i).getInt("role")).append(") ");
		}
		return sb.toString().trim();
	}

	static <T extends Activity> T open(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Opens the screen the activity started, checking its class. */
	static <T extends Activity> T follow(Activity from, Class<T> cls) {
		return open(cls, next(from, cls));
	}

	static Intent next(Activity from, Class<?> cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return intent;
	}

	static <T extends Fragment> T fragment(Activity a, Class<T> cls) {
		for (Fragment f : a.getFragmentManager().getFragments()) {
			if (cls.isInstance(f)) {
				return cls.cast(f);
			}
		}
		throw new AssertionError(cls);
	}

	static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.listView);
	}

	static ListView list(Fragment f) {
		return (ListView) f.getView().findViewById(R.id.listView);
	}

	/** The side menu of a screen with a drawer. */
	static ListView drawer(Activity a) {
		return (ListView) ((ViewGroup) a.findViewById(R.id.drawer_layout)).getChildAt(1);
	}

	/** Position of the first row whose title or subtitle starts with the text, or -1. */
	static int row(ListView lv, String text) {
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			ListItemData item = (ListItemData) lv.getAdapter().getItem(i);
			if (item != null && (startsWith(item.getTitle(), text) || startsWith(item.getSubTitle(), text))) {
				return i;
			}
		}
		return -1;
	}

	static int row(ListView lv, int text) {
		return row(lv, str(text));
	}

	private static boolean startsWith(String s, String text) {
		return s != null && s.startsWith(text);
	}

	static String subtitle(ListView lv, int text) {
		return ((ListItemData) lv.getAdapter().getItem(row(lv, text))).getSubTitle();
	}

	/** Waits for the row and taps it. */
	static void tap(ListView lv, String text) {
		waitFor(() -> row(lv, text) >= 0);
		lv.performItemClick(null, row(lv, text), lv.getAdapter().getItemId(row(lv, text)));
		idle();
	}

	static void tap(ListView lv, int text) {
		tap(lv, str(text));
	}

	/** The on-screen view of a row, scrolled into view. */
	static View view(ListView lv, String text) {
		waitFor(() -> row(lv, text) >= 0);
		lv.setSelection(row(lv, text));
		waitFor(() -> lv.getChildAt(row(lv, text) - lv.getFirstVisiblePosition()) != null);
		return lv.getChildAt(row(lv, text) - lv.getFirstVisiblePosition());
	}

	/** Types the text into the latest edit dialog and confirms it. */
	static void type(String text) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.editText)).setText(text);
		ok();
	}

	static void ok() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	interface Check {
		boolean holds() throws Exception;
	}

	/** waitFor for checks that ask the server. */
	static void until(Check check) {
		waitFor(() -> {
			try {
				return check.holds();
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String str(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}
}
