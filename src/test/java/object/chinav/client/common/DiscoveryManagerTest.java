package object.chinav.client.common;

import static org.junit.Assert.assertEquals;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import object.chinav.client.TestCameras;
import object.chinav.client.common.model.CameraEntity;
import object.chinav.stubs.camera.CameraStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class DiscoveryManagerTest {

	@Test
	public void findsCameraOnLan() throws Exception {
		System.setProperty("chinav.discovery.host", "127.0.0.1");
		CameraStandIn cameras = TestCameras.install();
		cameras.addCamera("VSTC200002FGHIJ", "门口");
		cameras.startDiscovery();
		// A CopyOnWriteArrayList is used because the listener may add from another thread while
		// the test thread polls isEmpty and reads element 0.
		List<CameraEntity> found = new CopyOnWriteArrayList<CameraEntity>();
		DiscoveryManager discovery = search(found, new boolean[1]);
		discovery.start();
		try {
			TestCameras.waitFor(() -> !found.isEmpty());
			assertEquals("VSTC200002FGHIJ", found.get(0).uid);
			assertEquals("门口", found.get(0).name);
			// the thumbnail address that the search screen loads
			HttpURLConnection http = (HttpURLConnection) new URL(found.get(0).getSnapshotURL()).openConnection();
			assertEquals("image/jpeg", http.getContentType());
		} finally {
			// Stopping in finally keeps a failed assertion from leaving a search thread running,
			// which the loops count in the other test would then see.
			discovery.stop();
			cameras.stopDiscovery();
		}
	}

	/** Threads running a search loop. */
	static long loops() {
		// Matches any stack frame named onDiscover, whatever its class, so a thread counts once
		// however deep in its stack that frame sits.
		return Thread.getAllStackTraces().values().stream()
				.filter(s -> Arrays.stream(s).anyMatch(f -> f.getMethodName().equals("onDiscover"))).count();
	}

	@Test
	public void restartLeavesOneLoopAndStopIsReported() throws Exception {
		System.setProperty("chinav.discovery.host", "127.0.0.1");
		CameraStandIn cameras = TestCameras.install();
		cameras.addCamera("VSTC200003KLMNO", "车库");
		cameras.startDiscovery();
		List<CameraEntity> found = new CopyOnWriteArrayList<CameraEntity>();
		boolean[] stopped = { false };
		DiscoveryManager discovery = search(found, stopped);
		try {
			// loops of earlier searches end within their round
			TestCameras.waitFor(() -> loops() == 0);
			discovery.start();
			TestCameras.waitFor(() -> !found.isEmpty());
			// pull to refresh while the search runs
			discovery.start();
			TestCameras.waitFor(() -> loops() == 1);
			discovery.stop();
			TestCameras.waitFor(() -> stopped[0]);
		} finally {
			discovery.stop();
			cameras.stopDiscovery();
		}
	}

	/** A search as the search screen runs it: found cameras land in the list, its stop in stopped[0]. */
	private static DiscoveryManager search(List<CameraEntity> found, boolean[] stopped) {
		DiscoveryManager discovery = new DiscoveryManager();
		discovery.setTimeout(1000);
		discovery.setListener(new DiscoveryManager.Listener() {
			public void onDiscoveryStart() {
			}

			public void onDiscoveryFound(CameraEntity device) {
				found.add(device);
			}

			public void onDiscoveryStop() {
				stopped[0] = true;
			}
		});
		return discovery;
	}
}
