/*
 * Drives PlayActivity end to end under Robolectric, against TestServer and the camera set that
 * TestCameras.install returns. Each test adds a camera and opens the play screen through
 * ActivityUtils.startPlayActivity, as the lists do. It then waits with waitFor for frames or list
 * rows, and acts through menu items, list taps, touch events and typed text. Results are checked
 * on the server, in the camera's request log, in toasts, or in files under external storage. The
 * managers, PPPManager and ShadowToast are process-wide, so setUp clears the user and the
 * favorites before each test. The order is always play first, then live or list, then top for any
 * fragment laid over the screen.
 */
package object.chinav.client.play;

import static object.chinav.client.TestCameras.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.ByteBuffer;

import object.chinav.client.Jobs;
import object.chinav.client.R;
import object.chinav.client.TestCameras;
import object.chinav.client.TestServer;
import object.chinav.client.common.CommentManager;
import object.chinav.client.common.FavoritesManager;
import object.chinav.client.common.RecentManager;
import object.chinav.client.common.UserManager;
import object.chinav.client.common.model.CameraEntity;
import object.chinav.client.media.VideoFragment;
import object.chinav.client.settings.SettingActivity;
import object.chinav.client.utils.ActivityUtils;
import object.chinav.client.widget.BaseListAdapter.ListItemData;
import object.chinav.stubs.camera.CameraStandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import vstc2.nativecaller.PPPManager;

/** The play screen as the camera lists open it: live video, PTZ, the public camera's panel, comments, snapshot, clip, share. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayJobsTest {
	private Application mApp;
	/**
	 * The cameras the app can reach; a test adds its camera here before opening the play screen,
	 * because the screen starts connecting at once.
	 */
	private CameraStandIn mCameras;

	@Before
	public void setUp() throws Exception {
		// The server starts before the cameras are installed, and both exist before any screen is
		// built.
		TestServer.start();
		mCameras = TestCameras.install();
		mApp = RuntimeEnvironment.getApplication();
		// Clearing the user leaves the app as a guest unless a test calls Jobs.user(true);
		// pictureRefusedIsNotReportedSent relies on that.
		UserManager.shareInstance(mApp).clear();
		FavoritesManager.shareInstance(mApp).clearAll();
	}

	/** Opens the play screen for the camera as the lists do. */
	static PlayActivity play(CameraEntity camera) {
		// A plain set-up Activity stands in as the caller, so the intent checked is exactly the
		// one startPlayActivity sends; Jobs.follow builds PlayActivity from that intent.
		Activity list = Robolectric.buildActivity(Activity.class).setup().get();
		ActivityUtils.startPlayActivity(list, camera);
		return Jobs.follow(list, PlayActivity.class);
	}

	/** A camera of the local list, logged in as admin. */
	static CameraEntity own(String uid) {
		CameraEntity c = new CameraEntity();
		c.uid = uid;
		// liveVideo expects this name as the screen's title.
		c.name = "客厅";
		// The uri carries admin credentials, which the play screen uses to connect.
		c.uri = TestCameras.uri(uid, "admin", "888888");
		return c;
	}

	/** A camera that its owner adds and publishes, as the public list hands it to the play screen. */
	CameraEntity publicCamera(String uid) throws Exception {
		// The camera must exist before the server lists it and before the screen connects to it.
		mCameras.addCamera(uid, "西湖");
		// The owner is a separate user who makes the server calls; this test's own login, if any,
		// is made later with Jobs.user(true).
		JSONObject owner = Jobs.user(false);
		Jobs.api(owner, "p/add", "uid", uid, "name", "西湖", "username", "admin", "password", "888888");
		Jobs.api(owner, "p/add_public", "uid", uid, "name", "西湖", "description", "断桥残雪", "username", "public", "password",
				"public", "category", "8", "privacy", "9", "city", "杭州", "address", "西湖区北山街", "phone", "0571-87654321",
				"webpage", "http://hz.example/");
		// The entity is parsed from the server's public list, so it carries the server's fields,
		// as the public list would hand it over. Entry 0 is taken, so this must be the first
		// public camera listed.
		CameraEntity c = CameraEntity.parse(TestServer.get("p/list_public").getJSONArray("data").getJSONObject(0));
		// The parsed entity is marked public here. publicCameraInfoPanel then expects the settings
		// menu item to be hidden.
		c.type = CameraEntity.CAMERA_TYPE_PUBLIC;
		return c;
	}

	static VideoFragment video(PlayActivity a) {
		// Looked up on every call rather than kept, so callers always get the fragment that is
		// currently attached.
		return (VideoFragment) a.getFragmentManager().findFragmentById(R.id.videoFragment);
	}

	static void live(PlayActivity a) {
		// The screen counts as live once the video fragment has produced its first decoded frame.
		waitFor(() -> video(a).getCurrentImage() != null);
	}

	static ListView list(PlayActivity a) {
		return Jobs.list(a.getFragmentManager().findFragmentById(R.id.listContainer));
	}

	/** A fresh view of the row with this text, as the list binds it. */
	static View row(ListView lv, String text) {
		// Waiting first matters because rows arrive asynchronously. Jobs.row returns a negative
		// index until the text is listed.
		waitFor(() -> Jobs.row(lv, text) >= 0);
		// Passing null as the convertView makes the adapter bind a new view, so the view reflects
		// the row's current data and its click listeners act on that item.
		return lv.getAdapter().getView(Jobs.row(lv, text), null, lv);
	}

	static View menuRow(ListView lv) {
		for (int i = 0; i < lv.getCount(); i++) {
			// The menu row is found by its layout, not its text, because its texts change (关注 and
			// 已关注).
			if (((ListItemData) lv.getItemAtPosition(i)).getLayout() == R.layout.list_layout_camera_menu) {
				return lv.getAdapter().getView(i, null, lv);
			}
		}
		// Fails the test outright when the list holds no menu row.
		throw new AssertionError("no menu row");
	}

	@SuppressWarnings("unchecked")
	static <T extends Fragment> T top(Activity a) {
		// Idling first commits any pending fragment transaction, so a fragment just shown is
		// found. The result is null when nothing covers the screen, as
		// offlineCameraRefusesSnapshotAndRecord asserts.
		Jobs.idle();
		// The cast is unchecked. A wrong expected type only fails where the caller assigns the
		// result.
		return (T) a.getFragmentManager().findFragmentById(R.id.container);
	}

	static void type(Fragment f, String text) {
		((EditText) f.getView().findViewById(R.id.editText)).setText(text);
		// Sends whatever is in the field, including an empty string; the idle that follows lets
		// the fragment's response run.
		f.getView().findViewById(R.id.buttonSend).performClick();
		Jobs.idle();
	}

	/** The camera's top comments on the server, newest first. */
	static JSONArray comments(String uid) {
		try {
			// Checked exceptions are wrapped in an AssertionError so that this can be called
			// inside waitFor lambdas.
			return TestServer.get("t/list", "uid", uid).getJSONArray("data");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static String[] album(String folder) {
		// File.list returns null when the folder does not exist, which this turns into an empty
		// array. A caller that indexes [0] then fails with an index error instead of a
		// NullPointerException.
		String[] files = new File(Environment.getExternalStorageDirectory(), "chinav/" + folder).list();
		return files == null ? new String[0] : files;
	}

	@Test
	public void liveVideo() {
		mCameras.addCamera("VSTC200001AAAAA", "客厅");
		PlayActivity a = play(own("VSTC200001AAAAA"));
		live(a);
		// Checks the connection status that PPPManager keeps for the uid once frames flow.
		assertEquals(2, PPPManager.getStatus("VSTC200001AAAAA"));
		// The width of the frames this camera sends.
		assertEquals(320, video(a).getCurrentImage().getWidth());
		// Both the progress overlay and the icon are hidden once frames are shown.
		assertEquals(View.GONE, video(a).getView().findViewById(R.id.progressWrapper).getVisibility());
		assertEquals(View.GONE, video(a).getView().findViewById(R.id.imageIcon).getVisibility());
		assertEquals("客厅", a.getTitle());
		// the More tab's recent cameras list it
		assertTrue(RecentManager.shareInstance(mApp).loadCameras(10).stream().anyMatch(c -> c.uid.equals("VSTC200001AAAAA")));
	}

	/** Frames keep coming for a second after the moment given. */
	static void framesAfter(PlayActivity a, long since) {
		// Compares the frame time with the wall-clock moment passed in. For example, since = 10000
		// passes only once a frame is stamped 11001 or later, so frames must really have resumed.
		waitFor(() -> video(a).getTime() > since + 1000);
	}

	@Test
	public void liveVideoResumesAfterPause() {
		mCameras.addCamera("VSTC200012LLLLL", "客厅");
		Activity list = Robolectric.buildActivity(Activity.class).setup().get();
		ActivityUtils.startPlayActivity(list, own("VSTC200012LLLLL"));
		// Built through an ActivityController instead of play(), so the test can drive pause,
		// stop, restart and resume itself.
		ActivityController<PlayActivity> play = Robolectric.buildActivity(PlayActivity.class, Jobs.started(list, PlayActivity.class)).setup();
		PlayActivity a = play.get();
		live(a);
		View button = video(a).getView().findViewById(R.id.imagePlay);
		// The imagePlay button toggles the stream: the first click pauses it, and the second
		// click, made after the 500 ms gap, resumes it.
		button.performClick();
		assertFalse(video(a).isPlaying());
		SystemClock.sleep(500);
		button.performClick();
		framesAfter(a, System.currentTimeMillis());
		// a trip to the settings screen and back
		shadowOf(a).clickMenuItem(R.id.action_settings);
		// Consumes the SettingActivity intent that the menu item started, as the screen leaves the
		// foreground.
		Jobs.started(a, SettingActivity.class);
		play.pause().stop();
		SystemClock.sleep(500);
		// Returning from settings must restart the stream; framesAfter then requires frames newer
		// than this moment.
		play.restart().resume();
		framesAfter(a, System.currentTimeMillis());
	}

	@Test
	public void offlineCameraRefusesSnapshotAndRecord() {
		// Setting offline before the screen opens means the connection never succeeds.
		mCameras.addCamera("VSTC200011KKKKK", "车库").online = false;
		PlayActivity a = play(own("VSTC200011KKKKK"));
		TextView status = video(a).getView().findViewById(R.id.textSubtitle);
		waitFor(() -> a.getString(R.string.pppp_status_not_on_line).equals(status.getText().toString()));
		shadowOf(a).clickMenuItem(R.id.action_snapshot);
		assertEquals("截图失败", ShadowToast.getTextOfLatestToast());
		shadowOf(a).clickMenuItem(R.id.action_record);
		assertEquals("摄像机未连接", ShadowToast.getTextOfLatestToast());
		// A record that is refused lays no fragment over the screen.
		assertNull(top(a));
		// the user's own camera has settings
		shadowOf(a).clickMenuItem(R.id.action_settings);
		// The settings screen receives the camera by its uid, under the extra "camera_uid".
		assertEquals("VSTC200011KKKKK", Jobs.started(a, SettingActivity.class).getStringExtra("camera_uid"));
	}

	@Test
	public void ptzBySwipe() {
		CameraStandIn.Camera camera = mCameras.addCamera("VSTC200002BBBBB", "门口");
		PlayActivity a = play(own("VSTC200002BBBBB"));
		live(a);
		View surface = video(a).getView().findViewById(R.id.videoSurface);
		// Every event shares t as its downTime, so the three events form a single gesture.
		long t = SystemClock.uptimeMillis();
		// a swipe to the left turns the camera
		surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 100, 0));
		surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 180, 100, 0));
		surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 180, 100, 0));
		// The swipe must end up as this exact CGI request in the camera's log.
		waitFor(() -> camera.requests.contains("decoder_control.cgi?command=6&onestep=1&"));
	}

	@Test
	public void publicCameraInfoPanel() throws Exception {
		publicCamera("VSTC200003CCCCC");
		// as the timeline opens a camera of a comment: by uid only
		CameraEntity byUid = new CameraEntity();
		byUid.uid = "VSTC200003CCCCC";
		byUid.type = CameraEntity.CAMERA_TYPE_PUBLIC;
		// Only the uid and type are given, so the name, description, counts, weather and address
		// all have to come from the server.
		PlayActivity a = play(byUid);
		ListView lv = list(a);
		// Waits on the weather row; the rows read after it are looked up without waiting.
		waitFor(() -> Jobs.row(lv, "阴 24°C") >= 0);
		ListItemData name = (ListItemData) lv.getItemAtPosition(Jobs.row(lv, "西湖"));
		assertEquals("断桥残雪", name.getSubTitle());
		// The view and comment counts shown are the ones the server reports for the camera.
		assertEquals("观看(1), 评论(0)", name.getStatus());
		ListItemData weather = (ListItemData) lv.getItemAtPosition(Jobs.row(lv, "阴 24°C"));
		assertEquals("东北风2级, 湿度65%", weather.getSubTitle());
		assertEquals(R.drawable.weather_clouds, weather.getIcon());
		assertEquals("西湖区北山街", ((ListItemData) lv.getItemAtPosition(Jobs.row(lv, "位置信息"))).getSubTitle());
		assertEquals("西湖", a.getTitle());
		// A new RoboMenu is filled through onCreateOptionsMenu so that item visibility can be
		// inspected. For a public camera, the settings item is hidden.
		RoboMenu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		assertFalse(menu.findItem(R.id.action_settings).isVisible());
		Jobs.tap(lv, "电话");
		Intent dial = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:0571-87654321", dial.getDataString());
		Jobs.tap(lv, "网页");
		// A tap on the web page row opens a screen that receives the address as the "url" extra.
		assertEquals("http://hz.example/", shadowOf(a).getNextStartedActivity().getStringExtra("url"));
	}

	@Test
	public void followAndUnfollow() throws Exception {
		CameraEntity camera = publicCamera("VSTC200004DDDDD");
		JSONObject me = Jobs.user(true);
		PlayActivity a = play(camera);
		ListView lv = list(a);
		// Waits until the public info has loaded, because the follow button acts on that info.
		waitFor(() -> a.getCameraPublicInfo() != null);
		// menuRow binds a new view on each call, so the title read next reflects the state after
		// the click.
		menuRow(lv).findViewById(R.id.buttonWrapper1).performClick();
		assertEquals("已关注", ((TextView) menuRow(lv).findViewById(R.id.textTitle1)).getText().toString());
		// The server-side favorites are updated asynchronously, so the count is polled.
		waitFor(() -> favorites(me) == 1);
		menuRow(lv).findViewById(R.id.buttonWrapper1).performClick();
		assertEquals("关注", ((TextView) menuRow(lv).findViewById(R.id.textTitle1)).getText().toString());
		waitFor(() -> favorites(me) == 0);
	}

	static int favorites(JSONObject user) {
		try {
			// Counts the entries in the user's favorites list as the server returns it.
			return Jobs.api(user, "p/list_favorites").getJSONArray("data").length();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void commentsLikeReplyPost() throws Exception {
		CameraEntity camera = publicCamera("VSTC200005EEEEE");
		// Another user's comment, posted before this test's user logs in.
		Jobs.api(Jobs.user(false), "t/add", "uid", camera.uid, "content", "风景真好");
		Jobs.user(true);
		PlayActivity a = play(camera);
		ListView lv = list(a);
		View row = row(lv, "风景真好");
		TextView like = row.findViewById(R.id.textLike);
		// Two taps leave the count at 1, both on screen and on the server, so a second tap does
		// not add a second like.
		like.performClick();
		like.performClick();
		assertEquals("1", like.getText().toString());
		waitFor(() -> comments(camera.uid).optJSONObject(0).optInt("likes") == 1);
		// Opens the reply fragment on top; the first type call below sends an empty reply.
		row.findViewById(R.id.textReply).performClick();
		// The empty send must add nothing, because the server ends with exactly two top comments.
		type(top(a), "");
		type(top(a), "谢谢分享");
		// The comment_hint row opens a new top-level comment.
		Jobs.tap(lv, R.string.comment_hint);
		type(top(a), "第一次来");
		// The new comment is listed right away, before the server has stored it.
		assertTrue(Jobs.row(lv, "第一次来") >= 0);
		waitFor(() -> comments(camera.uid).length() == 2);
		JSONArray list = comments(camera.uid);
		// The newest comment comes first; the reply sits under the earlier comment's "comments"
		// array, not at the top level.
		assertEquals("第一次来", list.getJSONObject(0).getString("content"));
		assertEquals("谢谢分享", list.getJSONObject(1).getJSONArray("comments").getJSONObject(0).getString("content"));
	}

	@Test
	public void snapshotSavedAndPostedAsPicture() throws Exception {
		CameraEntity camera = publicCamera("VSTC200006FFFFF");
		Jobs.user(true);
		PlayActivity a = play(camera);
		live(a);
		shadowOf(a).clickMenuItem(R.id.action_snapshot);
		// The snapshot opens a list laid over the screen. Saving from it writes an image whose
		// name starts with the camera's uid and an underscore.
		Jobs.tap(Jobs.list(top(a)), R.string.action_save_to_album);
		assertTrue(album("Images")[0].startsWith("VSTC200006FFFFF_"));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("已保存到:"));
		shadowOf(a).clickMenuItem(R.id.action_snapshot);
		Jobs.tap(Jobs.list(top(a)), R.string.action_share_with_friends);
		// The started intent wraps the ACTION_SEND intent in EXTRA_INTENT, so the real send is
		// read from inside it.
		Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		Uri picture = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// The shared file must decode as a bitmap, not just exist.
		assertNotNull(BitmapFactory.decodeFile(picture.getPath()));
		shadowOf(a).clickMenuItem(R.id.action_snapshot);
		// The third snapshot goes to the post fragment, and typing text posts the picture as a
		// comment.
		type(top(a), "现场截图");
		waitFor(() -> comments(camera.uid).length() == 1);
		JSONObject posted = comments(camera.uid).getJSONObject(0);
		assertEquals("现场截图", posted.getString("content"));
		// A picture post carries mimetype 1; the clip in recordedClipPostedAsVideo carries 2.
		assertEquals(1, posted.getInt("mimetype"));
		row(list(a), "现场截图");
	}

	@Test
	public void pictureRefusedIsNotReportedSent() throws Exception {
		CameraEntity camera = publicCamera("VSTC200013MMMMM");
		// a guest: the server asks to log in first
		PlayActivity a = play(camera);
		live(a);
		shadowOf(a).clickMenuItem(R.id.action_snapshot);
		type(top(a), "现场截图");
		waitFor(() -> "请先登录".equals(ShadowToast.getTextOfLatestToast()));
		// the list is reloaded without the local copy
		waitFor(() -> Jobs.row(list(a), "现场截图") < 0);
	}

	@Test
	public void recordedClipPostedAsVideo() throws Exception {
		CameraEntity camera = publicCamera("VSTC200007GGGGG");
		Jobs.user(true);
		PlayActivity a = play(camera);
		live(a);
		// Recording starts from the menu; the title then counts the seconds.
		shadowOf(a).clickMenuItem(R.id.action_record);
		TextView title = video(a).getView().findViewById(R.id.textTitle);
		// the screen counts the clip's seconds; the recorder closes it after about 8
		waitFor(() -> title.getText().toString().startsWith("正在录像("));
		// Strips every non-digit to read the count, so "正在录像(5)" gives 5. The wait needs at least
		// 4 recorded seconds.
		waitFor(() -> Integer.parseInt(title.getText().toString().replaceAll("\\D", "")) >= 4);
		// The share fragment appears only after the recorder has closed the clip.
		waitFor(() -> top(a) instanceof PlayShareFragment);
		assertTrue(album("Videos")[0].endsWith(".mp4"));
		type(top(a), "录一段");
		waitFor(() -> comments(camera.uid).length() == 1);
		JSONObject posted = comments(camera.uid).getJSONObject(0);
		assertEquals(2, posted.getInt("mimetype"));
		assertTrue(posted.getString("url").endsWith(".mp4"));
	}

	@Test
	public void shareLinkRefusedWithoutWechat() throws Exception {
		PlayActivity a = play(publicCamera("VSTC200008HHHHH"));
		waitFor(() -> a.getCameraPublicInfo() != null);
		shadowOf(a).clickMenuItem(R.id.action_share);
		Jobs.sheet(a, "微信好友");
		assertEquals("分享到微信失败", ShadowToast.getTextOfLatestToast());
	}

	/** A comment with the camera's picture (and a clip when video is given), posted as the app posts them. */
	void postMedia(String uid, String text, ByteBuffer video) {
		// Decodes the camera's snapshot bytes into the picture to post. snapshot() is called
		// twice, once for the data and once for its length.
		Bitmap picture = BitmapFactory.decodeByteArray(mCameras.getCamera(uid).snapshot(), 0, mCameras.getCamera(uid).snapshot().length);
		// A one-element array lets the callback lambda set the flag, since a local boolean would
		// have to be effectively final.
		boolean[] done = { false };
		CommentManager comments = CommentManager.shareInstance(mApp);
		if (video == null) {
			comments.asyncAddPic(uid, text, picture, (id, code, result) -> done[0] = true);
		} else {
			comments.asyncAddVideo(uid, text, picture, video, (id, code, result) -> done[0] = true);
		}
		// Waits only for the callback to arrive; the result code is not checked.
		waitFor(() -> done[0]);
	}

	@Test
	public void commentPictureFullScreenSaved() throws Exception {
		CameraEntity camera = publicCamera("VSTC200009IIIII");
		Jobs.user(true);
		postMedia(camera.uid, "看这里", null);
		PlayActivity a = play(camera);
		row(list(a), "看这里").findViewById(R.id.imageArrow).performClick();
		PlayGalleryFragment gallery = top(a);
		ImageView image = gallery.getView().findViewById(R.id.scaleView);
		waitFor(() -> {
			Drawable d = image.getDrawable();
			// the posted 640x360 picture, not the placeholder
			return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() * 9 == ((BitmapDrawable) d).getBitmap().getHeight() * 16;
		});
		gallery.getView().findViewById(R.id.moreImageView).performClick();
		Jobs.sheet(a, "保存到相册");
		assertTrue(album("Images")[0].endsWith(".jpg"));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("已保存到:"));
	}

	/** Opens the player and makes its window's surface appear. */
	static PlayVideoActivity player(Intent intent) {
		PlayVideoActivity v = Jobs.open(PlayVideoActivity.class, intent);
		SurfaceView surface = v.findViewById(R.id.surfaceView);
		// Robolectric's SurfaceView never creates its surface, so each registered callback is told
		// by hand that the surface is created.
		for (SurfaceHolder.Callback c : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
			c.surfaceCreated(surface.getHolder());
		}
		// Lets the work that surfaceCreated posted run before the player is inspected.
		Jobs.idle();
		return v;
	}

	@Test
	public void videoCommentPlaysOrSaysItCannot() throws Exception {
		CameraEntity camera = publicCamera("VSTC200010JJJJJ");
		Jobs.user(true);
		// the player under Robolectric does not read the clip's bytes
		postMedia(camera.uid, "视频", ByteBuffer.wrap(new byte[1024]));
		PlayActivity a = play(camera);
		row(list(a), "视频").findViewById(R.id.imageArrow).performClick();
		Intent intent = Jobs.started(a, PlayVideoActivity.class);
		String url = intent.getStringExtra("url");
		assertEquals(comments(camera.uid).getJSONObject(0).getString("url"), url);
		// Registered before the player opens, so the create listener captures the MediaPlayer that
		// the app builds.
		ShadowMediaPlayer[] player = clip(url, 0);
		PlayVideoActivity v = player(intent);
		assertEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());
		assertEquals(View.GONE, v.findViewById(R.id.progressBar).getVisibility());

		// a clip that the server doesn't have: the framework never prepares it and reports an error
		intent.putExtra("url", url + ".missing");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url + ".missing"), new ShadowMediaPlayer.MediaInfo(0, -1));
		// Opening a second player fires the create listener again, so from here player[0] is that
		// second player's shadow.
		player(intent);
		// The error is raised by hand, because a clip that is never prepared reports no error by
		// itself.
		player[0].invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		Jobs.idle();
		assertEquals("播放视频发生错误...", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void videoTimerWaitsForSurfaceAndPreparationAndSparesAPause() throws Exception {
		// The address is never fetched; Robolectric serves the media info registered for it in
		// clip().
		String url = "http://127.0.0.1/clip.mp4";
		Intent intent = new Intent(mApp, PlayVideoActivity.class).putExtra(PlayVideoActivity.URL, url);
		// the framework takes 1.5 s to prepare the clip
		ShadowMediaPlayer[] player = clip(url, 1500);
		// the one-second timer ticks before the window's surface is there
		PlayVideoActivity v = Jobs.open(PlayVideoActivity.class, intent);
		// Real time, so the activity's one-second timer ticks once before the surface exists.
		Thread.sleep(1100);
		Jobs.idle();
		// and while the clip is still preparing
		SurfaceView surface = v.findViewById(R.id.surfaceView);
		shadowOf(surface).getFakeSurfaceHolder().getCallbacks().forEach(c -> c.surfaceCreated(surface.getHolder()));
		// SystemClock.sleep advances Robolectric's clock by 1000 ms of the 1500 ms preparation,
		// and the 1100 ms of real time lets the timer tick while the clip is still preparing.
		SystemClock.sleep(1000);
		Thread.sleep(1100);
		Jobs.idle();
		// The remaining 500 ms on Robolectric's clock (1000 + 500 = 1500) completes preparation,
		// after which the player must be STARTED.
		SystemClock.sleep(500);
		Jobs.idle();
		assertEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());
		// a pause longer than the ten seconds a stall may last
		v.onMediaPause();
		// 11 s of real time is longer than the 10 s stall limit, yet the player must stay PAUSED
		// rather than be treated as stalled.
		Thread.sleep(11000);
		Jobs.idle();
		assertEquals(ShadowMediaPlayer.State.PAUSED, player[0].getState());
	}

	/**
	 * The media framework's part: the clip at the url lasts 8 s, is 320x240 and takes prepareMs to
	 * prepare. The player's shadow lands in the array once the app creates it.
	 */
	private static ShadowMediaPlayer[] clip(String url, int prepareMs) {
		// The MediaInfo values are the clip's 8000 ms duration and its preparation delay in
		// milliseconds.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(8000, prepareMs));
		// A one-element holder that the listener fills once the app creates its player.
		ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
		// The create listener is static in ShadowMediaPlayer, so each call to clip() replaces the
		// previous one; the last call decides which array gets filled.
		ShadowMediaPlayer.setCreateListener((p, shadow) -> {
			// The size fields are set by reflection, so the app reads a 320x240 video.
			ReflectionHelpers.setField(shadow, "videoWidth", 320);
			ReflectionHelpers.setField(shadow, "videoHeight", 240);
			player[0] = shadow;
		});
		return player;
	}
}
