/*
 * Starts the backend first and installs the camera handler before the launcher activity, so app
 * code reads the test URLs and finds one camera. It then follows the chain of activities the app
 * starts and gives background threads time to post their results. Only then does it dump and
 * render the last activity. printTexts walks that activity's view tree.
 */
package object.chinav.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): launches the manifest's launcher activity under Robolectric as Android
 * would, follows the app to the screen that it opens, prints that screen's title and visible texts and
 * writes target/start.png. Not a test: it runs only when named, with mvn test -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "zh-rCN-w360dp-h640dp-xhdpi")
public class Start {

	@Test
	public void start() throws Exception {
		// Sets chinav.api.url and chinav.service.url before any app class can read them.
		TestServer.start();
		// The app therefore sees exactly one camera, with id VSTC000001ABCDE and name 客厅.
		TestCameras.install().addCamera("VSTC000001ABCDE", "客厅");
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// get(0) throws IndexOutOfBoundsException when the manifest declares no launcher activity
		// for this package.
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(launcher, 0).get(0);
		// Gives the intent an explicit component, as Android's launcher would, so getIntent() in
		// the activity matches a real launch.
		launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		Activity activity = Robolectric.buildActivity(
				Class.forName(info.activityInfo.name).asSubclass(Activity.class), launcher).setup().get();
		// At most ten hops. Each one advances the main looper's clock by 1.5 s so delayed posts
		// run, then builds whatever the current activity started. The loop stops at the first
		// activity that starts nothing.
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next == null) {
				break;
			}
			activity = Robolectric.buildActivity(
					Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		}
		// About 3 s in total: virtual time moves for posted work while the real sleep lets other
		// threads finish and post to the main looper.
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
		}

		System.out.println("Screen: " + activity.getClass().getName());
		System.out.println("Title: " + activity.getTitle());
		View root = activity.getWindow().getDecorView();
		printTexts(root);
		// An unlaid decor view has size 0, so 720x1280 is used, which is 360x640 dp at xhdpi's
		// factor of 2 from @Config.
		int width = root.getWidth() > 0 ? root.getWidth() : 720;
		int height = root.getHeight() > 0 ? root.getHeight() : 1280;
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// Under GraphicsMode NATIVE, draw renders real pixels into the bitmap.
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and FileOutputStream throws if target
		// does not exist.
		File png = new File("target/start.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture: " + png.getAbsolutePath());
	}

	/**
	 * Depth-first in child order, so texts print top-down. A subtree is skipped when the view is
	 * not shown or has no on-screen part, which also drops its children.
	 */
	private static void printTexts(View view) {
		if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
