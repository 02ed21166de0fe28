/*
 * Collects email, user name and password for an email sign-up, checks them locally in order, and
 * sends one registration request through UserManager. Submission comes from the register button or
 * from the editor action on the password field. The callback passes the result code and response
 * to onSubmitResponse. That method either stores the returned user data as a login and finishes
 * the host activity with RESULT_OK, or maps a failure code to the field it concerns. The pending
 * task is cancelled when a new one starts and when the fragment is destroyed.
 */
package object.chinav.client.user;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import object.chinav.client.R;
import object.chinav.client.common.BaseAsyncTask;
import object.chinav.client.common.UserManager;
import object.chinav.client.common.VisionManager;
import object.chinav.client.widget.BaseActivity;
import object.chinav.client.widget.BaseFragment;

import org.json.JSONObject;
import org.garritia.utils.StringUtils;

public class UserRegisterFragment extends BaseFragment
        implements View.OnClickListener, TextView.OnEditorActionListener {

    /**
     * Holds the pending registration until its callback clears it; a new submit or onDestroy
     * cancels it.
     */
    private BaseAsyncTask mRegisterTask = null;

    private EditText mEditMail;
    private EditText mEditUserName;
    private EditText mEditPassword;

    /**
     * Set in onCreateView; onRegisterSuccess uses it to record the login.
     */
    private UserManager mAccountManager;

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.buttonRegister) {
            onSubmit();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int layoutId = R.layout.fragment_user_register;
        View view = inflater.inflate(layoutId, container, false);
        Activity activity = getActivity();
        mAccountManager = UserManager.shareInstance(activity);
        mEditMail = findEditText(view, R.id.textEmail);
        mEditUserName = findEditText(view, R.id.textName);
        mEditPassword = findEditText(view, R.id.textPassword);
        // Only the password field, the last input, submits from the keyboard.
        mEditPassword.setOnEditorActionListener(this);
        // Focus starts on the email field, the first one validated.
        mEditMail.requestFocus();
        setClickListener(view, R.id.buttonRegister, this);
        return view;
    }

    @Override
    public void onStart() {
        // Sets the host's title every time the fragment starts, so it is restored when the
        // fragment becomes visible again.
        getActivity().setTitle(R.string.user_title_email_register);
        super.onStart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (null != mRegisterTask) {
            mRegisterTask.cancel(true);
            mRegisterTask = null;
        }
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        // Returning true consumes the action; any other action id returns false and is left to the
        // system.
        if (actionId == R.id.login || actionId == EditorInfo.IME_NULL) {
            onSubmit();
            return true;
        }
        return false;
    }

    /**
     * Maps a code to a field: -4001 marks email, -4002 marks name and -4003 marks password. Any
     * other code, such as -1, marks both email and name and focuses name. A null message shows
     * nothing.
     */
    private void onRegisterFailed(int result, String msg) {
        if (null == msg) {
            return;
        }
        if (result == -4001) {
            mEditMail.setError(msg);
            mEditMail.requestFocus();
        } else if (result == -4002) {
            mEditUserName.setError(msg);
            mEditUserName.requestFocus();
        } else if (result == -4003) {
            mEditPassword.setError(msg);
            mEditPassword.requestFocus();
        } else {
            mEditMail.setError(msg);
            mEditUserName.setError(msg);
            mEditUserName.requestFocus();
        }
    }

    private void onRegisterSuccess(JSONObject data) {
        mAccountManager.onLoginSuccess(data);
        BaseActivity activity = getBaseActivity();
        // Without a host activity the login is still stored, but no toast is shown and nothing is
        // finished.
        if (null != activity) {
            showToast(R.string.user_register_successfully);
            activity.setResult(BaseActivity.RESULT_OK);
            activity.finish();
        }
    }

    /**
     * Checks the fields in order and stops at the first failure, marking and focusing that field;
     * a request is sent only when every check passes.
     */
    private void onSubmit() {
        mEditUserName.setError(null);
        mEditPassword.setError(null);
        mEditMail.setError(null);

        String mail = mEditMail.getText().toString();
        String name = mEditUserName.getText().toString();
        String password = mEditPassword.getText().toString();

        if (TextUtils.isEmpty(mail)) {
            mEditMail.setError(getString(R.string.message_field_required));
            mEditMail.requestFocus();
        } else if (!StringUtils.isEmail(mail)) {
            String errMsg = getString(R.string.user_error_email_address);
            mEditMail.setError(errMsg);
            mEditMail.requestFocus();
        } else if (TextUtils.isEmpty(name)) {
            mEditUserName.setError(getString(R.string.message_field_required));
            mEditUserName.requestFocus();
        } else if (TextUtils.isEmpty(password)) {
            mEditPassword.setError(getString(R.string.message_field_required));
            mEditPassword.requestFocus();
        } else if (password.length() < 6) {
            int errMsg = R.string.user_error_password;
            mEditPassword.setError(getString(errMsg));
            mEditPassword.requestFocus();
        } else {
            // Cancels an earlier pending registration so only the latest request reports back.
            if (null != mRegisterTask) {
                mRegisterTask.cancel(true);
                mRegisterTask = null;
            }
            showProgress();
            VisionManager.LoaderCallback callback = new VisionManager.LoaderCallback() {
                @Override
                public void onLoadFinished(int id, int ret, JSONObject data) {
                    // Clears the reference first so onDestroy will not cancel a finished task.
                    mRegisterTask = null;
                    hideProgress();
                    if (!showIfError(data)) {
                        onSubmitResponse(ret, data);
                    }
                }
            };
            UserManager manager = UserManager.shareInstance(getActivity());
            mRegisterTask = manager.asyncRegisterWithEmail(name, mail, password, callback);
        }
    }

    private void onSubmitResponse(int result, JSONObject response) {
        // A negative code or a missing response is a failure. Missing error text becomes "unknown"
        // so the non-null message is still shown by onRegisterFailed.
        if (result < 0 || response == null) {
            String text = BaseAsyncTask.getErrorText(response);
            if (TextUtils.isEmpty(text)) {
                text = "unknown";
            }
            onRegisterFailed(result, text);
        } else {
            // Success also needs a "data" object; without it, code -1 with "invalid user info"
            // marks the email and name fields.
            JSONObject data = response.optJSONObject("data");
            if (data == null) {
                onRegisterFailed(-1, "invalid user info");
            } else {
                onRegisterSuccess(data);
            }
        }
    }

}
