package object.chinav.client;

import static object.chinav.client.Jobs.*;
import static object.chinav.client.TestCameras.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.ListView;

import java.time.Duration;

import object.chinav.client.common.UserManager;
import object.chinav.client.common.VersionManager;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainJobsTest {

	@BeforeClass
	public static void startServer() throws Exception {
		TestServer.start();
	}

	@Before
	public void setUp() {
		UserManager.shareInstance(RuntimeEnvironment.getApplication()).clear();
		TestCameras.install();
	}

	@Test
	public void versionCheck() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		org.robolectric.util.ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		VersionManager.shareInstance(app).putCacheValue("last_upgrade_time", null);
		MainActivity main = open(MainActivity.class, new Intent(app, MainActivity.class));
		waitFor(() -> VersionManager.shareInstance(app).getVersionCheckState() != 0);
		System.out.println("STATE " + VersionManager.shareInstance(app).getVersionCheckState() + " new=" + R.string.version_has_new + " wifi=" + object.chinav.client.utils.AndroidUtils.isWifiActive(app) + " code=" + object.chinav.client.utils.AndroidUtils.getAppVersionCode(app) + " newtime=" + VersionManager.shareInstance(app).isNewUpgradeTime());
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("DIALOG " + shadowOf(d).getMessage() + " / " + shadowOf(d).getTitle());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		System.out.println("TOAST " + ShadowToast.getTextOfLatestToast());
		Intent svc = shadowOf(main).getNextStartedService();
		while (!svc.getComponent().getClassName().endsWith("UpgradeService")) svc = shadowOf(main).getNextStartedService();
		System.out.println("SERVICE " + svc + " " + svc.getExtras());
		android.content.pm.PackageInfo inst = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		inst.signatures = new android.content.pm.Signature[] { new android.content.pm.Signature(object.chinav.stubs.backend.ApkSigner.certificate()) };
		ServiceController<UpgradeService> c = Robolectric.buildService(UpgradeService.class, svc).create().startCommand(0, 1);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
		}
		System.out.println("NOTIF " + shadowOf(nm).getAllNotifications().size());
		for (android.app.Notification n : shadowOf(nm).getAllNotifications()) System.out.println("  " + shadowOf(n).getContentText() + " " + shadowOf(n).getContentTitle());
		java.io.File f = new java.io.File(app.getExternalCacheDir(), "download/object.chinav.client.apk");
		System.out.println("FILE " + f + " " + f.length());
		android.content.pm.PackageInfo pi = app.getPackageManager().getPackageArchiveInfo(f.getPath(), 64);
		System.out.println("ARCHIVE " + pi + " " + (pi == null ? "" : pi.packageName + " " + java.util.Arrays.toString(pi.signatures)));
		pi = app.getPackageManager().getPackageArchiveInfo(f.getPath(), 0);
		System.out.println("ARCHIVE0 " + pi + " " + (pi == null ? "" : pi.packageName + " " + java.util.Arrays.toString(pi.signatures)));
		try { System.out.println("V2 " + android.util.apk.ApkSignatureSchemeV2Verifier.verify(f.getPath()).length); } catch (Throwable t) { t.printStackTrace(System.out); }
		org.robolectric.shadows.ShadowLog.stream = System.out;
		pi = app.getPackageManager().getPackageArchiveInfo(f.getPath(), 64);
		org.robolectric.shadows.ShadowLog.stream = null;
		System.out.println("SIGNED " + pi + " " + (pi == null ? "" : pi.packageName + " " + java.util.Arrays.toString(pi.signatures)));
		System.out.println("INSTALLED " + java.util.Arrays.toString(app.getPackageManager().getPackageInfo(app.getPackageName(), 64).signatures));
		System.out.println("NEXT " + shadowOf(c.get()).getNextStartedActivity());
		System.out.println("STOPPED " + shadowOf(c.get()).isStoppedBySelf());
	}
}
