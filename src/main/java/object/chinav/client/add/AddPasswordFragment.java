/*
 * Collects a camera password after a connection failure sent the user back to re-enter it. On
 * submit the text is trimmed and checked for being non-empty, then passed to
 * AddInstallActivity.onStartInstallWithPassword. The keyboard is hidden only when that call
 * actually starts an install.
 */
package object.chinav.client.add;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import object.chinav.client.R;
import object.chinav.client.utils.AndroidUtils;
import object.chinav.client.utils.UIUtils;
import object.chinav.client.widget.BaseFragment;

public class AddPasswordFragment extends BaseFragment implements View.OnClickListener {

    private EditText mEditPassword;
    private String mCameraPassword;

    /**
     * The cast works only while the fragment is hosted by AddInstallActivity.
     */
    private AddInstallActivity getInstallActivity() {
        return (AddInstallActivity)this.getActivity();
    }

    /**
     * Returns 0 and stores the trimmed password when it is valid. Returns -1, with an inline error
     * and focus on the field, when it is empty or when the view was never created.
     */
    private int onCheckCameraPassword() {
        if (mEditPassword != null) {
            String password = mEditPassword.getText().toString().trim();
            if (TextUtils.isEmpty(password)) {
                String error = getString(R.string.add_error_empty_password);
                mEditPassword.setError(error);
                mEditPassword.requestFocus();
                return -1;
            }
            mCameraPassword = password;
            return 0;
        }
        return -1;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_submit:
                onSubmitClick();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_install_password,
                container, false);

        mEditPassword = findEditText(view, R.id.editPassword);
        mEditPassword.setText(mCameraPassword);
        mEditPassword.requestFocus();

        UIUtils.setClickListener(view, R.id.action_submit, this);
        return view;
    }

    private void onSubmitClick() {
        if (onCheckCameraPassword() >= 0) {
            AddInstallActivity activity = getInstallActivity();
            // A false result, for example a duplicate uid or an install already running, leaves
            // the keyboard open.
            if (activity.onStartInstallWithPassword(mCameraPassword)) {
                AndroidUtils.hideKeyboard(this.getActivity(), mEditPassword);
            }
        }
    }

}
