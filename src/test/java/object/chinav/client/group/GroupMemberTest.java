/*
 * Covers a group's members and member tags through GroupActivity's member tab and the screens it
 * opens: inviting a phone contact, approving a join request, setting a remark, removing members,
 * what a plain member may see, and a tag's name and members. Screens started for a result are
 * opened from the recorded intent as separate activities. result therefore hands their outcome
 * back by hand before the starting screen is checked. Each step is confirmed on the server through
 * members, mtag/list or mtag/get_info, using the accounts and groups that GroupTestBase creates.
 */
package object.chinav.client.group;

import static object.chinav.client.TestCameras.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.ListView;
import android.widget.TextView;

import object.chinav.client.R;
import object.chinav.stubs.contacts.ContactsStandIn;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** A group's members and member tags. */
@RunWith(RobolectricTestRunner.class)
public class GroupMemberTest extends GroupTestBase {

	/**
	 * The member tab's list inside the group page.
	 */
	static ListView members(GroupActivity page) {
		return list(fragment(page, GroupMemberFragment.class));
	}

	/** Hands the finished screen's result back to the one that started it. */
	static void result(Activity to, Intent request, Activity from) {
		// Passes the finished screen's result code and data to the starter's onActivityResult;
		// idle then runs the work that reply sets off.
		shadowOf(to).receiveResult(request, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
		idle();
	}

	@Test
	public void ownerInvitesContactByMobile() throws Exception {
		JSONObject owner = user("o"), friend = user("f");
		int gid = group(owner, "卯公司", 2);
		// Installs a contacts provider holding one mobile contact with the friend's number; the
		// returned URI is what the picker later answers with.
		Uri contact = ContactsStandIn.install().addContact("老李", Phone.TYPE_MOBILE, friend.optString("mobile"));
		login(owner);
		GroupActivity page = open(GroupActivity.class, new Intent().putExtra("group_id", gid));
		ListView lv = members(page);
		tap(lv, R.string.group_add_member);
		Intent add = shadowOf(page).getNextStartedActivityForResult().intent;
		GroupMemberAddActivity form = open(GroupMemberAddActivity.class, add);
		TextView name = (TextView) form.findViewById(R.id.editName), mobile = (TextView) form.findViewById(R.id.editMobile);
		// Submitting the empty form sets an error on the mobile field.
		form.findViewById(R.id.buttonSubmit).performClick();
		assertEquals(str(R.string.group_invite_enter_mobile), mobile.getError());

		form.findViewById(R.id.buttonPick).performClick();
		Intent pick = shadowOf(form).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// Returning the contact's URI fills both the name and the mobile field from that contact.
		shadowOf(form).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(contact));
		assertEquals("老李", name.getText().toString());
		assertEquals(friend.optString("mobile"), mobile.getText().toString());
		form.findViewById(R.id.buttonSubmit).performClick();
		waitFor(form::isFinishing);
		assertEquals(str(R.string.group_invite_successful), ShadowToast.getTextOfLatestToast());
		result(page, add, form);
		// The new member's row reads the remark, then the account name in parentheses, and sits
		// below the members header.
		waitFor(() -> row(lv, "老李 (" + friend.optString("name") + ")") > row(lv, R.string.group_members));
		// members gives name:remark(role); the invited friend has role 5 and the contact's name as
		// remark.
		assertEquals(friend.optString("name") + ":老李(5)", members(owner, gid));
	}

	@Test
	public void ownerApprovesRemarksAndRemovesMembers() throws Exception {
		JSONObject owner = user("o"), asker = user("a"), member = user("b");
		int gid = group(owner, "辰公司", 2);
		// The asker asks to join without an invite, so the owner sees a request; member is invited
		// and accepts.
		api(asker, "g/join", "group_id", "" + gid);
		join(owner, gid, member);
		login(owner);
		GroupActivity page = open(GroupActivity.class, new Intent().putExtra("group_id", gid));
		ListView lv = members(page);
		tap(lv, asker.optString("name"));
		GroupMemberActivity request = follow(page, GroupMemberActivity.class);
		tap(list(request), R.string.member_approve);
		waitFor(request::isFinishing);
		// Approval puts the asker first in the owner's list, with no remark and role 0.
		until(() -> members(owner, gid).startsWith(asker.optString("name") + ":(0)"));

		tap(lv, member.optString("name"));
		GroupMemberActivity one = follow(page, GroupMemberActivity.class);
		tap(list(one), R.string.member_remark);
		type("小王");
		waitFor(() -> "小王".equals(subtitle(list(one), R.string.member_remark)));
		until(() -> members(owner, gid).endsWith(member.optString("name") + ":小王(0)"));
		// The list is refreshed by hand so that its row shows the new remark.
		fragment(page, GroupMemberFragment.class).onRefresh();
		tap(lv, "小王 (");
		GroupMemberActivity again = follow(page, GroupMemberActivity.class);
		assertEquals("小王", subtitle(list(again), R.string.member_remark));
		// Removing the remarked member leaves only the approved asker.
		tap(list(again), R.string.member_remove);
		ok();
		waitFor(again::isFinishing);
		assertEquals(asker.optString("name") + ":(0)", members(owner, gid));
	}

	@Test
	public void memberSeesJoinedMembersWithoutManaging() throws Exception {
		JSONObject owner = user("o"), me = user("m"), asker = user("a");
		int gid = group(owner, "巳公司", 2);
		join(owner, gid, me);
		// A pending request that this member must not see.
		api(asker, "g/join", "group_id", "" + gid);
		login(me);
		GroupActivity page = open(GroupActivity.class, new Intent().putExtra("group_id", gid));
		ListView lv = members(page);
		// The list counts as loaded once the member's own row appears under the header.
		waitFor(() -> row(lv, me.optString("name")) > row(lv, R.string.group_members));
		assertEquals(-1, row(lv, asker.optString("name")));
		// The add-member and tag-manager rows are for the owner only, and the owner's member
		// screen offers a member no removal row.
		assertEquals(-1, row(lv, R.string.group_add_member));
		assertEquals(-1, row(lv, R.string.group_tag_manager));
		tap(lv, owner.optString("name"));
		GroupMemberActivity page2 = follow(page, GroupMemberActivity.class);
		assertEquals(-1, row(list(page2), R.string.member_remove));
	}

	@Test
	public void ownerManagesMemberTags() throws Exception {
		JSONObject owner = user("o"), a = user("a"), b = user("b");
		int gid = group(owner, "午公司", 2);
		join(owner, gid, a);
		join(owner, gid, b);
		login(owner);
		GroupActivity page = open(GroupActivity.class, new Intent().putExtra("group_id", gid));
		ListView lv = members(page);
		waitFor(() -> row(lv, b.optString("name")) > 0);
		tap(lv, R.string.group_tag_manager);
		GroupTagListActivity tags = follow(page, GroupTagListActivity.class);
		// The empty-list row shows once the group's tags have loaded, before any tag exists.
		waitFor(() -> row(list(tags), R.string.group_tag_empty) >= 0);
		shadowOf(tags).clickMenuItem(R.id.action_add);
		type("前台");
		// The add menu item asks for a name in a dialog; the new tag then gets its own row.
		tap(list(tags), "前台");
		GroupTagActivity tag = follow(tags, GroupTagActivity.class);
		ListView tl = list(tag);
		tap(tl, R.string.label_name);
		type("前台组");
		// Index 0 works because the group has only this one tag.
		until(() -> "前台组".equals(api(owner, "mtag/list", "group_id", "" + gid).getJSONArray("data").getJSONObject(0).optString("name")));
		assertEquals("前台组", subtitle(tl, R.string.label_name));

		tap(tl, R.string.action_add);
		Intent request = shadowOf(tag).getNextStartedActivityForResult().intent;
		GroupMemberPickActivity pick = open(GroupMemberPickActivity.class, request);
		tap(list(pick), a.optString("name"));
		tap(list(pick), b.optString("name"));
		// Both picked members come back through result as the tag's new members.
		shadowOf(pick).clickMenuItem(R.id.action_accept);
		result(tag, request, pick);
		waitFor(() -> row(tl, a.optString("name")) > 0 && row(tl, b.optString("name")) > 0);
		// The arrow on a member's row removes that member after confirmation, which leaves one
		// member on the server.
		view(tl, a.optString("name")).findViewById(R.id.imageArrow).performClick();
		ok();
		waitFor(() -> row(tl, a.optString("name")) < 0);
		String tagId = "" + api(owner, "mtag/list", "group_id", "" + gid).getJSONArray("data").getJSONObject(0).getInt("id");
		assertEquals(1, api(owner, "mtag/get_info", "tag_id", tagId).getJSONObject("data").getJSONArray("members").length());

		// Removing the tag closes its screen and leaves the group with no tags.
		tap(tl, R.string.action_remove);
		ok();
		waitFor(tag::isFinishing);
		assertEquals(0, api(owner, "mtag/list", "group_id", "" + gid).getJSONArray("data").length());
	}
}
