/*
 * Provides helpers that look up views by id in an Activity or a parent View and set their text,
 * click listeners and visibility, plus toast display. Most setters skip a missing view or null
 * argument instead of throwing. The find methods cast directly, so a view of another type throws
 * ClassCastException.
 */
package object.chinav.client.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * UI工具
 */
public class UIUtils {

	public static EditText findEditText(View parent, int id) {
		// A missing id returns null, since a null value passes the cast.
		return (EditText) parent.findViewById(id);
	}

	public static ImageView findImageView(View parent, int id) {
		return (ImageView) parent.findViewById(id);
	}

	public static TextView findTextView(View parent, int id) {
		return (TextView) parent.findViewById(id);
	}

	/**
	 * 按照组件标识，获取组件内的文本
	 * 
	 * @param parent
	 * @param id
	 * @pre 组件标识有效，组件继承于TextView
	 */
	public static String getText(View parent, int id) {
		// Returns null when the id is missing or the view is not a TextView, because instanceof is
		// false for null.
		String text = null;
		View view = parent.findViewById(id);
		if (view instanceof TextView) {
			TextView textView = (TextView) view;
			text = textView.getText().toString();
		}
		return text;
	}

	/**
	 * 设置点击监听器
	 */
	public static void setClickListener(Activity activity, int id,
			View.OnClickListener listener) {
		View target = activity.findViewById(id);
		if (target != null) {
			target.setOnClickListener(listener);
		}
	}

	public static void setClickListener(View parent, int id,
			View.OnClickListener listener) {
		View target = parent.findViewById(id);
		if (target != null) {
			target.setOnClickListener(listener);
		}
	}

	/**
	 * 设置组件中的文本内容
	 * 
	 * @pre 组件标识有效，组件继承于TextView
	 */
	public static void setText(Activity activity, int id, String text) {
		// Unlike the View overload, activity must be non-null here.
		View view = activity.findViewById(id);
		setText(view, text);
	}

	public static void setText(View parent, int id, String text) {
		// Null text is skipped entirely, so this overload cannot clear a field.
		if (parent != null && text != null) {
			View view = parent.findViewById(id);
			setText(view, text);
		}
	}

	public static void setText(View view, String text) {
		if (view != null && view instanceof TextView) {
			TextView textView = (TextView) view;
			textView.setText(text);
		}
	}

	/**
	 * 设置组件中的可视状态
	 */
	public static void setVisibility(Activity activity, int id, boolean show) {
		if (activity != null) {
			View view = activity.findViewById(id);
			if (view != null) {
				// Hiding uses GONE, which also removes the view's space from layout, not
				// INVISIBLE.
				int visibility = show ? View.VISIBLE : View.GONE;
				view.setVisibility(visibility);
			}
		}
	}

	public static void setVisibility(View parent, int id, boolean show) {
		if (parent != null) {
			View view = parent.findViewById(id);
			if (view != null) {
				int visibility = show ? View.VISIBLE : View.GONE;
				view.setVisibility(visibility);
			}
		}
	}

	/**
	 * 采用Toast，显示提示
	 */
	public static void showToast(Context context, int stringId) {
		if (context != null) {
			// An unknown stringId makes getString throw Resources.NotFoundException.
			showToast(context, context.getString(stringId));
		}
	}

	public static void showToast(Context context, String text) {
		if (context != null) {
			// Uses the application context so that the toast does not keep the passed Activity
			// alive.
			Toast.makeText(context.getApplicationContext(), text,
					Toast.LENGTH_SHORT).show();
		}
	}

}
