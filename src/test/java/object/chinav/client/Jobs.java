package object.chinav.client;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import object.chinav.client.common.UserManager;
import object.chinav.client.widget.BaseListAdapter;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Steps shared by the main screen, public camera and comment tests: users, API calls, screens and taps. */
public class Jobs {
	private static int sUsers;

	/** A new account, logged in to the app when login is true. */
	public static JSONObject user(boolean login) throws Exception {
		int n = ++sUsers;
		JSONObject u = TestServer.register("user" + n, "user" + n + "@example.cn", "secret" + n);
		if (login) {
			UserManager.shareInstance(RuntimeEnvironment.getApplication()).onLoginSuccess(u);
		}
		return u;
	}

	/** An API call as the user. */
	public static JSONObject api(JSONObject u, String api, String... kv) throws Exception {
		String[] all = new String[kv.length + 4];
		all[0] = "openid";
		all[1] = u.getString("id");
		all[2] = "openkey";
		all[3] = u.getString("openkey");
		System.arraycopy(kv, 0, all, 4, kv.length);
		return TestServer.get(api, all);
	}

	public static <T extends Activity> T open(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** The intent the activity started last, checked for its class. */
	public static Intent started(Activity from, Class<?> cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** Opens the screen the activity started last. */
	public static <T extends Activity> T follow(Activity from, Class<T> cls) {
		return open(cls, started(from, cls));
	}

	/** The fragment on page i of the activity's ViewPager R.id.pager. */
	@SuppressWarnings("unchecked")
	public static <T extends Fragment> T page(Activity a, int i) {
		return (T) a.getFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + i);
	}

	public static ListView list(Fragment f) {
		return (ListView) f.getView().findViewById(R.id.listView);
	}

	/** Position of the first row whose title or subtitle starts with the text, or -1. */
	public static int row(ListView lv, String text) {
		ListAdapter adapter = lv.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			BaseListAdapter.ListItemData item = (BaseListAdapter.ListItemData) adapter.getItem(i);
			if (item != null && (starts(item.getTitle(), text) || starts(item.getSubTitle(), text))) {
				return i;
			}
		}
		return -1;
	}

	private static boolean starts(String s, String text) {
		return s != null && s.startsWith(text);
	}

	/** Waits for the row and taps it. */
	public static void tap(ListView lv, String text) {
		TestCameras.waitFor(() -> row(lv, text) >= 0);
		int p = row(lv, text);
		lv.performItemClick(lv.getAdapter().getView(p, null, lv), p, lv.getAdapter().getItemId(p));
		idle();
	}

	public static void tap(ListView lv, int text) {
		tap(lv, RuntimeEnvironment.getApplication().getString(text));
	}

	/** Taps the button of the open action sheet. */
	public static void sheet(Activity a, String button) {
		idle();
		find(a.getFragmentManager().findFragmentByTag("actionSheet").getView(), button).performClick();
		idle();
	}

	/** The view under v that shows the text, or null. */
	public static View find(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
