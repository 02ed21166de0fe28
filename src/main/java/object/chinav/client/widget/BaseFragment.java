/*
 * Base class for fragments that gives them shared helpers for progress dialogs, toasts, confirm
 * dialogs, pull-to-refresh, a repeating timer and typed view lookups. A Handler built with this
 * fragment as its callback carries all messages, including the timer ticks, to handleMessage,
 * which subclasses override. setTimer starts a java.util.Timer whose task posts MSG_ON_TIMER.
 * onStop cancels the current task, and onDestroy cancels the whole Timer and dismisses any
 * progress dialog. initRefreshing must run on the root view before the swipe layout reports
 * refreshes to onRefresh and endRefreshing can stop its spinner.
 */
package object.chinav.client.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

import object.chinav.client.MainApplication;
import object.chinav.client.R;
import object.chinav.client.common.FavoritesManager;
import object.chinav.client.common.PublicManager;
import object.chinav.client.utils.ActivityUtils;
import object.chinav.client.utils.UIUtils;

import org.json.JSONObject;

public class BaseFragment extends Fragment implements Handler.Callback, DialogInterface.OnCancelListener,
		SwipeRefreshLayout.OnRefreshListener {
	/**
	 * The what code that the task built in setTimer posts on each tick; subclasses test for it in
	 * handleMessage.
	 */
	public static final int MSG_ON_TIMER = 10400331;
	/**
	 * A what code for subclasses; nothing in this class sends or handles it.
	 */
	public static final int MSG_RELOAD_DATA = 1000001;

	private ProgressDialog mProgressDialog;
	private SwipeRefreshLayout mRefreshLayout;

	private Timer mTimer;
	private TimerTask mTimerTask;
	private Toast mToast;

	/**
	 * Built during field initialisation with this fragment as its callback, so it uses the looper
	 * of the thread that constructs the fragment and hands every message to handleMessage.
	 */
	protected Handler mBaseHandler = new Handler(this);

	public BaseFragment() {
		super();
	}

	public void endRefreshing() {
		if (mRefreshLayout != null) {
			mRefreshLayout.setRefreshing(false);
		}
	}

	public Button findButton(View rootView, int id) {
		return (Button) rootView.findViewById(id);
	}

	public EditText findEditText(View rootView, int id) {
		return (EditText) rootView.findViewById(id);
	}

	public GridView findGridView(View rootView, int id) {
		return (GridView) rootView.findViewById(id);
	}

	public ImageView findImageView(View rootView, int id) {
		return (ImageView) rootView.findViewById(id);
	}

	public ListView findListView(View rootView, int id) {
		return (ListView) rootView.findViewById(id);
	}

	public TextView findTextView(View rootView, int id) {
		return (TextView) rootView.findViewById(id);
	}

	public BaseActivity getBaseActivity() {
		return (BaseActivity) getActivity();
	}

	public FavoritesManager getFavoritesManager() {
		return FavoritesManager.shareInstance(getActivity());
	}

	public MainApplication getMainApplication() {
		Activity activity = getActivity();
		// Returns null once the fragment is detached, instead of failing on a null activity.
		return activity == null ? null : (MainApplication) activity.getApplication();
	}

	public PublicManager getPublicManager() {
		return PublicManager.shareInstance(getActivity());
	}

	public String getViewText(int id) {
		return UIUtils.getText(getView(), id);
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Returning false lets the Handler fall back to its own empty handleMessage; subclasses
		// override this and return true for the codes they consume, such as MSG_ON_TIMER.
		return false;
	}

	public void hideProgress() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	/**
	 * Needs a view with id swipeRefreshLayout under rootView; if it is missing or of another type,
	 * mRefreshLayout stays null and endRefreshing does nothing.
	 */
	protected void initRefreshing(View rootView) {
		View view = rootView.findViewById(R.id.swipeRefreshLayout);
		if (view instanceof SwipeRefreshLayout) {
			mRefreshLayout = (SwipeRefreshLayout) view;
			mRefreshLayout.setOnRefreshListener(this);
		}
	}

	public boolean isFragmentDetached() {
		return getActivity() == null;
	}

	protected Message obtainMessage() {
		return mBaseHandler.obtainMessage();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The progress dialog belongs to the activity window, so it is dismissed here and does not
		// outlive the fragment.
		hideProgress();

		// onStop only cancels the task, so the Timer and its thread are released here; a later
		// setTimer builds a new Timer.
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}

	@Override
	public void onRefresh() {
		// Ends the spinner at once; subclasses override this to start loading and call
		// endRefreshing when the data arrives.
		endRefreshing();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Stops the ticks while the fragment is not visible but keeps mTimer, so setTimer can
		// schedule on it again after a restart.
		if (mTimerTask != null) {
			mTimerTask.cancel();
			mTimerTask = null;
		}
	}

	protected void popBackStack() {
		FragmentManager fragmentManager = getFragmentManager();
		// Popping is skipped when the back stack is empty, so calling this on a root fragment does
		// nothing.
		if (fragmentManager.getBackStackEntryCount() > 0) {
			fragmentManager.popBackStack();
		}
	}

	public void sendEmptyMessage(int what) {
		mBaseHandler.sendEmptyMessage(what);
	}

	protected void sendMessage(Message message) {
		mBaseHandler.sendMessage(message);
	}

	public void setClickListener(View rootView, int id, View.OnClickListener listener) {
		UIUtils.setClickListener(rootView, id, listener);
	}

	public void setText(View rootView, int viewId, String text) {
		UIUtils.setText(rootView, viewId, text);
	}

	/**
	 * 每隔几秒执行一次handleMessage，可以用于刷新有时间控制的状态，比如倒计时的时间Label
	 */
	public void setTimer(int interval) {
		// One Timer is reused across calls, so repeated setTimer calls do not create more timer
		// threads.
		if (mTimer == null) {
			mTimer = new Timer();
		}

		// Cancelling the old task first means only one tick source is active; setTimer(1000)
		// followed by setTimer(500) leaves only the 500 ms schedule.
		if (mTimerTask != null) {
			mTimerTask.cancel();
			mTimerTask = null;
		}

		mTimerTask = new TimerTask() {
			@Override
			public void run() {
				// The task runs on the Timer's background thread, so it posts through mBaseHandler
				// and handleMessage receives the tick on the handler's thread.
				sendEmptyMessage(MSG_ON_TIMER);
			}
		};

		// The first tick fires after one interval and then once every interval; with interval
		// 1000, MSG_ON_TIMER arrives at about 1 s, 2 s, 3 s and so on.
		mTimer.schedule(mTimerTask, interval, interval);
	}

	public void setTitle(int rid) {
		getActivity().setTitle(rid);
	}

	public void showConfirmDialog(int titleId, int contentId, BaseDialogListener listener) {

		if (listener != null) {
			// Tags the listener with the title id before it is attached to the positive button.
			listener.setType(titleId);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// A contentId of 0 or less gives a dialog with a title and buttons only.
		if (contentId > 0) {
			builder.setMessage(contentId);
		}
		builder.setTitle(titleId);
		builder.setPositiveButton(R.string.action_ok, listener);
		// The cancel button has no listener. Together with setCancelable(false), the dialog closes
		// only through one of its two buttons and never through the back key or an outside tap.
		builder.setNeutralButton(R.string.action_cancel, null);
		builder.setCancelable(false);
		builder.show();
	}

	public boolean showIfError(JSONObject resp) {
		boolean isError = false;
		if (resp != null) {
			// optString returns an empty string when the key is absent, so {"error":"timeout"}
			// shows a toast and returns true, while {} or a null resp returns false.
			String error = resp.optString("error");
			isError = !TextUtils.isEmpty(error);
			if (isError) {
				// Requires the host activity to be a BaseActivity, because getBaseActivity casts
				// it.
				getBaseActivity().showToast(error);
			}
		}
		return isError;
	}

	public void showProgress() {
		Context context = getActivity();
		if (context != null) {
			// The dialog is kept between calls, so showing it again reuses the same instance until
			// hideProgress clears it.
			if (mProgressDialog == null) {
				mProgressDialog = new ProgressDialog(context);
			}
			mProgressDialog.setMessage(getString(R.string.title_loading));
			// Any Throwable from registering the listener or showing the dialog is ignored, so
			// showProgress does not throw from here.
			try {
				mProgressDialog.setOnCancelListener(this);
				mProgressDialog.show();
			} catch (Throwable e) {
			}
		}
	}

	public void showToast(int rid) {
		String content = getResources().getString(rid);
		// A single Toast is kept per fragment, so a second message replaces the text of the
		// existing toast instead of making another.
		if (mToast == null) {
			mToast = Toast.makeText(getActivity(), content, Toast.LENGTH_SHORT);
		} else {
			mToast.setText(content);
		}
		mToast.show();
	}

	public void showToast(String content) {
		if (mToast == null) {
			mToast = Toast.makeText(getActivity(), content, Toast.LENGTH_SHORT);
		} else {
			mToast.setText(content);
		}
		mToast.show();
	}

	public void showView(int id, boolean show) {
		showView(getView(), id, show);
	}

	public void showView(View rootView, int id, boolean show) {
		UIUtils.setVisibility(rootView, id, show);
	}

	/**
	 * Starts the given activity class through the host activity, using an explicit Intent with no
	 * extras.
	 */
	public void startActivity(Class<?> activity) {
		Activity context = getActivity();
		Intent intent = new Intent(context, activity);
		context.startActivity(intent);
	}

	protected void startWebActivity(String title, String url) {
		ActivityUtils.startWebActivity(getActivity(), title, url);
	}
}
