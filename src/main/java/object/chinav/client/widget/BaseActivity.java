/*
 * Base class for the app's activities that bundles shared plumbing. A Handler routes messages back
 * to handleMessage. A binding to BridgeService calls onBridgeServiceConnected once the binder
 * arrives, and one optional broadcast receiver forwards to onBroadcastReceive. A repeating timer
 * posts MSG_ON_TIMER, and there are helpers for fragments, dialogs, toasts and the progress
 * dialog. Subclasses override the empty hooks (handleMessage, onBridgeServiceConnected,
 * onBroadcastReceive, onRefresh, onCancel) to react. onDestroy unbinds the service, unregisters
 * the receiver and cancels the timer; onStop drops a showing progress dialog and the timer task;
 * StatService is told of every resume and pause.
 */
package object.chinav.client.widget;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;

import java.util.Timer;
import java.util.TimerTask;

import object.chinav.client.BridgeService;
import object.chinav.client.MainApplication;
import object.chinav.client.R;
import object.chinav.client.utils.ActivityUtils;
import object.chinav.client.utils.AndroidUtils;
import object.chinav.client.utils.DensityUtils;
import object.chinav.client.utils.UIUtils;

import org.json.JSONObject;

@SuppressLint({ "InflateParams", "Registered" })
public class BaseActivity extends Activity implements Handler.Callback, DialogInterface.OnCancelListener,
        android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener {

    protected final static String TAG = "BaseActivity";
    // Bound to the thread that constructs the activity, normally the main thread, so messages
    // posted from the timer thread or elsewhere run handleMessage on that thread.
    protected Handler mBaseHandler = new Handler(this);

    /**
     * BridgeService
     */
    protected BridgeService mBridgeService;
    // mBridgeService stays null until onServiceConnected runs, so subclasses should wait for
    // onBridgeServiceConnected before using it. The cast to BridgeService.BridgeBinder assumes an
    // in-process binding to BridgeService. A disconnect leaves mBridgeService unchanged.
    protected ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            BridgeService.BridgeBinder binder = (BridgeService.BridgeBinder) service;
            mBridgeService = binder.getBridgeService();
            onBridgeServiceConnected();
        }
    };

    // Holds at most one receiver; registerReceiver creates it and onDestroy unregisters it.
    protected BroadcastReceiver mBroadcastReceiver;

    protected ProgressDialog mProgressDialog;
    protected Toast mToast;

    // Message id posted to mBaseHandler on every tick scheduled by setTimer; subclasses check for
    // it in handleMessage.
    public static final int MSG_ON_TIMER = 17000;
    // mTimer lives until onDestroy and is reused across setTimer calls, while mTimerTask is the
    // current repeating task, replaced by each setTimer and cancelled in onStop.
    private Timer mTimer;
    private TimerTask mTimerTask;


    /**
     * bound bridge service to this activity.
     */
    public void bindBridgeService() {
        Intent intent = new Intent();
        intent.setClass(this, BridgeService.class);
        // Binds through the application context, so unbindBridgeService must unbind through that
        // same context. BIND_AUTO_CREATE creates the service if it is not running.
        getApplicationContext().bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    public void endRefreshing() {
        // mRefreshLayout is set only by initRefreshing, so before that call, or when the layout
        // has no SwipeRefreshLayout, this does nothing.
        if (mRefreshLayout != null) mRefreshLayout.setRefreshing(false);
    }

    public EditText findEditText(int rid) {
        return (EditText) findViewById(rid);
    }

    public GridView findGridView(int rid) {
        return (GridView) findViewById(rid);
    }

    public ListView findListView(int rid) {
        return (ListView) findViewById(rid);
    }

    public TextView findTextView(int rid) {
        return (TextView) findViewById(rid);
    }

    // Lets inner classes here, such as the dial listener in showDialActivity, reach the activity
    // through getActivity().
    public Activity getActivity() {
        return this;
    }

    public BridgeService getBridgeService() {
        return mBridgeService;
    }

    public MainApplication getMainApplication() {
        return (MainApplication)getApplication();
    }

    // The default claims no message. Subclasses override it to handle MSG_ON_TIMER and their own
    // ids, returning true when handled.
    @Override
    public boolean handleMessage(Message msg) {
        return false;
    }

    // Forgets the dialog so the next showProgress builds a new one; with no dialog this is a
    // no-op.
    public void hideProgress() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    // Looks up R.id.swipeRefreshLayout in the current content view, so call it after
    // setContentView. If the view is missing or of another type, refreshing stays off. Otherwise
    // pull gestures call onRefresh.
    protected void initRefreshing() {
        View refreshLayout = findViewById(R.id.swipeRefreshLayout);
        if (refreshLayout instanceof SwipeRefreshLayout) {
            mRefreshLayout = (SwipeRefreshLayout) refreshLayout;
            mRefreshLayout.setOnRefreshListener(this);
        }
    }

    public Message obtainMessage() {
        return mBaseHandler.obtainMessage();
    }
    // These overloads always pass 0 as arg2.
    public Message obtainMessage(int msgId, int arg1) {
        return mBaseHandler.obtainMessage(msgId, arg1, 0);
    }
    public Message obtainMessage(int msgId, int arg1, Object object) {
        return mBaseHandler.obtainMessage(msgId, arg1, 0, object);
    }

    protected void onBridgeServiceConnected() {
    }
    protected void onBroadcastReceive(Context context, Intent intent) {

    }

    @Override
    public void onCancel(DialogInterface dialog) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tablets rotate with the sensor; on phones the orientation is left as already configured.
        if (DensityUtils.isPad(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
    }
    @Override
    protected void onDestroy() {
        // Releases the service binding, receiver and timer before super.onDestroy, so none of them
        // outlives the activity.
        unbindBridgeService();
        if (mBroadcastReceiver != null) {
            unregisterReceiver(mBroadcastReceiver);
            mBroadcastReceiver = null;
        }
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        super.onDestroy();
    }

    // Helper for subclasses: for the home (up) item it pops one fragment back-stack entry and
    // returns true. It returns false for other items or an empty stack, so the caller can fall
    // back. onOptionsItemSelected does not call it.
    public boolean onOptionsHomeSelected(MenuItem item) {
        if (item.getItemId() != android.R.id.home) return false;

        FragmentManager manager = getFragmentManager();
        int count = manager.getBackStackEntryCount();
        if (count > 0) {
            manager.popBackStack();
            return true;
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home (up) always finishes the activity here, whatever the fragment back stack holds. The
        // super call's result is still returned.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Paired with StatService.onResume in onResume so the stats service sees each visible
        // period.
        StatService.onPause(this);
        super.onPause();
    }

    public void onRefresh() {
    }

    @Override
    protected void onResume() {
        StatService.onResume(this);
        super.onResume();
    }


    @Override
    protected void onStart() {
        super.onStart();
        // setDisplayOptions(options, mask): within the mask DISPLAY_HOME_AS_UP |
        // DISPLAY_SHOW_HOME, the up arrow is turned on and the home icon off; other display flags
        // stay as they were.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) actionBar.setDisplayOptions(
                ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Only a showing dialog is dismissed here. Cancelling the task stops ticks while stopped
        // but keeps mTimer, so setTimer can schedule again after a restart.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }
    }

    public void popBackFragment() {
        FragmentManager manager = getFragmentManager();
        int count = manager.getBackStackEntryCount();
        if (count > 0) {
            manager.popBackStack();
        }
    }

    // Only the first call registers; later calls are ignored even for a different action, and the
    // filter holds just one action. Matching broadcasts reach onBroadcastReceive.
    public void registerReceiver(String action) {
        if (mBroadcastReceiver == null) {
            mBroadcastReceiver = new BaseBroadcastReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(action);
            getActivity().registerReceiver(mBroadcastReceiver, intentFilter);
        }
    }

    // Swaps the content of R.id.container without a back-stack entry, so Back does not bring the
    // old fragment back; showFragment adds and stacks instead.
    public void replaceFragment(Fragment fragment) {
        FragmentManager manager = getFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.replace(R.id.container, fragment);
        transaction.commit();
    }

    public void sendEmptyMessage(int msgId) {
        mBaseHandler.sendEmptyMessage(msgId);
    }
    public void sendMessage(Message msg) {
        mBaseHandler.sendMessage(msg);
    }

    private SwipeRefreshLayout mRefreshLayout;

    public void setClickListener(int viewId, View.OnClickListener listener) {
        View view = findViewById(viewId);
        if (view != null) view.setOnClickListener(listener);
    }

    public void setOnCheckedChangeListener(int viewId, CompoundButton.OnCheckedChangeListener listener) {
        View view = findViewById(viewId);
        // The instanceof test also rules out null, so missing ids and views that are not
        // CompoundButtons are skipped.
        if (view instanceof CompoundButton) {
            CompoundButton button = (CompoundButton) view;
            if (button != null) button.setOnCheckedChangeListener(listener);
        }
    }

    // Starts a repeating tick: first after millseconds, then every millseconds; for example 1000
    // gives ticks at 1 s, 2 s, 3 s. The Timer thread only posts MSG_ON_TIMER, so the work runs in
    // handleMessage. Any earlier task is cancelled first so only one series runs. Timer rejects a
    // zero or negative period.
    public void setTimer(int millseconds) {
        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }
        mTimerTask = new TimerTask() {
            public void run() {
                sendEmptyMessage(MSG_ON_TIMER);
            }
        };
        if (mTimer == null) mTimer = new Timer();
        mTimer.schedule(mTimerTask, millseconds,millseconds);
    }

    public void setViewText(int viewId, String text) {
        UIUtils.setText(this, viewId, text);
    }

    // The OK button has no listener, so it only dismisses; a null title shows no title.
    public void showAlertDialog(String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (title != null) builder.setTitle(title);
        builder.setPositiveButton(R.string.action_okay, null);
        builder.show();
    }

    public void showAlertDialog(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (title != null) builder.setTitle(title);
        if (message != null) builder.setMessage(message);
        builder.setPositiveButton(R.string.action_okay, null);
        builder.show();
    }

    public void showConfirmDialog(int titleId, int messageId, BaseDialogListener listener) {
        // A messageId of 0 or less means the dialog has no message.
        showConfirmDialog(titleId, messageId > 0 ? getString(messageId) : null, listener);
    }
    public void showConfirmDialog(int titleId, String message, BaseDialogListener listener) {
        // Tags the listener with titleId so one listener can tell dialogs apart through getType.
        // Only OK reports to the listener; Cancel is a neutral button without one, so only
        // BUTTON_POSITIVE reaches BaseDialogListener.onClick from here.
        listener.setType(titleId);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (message != null) builder.setMessage(message);
        if (titleId > 0) builder.setTitle(titleId);
        builder.setPositiveButton(R.string.action_ok, listener);
        builder.setNeutralButton(R.string.action_cancel, null);
        builder.show();
    }

    // One number dials directly. A comma-separated list such as "123,456" shows a chooser, and the
    // tapped index picks the number. Null or empty input does nothing. Only the whole string is
    // trimmed, so list items keep their own spaces.
    public void showDialActivity(String phoneNumbers) {
        if (TextUtils.isEmpty(phoneNumbers)) return;

        phoneNumbers = phoneNumbers.trim();
        final String[] items = phoneNumbers.split(",");
        if (items.length <= 1) {
            AndroidUtils.startDialActivity(getActivity(), phoneNumbers);
            return;
        }

        BaseDialogListener listener = new BaseDialogListener()  {

            public void onClick(DialogInterface dialog, int which) {
                // which is the tapped item's index; the bounds check ignores negative button
                // codes.
                if (which >= 0 && which < items.length) AndroidUtils.startDialActivity(getActivity(), items[which]);
            }
        };
        showSelectDialog(R.string.camera_phone, items, listener);
    }

    public void showEditDialog(int titleId, String value, BaseDialogListener listener) {
        // A hintId of -1 leaves the field without a hint.
        showEditDialog(titleId, value, listener, -1, R.layout.dialog_text_edit);
    }

    public void showEditDialog(int titleId, String value, BaseDialogListener listener, int hintId) {
        showEditDialog(titleId, value, listener, hintId, R.layout.dialog_text_edit);
    }

    // viewId is a layout inflated with no parent. If it holds R.id.editText, the field is filled
    // with value and the cursor is put at the end. The listener keeps the view so getValue can
    // read the text in onOK. Only the positive button has the listener.
    public void showEditDialog(int titleId, String value, BaseDialogListener listener, int hintId, int viewId) {
        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view =  inflater.inflate(viewId, null);

        EditText editText = (EditText) view.findViewById(R.id.editText);
        if (editText != null) {
            editText.setText(value);
            editText.setSelectAllOnFocus(true);
            editText.setSelection(editText.getText().length());
            if (hintId > 0) editText.setHint(hintId);
        }
        listener.setType(titleId);
        listener.setView(view);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(titleId);
        builder.setView(view);
        builder.setPositiveButton(R.string.action_ok, listener);
        builder.setNegativeButton(R.string.action_cancel, null);
        builder.show();
    }

    public void showFragment(Fragment fragment) {
        showFragment(fragment, FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
    }
    // Adds on top of the container's content rather than replacing it, and stacks the transaction
    // under the fragment's simple class name, so Back or popBackFragment removes it again.
    public void showFragment(Fragment fragment, int transit) {
        FragmentManager manager = getFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.setTransition(transit);
        transaction.add(R.id.container, fragment);
        transaction.addToBackStack(fragment.getClass().getSimpleName());
        transaction.commit();
    }

    // Returns true when the caller should stop: on null input, or when "error" holds a non-empty
    // string, which is shown as a toast. For example {"error":"x"} toasts x and returns true,
    // while {} returns false.
    public boolean showIfError(JSONObject jsonObject) {
        if (jsonObject != null) {
            String error = jsonObject.optString("error");
            if (!TextUtils.isEmpty(error)) {
                showToast(error);
                return true;
            }
            return false;
        }
        return true;
    }

    // Items-only list: a tap calls listener.onClick with the item's index and closes the dialog.
    public void showMenuDialog(int titleId, CharSequence[] items, BaseDialogListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (titleId > 0) builder.setTitle(titleId);
        builder.setItems(items, listener);
        builder.show();
    }

    // Reuses an existing dialog. Any Throwable from registering or showing is swallowed, so a
    // failed show is silent. Cancelling with Back calls this activity's onCancel.
    public void showProgress() {
        if (mProgressDialog == null) mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getString(R.string.title_loading));
        try {
            mProgressDialog.setOnCancelListener(this);
            mProgressDialog.show();
        } catch (Throwable ignored) {}
    }

    // Like showMenuDialog, with an extra OK button that only dismisses.
    public void showSelectDialog(int titleId, CharSequence[] items, BaseDialogListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (titleId > 0) builder.setTitle(titleId);
        builder.setItems(items, listener);
        builder.setPositiveButton(R.string.action_ok, null);
        builder.show();
    }

    // checkedItem marks the preselected row. The listener gets row taps with the index, with the
    // dialog left open. It also gets OK and Cancel as BUTTON_POSITIVE and BUTTON_NEGATIVE, which
    // BaseDialogListener.onClick routes to onOK or its cancel hook.
    public void showSelectDialog(int titleId, CharSequence[] items, int checkedItem, BaseDialogListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (titleId > 0) builder.setTitle(titleId);
        builder.setSingleChoiceItems(items, checkedItem, listener);
        builder.setPositiveButton(R.string.action_ok, listener);
        builder.setNegativeButton(R.string.action_cancel, listener);
        builder.show();
    }

    // The sheet is shown through the fragment manager, and touching outside it dismisses it.
    public void showSelectSheet(int titleId, String[] items, ActionSheet.ActionSheetListener listener) {
        String cancelButtonTitle = getString(R.string.action_cancel);
        FragmentManager fragmentManager = getFragmentManager();
        ActionSheet.Builder builder = ActionSheet.createBuilder(this, fragmentManager);
        builder.setCancelButtonTitle(cancelButtonTitle);
        builder.setOtherButtonTitles(items);
        builder.setCancelableOnTouchOutside(true);
        builder.setListener(listener);
        builder.show();
    }

    // Same flow as showEditDialog but with the dialog_text_view layout.
    public void showTextViewDialog(int titleId, String value, BaseDialogListener listener, int hintId) {
        showEditDialog(titleId, value, listener, hintId, R.layout.dialog_text_view);
    }

    // Reuses one Toast, so rapid calls replace the text instead of queuing toasts.
    public void showToast(int rid) {
        String content = getResources().getString(rid);
        if (mToast == null) {
            mToast = Toast.makeText(this, content, Toast.LENGTH_SHORT);
        } else {
            mToast.setText(content);
        }
        mToast.show();
    }
    public void showToast(String content) {
        if (mToast == null) {
            mToast = Toast.makeText(this, content, Toast.LENGTH_SHORT);
        } else {
            mToast.setText(content);
        }
        mToast.show();
    }

    public void startActivity(Class<?> clss) {
        startActivity(new Intent(this, clss));
    }

    protected void startWebActivity(String title, String url) {
        ActivityUtils.startWebActivity(this, title, url);
    }

    // Acts only once: the connection is nulled afterwards, so later calls do nothing. An exception
    // from unbindService, for example when nothing was bound, is swallowed.
    public void unbindBridgeService() {
        if (mServiceConnection != null) {
            try {
                getApplicationContext().unbindService(mServiceConnection);
            } catch (Exception ignored) {}
            mServiceConnection = null;
            mBridgeService = null;
        }
    }

    // Inner, not static, so it can call the activity's onBroadcastReceive.
    public class BaseBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            onBroadcastReceive(context, intent);
        }
    }

}
