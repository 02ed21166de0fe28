/*
 * Lets a signed-in user change their password. On submit, three text fields are checked in order,
 * and only when all pass does it start an asynchronous edit request through the shared
 * UserManager. Submission comes from the submit button or from the editor action on the confirm
 * field, and both paths run onSubmit. At most one request is kept in mAsyncTask; it is cancelled
 * before a new request and on destroy, and cleared when its callback runs. A non-negative result
 * closes the screen; otherwise the server's error text, or a fallback string, is shown on the
 * current-password field.
 */
package object.chinav.client.user;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import object.chinav.client.R;
import object.chinav.client.common.BaseAsyncTask;
import object.chinav.client.common.UserManager;
import object.chinav.client.common.VisionManager;
import object.chinav.client.widget.BaseActivity;

import org.json.JSONObject;

public class UserPasswordActivity extends BaseActivity implements
        View.OnClickListener, TextView.OnEditorActionListener {

    /**
     * Holds the request started by onSubmit until its callback clears it; any earlier request is
     * cancelled first, so only one is ever kept.
     */
    private BaseAsyncTask mAsyncTask = null;

    private EditText mEditConfirmPassword;
    private EditText mEditCurrentPassword;
    private EditText mEditNewPassword;

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.buttonSubmit) {
            onSubmit();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_password);

        mEditCurrentPassword = findEditText(R.id.currentPassword);
        mEditConfirmPassword = findEditText(R.id.confirmPassword);
        mEditNewPassword = findEditText(R.id.newPassword);
        // Only the confirm field, the last input, submits from the keyboard.
        mEditConfirmPassword.setOnEditorActionListener(this);
        setClickListener(R.id.buttonSubmit, this);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels any request still pending when the screen is destroyed and drops the reference.
        if (null != mAsyncTask) {
            mAsyncTask.cancel(true);
            mAsyncTask = null;
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Returning true consumes the action so the keyboard's default handling does not also run;
        // any other action id returns false and is left to the system.
        if (actionId == R.id.onSubmit || actionId == EditorInfo.IME_NULL) {
            onSubmit();
            return true;
        }
        return false;
    }

    /**
     * Checks the fields in a fixed order and stops at the first failure, marking that field with
     * an error and focusing it; returns true only when a request was started.
     */
    private boolean onSubmit() {
        // Clears errors from the previous attempt so only the current failure is shown.
        mEditCurrentPassword.setError(null);
        mEditNewPassword.setError(null);
        mEditConfirmPassword.setError(null);

        boolean result = false;
        String password = mEditCurrentPassword.getText().toString();
        if (TextUtils.isEmpty(password)) {
            String errMsg = getString(R.string.message_field_required);
            mEditCurrentPassword.setError(errMsg);
            mEditCurrentPassword.requestFocus();
        } else {
            String newPassword = mEditNewPassword.getText().toString();
            if (TextUtils.isEmpty(newPassword)) {
                String errMsg = getString(R.string.message_field_required);
                mEditNewPassword.setError(errMsg);
                mEditNewPassword.requestFocus();
            } else if (newPassword.length() < 6) {
                String errMsg = getString(R.string.user_password_limit);
                mEditNewPassword.setError(errMsg);
                mEditNewPassword.requestFocus();
            } else {
                String confirmPassword = mEditConfirmPassword.getText().toString();
                // The confirmation must match exactly, so new "secret1" with confirm "Secret1" is
                // rejected.
                if (null != newPassword && !newPassword.equals(confirmPassword)) {
                    String errMsg = getString(R.string.user_password_mismatch);
                    mEditConfirmPassword.setError(errMsg);
                    mEditConfirmPassword.requestFocus();
                } else {
                    // Cancels an earlier pending edit before sending a new one, so only the latest
                    // request reports back.
                    if (null != mAsyncTask) {
                        mAsyncTask.cancel(true);
                        mAsyncTask = null;
                    }
                    result = true;
                    showProgress();
                    VisionManager.LoaderCallback callback = new VisionManager.LoaderCallback() {
                        @Override
                        public void onLoadFinished(int taskId, int ret, JSONObject data) {
                            // Clears the reference first so onDestroy will not cancel a finished
                            // task; progress is hidden whatever the outcome.
                            mAsyncTask = null;
                            hideProgress();
                            if (!showIfError(data)) {
                                onSubmitResponse(ret, data);
                            }
                        }
                    };
                    UserManager userManager = UserManager.shareInstance(getActivity());
                    // Only the current and new passwords are sent; the confirmation is checked
                    // locally only.
                    mAsyncTask = userManager.asyncEditPassword(password, newPassword, callback);
                }
            }
        }
        return result;
    }

    /**
     * Any ret of zero or more counts as success and closes the screen; for example, -1 takes the
     * error branch.
     */
    private void onSubmitResponse(int ret, JSONObject data) {
        if (ret >= 0) {
            finish();
        } else {
            String msg = BaseAsyncTask.getErrorText(data);
            // Falls back to a generic failure string when the response carries no error text.
            if (TextUtils.isEmpty(msg)) {
                msg = getString(R.string.user_edit_password_failed);
            }
            mEditCurrentPassword.setError(msg);
            mEditCurrentPassword.requestFocus();
        }
    }

}
