/*
 * Gives each test an empty CameraStandIn as the native handler and a newly created BridgeService
 * whose binder answers every bind. It also reports the app's process as foreground. waitFor drives
 * the main looper until a condition holds, which is how tests see results posted by background
 * threads.
 */
package object.chinav.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import object.chinav.stubs.camera.CameraStandIn;
import vstc2.nativecaller.PPPInterface;
import vstc2.nativecaller.PPPManager;

/**
 * Installs the camera stand-in the way the host does: PPPManager.shareInstance() first, then
 * PPPInterface.sPPPHandler.
 */
public class TestCameras {

	/**
	 * The handler from the last install(); its discovery is stopped before it is replaced.
	 */
	private static CameraStandIn sCameras;
	/**
	 * Controller of the current BridgeService; kept so the next install can destroy it.
	 */
	private static ServiceController<BridgeService> sBridge;

	/** A fresh stand-in without cameras; channels and discovery of an earlier one are stopped. */
	public static CameraStandIn install() {
		PPPManager manager = PPPManager.shareInstance();
		// cached channels keep the handler they were made with
		manager.stopAllChannels();
		// Null on the first install in a sandbox.
		if (sCameras != null) {
			sCameras.stopDiscovery();
		}
		sCameras = new CameraStandIn();
		PPPInterface.sPPPHandler = sCameras;
		// as Android would, binding BridgeService hands its binder to the activities
		Application app = RuntimeEnvironment.getApplication();
		// Lists the app's process, with pid 1, as foreground, so code that checks the running
		// processes finds the app in front.
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(java.util.Collections.singletonList(process));
		if (sBridge != null) {
			// the service of an earlier test stops its timer
			sBridge.destroy();
		}
		// A new service each time, so no timer or state carries over from the previous one.
		sBridge = Robolectric.buildService(BridgeService.class).create();
		// Any bindService call for this component gets this binder, whatever the intent's extras.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BridgeService.class), sBridge.get().onBind(null));
		return sCameras;
	}

	/** "pppp://" URI of a camera with the given user. */
	public static String uri(String uid, String user, String password) {
		// Values are concatenated without URL encoding; for example uid X, user admin, password
		// 888888 give the query uid=X&u=admin&p=888888.
		return "pppp://camera-vendor.example/?uid=" + uid + "&u=" + user + "&p=" + password;
	}

	/**
	 * Idles the main looper until the condition holds; fails after 10 s. Work of other threads
	 * (channels, BaseAsyncTask) posts its results there.
	 */
	public static void waitFor(BooleanSupplier condition) {
		// The deadline is wall-clock time, so it is not affected by how far the looper's virtual
		// clock moves.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// idle() runs only tasks already due and does not advance the clock, so delayed posts
			// wait.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			try {
				// A short real pause gives the other threads time to post their results.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
