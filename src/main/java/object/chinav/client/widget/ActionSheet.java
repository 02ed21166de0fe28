/*
 * Builder gathers the titles and the outside-tap flag into an arguments Bundle, creates the
 * fragment from it, gives it the listener directly and adds it over the content view. onCreateView
 * builds the whole layout in code from those arguments. onClick maps a view id back to a button
 * index. dismiss pops the named back stack entry, and mDismissed makes sure this happens once. The
 * listener is kept only in a field and is not part of the arguments.
 */
package object.chinav.client.widget;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * A list of buttons that rises from the bottom of the screen over a dimmed background, with a
 * cancel button under them. It is a fragment added to the activity's content view and taken away
 * again by the back key, the cancel button, any other button, or (when allowed) a tap outside.
 */
public class ActionSheet extends Fragment implements View.OnClickListener {

	private static final String ARG_CANCEL_BUTTON_TITLE = "cancel_button_title";
	private static final String ARG_OTHER_BUTTON_TITLES = "other_button_titles";
	private static final String ARG_CANCELABLE_ONTOUCHOUTSIDE = "cancelable_ontouchoutside";
	private static final String BACK_STACK_NAME = "action_sheet";
	/**
	 * Other buttons take ids 101, 102 and so on after the cancel button. The background uses 10,
	 * which lies outside that range, so onClick can tell all three kinds apart.
	 */
	private static final int CANCEL_BUTTON_ID = 100;
	private static final int BACKGROUND_ID = 10;
	private static final long ANIMATION_DURATION = 200;

	private ActionSheetListener mListener;
	/**
	 * Stops a second pop, for example after two quick taps or after the back key has already
	 * removed the sheet.
	 */
	private boolean mDismissed = false;

	public interface ActionSheetListener {
		/**
		 * index counts the other buttons from 0, in the order of setOtherButtonTitles.
		 */
		void onButtonClick(ActionSheet actionSheet, int index);
	}

	public static Builder createBuilder(Context context, FragmentManager fragmentManager) {
		return new Builder(context, fragmentManager);
	}

	private void show(FragmentManager manager, String tag) {
		FragmentTransaction ft = manager.beginTransaction();
		ft.add(android.R.id.content, this, tag);
		// The named entry lets dismiss pop exactly this sheet, and lets the back key remove it.
		ft.addToBackStack(BACK_STACK_NAME);
		// Allows showing after the activity has saved its state; in that case the add may be
		// missing after a restore.
		ft.commitAllowingStateLoss();
	}

	private void dismiss() {
		if (mDismissed) {
			return;
		}
		mDismissed = true;
		FragmentManager manager = getFragmentManager();
		if (manager != null) {
			// INCLUSIVE also pops the named entry itself, which removes the fragment. When the
			// sheet is not attached, only the flag is set.
			manager.popBackStack(BACK_STACK_NAME, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Context context = getActivity();
		Bundle args = getArguments();

		FrameLayout root = new FrameLayout(context);
		root.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		View background = new View(context);
		background.setId(BACKGROUND_ID);
		// Semi-transparent black covering the whole screen behind the panel.
		background.setBackgroundColor(0x88000000);
		background.setOnClickListener(this);
		root.addView(background, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		LinearLayout panel = new LinearLayout(context);
		panel.setOrientation(LinearLayout.VERTICAL);
		panel.setBackgroundColor(0xFFF0F0F0);
		// A clickable panel consumes taps on its padding, so they never reach the background
		// listener and close the sheet.
		panel.setClickable(true);
		int padding = dp(10);
		panel.setPadding(padding, padding, padding, padding);

		String[] titles = args.getStringArray(ARG_OTHER_BUTTON_TITLES);
		if (titles != null) {
			for (int i = 0; i < titles.length; i++) {
				Button button = new Button(context);
				// With three titles the ids are 101, 102 and 103; onClick turns 102 back into
				// index 1.
				button.setId(CANCEL_BUTTON_ID + i + 1);
				button.setText(titles[i]);
				button.setOnClickListener(this);
				panel.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
			}
		}

		Button cancel = new Button(context);
		cancel.setId(CANCEL_BUTTON_ID);
		// A cancel title that was never set gives a button with no text.
		cancel.setText(args.getString(ARG_CANCEL_BUTTON_TITLE));
		cancel.setOnClickListener(this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		params.topMargin = padding;
		panel.addView(cancel, params);

		root.addView(panel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

		// Runs the animations only on first creation, not when the view is rebuilt from saved
		// state.
		if (savedInstanceState == null) {
			Animation fade = new AlphaAnimation(0f, 1f);
			fade.setDuration(ANIMATION_DURATION);
			background.startAnimation(fade);
			// Moves the panel from one full panel height below its place up to 0, so it slides up
			// from the bottom.
			Animation slide = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
					Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
			slide.setDuration(ANIMATION_DURATION);
			panel.startAnimation(slide);
		}
		return root;
	}

	private int dp(int value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
				getResources().getDisplayMetrics());
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == BACKGROUND_ID) {
			// Touches outside the buttons stop here; they close the sheet only when allowed.
			if (getArguments().getBoolean(ARG_CANCELABLE_ONTOUCHOUTSIDE)) {
				dismiss();
			}
		} else if (id == CANCEL_BUTTON_ID) {
			dismiss();
		} else {
			// The sheet starts closing before the listener runs. The index is id minus 101.
			dismiss();
			if (mListener != null) {
				mListener.onButtonClick(this, id - CANCEL_BUTTON_ID - 1);
			}
		}
	}

	@Override
	public void onDestroyView() {
		// The back key pops the sheet without passing through dismiss.
		mDismissed = true;
		super.onDestroyView();
	}

	private void setListener(ActionSheetListener listener) {
		mListener = listener;
	}

	public static class Builder {

		private final Context mContext;
		private final FragmentManager mFragmentManager;
		private String mCancelButtonTitle;
		private String[] mOtherButtonTitles;
		private boolean mCancelableOnTouchOutside;
		private ActionSheetListener mListener;

		private Builder(Context context, FragmentManager fragmentManager) {
			mContext = context;
			mFragmentManager = fragmentManager;
		}

		public Builder setCancelButtonTitle(String title) {
			mCancelButtonTitle = title;
			return this;
		}

		public Builder setOtherButtonTitles(String... titles) {
			mOtherButtonTitles = titles;
			return this;
		}

		public Builder setCancelableOnTouchOutside(boolean cancelable) {
			mCancelableOnTouchOutside = cancelable;
			return this;
		}

		public Builder setListener(ActionSheetListener listener) {
			mListener = listener;
			return this;
		}

		public void show() {
			Bundle args = new Bundle();
			args.putString(ARG_CANCEL_BUTTON_TITLE, mCancelButtonTitle);
			args.putStringArray(ARG_OTHER_BUTTON_TITLES, mOtherButtonTitles);
			args.putBoolean(ARG_CANCELABLE_ONTOUCHOUTSIDE, mCancelableOnTouchOutside);

			// Creating the fragment by class name with arguments lets the system rebuild it with
			// the same titles and flag.
			ActionSheet actionSheet = (ActionSheet) Fragment.instantiate(mContext, ActionSheet.class.getName(), args);
			actionSheet.setListener(mListener);
			actionSheet.show(mFragmentManager, "actionSheet");
		}
	}
}
