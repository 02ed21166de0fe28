/*
 * Tests how groups are found and browsed, setting up users, groups and shared cameras with the
 * inherited helpers and the api call. It covers the group overview in the main screen and the
 * business-mode screen, and the prompts shown while logged out. It also covers the my-groups list
 * with invites, search by invite code, creating a group, and a join request approved by the owner.
 * The last tests check what members and outsiders see on a group's page. camera and cell find a
 * named camera inside the two-camera grid rows.
 */
package object.chinav.client.group;

import static object.chinav.client.TestCameras.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import object.chinav.client.CommonActivity;
import object.chinav.client.MainActivity;
import object.chinav.client.R;
import object.chinav.client.StartActivity;
import object.chinav.client.common.model.GroupEntity;
import object.chinav.client.fragment.ListGridAdapter;
import object.chinav.client.person.PrivateActivity;
import object.chinav.client.play.PlayActivity;
import object.chinav.client.user.UserLoginActivity;
import object.chinav.client.user.UserProfileActivity;
import object.chinav.client.widget.BaseListAdapter.ListItemData;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Finding groups: the overview in both modes, my groups with invites, the search, a group's page. */
@RunWith(RobolectricTestRunner.class)
public class GroupBrowseTest extends GroupTestBase {

	@Test
	public void overviewShowsGroupsWithCamerasInBothModes() throws Exception {
		JSONObject owner = user("o");
		int gid = group(owner, "总部", 2);
		share(owner, gid, "VSTC000101ABCDE", "前台");
		login(owner);
		MainActivity main = open(MainActivity.class, new Intent());
		waitFor(() -> row(list(fragment(main, GroupMainFragment.class)), "总部") >= 0);
		// Switching to business mode from the drawer starts GroupMainActivity and records group as
		// the start mode; exiting at the end puts it back to public.
		tap(drawer(main), R.string.action_business_mode);

		GroupMainActivity biz = follow(main, GroupMainActivity.class);
		assertEquals("group", StartActivity.getStartMode(biz));
		// Page 1 of the business pager is titled with the more tab's string.
		assertEquals(str(R.string.main_tab_more), ((ViewPager) biz.findViewById(R.id.pager)).getAdapter().getPageTitle(1));
		ListView lv = list(fragment(biz, GroupMainFragment.class));
		// The summary row with the video and member counts opens the group, and so does the
		// view-all row.
		tap(lv, "视频(1), 成员(1)");
		assertEquals(gid, started(biz, GroupActivity.class).getIntExtra("group_id", 0));
		tap(lv, R.string.action_view_all);
		assertEquals(gid, started(biz, GroupActivity.class).getIntExtra("group_id", 0));
		// cell scrolls the camera's grid row into view and returns its cell, whose click starts
		// play for the shared uid.
		cell(lv, "前台").performClick();
		assertEquals("VSTC000101ABCDE", started(biz, PlayActivity.class).getStringExtra("camera_uid"));
		tap(lv, R.string.action_all_business);
		assertEquals("groups", started(biz, CommonActivity.class).getStringExtra("type"));
		tap(drawer(biz), R.string.person_cameras);
		started(biz, PrivateActivity.class);
		shadowOf(biz).clickMenuItem(R.id.action_search);
		started(biz, GroupListActivity.class);
		tap(drawer(biz), R.string.action_business_mode_exit);
		started(biz, MainActivity.class);
		assertEquals("public", StartActivity.getStartMode(biz));
	}

	@Test
	public void loggedOutOverviewAsksForLogin() throws Exception {
		// Built through a controller so the test can drive the lifecycle by hand later on.
		ActivityController<GroupMainActivity> screen = Robolectric.buildActivity(GroupMainActivity.class).setup();
		GroupMainActivity biz = screen.get();
		ListView lv = list(fragment(biz, GroupMainFragment.class));
		tap(lv, R.string.user_not_login);
		// Tapping the not-logged-in row starts nothing.
		assertNull(shadowOf(biz).getNextStartedActivity());
		shadowOf(biz).clickMenuItem(R.id.action_search);
		started(biz, UserLoginActivity.class);
		// logged in from the drawer's account row, and back
		tap(drawer(biz), R.string.user_login_title);
		started(biz, UserLoginActivity.class);
		JSONObject me = user("m");
		login(me);
		// After this stop and resume, the drawer's account row is expected to show the name of the
		// user who logged in meanwhile.
		screen.pause().stop().restart().resume();
		tap(drawer(biz), me.optString("name"));
		started(biz, UserProfileActivity.class);
	}

	@Test
	public void myGroupsAcceptOrRefuseInvites() throws Exception {
		JSONObject owner = user("o"), me = user("m");
		int a = group(owner, "甲公司", 2), b = group(owner, "乙公司", 2), c = group(me, "丙公司", 2);
		// The owner invites me by mobile number to the first two groups; the third group is my
		// own.
		api(owner, "m/add", "group_id", "" + a, "mobile", me.getString("mobile"));
		api(owner, "m/add", "group_id", "" + b, "mobile", me.getString("mobile"));
		login(me);
		CommonActivity page = open(CommonActivity.class, new Intent().putExtra("type", "groups"));
		ListView lv = list(page);
		// Expected order: the invites header, then both invited groups, then the created header
		// with my own group below it.
		waitFor(() -> row(lv, "丙公司") > row(lv, R.string.group_created));
		assertTrue(row(lv, R.string.group_invites) < row(lv, "甲公司"));
		assertTrue(row(lv, "乙公司") < row(lv, R.string.group_created));

		tap(lv, "甲公司");
		// Tapping an invite shows actions with view ids 101 and 102; the toasts that follow show
		// that 101 accepts and 102 refuses.
		page.findViewById(101).performClick();
		// After accepting, the group moves under a joined header that is not at row 0.
		waitFor(() -> row(lv, "甲公司") > row(lv, R.string.group_joined) && row(lv, R.string.group_joined) > 0);
		assertEquals(str(R.string.group_join_accepted), ShadowToast.getTextOfLatestToast());
		tap(lv, "乙公司");
		page.findViewById(102).performClick();
		waitFor(() -> row(lv, "乙公司") < 0);
		assertEquals(str(R.string.group_join_refused), ShadowToast.getTextOfLatestToast());
		// The owner's member list for the accepted group holds my name with its suffix, and the
		// refused group's list is empty.
		assertEquals(me.optString("name") + ":(0)", members(owner, a));
		assertEquals("", members(owner, b));

		tap(lv, "丙公司");
		assertEquals(c, started(page, GroupActivity.class).getIntExtra("group_id", 0));
	}

	@Test
	public void emptyRowOpensNothing() throws Exception {
		login(user("m"));
		CommonActivity page = open(CommonActivity.class, new Intent().putExtra("type", "groups"));
		tap(list(page), R.string.group_empty);
		assertNull(shadowOf(page).getNextStartedActivity());
		// The empty row shows no invite actions either, so there is no view 101.
		assertNull(page.findViewById(101));
	}

	@Test
	public void findGroupByInviteCodeAndCreateOne() throws Exception {
		JSONObject owner = user("o"), me = user("m");
		int gid = group(owner, "戊公司", 2);
		login(me);
		GroupMainActivity biz = open(GroupMainActivity.class, new Intent());
		shadowOf(biz).clickMenuItem(R.id.action_search);
		GroupListActivity search = follow(biz, GroupListActivity.class);
		((TextView) search.findViewById(R.id.editName)).setText("" + gid);
		// The group id, typed as text, serves as the invite code.
		search.findViewById(R.id.buttonSearch).performClick();
		ListView lv = list(search);
		tap(lv, "戊公司");
		Intent open = started(search, GroupActivity.class);
		assertEquals(gid, open.getIntExtra("group_id", 0));
		// The started intent carries both the id and the GroupEntity found by the search.
		assertEquals("戊公司", ((GroupEntity) open.getSerializableExtra("group")).name);

		// The create row prompts for a name; once one is entered the search screen finishes, and
		// g/list then returns the new group first, with my id as owner_id.
		tap(lv, R.string.group_create);
		type("己公司");
		waitFor(search::isFinishing);
		JSONArray mine = api(me, "g/list").getJSONArray("data");
		assertEquals("己公司", mine.getJSONObject(0).getString("name"));
		assertEquals(me.getInt("id"), mine.getJSONObject(0).getInt("owner_id"));
	}

	@Test
	public void searchRejectsBadAndUnknownCodes() throws Exception {
		login(user("m"));
		GroupListActivity search = open(GroupListActivity.class, new Intent());
		TextView code = (TextView) search.findViewById(R.id.editName);
		// A non-numeric code is rejected on the click, so its toast is read without waiting; 99999
		// passes that check and is refused by the server.
		code.setText("abc");
		search.findViewById(R.id.buttonSearch).performClick();
		assertEquals("请输入一个有效的邀请码", ShadowToast.getTextOfLatestToast());
		code.setText("99999");
		search.findViewById(R.id.buttonSearch).performClick();
		waitFor(() -> "群组不存在".equals(ShadowToast.getTextOfLatestToast()));
		// the list leaves its loading row
		assertTrue(row(list(search), R.string.group_empty) >= 0);
	}

	@Test
	public void askToJoinGroupFoundByCode() throws Exception {
		JSONObject owner = user("o"), me = user("m");
		int gid = group(owner, "辛公司", 2);
		// share returns the shared device's id, which gd/edit uses to set that camera's privacy to
		// 0 and keep its name.
		api(owner, "gd/edit", "id", "" + share(owner, gid, "VSTC000104ABCDE", "仓库"), "privacy", "0", "name", "仓库");
		login(me);
		GroupListActivity search = open(GroupListActivity.class, new Intent());
		((TextView) search.findViewById(R.id.editName)).setText("" + gid);
		search.findViewById(R.id.buttonSearch).performClick();
		tap(list(search), "辛公司");
		GroupActivity page = follow(search, GroupActivity.class);
		// An outsider sees a join row; confirming it with ok sends the request and closes the
		// group page.
		tap(list(fragment(page, GroupHomeFragment.class)), R.string.group_join);
		ok();
		waitFor(page::isFinishing);
		assertEquals(str(R.string.group_join_requested), ShadowToast.getTextOfLatestToast());

		login(owner);
		GroupActivity own = open(GroupActivity.class, new Intent().putExtra("group_id", gid));
		ListView members = list(fragment(own, GroupMemberFragment.class));
		waitFor(() -> row(members, me.optString("name")) >= 0);
		// Before approval, the owner's member list shows me with the join-request status.
		assertEquals(str(R.string.member_role_join), ((ListItemData) members.getAdapter().getItem(row(members, me.optString("name")))).getStatus());
		tap(members, me.optString("name"));
		GroupMemberActivity request = follow(own, GroupMemberActivity.class);
		// Approving from my member page finishes that page.
		tap(list(request), R.string.member_approve);
		waitFor(request::isFinishing);

		login(me);
		GroupActivity joined = open(GroupActivity.class, new Intent().putExtra("group_id", gid));
		ListView lv = list(fragment(joined, GroupHomeFragment.class));
		// cell waits until the shared camera appears, which is the check here; the view it returns
		// is not used.
		cell(lv, "仓库");
		assertTrue(row(lv, R.string.group_devices) >= 0);
		assertEquals(-1, row(lv, R.string.group_join));
	}

	@Test
	public void memberSeesGroupCamerasLiveWithSnapshots() throws Exception {
		JSONObject owner = user("o"), me = user("m");
		int gid = group(owner, "庚公司", 2);
		api(owner, "g/edit", "id", "" + gid, "description", "二楼");
		share(owner, gid, "VSTC000102ABCDE", "大门");
		api(owner, "gd/edit", "id", "" + share(owner, gid, "VSTC000103ABCDE", "停车场"), "privacy", "0", "name", "停车场");
		join(owner, gid, me);
		login(me);
		GroupActivity page = open(GroupActivity.class, new Intent().putExtra("group_id", gid));
		ListView lv = list(fragment(page, GroupHomeFragment.class));
		// The public-devices header comes after the devices header, and the description set with
		// g/edit shows up as a row.
		waitFor(() -> row(lv, R.string.group_public_devices) > row(lv, R.string.group_devices) && row(lv, "二楼") > 0);
		assertEquals("庚公司", page.getTitle().toString());
		View cell = cell(lv, "大门");
		TextView status = (TextView) cell.findViewById(R.id.textSubtitle);
		ImageView image = (ImageView) cell.findViewById(R.id.imageIcon);
		waitFor(() -> status.getText().toString().equals(str(R.string.pppp_status_online))
				&& image.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == mCameras.getCamera("VSTC000102ABCDE").width);
		assertTrue(cell.findViewById(R.id.textStatus).isShown());
	}

	@Test
	public void outsiderSeesOnlyPublicCameras() throws Exception {
		JSONObject owner = user("o"), me = user("m");
		// For an outsider, only the camera whose privacy was set to 0 is listed, after the
		// public-devices header; the devices header and the other camera are absent.
		int gid = group(owner, "辛公司", 0);
		share(owner, gid, "VSTC000104ABCDE", "仓库");
		api(owner, "gd/edit", "id", "" + share(owner, gid, "VSTC000105ABCDE", "门口"), "privacy", "0", "name", "门口");
		login(me);
		GroupActivity page = open(GroupActivity.class, new Intent().putExtra("group_id", gid));
		ListView lv = list(fragment(page, GroupHomeFragment.class));
		waitFor(() -> row(lv, R.string.group_public_devices) > 0);
		assertTrue(camera(lv, "门口") > row(lv, R.string.group_public_devices));
		assertEquals(-1, row(lv, R.string.group_devices));
		assertEquals(-1, camera(lv, "仓库"));
		// For an outsider, the more menu item adds nothing to the fragment back stack.
		shadowOf(page).clickMenuItem(R.id.action_more);
		assertEquals(0, page.getFragmentManager().getBackStackEntryCount());
	}

	/** Position of the grid row holding the camera, or -1. */
	static int camera(ListView lv, String name) {
		// Scans the adapter's items rather than the on-screen children, so rows scrolled out of
		// view are found too; the first matching row wins.
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			Object o = ((ListItemData) lv.getAdapter().getItem(i)).getObject();
			if (o instanceof ListGridAdapter.ListItemObject) {
				ListGridAdapter.ListItemObject cams = (ListGridAdapter.ListItemObject) o;
				if (name.equals(cams.camera1.name) || (cams.camera2 != null && name.equals(cams.camera2.name))) {
					return i;
				}
			}
		}
		return -1;
	}

	/** The grid cell showing the camera, scrolled into view. */
	static View cell(ListView lv, String name) {
		waitFor(() -> camera(lv, name) >= 0);
		int p = camera(lv, name);
		// setSelection scrolls, but the child appears only after layout, hence the wait.
		lv.setSelection(p);
		// Children are indexed from the first visible row: with p at 5 and the first visible
		// position at 3, the row is child 2.
		waitFor(() -> lv.getChildAt(p - lv.getFirstVisiblePosition()) != null);
		ListGridAdapter.ListItemObject cams = (ListGridAdapter.ListItemObject) ((ListItemData) lv.getAdapter().getItem(p)).getObject();
		// The left cell holds camera1; any other match was camera2, in the right cell.
		int id = name.equals(cams.camera1.name) ? R.id.cellWrapper1 : R.id.cellWrapper2;
		return lv.getChildAt(p - lv.getFirstVisiblePosition()).findViewById(id);
	}
}
