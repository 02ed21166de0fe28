/*
 * Changes the camera's admin password and reports the outcome. On create it schedules a timeout,
 * asks the camera for its parameters and shows a loading state. The reply stores the three current
 * passwords and reveals the form; the timeout hides the spinner and shows a status message if no
 * reply has come. Saving checks the fields against the current admin password and sends all three
 * passwords back with only the admin one replaced. The save reply either shows a failure toast or
 * updates the local record for local cameras, reboots the device and ends with a dialog that
 * closes the activity.
 */
package object.chinav.client.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;

import object.chinav.client.R;
import object.chinav.client.common.LocalManager;
import object.chinav.client.common.model.CameraEntity;
import object.chinav.client.utils.UIUtils;
import object.chinav.client.widget.BaseActivity;
import object.chinav.client.widget.BaseDialogListener;

import vstc2.nativecaller.PPPChannel.CgiCommand;
import vstc2.nativecaller.PPPControl;
import vstc2.nativecaller.PPPManager;

public class SettingPasswordActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener,
        View.OnClickListener, PPPManager.OnMessageListener {

    private static final int MSG_FAILED = 0;
    private static final int MSG_SUCCESS = 1;
    private static final int MSG_GET_PARAMS = 3;
    private static final int MSG_TIMEOUT = 4;
    private static final int MSG_RELOAD_DATA = 5;

    /**
     * Milliseconds after onCreate before MSG_TIMEOUT is handled.
     */
    private static final int TIMEOUT = 3000;
    protected static String TAG = "SettingPasswordActivity";
    private int mCameraType;
    private String mCameraId;
    private String mPublicPassword;
    private String mPersonPassword;
    /**
     * Set only after the checks pass; onUpdateSuccess saves it with the fixed username into the
     * local record.
     */
    private String mAdminNewPassword = "";
    private String mAdminCurrentPassword;
    private String mAdminUsername = "";

    /**
     * Online takes precedence over timeout in reloadData, so a reply that arrives after the
     * timeout still reveals the form.
     */
    private boolean mIsCameraOnline = false;
    private boolean mIsCameraTimeout = false;
    private EditText mEditOldPassword;
    private EditText mEditNewPassword;
    private EditText mEditConfirmPassword;

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_FAILED:
                onUpdateFailed();
                break;
            case MSG_SUCCESS:
                onUpdateSuccess();
                break;
            case MSG_GET_PARAMS:
                mIsCameraOnline = true;
                hideProgress();
                reloadData();
                break;
            case MSG_TIMEOUT:
                // The guard makes the timeout's hideProgress run only once; the message arrives
                // even after a successful reply, where reloadData keeps the form visible because
                // mIsCameraOnline is checked first.
                if (mIsCameraTimeout == false) {
                    mIsCameraTimeout = true;
                    hideProgress();
                }
                reloadData();
                break;
        }
        return false;
    }

    /**
     * Shows either the form or the status text; before a reply the status reads loading, and after
     * the 3000 ms timeout it reads Timeout.
     */
    private void reloadData() {
        if (mIsCameraOnline) {
            UIUtils.setVisibility(this, R.id.passwordWrapper, true);
            UIUtils.setVisibility(this, R.id.textStatus, false);
        } else {
            UIUtils.setVisibility(this, R.id.passwordWrapper, false);
            UIUtils.setVisibility(this, R.id.textStatus, true);

            if (mIsCameraTimeout) {
                UIUtils.setText(this, R.id.textStatus, "Timeout!");
            } else {
                UIUtils.setText(this, R.id.textStatus, getString(R.string.title_loading));
            }
        }
    }

    /**
     * The first type matches the request sent by onGetPasswordSettings' caller,
     * onGetCameraPassword. The second type reports the save result: a negative value means failure.
     */
    @Override
    public void onMessageNotify(String cameraId, int type, int result, Bundle bundle) {
        // Replies of other connected cameras are dropped.
        if (!TextUtils.equals(cameraId, mCameraId)) {
            return;
        }
        if (type == CgiCommand.CGI_IEGET_PARAM) {
            onGetPasswordSettings(bundle);
        } else if (type == CgiCommand.CGI_IESET_USER) {
            if (result >= 0) {
                sendEmptyMessage(MSG_SUCCESS);
            } else {
                sendEmptyMessage(MSG_FAILED);
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton view, boolean state) {
        // Checked shows the typed characters and unchecked masks them; the choice applies to all
        // three fields together.
        final TransformationMethod method;
        if (state) {
            method = HideReturnsTransformationMethod.getInstance();
        } else {
            method = PasswordTransformationMethod.getInstance();
        }
        mEditOldPassword.setTransformationMethod(method);
        mEditNewPassword.setTransformationMethod(method);
        mEditConfirmPassword.setTransformationMethod(method);
    }

    @Override
    public void onClick(View v) {
        // The save button and the menu item share the action_save id, so both reach onSaveClick.
        switch (v.getId()) {
            case R.id.action_save:
                onSaveClick();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_password);

        onInitData();

        // Scheduled before the request is sent, and fires 3000 ms later whatever the reply.
        mBaseHandler.sendEmptyMessageDelayed(MSG_TIMEOUT, TIMEOUT);

        mEditOldPassword = findEditText(R.id.editOldPassword);
        mEditNewPassword = findEditText(R.id.editNewPassword);
        mEditConfirmPassword = findEditText(R.id.editConfirmPassword);

        setOnCheckedChangeListener(R.id.checkShowPassword, this);
        setClickListener(R.id.action_save, this);

        // Bound here and unbound in onDestroy, the same pairing the listener uses.
        bindBridgeService();

        PPPManager.shareInstance().addListener(this);

        onGetCameraPassword();
        reloadData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.settings_password, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        PPPManager.shareInstance().removeListener(this);
        unbindBridgeService();
    }

    private void onGetCameraPassword() {
        PPPControl.sendSystemMessage(mCameraId, CgiCommand.CGI_IEGET_PARAM);
        showProgress();
    }

    private void onGetPasswordSettings(Bundle bundle) {
        // The user1 and user2 passwords are kept only so setUserSetting can send them back
        // unchanged; user3 is the admin password that the old-password field must match.
        mPublicPassword = bundle.getString("user1_pwd");
        mPersonPassword = bundle.getString("user2_pwd");
        mAdminCurrentPassword = bundle.getString("user3_pwd");

        sendEmptyMessage(MSG_GET_PARAMS);

        // Logs the event without any password values.
        Log.d(TAG, "current passwords received");
    }

    private void onInitData() {
        Intent intent = getIntent();
        mCameraType = intent.getIntExtra("camera_type", CameraEntity.CAMERA_TYPE_LOCAL);
        mCameraId = intent.getStringExtra("camera_uid");
        // Fixed admin username written to the local record on success.
        mAdminUsername = "admin";
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_save:
                onSaveClick();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void onSaveClick() {
        // Without the parameter reply the current passwords are unknown, so saving fails at once
        // with the failure toast.
        if (mIsCameraOnline == false) {
            onUpdateFailed();
            return;
        }

        String oldPassword = mEditOldPassword.getText().toString();
        String newPassword = mEditNewPassword.getText().toString();
        String confirmPassword = mEditConfirmPassword.getText().toString();

        // The checks run in order and stop at the first failure, which marks its field and focuses
        // it: empty new, empty confirm, old not matching the camera's admin password, new and
        // confirm differing, then new equal to old.
        if (TextUtils.isEmpty(newPassword)) {
            mEditNewPassword.setError("请输入新密码!");

            mEditNewPassword.requestFocus();
        } else if (TextUtils.isEmpty(confirmPassword)) {
            mEditConfirmPassword.setError("请再输入一次新密码!");

            mEditConfirmPassword.requestFocus();
        } else if (!oldPassword.equals(mAdminCurrentPassword)) {
            mEditOldPassword.setError("输入的旧密码错误!");

            mEditOldPassword.requestFocus();
        } else if (!newPassword.equals(confirmPassword)) {
            mEditConfirmPassword.setError("两次输入的新密码不一样!");

            mEditConfirmPassword.requestFocus();
        } else if (oldPassword.equals(confirmPassword)) {
            mEditNewPassword.setError("输入新密码和旧密码一样!");

            mEditNewPassword.requestFocus();
        } else {
            mAdminNewPassword = newPassword;
            Log.i(TAG, "new password set");
            // Sends the unchanged user1 and user2 passwords with the new admin one; the result
            // arrives in onMessageNotify as CGI_IESET_USER.
            PPPControl.setUserSetting(mCameraId, mPublicPassword, mPersonPassword, mAdminNewPassword);
        }
    }

    private void onUpdateFailed() {
        showToast(R.string.settings_password_update_failed);
    }

    private LocalManager getLocalManager() {
        return LocalManager.shareInstance(getActivity());
    }

    private void onUpdateSuccess() {
        // Only local cameras have a LocalManager record to update; other types go straight to the
        // reboot.
        if (mCameraType == CameraEntity.CAMERA_TYPE_LOCAL) {
            getLocalManager().updateCamera(mCameraId, null, mAdminUsername, mAdminNewPassword);
        }

        // The reboot is requested for every camera type after a successful save.
        PPPControl.rebootDevice(mCameraId);

        showCompleteDialog();
    }

    private void showCompleteDialog() {
        BaseDialogListener listener = new BaseDialogListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.done);
        builder.setMessage(R.string.settings_password_update_successfully);
        builder.setPositiveButton(R.string.action_ok, listener);

        builder.show();
    }
}
