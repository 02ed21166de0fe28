/*
 * Converts between dp and pixels using the display density from the context's resources, and reads
 * the screen size, orientation and size class from the current metrics and configuration. Every
 * method reads its values fresh on each call, so it follows rotation and configuration changes.
 */
package object.chinav.client.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

/**
 * 屏幕尺寸与密度换算
 */
public class DensityUtils {

	/**
	 * dp to pixels, rounded.
	 */
	public static int dip2px(Context context, float dp) {
		float density = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds positive results to the nearest pixel. For
		// example, 3 dp at density 1.5 gives 4.5 + 0.5 = 5.0, which becomes 5. Negative inputs
		// truncate toward zero instead.
		return (int) (dp * density + 0.5f);
	}

	/**
	 * Pixels to dp, rounded.
	 */
	public static int px2dip(Context context, float px) {
		float density = context.getResources().getDisplayMetrics().density;
		return (int) (px / density + 0.5f);
	}

	public static int getScreenWidthPixels(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeightPixels(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	/**
	 * The screen width in dp.
	 */
	public static float getScreenWidth(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Not rounded. For example, 1080 px at density 3.0 gives 360.0 dp.
		return metrics.widthPixels / metrics.density;
	}

	public static boolean isLandscape(Context context) {
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	/**
	 * A large or extra-large screen counts as a tablet.
	 */
	public static boolean isPad(Context context) {
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		// The mask keeps only the size bits, so any size constant at or above large counts as a
		// tablet.
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * Sets the margins, given in dp, of a view whose layout params carry margins.
	 */
	public static void setLayoutMargin(View view, int left, int top, int right, int bottom) {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		// Views whose params carry no margins are left unchanged, without any error.
		if (params instanceof ViewGroup.MarginLayoutParams) {
			Context context = view.getContext();
			((ViewGroup.MarginLayoutParams) params).setMargins(dip2px(context, left), dip2px(context, top),
					dip2px(context, right), dip2px(context, bottom));
			// Setting the params back makes the view lay out again with the new margins.
			view.setLayoutParams(params);
		}
	}
}
