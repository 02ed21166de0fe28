/*
 * Shared setup and steps for the group tests. TestServer starts once per class, and each test
 * starts logged out with a fresh CameraStandIn. Helpers create accounts, groups, invites and
 * shared cameras through the server API before the app is opened. Screen helpers find a fragment,
 * its ListView and a row's view, and answer the latest AlertDialog, while members renders the
 * owner's member list as one comparable string.
 */
package object.chinav.client.group;

import static object.chinav.client.TestCameras.waitFor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import object.chinav.client.Jobs;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Accounts, groups made as their users would, and taps on the group screens. */
abstract class GroupTestBase extends Jobs {
	/**
	 * Static, so the count runs on across all tests in the JVM and each account gets a fresh
	 * suffix.
	 */
	private static int sUsers;
	/**
	 * Replaced before every test; share registers its cameras on it.
	 */
	CameraStandIn mCameras;

	@BeforeClass
	public static void startServer() throws Exception {
		TestServer.start();
	}

	@Before
	public void logOut() {
		// All app state is cleared first, so a login from an earlier test never carries over.
		MainApplication.clearAll(RuntimeEnvironment.getApplication());
		mCameras = TestCameras.install();
	}

	/** A new account with a mobile number (its "mobile"). */
	static JSONObject user(String name) throws Exception {
		// For a first call user("o"), n is 1: the account is o1 with mobile 13900100001, the
		// number that invites and contacts then use.
		int n = ++sUsers;
		JSONObject u = TestServer.register(name + n, name + n + "@example.cn", "secret" + n);
		u.put("mobile", "13900" + (100000 + n));
		api(u, "u/edit", "mobile", u.getString("mobile"));
		return u;
	}

	static void login(JSONObject u) {
		UserManager.shareInstance(RuntimeEnvironment.getApplication()).onLoginSuccess(u);
	}

	static int group(JSONObject owner, String name, int privacy) throws Exception {
		// g/add is given only the name, so privacy is set by a second call.
		int id = api(owner, "g/add", "name", name).getJSONObject("data").getInt("id");
		api(owner, "g/edit", "id", "" + id, "privacy", "" + privacy);
		return id;
	}

	/** The member accepts the owner's invite. */
	static void join(JSONObject owner, int group, JSONObject member) throws Exception {
		api(owner, "m/add", "group_id", "" + group, "mobile", member.getString("mobile"));
		// The owner's invite by mobile has to come first; the member's g/join then accepts it.
		api(member, "g/join", "group_id", "" + group);
	}

	/** Adds the owner's camera (on the camera stand-in) and shares it into the group; returns the share's id. */
	int share(JSONObject owner, int group, String uid, String name) throws Exception {
		// The camera is put on mCameras first, and p/add then gets a uri for it built with its
		// login.
		mCameras.addCamera(uid, name);
		int id = api(owner, "p/add", "uid", uid, "name", name, "uri", TestCameras.uri(uid, "admin", "888888"))
				.getJSONObject("data").getInt("id");
		// gd/add's id names the link between the group and the camera, which is the id the group
		// screens pass around.
		return api(owner, "gd/add", "group_id", "" + group, "device_id", "" + id).getJSONObject("data").getInt("id");
	}

	/** The members of a group as its owner lists them: name (role) ... */
	static String members(JSONObject owner, int group) throws Exception {
		JSONArray a = api(owner, "m/list", "group_id", "" + group).getJSONArray("data");
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < a.length(); i++) {
			// Each entry is user_name:name(role) followed by a space; trim drops the last space,
			// and an empty list gives an empty string.
			sb.append(a.getJSONObject(i).getString("user_name")).append(':').append(a.getJSONObject(i).getString("name"))
					.append('(').append(a.getJSONObject(i).getInt("role")).append(") ");
		}
		return sb.toString().trim();
	}

	static <T extends Fragment> T fragment(Activity a, Class<T> cls) {
		for (Fragment f : a.getFragmentManager().getFragments()) {
			if (cls.isInstance(f)) {
				return cls.cast(f);
			}
		}
		// Having no fragment of that class fails the test and names the class.
		throw new AssertionError(cls);
	}

	static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.listView);
	}

	/** The side menu of a screen with a drawer. */
	static ListView drawer(Activity a) {
		// Child 1 of the drawer layout is taken as the side menu.
		return (ListView) ((ViewGroup) a.findViewById(R.id.drawer_layout)).getChildAt(1);
	}

	static int row(ListView lv, int text) {
		return row(lv, str(text));
	}

	static String subtitle(ListView lv, int text) {
		// Looks up the row for that string resource and reads its ListItemData subtitle, which
		// holds the value the row shows.
		return ((ListItemData) lv.getAdapter().getItem(row(lv, text))).getSubTitle();
	}

	/** The on-screen view of a row, scrolled into view. */
	static View view(ListView lv, String text) {
		// The row must exist, be selected to scroll it in, and be laid out before its child is
		// read; the child index is the row minus the first visible position.
		waitFor(() -> row(lv, text) >= 0);
		lv.setSelection(row(lv, text));
		waitFor(() -> lv.getChildAt(row(lv, text) - lv.getFirstVisiblePosition()) != null);
		return lv.getChildAt(row(lv, text) - lv.getFirstVisiblePosition());
	}

	/** Types the text into the latest edit dialog and confirms it. */
	static void type(String text) {
		// Expects the dialog's field to have the id editText.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.editText)).setText(text);
		ok();
	}

	static void ok() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// idle lets the click's work run before the caller checks anything.
		idle();
	}

	interface Check {
		boolean holds() throws Exception;
	}

	/** waitFor for checks that ask the server. */
	static void until(Check check) {
		// Checked exceptions from server calls become AssertionError, so the check fits waitFor's
		// condition.
		waitFor(() -> {
			try {
				return check.holds();
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
	}

	static String str(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}
}
