/*
 * Drives the group screen against TestServer: each test creates its accounts and group through
 * server calls, logs one user in, opens GroupActivity on the group id, and taps rows in the
 * screen's lists. It then checks both the server's record and what the screen shows. The owner
 * tests cover renaming, description, privacy, cover upload, deletion and the group's shared
 * cameras; the member test covers the read-only settings and leaving. Server changes are awaited
 * with until and screen changes with waitFor, because the app's requests finish asynchronously.
 */
package object.chinav.client.group;

import static object.chinav.client.TestCameras.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;

import object.chinav.client.R;
import object.chinav.client.TestServer;
import object.chinav.client.common.model.CameraEntity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** A group's settings and its cameras, as its owner and a member handle them. */
@RunWith(RobolectricTestRunner.class)
public class GroupManageTest extends GroupTestBase {

	/** The group's page, loaded, with its settings opened from the menu. */
	static ListView settings(GroupActivity page, String name) {
		// Waiting for the title to equal the group's name makes sure the group has loaded before
		// the menu is used; idle then lets the settings fragment attach before its list is looked
		// up.
		waitFor(() -> name.equals(page.getTitle().toString()));
		shadowOf(page).clickMenuItem(R.id.action_more);
		idle();
		return list(fragment(page, GroupDetailFragment.class));
	}

	/**
	 * Reads the group straight from the server, so a test checks what the app saved rather than
	 * what it shows.
	 */
	static JSONObject info(int gid) throws Exception {
		return TestServer.get("g/get_info", "group_id", "" + gid).getJSONObject("data");
	}

	@Test
	public void ownerEditsSettingsAndDeletesGroup() throws Exception {
		JSONObject owner = user("o");
		// Created with privacy 0, so the change to privacy 2 made below can be seen on the server.
		int gid = group(owner, "壬公司", 0);
		login(owner);
		GroupActivity page = open(GroupActivity.class, new Intent().putExtra("group_id", gid));
		ListView lv = settings(page, "壬公司");
		tap(lv, R.string.group_name);
		type("癸公司");
		// The server is checked first and then the row's subtitle, since the screen catches up
		// only after the save returns.
		until(() -> "癸公司".equals(info(gid).optString("name")));
		waitFor(() -> "癸公司".equals(subtitle(lv, R.string.group_name)));
		tap(lv, R.string.group_descrition);
		type("三楼");
		until(() -> "三楼".equals(info(gid).optString("description")));
		tap(lv, R.string.group_privacy);
		// The first choice in the privacy dialog is the one the server then stores as 2 and the
		// row shows as 企业群组.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		until(() -> info(gid).optInt("privacy") == 2);
		waitFor(() -> "企业群组".equals(subtitle(lv, R.string.group_privacy)));

		tap(lv, R.string.group_cover);
		// Choosing a cover starts a content picker for a result, which the test answers itself.
		Intent pick = shadowOf(page).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// A real 64x36 PNG in the cache dir, so the app has an actual image to read from the
		// returned file URI.
		File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "cover.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(page).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		// Any non-empty thumbnail means the upload reached the server.
		until(() -> !info(gid).optString("thumbnail").isEmpty());

		tap(lv, R.string.group_remove);
		ok();
		waitFor(page::isFinishing);
		assertEquals(str(R.string.group_remove_successfully), ShadowToast.getTextOfLatestToast());
		// Once the group is deleted, g/get_info for its id answers with ret -4.
		assertEquals(-4, TestServer.get("g/get_info", "group_id", "" + gid).getInt("ret"));
	}

	@Test
	public void memberSeesInviteCodeAndLeaves() throws Exception {
		JSONObject owner = user("o"), me = user("m");
		int gid = group(owner, "子公司", 2);
		join(owner, gid, me);
		login(me);
		GroupActivity page = open(GroupActivity.class, new Intent().putExtra("group_id", gid));
		ListView lv = settings(page, "子公司");
		// The invite-code row's text is the label, a colon and the group id, so a member's invite
		// code is the group id itself.
		tap(lv, str(R.string.group_invite_code) + ": " + gid);
		// For a member, the group's name is found on the invite-code row and there is no editable
		// name row; tapping the code opened no dialog.
		assertEquals(row(lv, "子公司"), row(lv, R.string.group_invite_code));
		assertEquals(-1, row(lv, R.string.group_name));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		tap(lv, R.string.group_exit);
		ok();
		waitFor(page::isFinishing);
		assertEquals(str(R.string.group_exit_successfully), ShadowToast.getTextOfLatestToast());
		// After the member leaves, the owner's member list is empty, so m/list does not list the
		// owner.
		assertEquals("", members(owner, gid));
	}

	@Test
	public void ownerSharesCamerasIntoGroup() throws Exception {
		JSONObject owner = user("o");
		int gid = group(owner, "丑公司", 2);
		// 大厅 is shared into the group; 后门 is only added to the account, with an empty uri, so it
		// starts out unshared.
		int link = share(owner, gid, "VSTC000201ABCDE", "大厅");
		api(owner, "p/add", "uid", "VSTC000202ABCDE", "name", "后门", "uri", "");
		login(owner);
		GroupActivity page = open(GroupActivity.class, new Intent().putExtra("group_id", gid));
		tap(list(fragment(page, GroupHomeFragment.class)), R.string.group_device_manager);
		GroupDeviceListActivity devices = follow(page, GroupDeviceListActivity.class);
		ListView lv = list(devices);
		// Shared cameras are listed above the not-shared header and the rest below it; the wait
		// lasts until both have loaded.
		waitFor(() -> row(lv, "后门") > row(lv, R.string.group_not_shared_devices) && row(lv, "大厅") > 0);
		assertTrue(row(lv, "大厅") < row(lv, R.string.group_not_shared_devices));

		tap(lv, "后门");
		// Item 1 of the camera's dialog shares it, which moves it above the header and gives the
		// group two shared cameras.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		waitFor(() -> row(lv, "后门") < row(lv, R.string.group_not_shared_devices));
		assertEquals(2, api(owner, "gd/list", "group_id", "" + gid).getJSONArray("data").length());
		tap(lv, "大厅");
		Intent edit = started(devices, GroupDeviceActivity.class);
		// The edit screen receives the group-camera link id from gd/add, not the account camera's
		// id.
		assertEquals(link, ((CameraEntity) edit.getSerializableExtra("camera")).id);
	}

	@Test
	public void ownerEditsAndRemovesGroupCamera() throws Exception {
		JSONObject owner = user("o");
		int gid = group(owner, "寅公司", 2);
		int link = share(owner, gid, "VSTC000301ABCDE", "库房");
		// The group's only member tag, which the camera's privacy-tag row then offers as 保安(0).
		int tag = api(owner, "mtag/add", "group_id", "" + gid, "name", "保安").getJSONObject("data").getInt("id");
		login(owner);
		GroupActivity page = open(GroupActivity.class, new Intent().putExtra("group_id", gid));
		tap(list(fragment(page, GroupHomeFragment.class)), R.string.group_device_manager);
		GroupDeviceListActivity devices = follow(page, GroupDeviceListActivity.class);
		tap(list(devices), "库房");
		GroupDeviceActivity device = follow(devices, GroupDeviceActivity.class);
		ListView lv = list(device);
		tap(lv, R.string.camera_name);
		type("一号库房");
		tap(lv, R.string.camera_description);
		type("北侧");
		// Name and description are each saved when their dialog closes; only the description, the
		// later of the two, is awaited.
		until(() -> "北侧".equals(api(owner, "gd/get_info", "id", "" + link).getJSONObject("data").optString("description")));
		tap(lv, R.string.camera_privacy_tag);
		// The arrow on the tag's row selects it; the choice reaches the server only with the save
		// menu item.
		view(lv, "保安(0)").findViewById(R.id.imageArrow).performClick();
		shadowOf(device).clickMenuItem(R.id.action_save);
		until(() -> api(owner, "gd/get_info", "id", "" + link).getJSONObject("data").getJSONArray("tags").length() == 1);
		JSONObject saved = api(owner, "gd/get_info", "id", "" + link).getJSONObject("data");
		assertEquals("一号库房", saved.getString("name"));
		// The camera keeps privacy 2 through the save.
		assertEquals(2, saved.getInt("privacy"));
		assertEquals(tag, saved.getJSONArray("tags").getJSONObject(0).getInt("id"));
		assertEquals("保存成功!", ShadowToast.getTextOfLatestToast());

		// Removing the camera finishes the screen and leaves the group with no shared cameras.
		tap(lv, R.string.group_device_remove);
		ok();
		waitFor(device::isFinishing);
		assertEquals(0, api(owner, "gd/list", "group_id", "" + gid).getJSONArray("data").length());
	}
}
