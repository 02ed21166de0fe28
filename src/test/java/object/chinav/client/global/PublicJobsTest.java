package object.chinav.client.global;

import static object.chinav.client.Jobs.*;
import static object.chinav.client.TestCameras.waitFor;
import static org.junit.Assert.*;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import object.chinav.client.CommonActivity;
import object.chinav.client.MainActivity;
import object.chinav.client.R;
import object.chinav.client.TestCameras;
import object.chinav.client.TestServer;
import object.chinav.client.common.FavoritesManager;
import object.chinav.client.common.UserManager;
import object.chinav.client.common.model.CameraEntity;
import object.chinav.client.fragment.ListGridAdapter;
import object.chinav.client.play.PlayActivity;
import object.chinav.client.widget.BaseListAdapter.ListItemData;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** Public cameras from the main screen's public tab: sections, categories, search and favorites. */
@RunWith(RobolectricTestRunner.class)
public class PublicJobsTest {
	/**
	 * Counts published cameras so each publish call builds a new uid; it is static and never
	 * reset, so uids keep rising across the tests of a run.
	 */
	private static int sCameras;
	private Application mApp;

	@BeforeClass
	public static void startServer() throws Exception {
		TestServer.start();
	}

	@Before
	public void setUp() {
		mApp = RuntimeEnvironment.getApplication();
		UserManager.shareInstance(mApp).clear();
		// Favorites are cleared so none carry over from an earlier test.
		FavoritesManager.shareInstance(mApp).clearAll();
		TestCameras.install();
	}

	/** The owner adds the camera and makes it public, as the settings screens do; returns its uid. */
	static String publish(JSONObject owner, String name, int category) throws Exception {
		// The counter is raised before use: the first call gives 100001 and the uid
		// VSTC6100001ABCDE, and the second gives VSTC6100002ABCDE.
		String uid = "VSTC6" + (100000 + ++sCameras) + "ABCDE";
		api(owner, "p/add", "uid", uid, "name", name, "username", "admin", "password", "888888");
		// Publishing is a second call on the same uid after p/add; the category goes as text, and
		// the description is the name with a suffix.
		api(owner, "p/add_public", "uid", uid, "name", name, "description", name + "的摄像头", "username", "public", "password", "public",
				"category", "" + category, "privacy", "9");
		return uid;
	}

	/** The public tab of a fresh main screen. */
	private ListView publicTab(MainActivity a) {
		// The tab is clicked before page 1 is fetched, as a user would reach it.
		a.findViewById(R.id.mainTabItemPublic).performClick();
		return list(page(a, 1));
	}

	private MainActivity main() {
		return open(MainActivity.class, new Intent(mApp, MainActivity.class));
	}

	/** The list's rows as the adapter binds them, checked for their layout. */
	static View view(ListView lv, int layout) {
		for (int i = 0; i < lv.getCount(); i++) {
			if (((ListItemData) lv.getItemAtPosition(i)).getLayout() == layout) {
				// Built with a null convertView, so the result is a fresh binding of the first row
				// with that layout, not necessarily a view on screen; later rows with the same
				// layout are never reached.
				return lv.getAdapter().getView(i, null, lv);
			}
		}
		throw new AssertionError("no row");
	}

	/** Camera names in list order, from banner rows and two-camera rows. */
	static List<String> cameras(ListView lv) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < lv.getCount(); i++) {
			Object o = ((ListItemData) lv.getItemAtPosition(i)).getObject();
			if (o instanceof CameraEntity) {
				names.add(((CameraEntity) o).name);
			} else if (o instanceof ListGridAdapter.ListItemObject) {
				// Grid rows hold a pair of cameras; camera2 may be null, and then only camera1 is
				// added.
				ListGridAdapter.ListItemObject pair = (ListGridAdapter.ListItemObject) o;
				names.add(pair.camera1.name);
				if (pair.camera2 != null) {
					names.add(pair.camera2.name);
				}
			}
		}
		return names;
	}

	@Test
	public void publicTabSectionsIconsAndButtons() throws Exception {
		JSONObject owner = user(false);
		String lake = publish(owner, "西湖", 8);
		publish(owner, "小区大门", 1);
		MainActivity a = main();
		ListView lv = publicTab(a);
		// one section a category, in the server's order
		waitFor(() -> row(lv, "风景") >= 0);
		assertTrue(row(lv, "住宅小区") < row(lv, "风景"));
		int p = row(lv, "风景");
		// Position p + 1 is the first grid row under that header; its left cell is expected to
		// start play of the lake camera with camera_type 2.
		lv.getAdapter().getView(p + 1, null, lv).findViewById(R.id.cellWrapper1).performClick();
		Intent play = started(a, PlayActivity.class);
		assertEquals(lake, play.getStringExtra("camera_uid"));
		assertEquals(2, play.getIntExtra("camera_type", 0));
		tap(lv, "风景");
		Intent category = started(a, CategoryActivity.class);
		assertEquals(8, category.getIntExtra("category_id", 0));
		assertEquals("风景", category.getStringExtra("category_name"));
		// category icons
		GridView icons = (GridView) view(lv, R.layout.list_layout_public_grid).findViewById(R.id.gridview);
		// Eight icons; clicking position 1 is expected to open category_id 2.
		assertEquals(8, icons.getCount());
		icons.performItemClick(null, 1, 1);
		assertEquals(2, started(a, CategoryActivity.class).getIntExtra("category_id", 0));
		// all cameras, favorites
		view(lv, R.layout.list_layout_public_menu).findViewById(R.id.buttonWrapper1).performClick();
		category = started(a, CategoryActivity.class);
		// All cameras opens the category screen with id -1 and the all-cameras title instead of a
		// real category.
		assertEquals(-1, category.getIntExtra("category_id", 0));
		assertEquals(mApp.getString(R.string.action_all_cameras), category.getStringExtra("category_name"));
		view(lv, R.layout.list_layout_public_menu).findViewById(R.id.buttonWrapper2).performClick();
		// The second menu button's intent is opened as a screen, and its title shows it is the
		// favorites list.
		assertEquals(mApp.getString(R.string.action_favorites), open(CommonActivity.class, started(a, CommonActivity.class)).getTitle());
	}

	@Test
	public void categorySortTabsAndPaging() throws Exception {
		JSONObject owner = user(false);
		List<String> uids = new ArrayList<String>();
		for (int i = 1; i <= 31; i++) {
			uids.add(publish(owner, "楼盘" + i, 3));
		}
		// somebody else watches the fifth
		api(user(false), "p/get_info", "uid", uids.get(4));
		MainActivity a = main();
		ListView lv = publicTab(a);
		tap(lv, "房产");
		ActivityController<CategoryActivity> screen = Robolectric.buildActivity(CategoryActivity.class, started(a, CategoryActivity.class)).setup();
		CategoryActivity c = screen.get();
		assertEquals("房产", c.getTitle());
		ListView hot = list(page(c, 0));
		String more = mApp.getString(R.string.public_more_cameras);
		waitFor(() -> row(hot, more) >= 0);
		// 31 cameras make a first page of 30 plus a more row; tapping the row loads the 31st, and
		// the row goes away.
		assertEquals(30, cameras(hot).size());
		// The fifth camera leads the first tab because of that single view by another user.
		assertEquals("楼盘5", cameras(hot).get(0));
		tap(hot, more);
		waitFor(() -> cameras(hot).size() == 31);
		assertEquals(-1, row(hot, more));
		// the other two sort orders
		find(c.findViewById(R.id.tabs), "最新").performClick();
		idle();
		// The activity title follows the selected tab.
		assertEquals("最新", c.getTitle());
		// The latest tab is page 2 and is expected newest first, so the last camera published
		// leads; the featured tab is page 1, with the first camera leading.
		ListView latest = list(page(c, 2));
		waitFor(() -> cameras(latest).size() == 30);
		assertEquals("楼盘31", cameras(latest).get(0));
		find(c.findViewById(R.id.tabs), "精选").performClick();
		idle();
		assertEquals("精选", c.getTitle());
		assertEquals("楼盘1", cameras(list(page(c, 1))).get(0));
		// the tabs the system restores keep their sort orders
		ListView star = list(page(screen.recreate().get(), 1));
		// recreate rebuilds the activity as after a configuration change; page 1 of the new
		// instance must still load in the featured order.
		waitFor(() -> cameras(star).size() == 30);
		assertEquals("楼盘1", cameras(star).get(0));
	}

	@Test
	public void searchPublicCameras() throws Exception {
		String uid = publish(user(false), "断桥", 10);
		MainActivity a = main();
		a.onOptionsItemSelected(new RoboMenuItem(R.id.action_search));
		CommonActivity s = follow(a, CommonActivity.class);
		EditText keyword = (EditText) s.findViewById(R.id.editKeyword);
		GridView grid = (GridView) s.findViewById(R.id.gridView);
		s.findViewById(R.id.buttonSearch).performClick();
		// The empty-keyword toast is read without waiting, so it has to be shown right on the
		// click.
		assertEquals("请输入一个有效的关键词", ShadowToast.getTextOfLatestToast());
		keyword.setText("火星");
		s.findViewById(R.id.buttonSearch).performClick();
		// The other two toasts come after a server round, hence the waits.
		waitFor(() -> "没有找到任何结果!".equals(ShadowToast.getTextOfLatestToast()));
		keyword.setText("断桥");
		s.findViewById(R.id.buttonSearch).performClick();
		waitFor(() -> "共返回 1 条结果".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, grid.getCount());
		// Item 0 of the result grid starts play for the published uid.
		grid.performItemClick(null, 0, 0);
		assertEquals(uid, started(s, PlayActivity.class).getStringExtra("camera_uid"));
	}

	@Test
	public void favoritesUnfollowThroughActionSheet() throws Exception {
		JSONObject owner = user(false);
		String lake = publish(owner, "雷峰塔", 7);
		String bridge = publish(owner, "白堤", 7);
		CommonActivity f = open(CommonActivity.class, new Intent(mApp, CommonActivity.class));
		ListView lv = list(f.getFragmentManager().findFragmentById(R.id.container));
		// While logged out, the list shows the not-logged-in row in place of favorites.
		assertTrue(row(lv, mApp.getString(R.string.user_not_login)) >= 0);
		JSONObject viewer = user(true);
		api(viewer, "p/like", "uid", lake);
		api(viewer, "p/like", "uid", bridge);
		// The screen is opened again after logging in and liking, so the new instance loads both
		// favorites.
		f = open(CommonActivity.class, new Intent(mApp, CommonActivity.class));
		ListView favorites = list(f.getFragmentManager().findFragmentById(R.id.container));
		// The footer puts the count before its text, here "2 ".
		waitFor(() -> row(favorites, "2 " + mApp.getString(R.string.favorites_footer)) >= 0);
		// The arrow in a row opens an action sheet, and choosing cancel-like is expected to drop
		// the row and update the footer at once, before the server's list is checked below.
		favorites.getAdapter().getView(row(favorites, "雷峰塔"), null, favorites).findViewById(R.id.imageArrow).performClick();
		sheet(f, mApp.getString(R.string.action_cancel_like));
		assertEquals(mApp.getString(R.string.action_cancel_like), ShadowToast.getTextOfLatestToast());
		assertEquals(-1, row(favorites, "雷峰塔"));
		assertTrue(row(favorites, "1 " + mApp.getString(R.string.favorites_footer)) >= 0);
		waitFor(() -> {
			try {
				return api(viewer, "p/list_favorites").getJSONArray("data").length() == 1;
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		assertEquals(bridge, api(viewer, "p/list_favorites").getJSONArray("data").getJSONObject(0).getString("uid"));
	}
}
