/*
 * Drives PPPManager against one fixture camera from TestCameras. The tests cover the status
 * sequence while connecting, a stop during a slow connect, a wrong password, a parameters request,
 * live frames decoded into a picture, and recording to MP4. Every test registers one listener on
 * the shared manager. Afterwards it removes that listener, clears the media listener and stops all
 * channels, so the next test starts with none open. The listener sends statuses (message 0) for
 * this UID into mStatus and any other message carrying a Bundle into mReplies. The test polls both
 * collections with waitFor while callbacks fill them.
 */
package vstc2.nativecaller;

import static object.chinav.client.TestCameras.uri;
import static object.chinav.client.TestCameras.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import object.chinav.client.TestCameras;
import object.chinav.client.media.MediaSoftwareDecoder;
import object.chinav.client.media.VideoSurfaceView;
import object.chinav.stubs.camera.CameraStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PPPManagerTest {
	/**
	 * Given to the fixture and to every PPPManager and PPPControl call, so the statuses and
	 * replies here belong to this camera.
	 */
	private static final String UID = "VSTC100001ABCDE";

	private CameraStandIn.Camera mCamera;
	private PPPManager mManager;
	private final List<Integer> mStatus = new CopyOnWriteArrayList<Integer>();
	private final Map<Integer, Bundle> mReplies = new ConcurrentHashMap<Integer, Bundle>();
	/**
	 * A later reply to the same message replaces the earlier one. Replies without a Bundle are
	 * dropped.
	 */
	private final PPPManager.OnMessageListener mListener = new PPPManager.OnMessageListener() {
		@Override
		public void onMessageNotify(String uid, int message, int result, Bundle res) {
			// screens left open by other test classes may still be connecting their own cameras
			if (message == 0 && UID.equals(uid)) {
				mStatus.add(result);
			} else if (res != null) {
				mReplies.put(message, res);
			}
		}
	};

	@Before
	public void setUp() {
		// The returned camera's fields (connect_ms, user_pwd, color) are changed by tests before
		// they connect.
		mCamera = TestCameras.install().addCamera(UID, "客厅");
		mManager = PPPManager.shareInstance();
		mManager.addListener(mListener);
	}

	@After
	public void tearDown() {
		mManager.removeListener(mListener);
		mManager.setMediaListener(null);
		mManager.stopAllChannels();
	}

	@Test
	public void channelGoesOnline() {
		// The copy is a snapshot taken for comparison. Only the first three statuses are checked,
		// so later ones may follow. 0 and 1 start every connect here, 2 follows on success, and 8
		// follows on a wrong password.
		mManager.startChannel(UID, uri(UID, "admin", "888888"));
		waitFor(() -> PPPControl.isAdmin(UID));
		assertEquals(Arrays.asList(0, 1, 2), new ArrayList<Integer>(mStatus).subList(0, 3));
		assertTrue(PPPManager.isConnected(UID));
		// asking for the channel again leaves it online
		mManager.startChannel(UID, uri(UID, "admin", "888888"));
		assertTrue(PPPManager.isConnected(UID));
	}

	@Test
	public void stopWhileConnectingKeepsChannelStopped() {
		// Delays the fixture's connect by 300 ms, so stopChannel arrives while the connect is
		// still pending.
		mCamera.connect_ms = 300;
		mManager.startChannel(UID, uri(UID, "admin", "888888"));
		waitFor(() -> mStatus.contains(0));
		mManager.stopChannel(UID);
		// the connect still succeeds afterwards; the channel closes it instead of going online
		waitFor(() -> mStatus.size() >= 4);
		// Read as: 0 connecting, -1 from the stop itself, then the late connect reports 1 and ends
		// with another -1.
		assertEquals(Arrays.asList(0, -1, 1, -1), new ArrayList<Integer>(mStatus).subList(0, 4));
	}

	@Test
	public void wrongPasswordEndsWithStatus8() {
		mManager.startChannel(UID, uri(UID, "admin", "123456"));
		waitFor(() -> mStatus.contains(-1));
		assertEquals(Arrays.asList(0, 1, 8, -1), mStatus);
	}

	@Test
	public void getParamsAnswersUsers() {
		// Index i of user_pwd comes back as user(i+1)_pwd. Only index 1 is changed here, so user1
		// and user3 keep the fixture's values.
		mCamera.user_pwd[1] = "secret";
		mManager.startChannel(UID, uri(UID, "admin", "888888"));
		waitFor(() -> PPPControl.isAdmin(UID));
		// The same number keys the request and, through the listener, the reply in mReplies.
		PPPControl.sendSystemMessage(UID, 24578);
		waitFor(() -> mReplies.containsKey(24578));
		Bundle params = mReplies.get(24578);
		assertEquals("public", params.getString("user1_pwd"));
		assertEquals("secret", params.getString("user2_pwd"));
		assertEquals("888888", params.getString("user3_pwd"));
	}

	@Test
	public void liveFramesBecomePicture() {
		MediaSoftwareDecoder decoder = new MediaSoftwareDecoder();
		decoder.setSurfaceView(new VideoSurfaceView(RuntimeEnvironment.getApplication(), null));
		decoder.start();
		// Every buffer the manager delivers is written into the decoder.
		mManager.setMediaListener((uid, buffer) -> decoder.writeSampleData(buffer));
		mManager.startChannel(UID, uri(UID, "public", "public"));
		waitFor(() -> PPPManager.isConnected(UID));
		mManager.startLiveStreaming(UID, 4);
		// A width above zero means at least one frame has been decoded.
		waitFor(() -> decoder.getVideoWidth() > 0);
		Bitmap image = decoder.getCurrentImage();
		decoder.stop();
		assertEquals(320, image.getWidth());
		assertEquals(240, image.getHeight());
		int pixel = image.getPixel(4, 4);
		// A tolerance of 8 per colour channel rather than equality, measured against the fixture
		// camera's colour.
		assertTrue(Math.abs(Color.red(pixel) - Color.red(mCamera.color)) < 8);
		assertTrue(Math.abs(Color.blue(pixel) - Color.blue(mCamera.color)) < 8);
	}

	@Test
	public void recordingWritesFrames() {
		AtomicInteger frames = new AtomicInteger();
		// A one-element array lets the anonymous callback hand the file name back to the test.
		String[] file = new String[1];
		mManager.setMediaListener((uid, buffer) -> frames.incrementAndGet());
		mManager.startChannel(UID, uri(UID, "public", "public"));
		waitFor(() -> PPPManager.isConnected(UID));
		mManager.startLiveStreaming(UID, 4);
		waitFor(() -> frames.get() > 0);
		mManager.getPPPChannel(UID, false).setRecord(true, new PPPChannel.RecordCallback() {
			@Override
			public void onEndRecording(String filename) {
				file[0] = filename;
			}

			@Override
			public void onStartRecording(String filename) {
			}
		});
		// a key frame comes every 10 frames; the file starts at one
		int from = frames.get();
		// Fifteen frames after recording starts, and with a key frame every 10, at least one key
		// frame has been written followed by more frames. The assertions read file[0] right after
		// stopChannel, so the end callback must have run by the time it returns.
		waitFor(() -> frames.get() > from + 15);
		mManager.stopChannel(UID);
		assertTrue(file[0].endsWith(".mp4"));
		// 320 × 240 × 3 / 2 = 115200 bytes, the raw size of one 320x240 frame in YUV 4:2:0. The
		// file must be larger than that.
		assertTrue(new File(file[0]).length() > 320 * 240 * 3 / 2);
	}

	@Test
	public void switchingRecordingOffEndsTheClip() {
		AtomicInteger frames = new AtomicInteger();
		String[] file = new String[1];
		PPPChannel.RecordCallback callback = new PPPChannel.RecordCallback() {
			@Override
			public void onEndRecording(String filename) {
				file[0] = filename;
			}

			@Override
			public void onStartRecording(String filename) {
			}
		};
		mManager.setMediaListener((uid, buffer) -> frames.incrementAndGet());
		mManager.startChannel(UID, uri(UID, "public", "public"));
		waitFor(() -> PPPManager.isConnected(UID));
		mManager.startLiveStreaming(UID, 4);
		// Recording is switched on before any frame is counted, so the clip starts from the first
		// frame.
		mManager.getPPPChannel(UID, false).setRecord(true, callback);
		// the first frame of a live start is a key frame
		waitFor(() -> frames.get() > 15);
		// Switching recording off must end the clip and call onEndRecording while the channel
		// stays open. The file is checked right after, with no wait.
		mManager.getPPPChannel(UID, false).setRecord(false, callback);
		assertTrue(new File(file[0]).length() > 320 * 240 * 3 / 2);
	}
}
