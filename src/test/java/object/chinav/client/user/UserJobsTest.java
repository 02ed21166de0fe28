/*
 * Runs the account flows end to end under Robolectric against one backend for the whole class:
 * registration, login by name or by SMS code, password recovery, profile refresh, avatar upload,
 * password change and logout. Each screen is reached the way the app reaches it: a list row of
 * MainActivity is clicked, and the activity is then built from the Intent that click started. Text
 * goes into EditTexts, and a button or the keyboard action sends the request. waitFor then holds
 * the test until the asynchronous outcome shows, such as a field error, toast, dialog or finishing
 * screen, before asserting on UserManager or on the server's own records. Rows are found by
 * adapter item id, and the tests pass string resource ids as those ids.
 */
package object.chinav.client.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;

import object.chinav.client.MainActivity;
import object.chinav.client.R;
import object.chinav.client.TestCameras;
import object.chinav.client.TestServer;
import object.chinav.client.common.UserManager;
import object.chinav.client.fragment.MainMoreFragment;
import object.chinav.client.widget.BaseListAdapter.ListItemData;
import object.chinav.stubs.backend.BackendServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static object.chinav.client.TestCameras.waitFor;

/** The account jobs through their screens, opened from the main screen as the app opens them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UserJobsTest {

	/**
	 * Shared by every test: it is started once and read back for the last SMS code and the last
	 * mail per address. It is never restarted, so each test registers a user name no other test
	 * uses.
	 */
	private static BackendServer sServer;
	private UserManager mUsers;

	@BeforeClass
	public static void startServer() throws Exception {
		sServer = TestServer.start();
	}

	/**
	 * Runs before each test. The camera fixture is reinstalled and the app-wide UserManager is
	 * cleared, so every test starts logged out whatever the previous test left.
	 */
	@Before
	public void logOut() {
		TestCameras.install();
		mUsers = UserManager.shareInstance(RuntimeEnvironment.getApplication());
		mUsers.clear();
	}

	/**
	 * A server error code marks only the field it concerns. After the name is corrected, the
	 * password field's keyboard action registers, logs in and finishes with RESULT_OK. The login
	 * screen that started the flow then closes too.
	 */
	@Test
	public void registerWithEmailMarksFieldsOfServerCodes() throws Exception {
		TestServer.register("taken", "taken@example.com", "secret1");
		UserLoginActivity login = openFromDrawer();
		View page = page(login, UserLoginFragment.class);
		page.findViewById(R.id.buttonRegister).performClick();
		Intent intent = shadowOf(login).getNextStartedActivity();
		assertEquals(UserActivity.TYPE_REGISTER, intent.getStringExtra(UserActivity.TYPE));
		UserActivity screen = Robolectric.buildActivity(UserActivity.class, intent).setup().get();
		// Both fields are kept so each step can check which of them carries the error.
		EditText mail = screen.findViewById(R.id.textEmail), name = screen.findViewById(R.id.textName);

		// -4001: the e-mail is taken
		fill(screen, R.id.textEmail, "taken@example.com", R.id.textName, "ann", R.id.textPassword, "secret1");
		screen.findViewById(R.id.buttonRegister).performClick();
		waitFor(() -> mail.getError() != null);
		assertNull(name.getError());
		// -4002: the name is taken
		fill(screen, R.id.textEmail, "ann@example.com", R.id.textName, "taken");
		screen.findViewById(R.id.buttonRegister).performClick();
		waitFor(() -> name.getError() != null);
		// The e-mail field's error from the first reply must be gone after this second submit.
		assertNull(mail.getError());
		assertFalse(mUsers.isLogin());

		// E-mail and password stay as filled, so only the name changes. This time the submit goes
		// through the password field's keyboard action instead of the button.
		fill(screen, R.id.textName, "ann");
		sendKey(screen.findViewById(R.id.textPassword));
		waitFor(screen::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertTrue(mUsers.isLogin());
		assertEquals("ann@example.com", mUsers.getProfileString("email"));
		// the login screen closes on the register screen's result
		shadowOf(login).receiveResult(intent, Activity.RESULT_OK, null);
		assertTrue(login.isFinishing());
	}

	/**
	 * A wrong password brings an alert titled user_login_failed with the server's message as its
	 * text, and the app stays logged out. The right password then finishes the login screen and
	 * stores the name in the profile.
	 */
	@Test
	public void loginWithNameAndPassword() throws Exception {
		TestServer.register("bob", "bob@example.com", "secret1");
		UserLoginActivity login = openFromDrawer();
		View page = page(login, UserLoginFragment.class);
		fill(page, R.id.editUsername, "bob", R.id.editPassword, "wrong12");
		page.findViewById(R.id.buttonLogin).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(login.getString(R.string.user_login_failed), shadowOf(alert).getTitle().toString());
		assertEquals("用户名或密码错误", shadowOf(alert).getMessage().toString());
		assertFalse(mUsers.isLogin());

		fill(page, R.id.editPassword, "secret1");
		page.findViewById(R.id.buttonLogin).performClick();
		waitFor(login::isFinishing);
		assertTrue(mUsers.isLogin());
		assertEquals("bob", mUsers.getProfileString("name"));
	}

	/**
	 * The code typed in is read from the test server's record for that mobile number, after the
	 * "code sent" toast shows the request went through.
	 */
	@Test
	public void loginWithMobileAndSmsCode() throws Exception {
		UserLoginActivity login = openFromDrawer();
		View page = page(login, UserMobileFragment.class);
		fill(page, R.id.editUsername, "13800138000");
		page.findViewById(R.id.buttonCode).performClick();
		waitFor(() -> login.getString(R.string.mobile_code_sent).equals(ShadowToast.getTextOfLatestToast()));
		fill(page, R.id.editCode, sServer.lastSmsCode("13800138000"));
		page.findViewById(R.id.buttonLogin).performClick();
		waitFor(login::isFinishing);
		assertTrue(mUsers.isLogin());
		assertEquals("13800138000", mUsers.getProfileString("mobile"));
	}

	/**
	 * An unknown name shows the server's own message as a toast. A known name shows
	 * user_forgot_response, and a mail to that account's e-mail address is recorded.
	 */
	@Test
	public void forgotPasswordMailsTheAccount() throws Exception {
		TestServer.register("carol", "carol@example.com", "secret1");
		UserLoginActivity login = openFromDrawer();
		page(login, UserLoginFragment.class).findViewById(R.id.buttonForgot).performClick();
		Intent intent = shadowOf(login).getNextStartedActivity();
		UserActivity screen = Robolectric.buildActivity(UserActivity.class, intent).setup().get();
		assertEquals(screen.getString(R.string.user_title_forgot), screen.getTitle().toString());
		// an unknown account: the server's text
		fill(screen, R.id.textName, "nobody");
		screen.findViewById(R.id.buttonSubmit).performClick();
		waitFor(() -> "用户不存在".equals(ShadowToast.getTextOfLatestToast()));

		fill(screen, R.id.textName, "carol");
		screen.findViewById(R.id.buttonSubmit).performClick();
		waitFor(() -> screen.getString(R.string.user_forgot_response).equals(ShadowToast.getTextOfLatestToast()));
		// Looked up by e-mail address, although the request carried only the user name.
		assertNotNull(sServer.lastMail("carol@example.com"));
	}

	/**
	 * The profile first shows the e-mail that logIn stored. The mobile is then changed on the
	 * server behind the app's back, so only onRefresh can bring the new number.
	 */
	@Test
	public void profileRefreshesFromServer() throws Exception {
		JSONObject me = logIn("dave");
		UserProfileActivity profile = openProfile();
		assertEquals("dave@example.com", row(profile, R.string.profile_email).getSubTitle());
		// a pull to refresh
		TestServer.get("u/edit", "openid", me.getString("id"), "openkey", me.getString("openkey"), "mobile", "13900000002");
		profile.onRefresh();
		waitFor(() -> "13900000002".equals(row(profile, R.string.profile_mobile).getSubTitle()));
	}

	/**
	 * A picked picture goes through the picker result, is uploaded, and comes back into the avatar
	 * row.
	 */
	@Test
	public void avatarUploadShowsInProfile() throws Exception {
		logIn("erin");
		UserProfileActivity profile = openProfile();
		click(profile.findViewById(R.id.listView), R.string.profile_avatar);
		Intent pick = shadowOf(profile).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// A 320x240 all-red JPEG in the cache directory serves as the picture the user picked.
		File file = new File(profile.getCacheDir(), "picked.jpg");
		Bitmap picked = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
		picked.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(file)) {
			picked.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// Returns the file's URI to the profile as the GET_CONTENT result.
		shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		// The upload counts as done once the stored avatar_url is non-empty. The activity must
		// then report the same URL.
		waitFor(() -> !mUsers.getProfileString("avatar_url").isEmpty());
		assertEquals(mUsers.getProfileString("avatar_url"), profile.getAvatarURL());
		// the avatar row shows the uploaded picture as the server serves it
		ListView list = profile.findViewById(R.id.listView);
		// Subtracting the first visible position turns the adapter position into a child index,
		// because a ListView holds views only for its visible rows.
		waitFor(() -> {
			View row = list.getChildAt(position(list, R.string.profile_avatar) - list.getFirstVisiblePosition());
			Drawable shown = ((ImageView) row.findViewById(R.id.imageArrow)).getDrawable();
			// Until the picture arrives, the row may show a drawable that is not a BitmapDrawable,
			// so the wait goes on.
			if (!(shown instanceof BitmapDrawable)) {
				return false;
			}
			Bitmap b = ((BitmapDrawable) shown).getBitmap();
			int px = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
			// Thresholds rather than equality allow for JPEG loss. Pure red (255, 0, 0) passes,
			// while a grey placeholder such as (128, 128, 128) fails.
			return Color.red(px) > 200 && Color.green(px) < 60;
		});
	}

	/**
	 * A wrong current password shows the server's message and keeps the screen open. With the
	 * right one, the confirm field's keyboard action finishes the screen. The server then refuses
	 * the old password (ret below 0) and accepts the new one (ret 0).
	 */
	@Test
	public void changedPasswordReplacesTheOldOne() throws Exception {
		logIn("fred");
		UserProfileActivity profile = openProfile();
		click(profile.findViewById(R.id.listView), R.string.profile_password);
		Intent intent = shadowOf(profile).getNextStartedActivity();
		UserPasswordActivity screen = Robolectric.buildActivity(UserPasswordActivity.class, intent).setup().get();
		fill(screen, R.id.currentPassword, "wrong12", R.id.newPassword, "newpass1", R.id.confirmPassword, "newpass1");
		screen.findViewById(R.id.buttonSubmit).performClick();
		waitFor(() -> "原密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(screen.isFinishing());

		// The new and confirm fields keep "newpass1" from the first fill.
		fill(screen, R.id.currentPassword, "secret1");
		sendKey(screen.findViewById(R.id.confirmPassword));
		waitFor(screen::isFinishing);
		// Checked against the server's login endpoint directly, not through the app.
		assertTrue(TestServer.get("u/login", "username", "fred", "password", "secret1").getInt("ret") < 0);
		assertEquals(0, TestServer.get("u/login", "username", "fred", "password", "newpass1").getInt("ret"));
	}

	/**
	 * The logout row opens a confirm dialog titled user_logout_confirm. Its positive button
	 * finishes the profile and logs the app out.
	 */
	@Test
	public void logoutAfterConfirming() throws Exception {
		logIn("gina");
		UserProfileActivity profile = openProfile();
		click(profile.findViewById(R.id.listView), R.string.action_logout);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(profile.getString(R.string.user_logout_confirm), shadowOf(confirm).getTitle().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(profile::isFinishing);
		assertFalse(mUsers.isLogin());
	}

	/** Logs the app in as a new user whose server profile has the mobile 13900000001. */
	private JSONObject logIn(String name) throws Exception {
		// The registration reply holds the id and openkey used for u/edit. The same reply is
		// passed to onLoginSuccess, so the app is logged in without opening any screen.
		JSONObject data = TestServer.register(name, name + "@example.com", "secret1");
		TestServer.get("u/edit", "openid", data.getString("id"), "openkey", data.getString("openkey"), "mobile", "13900000001");
		mUsers.onLoginSuccess(data);
		return data;
	}

	/** The login screen from the main screen's drawer row. */
	private static UserLoginActivity openFromDrawer() {
		// A fresh MainActivity is built on every call. Its drawer's second child must be the row
		// list, or the cast fails.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ViewGroup drawer = main.findViewById(R.id.drawer_layout);
		click((ListView) drawer.getChildAt(1), R.string.user_login_title);
		Intent intent = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(UserLoginActivity.class, intent).setup().get();
	}

	/** The profile from the More tab's account row, once its first load has brought the server's mobile. */
	private static UserProfileActivity openProfile() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		View more = fragment(main, MainMoreFragment.class).getView();
		click(more.findViewById(R.id.listView), R.string.profile_info);
		Intent intent = shadowOf(main).getNextStartedActivity();
		UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class, intent).setup().get();
		// logIn set this mobile on the server, so seeing it proves the first load has finished.
		// Any later number can then come only from a refresh.
		waitFor(() -> "13900000001".equals(row(profile, R.string.profile_mobile).getSubTitle()));
		return profile;
	}

	/**
	 * Returns the first attached fragment of the given type from the framework FragmentManager. If
	 * none is attached it throws AssertionError, which fails the test with the type's name.
	 */
	private static <T extends Fragment> T fragment(Activity activity, Class<T> type) {
		for (Fragment f : activity.getFragmentManager().getFragments()) {
			if (type.isInstance(f)) {
				return type.cast(f);
			}
		}
		throw new AssertionError(type + " not shown");
	}

	private static View page(Activity activity, Class<? extends Fragment> type) {
		return fragment(activity, type).getView();
	}

	/**
	 * root is either an Activity or a View, and idValues alternates Integer id and String text.
	 * For example, (page, editUsername, "bob", editPassword, "wrong12") sets two fields. An odd
	 * count throws ArrayIndexOutOfBoundsException, and a non-EditText id throws
	 * ClassCastException.
	 */
	private static void fill(Object root, Object... idValues) {
		for (int i = 0; i < idValues.length; i += 2) {
			int id = (Integer) idValues[i];
			View v = root instanceof Activity ? ((Activity) root).findViewById(id) : ((View) root).findViewById(id);
			((EditText) v).setText((String) idValues[i + 1]);
		}
	}

	/** The keyboard's action key on the field: the field's own action where it names one, else its IME action. */
	private static void sendKey(EditText field) {
		// onCreateInputConnection copies the field's imeOptions and its declared action label and
		// id into info.
		EditorInfo info = new EditorInfo();
		field.onCreateInputConnection(info);
		// Masking drops the flag bits. For example, actionGo combined with flagNoExtractUi becomes
		// IME_ACTION_GO, which is what the field's action listener receives.
		field.onEditorAction(info.actionLabel != null ? info.actionId : info.imeOptions & EditorInfo.IME_MASK_ACTION);
	}

	/**
	 * Linear search of the adapter for a row whose item id equals the given id. It throws
	 * AssertionError if no row matches.
	 */
	private static int position(ListView list, int id) {
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItemId(i) == id) {
				return i;
			}
		}
		throw new AssertionError("no row " + id);
	}

	private static void click(ListView list, int id) {
		int i = position(list, id);
		// A freshly built row view is passed with the row's position and id, so the app's item
		// listener gets the string resource id as the clicked id.
		list.performItemClick(list.getAdapter().getView(i, null, list), i, id);
	}

	/**
	 * Reads the row's data object from the activity's listView adapter. Tests then read its
	 * subtitle.
	 */
	private static ListItemData row(Activity activity, int id) {
		ListView list = activity.findViewById(R.id.listView);
		return (ListItemData) list.getAdapter().getItem(position(list, id));
	}
}
