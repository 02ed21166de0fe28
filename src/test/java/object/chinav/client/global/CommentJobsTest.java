/*
 * Drives the public comment screens against a test server that is started once per class. Each
 * test resets the logged-in user, posts picture comments through CommentManager, opens screens and
 * waits on list rows, then checks the server's t/list JSON. The home feed test pages from 20 rows
 * to at most 40, then refreshes and likes. The timeline test reaches the same kind of list from
 * the public tab's banner. The thread test checks a reply list, keeping a draft and sending.
 */
package object.chinav.client.global;

import static object.chinav.client.Jobs.*;
import static object.chinav.client.TestCameras.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import object.chinav.client.CommonActivity;
import object.chinav.client.MainActivity;
import object.chinav.client.R;
import object.chinav.client.TestCameras;
import object.chinav.client.TestServer;
import object.chinav.client.common.CommentManager;
import object.chinav.client.common.UserManager;
import object.chinav.client.common.model.CommentEntity;
import object.chinav.client.fragment.MainHomeFragment;
import object.chinav.client.widget.BaseListAdapter.ListItemData;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Public comments: the home feed, the timeline, a thread with its replies, and replying. */
@RunWith(RobolectricTestRunner.class)
public class CommentJobsTest {
	private static final String CAMERA = "VSTC700001ABCDE";
	private Application mApp;

	@BeforeClass
	public static void startServer() throws Exception {
		TestServer.start();
	}

	@Before
	public void setUp() {
		mApp = RuntimeEnvironment.getApplication();
		UserManager.shareInstance(mApp).clear();
		TestCameras.install();
	}

	/** Picture comments by the logged-in user, posted as the play screen's share panel does. */
	private void post(String... texts) {
		// Every post counts once its callback runs, whatever code it reports, so the wait ends
		// when each text has answered, not when each has succeeded.
		AtomicInteger done = new AtomicInteger();
		for (String text : texts) {
			CommentManager.shareInstance(mApp).asyncAddPic(CAMERA, text, Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888),
					(id, code, result) -> done.incrementAndGet());
		}
		waitFor(() -> done.get() == texts.length);
	}

	/** 21 picture comments by one user, then another user logged in. */
	private void feed(String prefix) throws Exception {
		// 21 posts is one more than the 20 comment rows the first page shows, so a more row has to
		// appear.
		user(true);
		String[] texts = new String[21];
		for (int i = 0; i < texts.length; i++) {
			texts[i] = prefix + (i + 1);
		}
		post(texts);
		user(true);
	}

	/**
	 * Counts only rows whose object is a CommentEntity, so the more row and any other non-comment
	 * rows are left out.
	 */
	static int comments(ListView lv) {
		int n = 0;
		for (int i = 0; i < lv.getCount(); i++) {
			n += ((ListItemData) lv.getItemAtPosition(i)).getObject() instanceof CommentEntity ? 1 : 0;
		}
		return n;
	}

	private static int total() throws Exception {
		// Read from the server rather than assumed to be 21, because setUp does not clear comments
		// posted by earlier tests in the class.
		return TestServer.get("t/list", "mimetype", "1").getInt("total");
	}

	private String more() {
		return mApp.getString(R.string.comment_view_more);
	}

	@Test
	public void homeFeedMoreRefreshAndLike() throws Exception {
		feed("首页");
		MainActivity a = open(MainActivity.class, new Intent(mApp, MainActivity.class));
		MainHomeFragment home = page(a, 0);
		ListView lv = list(home);
		waitFor(() -> row(lv, more()) >= 0);
		assertEquals(20, comments(lv));
		tap(lv, more());
		int total = total();
		// With a total of 21 the list grows to 21 comments and the more row goes; the row stays
		// only when the total exceeds 40, as the next line checks.
		waitFor(() -> comments(lv) == Math.min(total, 40));
		assertEquals(total > 40, row(lv, more()) >= 0);
		// pull to refresh brings a new comment to the top
		post("刚刚发的");
		home.onRefresh();
		waitFor(() -> row(lv, "刚刚发的") == 0);
		// a like counts once
		TextView like = (TextView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.textLike);
		like.performClick();
		like.performClick();
		// The second click must not add a like: the label stays at 1 and the server's first
		// comment settles at likes 1.
		assertEquals("1", like.getText().toString());
		waitFor(() -> likes() == 1);
	}

	private static int likes() {
		try {
			return TestServer.get("t/list", "mimetype", "1").getJSONArray("data").getJSONObject(0).getInt("likes");
		} catch (Exception e) {
			// Wrapped as an AssertionError so the lambda passed to waitFor can call it without a
			// checked exception.
			throw new AssertionError(e);
		}
	}

	@Test
	public void timelineFromBanner() throws Exception {
		feed("动态");
		MainActivity a = open(MainActivity.class, new Intent(mApp, MainActivity.class));
		a.findViewById(R.id.mainTabItemPublic).performClick();
		ListView pub = list(page(a, 1));
		waitFor(() -> {
			// Each poll advances the main looper by 100 ms so delayed work, such as filling the
			// banner pager, gets to run.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return pub.getChildCount() > 0 && ((ViewGroup) pub.getChildAt(0).findViewById(R.id.pager)).getChildCount() > 0;
		});
		((ViewGroup) pub.getChildAt(0).findViewById(R.id.pager)).getChildAt(0).performClick();
		idle();
		Intent timeline = started(a, CommonActivity.class);
		assertEquals(CommonActivity.TYPE_TIMELINE, timeline.getStringExtra(CommonActivity.TYPE));
		CommonActivity t = open(CommonActivity.class, timeline);
		assertEquals(mApp.getString(R.string.action_activities), t.getTitle());
		ListView lv = list(t.getFragmentManager().findFragmentById(R.id.container));
		waitFor(() -> row(lv, more()) >= 0);
		tap(lv, more());
		int total = total();
		waitFor(() -> comments(lv) == Math.min(total, 40));
		tap(lv, "动态21");
		// Tapping a comment row starts CommentActivity with the comment's text in the content
		// extra.
		assertEquals("动态21", started(t, CommentActivity.class).getStringExtra("content"));
	}

	@Test
	public void threadRepliesAndReply() throws Exception {
		user(true);
		post("门口的猫");
		// Entry 0 is taken as the comment just posted; its id feeds the reply and its user name
		// feeds the expected hint.
		JSONObject first = TestServer.get("t/list", "mimetype", "1").getJSONArray("data").getJSONObject(0);
		// A second user replies through the API, with cid set to the first comment's id, before
		// any screen opens.
		api(user(false), "t/add", "uid", CAMERA, "cid", first.getString("id"), "content", "好可爱");
		MainActivity a = open(MainActivity.class, new Intent(mApp, MainActivity.class));
		ListView home = list(page(a, 0));
		tap(home, "门口的猫");
		CommentActivity c = follow(a, CommentActivity.class);
		ListView lv = (ListView) c.findViewById(R.id.listView);
		// Waits until the reply row sits below the comment it answers.
		waitFor(() -> row(lv, "好可爱") > row(lv, "门口的猫"));
		// a draft is kept when the form is left unsent
		c.findViewById(R.id.buttonReply).performClick();
		idle();
		EditText edit = (EditText) form(c).findViewById(R.id.editText);
		assertEquals(mApp.getString(R.string.comment_reply) + "@" + first.getString("user"), edit.getHint().toString());
		edit.setText("我也");
		// Leaving through the outer wrapper closes the form without sending; form returning null
		// shows the fragment is gone.
		form(c).findViewById(R.id.postWrapper).performClick();
		idle();
		assertNull(form(c));
		c.findViewById(R.id.buttonReply).performClick();
		idle();
		edit = (EditText) form(c).findViewById(R.id.editText);
		assertEquals("我也", edit.getText().toString());
		edit.setText("我也想养一只");
		form(c).findViewById(R.id.buttonSend).performClick();
		idle();
		waitFor(() -> mApp.getString(R.string.comment_send_successfully).equals(ShadowToast.getTextOfLatestToast()));
		waitFor(() -> row(lv, "我也想养一只") > 0 && row(lv, "好可爱") > 0);
		// Replies are listed by comment_id, and the test expects the reply just sent as entry 0.
		JSONArray replies = TestServer.get("t/list", "comment_id", first.getString("id")).getJSONArray("data");
		assertEquals("我也想养一只", replies.getJSONObject(0).getString("content"));
		c.findViewById(R.id.buttonReply).performClick();
		idle();
		// After a successful send the draft is cleared, so the reopened form starts empty.
		assertEquals("", ((EditText) form(c).findViewById(R.id.editText)).getText().toString());
	}

	/**
	 * Returns null when no fragment sits in the container, which is how the test sees that the
	 * reply form has closed.
	 */
	static View form(Activity a) {
		Fragment f = a.getFragmentManager().findFragmentById(R.id.container);
		return f == null ? null : f.getView();
	}
}
