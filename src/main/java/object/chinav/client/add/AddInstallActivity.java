/*
 * Runs the add-or-recheck flow for one camera as a chain of numbered steps. It connects the
 * camera's channel and reads its user parameters. If they differ from what is expected, it writes
 * new passwords and reboots the camera, then reconnects and hands off to the Wi-Fi fragment.
 * Camera callbacks reach onMessageNotify, which drops other uids and reposts the rest to
 * mBaseHandler, so the step methods run from handleMessage. Every step change goes through
 * setInstallStep, which adds a progress row, arms a countdown of onTimer ticks and rebuilds the
 * list. The listener is added in onStart and removed in onStop and onDestroy.
 */
package object.chinav.client.add;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.List;

import object.chinav.client.R;
import object.chinav.client.common.PrivateManager;
import object.chinav.client.common.UserManager;
import object.chinav.client.common.model.CameraEntity;
import object.chinav.client.widget.BaseActivity;
import object.chinav.client.widget.BaseListAdapter;

import org.garritia.utils.StringUtils;

import vstc2.nativecaller.PPPChannel.CgiCommand;
import vstc2.nativecaller.PPPControl;
import vstc2.nativecaller.PPPManager;

/**
 * 添加设备
 */
public class AddInstallActivity extends BaseActivity implements PPPManager.OnMessageListener, FragmentManager.OnBackStackChangedListener {


    /**
     * Boolean intent extra. When true, onInitParameters marks a reinstall and reads camera_type
     * from the intent, and checkIsUidExists skips the duplicate check.
     */
    public static final String KEY_REINSTALL = "reinstall";

    /**
     * Handler what-codes that onMessageNotify uses to repost camera callbacks and that
     * handleMessage dispatches. The status or result travels in arg1.
     */
    public static final int MSG_PPPP_STATUS = 10000;
    public static final int MSG_GET_PARAMS = 13000;
    public static final int MSG_SET_PARAMS_RESPONSE = 11000;

    public static final int MSG_SET_FAILED = 12000;

    /**
     * Values stored in mInstallStep, where 0 means idle. Checks such as getInstallState() > 0
     * treat any of these as an install in progress. onTimeout relies on the numeric order: every
     * value up to StepReboot counts as a step still under way.
     */
    public interface S {
        int StepConnecting = 1;
        int StepConnected = 2;
        int StepGetParameters = 3;
        int StepSetParameters = 4;
        int StepReboot = 5;

        int StepCompleted = 7;
        int StepError = 8;
        int StepFailed = 9;

    }

    /**
     * Rows of the progress section. They are cleared at each install start, then filled by
     * setInstallStep and by connection-failure messages.
     */
    private List<ProgressItem> mProgressList = new ArrayList<ProgressItem>();


    /**
     * Taken from the intent on reinstall. Otherwise it is the person type when the user is logged
     * in, else the local type.
     */
    private int mCameraType = 0;

    private String mCameraId;
    private String mCameraName;
    private String mCameraUsername;
    private String mCameraPassword;

    private CameraEntity mCameraInfo;


    private int mInstallStep = 0;
    private boolean mIsReinstall = false;

    /**
     * Set when no uid was supplied, or after specific connection failures. onOptionsCancelClick
     * reads them to pick which input screen to show after a cancel.
     */
    private boolean mNeedCameraId = false;
    private boolean mNeedPassword = false;

    /**
     * Set once the camera accepted new passwords and was told to reboot. The next connected state
     * then skips reading parameters and goes straight to completion.
     */
    private boolean mNeedReboot = false;

    /**
     * setTimeout(-1) stores a negative value, which onTimer treats like 0 because it only counts
     * down positive values.
     */
    private int mTimeoutLeftTicks = 0; // 0 stop, 1 one tick, 2 two tick...

    /**
     * Password of the second camera user, as read from the camera. When the camera reports none,
     * it is a random 10-character string.
     */
    private String mPersonPassword;
    private ListViewAdapter mListAdapter;

    private void addProgress(boolean isPass, String text) {
        ProgressItem progress = new ProgressItem();
        progress.isPass = isPass;
        progress.text = text;

        mProgressList.add(progress);
    }


    // 是否已添加设备
    private boolean checkIsUidExists(String uid) {
        // A reinstall rechecks a camera that is already stored, so only a new install is rejected
        // as a duplicate. A hit also shows a toast, so callers just return false.
        if (!isReinstall()) {
            PrivateManager manager = getPrivateManager();
            if (manager.containsCamera(uid)) {
                showToast(R.string.add_error_already_exists);
                return true;
            }
        }
        return false;
    }

    public CameraEntity getCameraInfo() {
        return mCameraInfo;
    }

    public int getCameraType() {
        return mCameraType;
    }

    private int getInstallState() {
        return mInstallStep;
    }

    public String getPersonPassword() {
        return mPersonPassword;
    }


    private PrivateManager getPrivateManager() {
        return PrivateManager.shareInstance(this);
    }


    /**
     * Steps without a case, including 0, give an empty string, so setInstallStep(0) adds a row
     * with blank text.
     */
    public String getStepText(int step) {
        String result = "";
        switch (step) {
            case S.StepConnecting:
                result = getString(R.string.add_step_connecting);
                break;
            case S.StepConnected:
                result = getString(R.string.add_step_connected);
                break;
            case S.StepGetParameters:
                result = getString(R.string.add_step_get_parameters);
                break;
            case S.StepSetParameters:
                result = getString(R.string.add_step_set_parameters);
                break;
            case S.StepReboot:
                result = getString(R.string.add_step_reboot);
                break;
            case S.StepError:
                result = getString(R.string.add_step_error);
                break;
            case S.StepFailed:
                result = getString(R.string.add_step_failed);
                break;
            case S.StepCompleted:
                result = getString(R.string.add_step_completed);
                break;
        }
        return result;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Every case still falls through to super.handleMessage, so the base class also sees each
        // message, including MSG_ON_TIMER.
        switch (msg.what) {
            case MSG_PPPP_STATUS:
                onCameraChannelStateChange(mCameraId, 0, msg.arg1);
                break;
            case MSG_SET_PARAMS_RESPONSE: // 摄像机设置参数回复
                onCameraSetPasswordResponse(msg.arg1);
                break;
            case MSG_GET_PARAMS: // 摄像机获取参数回复
                onCameraGetParametersResponse((Bundle) msg.obj);
                break;
            case MSG_ON_TIMER: // 定时器
                onTimer();
                break;
        }


        return super.handleMessage(msg);
    }


    public boolean isReinstall() {
        return mIsReinstall;
    }




    @Override
    public void onBackStackChanged() {
        FragmentManager fm = getFragmentManager();
        int count = fm.getBackStackEntryCount();
        // popBackStack is asynchronous. When the pop in onOptionsInstallClick fires this callback,
        // onStartInstall has already set a non-zero step, so the progress list stays up instead of
        // the activity finishing.
        if (count <= 0 && getInstallState() <= 0) {
            finish();
        }
    }

    @Override
    protected void onBroadcastReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Registered in onCreate, so another screen can close this whole flow with one broadcast.
        if ("com.chinav.client.add.finish".equals(action)) {
            finish();
        }
    }

    /**
     * Ignored while idle. State 1 marks connected, and state 2 continues to parameters or
     * completion. Any state above 2 adds a failure row and clears both need flags. States 8 and 5
     * then set mNeedPassword or mNeedCameraId and end in StepFailed, so a cancel reopens the
     * matching input screen. Every other failure becomes StepError, which onTimeout retries after
     * 10 ticks.
     */
    private void onCameraChannelStateChange(String uid, int nError, int state) {
        if (getInstallState() > 0) {
            if (state == 2) {
                onCameraConnected();
            } else if (state == 1) {
                setInstallStep(S.StepConnected);
            } else if (state > 2) {
                mNeedPassword = false;
                mNeedCameraId = false;

                // Row text is the connect-failed label, a colon and the status text that
                // PPPManager maps from the state.
                int textId = PPPManager.getStatusText(state);
                String text = getString(textId);
                String title = getString(R.string.add_connect_failed);
                title += ": ";
                title += text;

                addProgress(false, title);

                if (state == 8) {
                    mNeedPassword = true;
                    onCameraConnectFailed(state);
                } else if (state == 5) {
                    mNeedCameraId = true;
                    onCameraConnectFailed(state);
                } else {
                    onCameraConnectError(state);
                }
            }
        }
    }


    /**
     * After a reboot the restarted channel arrives here with mNeedReboot still true, so the
     * parameters are not read and rewritten a second time.
     */
    private void onCameraConnected() {
        if (getInstallState() > 0) {
            if (mNeedReboot) {
                onCameraInitParametersCompleted();
            } else {
                onCameraGetParameters();
            }
        }
    }

    private void onCameraConnectError(int state) {
        setInstallStep(S.StepError);
    }

    private void onCameraConnectFailed(int state) {
        setInstallStep(S.StepFailed);
    }

    /**
     * Its 20-tick countdown restarts the install if the reply never comes.
     */
    private void onCameraGetParameters() {
        setInstallStep(S.StepGetParameters);
        // Its reply comes back through onMessageNotify with the same message type, CGI_IEGET_PARAM.
        PPPControl.sendSystemMessage(mCameraId, CgiCommand.CGI_IEGET_PARAM);
    }

    /**
     * Any user name that differs from the expected one, or any missing password, makes mask
     * non-zero, and then all three passwords are written. A blank second password gets a random
     * 10-character string, a blank third one a fixed default, and the first is always sent as the
     * expected value. Only a reply that matches in every field goes straight to completion.
     */
    private void onCameraGetParametersResponse(Bundle param) {
        if (getInstallState() > 0) {
            int mask = 0;
            String user1Name = param.getString("user1_name");
            String user1Passwd = param.getString("user1_pwd");
            if (!"public".equals(user1Name)) {
                mask |= 1;
            }
            if (!"public".equals(user1Passwd)) {
                mask |= 2;
                user1Passwd = "public";
            }
            String user2Name = param.getString("user2_name");
            String user2Passwd = param.getString("user2_pwd");

            if (!"person".equals(user2Name)) {
                mask |= 3;
            }
            if (TextUtils.isEmpty(user2Passwd)) {
                user2Passwd = StringUtils.randomString(10);
                mask |= 4;
            }

            // Set even when nothing will be written, so getPersonPassword returns the camera's
            // existing second password in that case.
            mPersonPassword = user2Passwd;

            String user3Name = param.getString("user3_name");
            String user3Passwd = param.getString("user3_pwd");

            if (!"admin".equals(user3Name)) {
                mask |= 5;
            }
            if (TextUtils.isEmpty(user3Passwd)) {
                user3Passwd = "888888";
                mask |= 6;
            }

            if (mask == 0) {
                onCameraInitParametersCompleted();
            } else {
                onCameraSetPassword(user1Passwd, user2Passwd, user3Passwd);
            }

        }
    }

    private void onCameraInitParametersCompleted() {

        setInstallStep(S.StepCompleted);
        showWifiFragment();
    }

    /**
     * The reply comes back as CGI_IESET_USER and reaches onCameraSetPasswordResponse.
     * setInstallStep has no timeout case for this step, so the countdown left from
     * StepGetParameters keeps running.
     */
    private void onCameraSetPassword(String user1Passwd, String user2Passwd, String user3Passwd) {
        setInstallStep(S.StepSetParameters);
        PPPControl.setUserSetting(mCameraId, user1Passwd, user2Passwd, user3Passwd);
    }

    /**
     * A negative result fails the install. Otherwise the camera is rebooted and StepReboot arms 10
     * ticks. When they run out, onTimeout restarts the install. Because mNeedReboot stays true,
     * the reconnect then completes through onCameraConnected.
     */
    private void onCameraSetPasswordResponse(int param) {
        if (getInstallState() > 0) {
            if (param < 0) { // 参数设置失败
                setInstallStep(S.StepFailed);
            } else {
                PPPControl.rebootDevice(mCameraId); // reboot
                mNeedReboot = true;
                setInstallStep(S.StepReboot);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_list_without_actionbar);
        setTitle("   ");

        // This must run before the fragment choice below, which depends on mCameraId from the
        // intent.
        onInitParameters();
        mListAdapter = new ListViewAdapter(this);
        mListAdapter.onCreateListView(this);

        bindBridgeService();

        FragmentManager fm = getFragmentManager();
        fm.addOnBackStackChangedListener(this);

        // Without a uid from the intent, the user first enters one on the code screen.
        if (TextUtils.isEmpty(mCameraId)) {
            mNeedCameraId = true;
            showCodeFragment();
        } else {
            showStartFragment();
        }

        registerReceiver("com.chinav.client.add.finish");
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    protected void onDestroy() {
        // The listener is also removed in onStop, so this removal is a second safeguard when the
        // activity is destroyed.
        super.onDestroy();

        PPPManager manager = PPPManager.shareInstance();
        manager.removeListener(this);
        unbindBridgeService();
    }

    private void onInitParameters() {
        Intent intent = getIntent();

        mCameraId = intent.getStringExtra("camera_uid");
        // Normalised with tirmCameraId before it is compared with stored cameras or used to open a
        // channel.
        mCameraId = CameraEntity.tirmCameraId(mCameraId);
        mCameraName = intent.getStringExtra("camera_name");

        // Fixed default credentials that onStartInstall puts into the channel URI. The password
        // can be replaced from the password screen.
        mCameraUsername = "admin";
        mCameraPassword = "888888";

        if (intent.getBooleanExtra(KEY_REINSTALL, false)) {
            setTitle(R.string.settings_check);
            mIsReinstall = true;
            mCameraType = intent.getIntExtra("camera_type", CameraEntity.CAMERA_TYPE_LOCAL);
        } else if (UserManager.isLogin(this)) {
            mCameraType = CameraEntity.CAMERA_TYPE_PERSON;
        } else {
            mCameraType = CameraEntity.CAMERA_TYPE_LOCAL;
        }
    }

    private void onListItemClick(long what) {
        // The clicked item id is compared with the string resources used as button labels in
        // reloadSectionButton. Return and cancel both lead to onOptionsCancelClick.
        switch ((int)what) {
            case R.string.action_add_cancel:
                onOptionsCancelClick();
                break;
            case R.string.action_add_ready:
                onOptionsInstallClick();
                break;
            case R.string.action_return:
                onOptionsCancelClick();
                break;
            case R.string.action_next_step:
                onOptionsBindClick();
                break;
        }
    }

    @Override
    public void onMessageNotify(String uid, int msgType, int result, Bundle param) {
        // Callbacks for other cameras are dropped. Matching ones are reposted instead of handled
        // here, so the step logic always runs through handleMessage. msgType 0 is a connection
        // status.
        if (uid == null || !uid.equals(mCameraId)) {
            return;
        }

        if (msgType == 0) { // 连接状态
            Message msg = this.obtainMessage(MSG_PPPP_STATUS, result);
            mBaseHandler.sendMessage(msg);
        } else if (msgType == CgiCommand.CGI_IEGET_PARAM) { // 取值返回
            Message msg = this.obtainMessage(MSG_GET_PARAMS, result, param);
            mBaseHandler.sendMessage(msg);
        } else if (msgType == CgiCommand.CGI_IESET_USER) { // 设参返回
            Message msg = this.obtainMessage(MSG_SET_PARAMS_RESPONSE, result);
            mBaseHandler.sendMessage(msg);
        }
    }

    /**
     * Reached from the next-step button, which reloadSectionButton shows only at StepCompleted.
     */
    public boolean onOptionsBindClick() {
        showCompleteFragment();
        return false;
    }

    private void onOptionsCancelClick() {
        // 停止摄像头连接
        PPPManager manager = PPPManager.shareInstance();
        manager.stopChannel(mCameraId);

        // Step 0 makes reloadData show only padding, clearing the progress list. The screen then
        // falls back to code entry first, then password, then the start screen.
        setInstallStep(0);
        reloadData();

        if (mNeedCameraId) {
            showCodeFragment();
        } else if (mNeedPassword) {
            showPasswordFragment();
        } else {
            showStartFragment();
        }
    }


    public boolean onOptionsInstallClick() {
        // This guard rejects a second start while one is running, which is why onTimeout resets
        // the step to 0 before calling here.
        if (getInstallState() > 0) {
            Log.w("BaseActivity", "invalid state: " + getInstallState());
            return false;
        }

        String uid = mCameraId;
        if (checkIsUidExists(uid)) {
            return false;
        }
        FragmentManager fm  = getFragmentManager();

        // Pops the current input screen so the progress list underneath becomes visible.
        int count = fm.getBackStackEntryCount();
        if (count > 0) {
            fm.popBackStack();
        }
        this.onStartInstall(uid);
        return true;
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_add:
                onOptionsInstallClick();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();

        PPPManager manager = PPPManager.shareInstance();
        // Paired with the removal in onStop, so callbacks arrive only while the activity is
        // started.
        manager.addListener(this);

        this.setTimer(1000);
    }

    private void onStartInstall(String uid) {

        PPPManager manager = PPPManager.shareInstance();

        // stop last connection
        manager.stopChannel(uid);

        mProgressList.clear();

        // start new camera
        setInstallStep(S.StepConnecting);

        // An empty password, for example one cleared after a cancel, falls back to the fixed
        // default.
        if (TextUtils.isEmpty(mCameraPassword)) {
            mCameraPassword = "888888";
        }

        CameraEntity camera = new CameraEntity();
        camera.uid = uid;
        camera.name = mCameraName;
        camera.password = mCameraPassword;
        camera.username = mCameraUsername;
        // Kept so later screens can read the uid, name and credentials through getCameraInfo.
        mCameraInfo = camera;
        String uri = CameraEntity.getURI(camera);
        manager.startChannel(uid, uri);

        PrivateManager privateManager = getPrivateManager();
        privateManager.setReloadFlag(1);
    }

    public boolean onStartInstallWithPassword(String password) {
        // The flag is cleared before retrying, so a later cancel returns to the start screen
        // instead of the password screen.
        mNeedPassword = false;
        mCameraPassword = password;
        return onOptionsInstallClick();
    }

    public boolean onStartInstallWithUID(String uid) {
        // Stored before the duplicate check, so mCameraId changes even when the uid is rejected.
        mCameraId = uid;

        if (checkIsUidExists(uid)) {
            return false;
        }

        mNeedCameraId = false;
        return onOptionsInstallClick();
    }

    @Override
    protected void onStop() {
        super.onStop();
        PPPManager manager = PPPManager.shareInstance();
        manager.removeListener(this);
    }

    /**
     * Example: a camera stuck at StepConnecting for 20 ticks is reset to 0 and reconnected from
     * scratch. Completed, failed and idle steps have a negative countdown, so they never reach
     * this method.
     */
    private void onTimeout() {

        if (getInstallState() == S.StepError) { // 连接失败后，重试
            setInstallStep(0);
            onOptionsInstallClick();
        } else if (getInstallState() <= S.StepReboot) { // 超时则重连
            setInstallStep(0);
            onOptionsInstallClick();
        }
    }

    /**
     * Each tick rebuilds the list, so the footer shows the remaining count. The countdown only
     * triggers onTimeout on the tick that takes it from 1 to 0.
     */
    private void onTimer() {
        this.reloadData();

        if (mTimeoutLeftTicks > 0) {
            mTimeoutLeftTicks--;

            if (mTimeoutLeftTicks == 0) {
                this.onTimeout();
            }
        }
    }

    private void reloadData() {
        mListAdapter.reloadData();
    }

    private void setInstallStep(int step) {
        // Repeating the current step is ignored. For example, repeated state-1 messages add no
        // duplicate row and do not reset the countdown.
        if (mInstallStep != step) {
            mInstallStep = step;

            boolean bInstallSuccess = true;

            // StepSetParameters has no case here, so it keeps whatever countdown was already
            // running.
            if (step == S.StepConnecting) { // 20 seconds
                setTimeout(20);
            } else if (step == S.StepConnected) {
                setTimeout(-1);
            } else if (step == S.StepReboot) { // 10 seconds
                setTimeout(10);
            } else if (step == S.StepGetParameters) { // 20 seconds
                setTimeout(20);
            } else if (step == S.StepError) { // 10 seconds
                bInstallSuccess = false;
                setTimeout(10);
            } else if (step == S.StepCompleted) {
                setTimeout(-1);
            } else if (step == S.StepFailed) {
                bInstallSuccess = false;
                setTimeout(-1);
            } else if (step == 0) {
                setTimeout(-1);
            }

            addProgress(bInstallSuccess, getStepText(step));

            reloadData();
        }
    }

    private void setTimeout(int seconds) {
        mTimeoutLeftTicks = seconds;
    }

    /**
     * The code and start screens open with no transition animation. The password, Wi-Fi and
     * complete screens use showFragment's default.
     */
    private void showCodeFragment() {
        AddCodeFragment fragment = new AddCodeFragment();
        fragment.setCameraId(mCameraId);
        this.showFragment(fragment, FragmentTransaction.TRANSIT_NONE);
    }

    private void showCompleteFragment() {
        AddCompleteFragment complete = new AddCompleteFragment();
        this.showFragment(complete);
    }

    private void showPasswordFragment() {
        AddPasswordFragment fragment = new AddPasswordFragment();
        this.showFragment(fragment);
    }

    private void showStartFragment() {
        AddStartFragment fragment = new AddStartFragment();
        fragment.setCameraId(mCameraId);
        showFragment(fragment, FragmentTransaction.TRANSIT_NONE);
    }

    private void showWifiFragment() {
        AddWifiFragment fragment = new AddWifiFragment();
        fragment.setCameraId(mCameraId);
        showFragment(fragment);
    }


    /**
     * Rebuilds the whole data set on every call. The header, progress rows, footer and button
     * appear only while a step is set; otherwise the list is just padding.
     */
    public class ListViewAdapter extends BaseListAdapter {

        public ListViewAdapter(Context context) {
            super(context);
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            onListItemClick(id);
        }

        @Override
        public void reloadData() {

            this.clearDataSet();

            if (getInstallState() > 0) {
                reloadSectionHeader();
                reloadSectionProgress();
                reloadSectionFooter();
                reloadSectionButton();
            }

            addSectionPadding();

            this.notifyDataSetChanged();
        }

        /**
         * StepFailed shows return, which cancels and reopens an input screen. StepCompleted shows
         * next step, and every other step shows cancel.
         */
        private void reloadSectionButton() {
            addSectionPadding();
            if (getInstallState() == S.StepFailed) {
                addButton(R.string.action_return);
            } else if (getInstallState() == S.StepCompleted) {
                addButton(R.string.action_next_step, R.layout.list_item_button_light);
            } else {
                addButton(R.string.action_add_cancel, R.layout.list_item_button_light);
            }
        }

        private void reloadSectionHeader() {
            addItem(R.string.add_progress, null, 0, 0, R.layout.list_layout_header);
        }

        /**
         * Example: with 12 ticks left the title is the loading label followed by "(12)...". A
         * failed install shows the failure subtitle instead, and no footer appears otherwise.
         */
        private void reloadSectionFooter() {
            if (mTimeoutLeftTicks > 0) {
                String text = getString(R.string.add_loading);
                text = String.format("%s(%d)...", text, mTimeoutLeftTicks);

                addSectionFooter(0).setTitle(text);
            } else if (getInstallState() == S.StepFailed) {
                String text = getString(R.string.add_install_failed_subtitle);

                addSectionFooter(0).setTitle(text);
            }
        }

        /**
         * Adds one row per progress item, with an accept or cancel icon taken from isPass. It
         * returns the last row, or null when the list is empty.
         */
        private ListItemData reloadSectionProgress() {
            ListItemData data = null;
            for (ProgressItem item : mProgressList) {
                int res = R.drawable.ic_action_accept;
                if (!item.isPass) {
                    res = R.drawable.ic_action_cancel;
                }
                data = this.addItem(0, null, 0, res);
                data.setTitle(item.text);
                data.setDivider(16);
            }
            return data;
        }
    }

    /**
     * One row of the progress section: its text and whether it shows the accept icon.
     */
    public class ProgressItem {

        public boolean isPass;
        public String text;
    }
}
