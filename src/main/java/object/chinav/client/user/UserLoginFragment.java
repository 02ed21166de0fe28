/*
 * A username/password login form. Text watchers re-run onCheckInput on every edit, which swaps the
 * login button's background by whether both fields are filled, and the same check gates the login
 * request. Fields are prefilled from the intent's "username" and "password" extras, with the
 * username falling back to the stored profile name. A reply with a "data" object clears
 * application data, passes that object to UserManager and finishes the activity. The forgot and
 * register buttons open UserActivity for a result, and RESULT_OK from it finishes the host
 * activity as well.
 */
package object.chinav.client.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import object.chinav.client.MainApplication;
import object.chinav.client.R;
import object.chinav.client.common.BaseAsyncTask;
import object.chinav.client.common.UserManager;
import object.chinav.client.common.VisionManager;
import object.chinav.client.utils.UIUtils;
import object.chinav.client.widget.BaseActivity;
import object.chinav.client.widget.BaseFragment;

import org.json.JSONObject;

/**
 * 用户登录界面
 */
public class UserLoginFragment extends BaseFragment implements View.OnClickListener,
		TextWatcher {
	/**
	 * Request code shared by both UserActivity launches; onActivityResult matches only this value.
	 */
	public static final int R_CODE_USER = 1;

	private UserManager mUserManager;
	private EditText mEditUsername;
	private EditText mEditPassword;
	private Button mButtonLogin;
	private BaseAsyncTask mLoginTask;
	private String mUsername;
	private String mPassword;
	/**
	 * -1 means no background has been set yet, so the first check always applies one.
	 */
	private int mButtonBackground = -1;

	@Override
	public void afterTextChanged(Editable s) {
		onCheckInput();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == R_CODE_USER) {
			if (resultCode == Activity.RESULT_OK) {
				Activity activity = getActivity();
				// Any successful result from the forgot or register screen closes the login
				// screen.
				activity.finish();
			}
		}
	}

	private boolean onCheckInput() {
		final String username = mEditUsername.getText().toString();
		final String password = mEditPassword.getText().toString();

		boolean result = true;
		// Both fields must be non-empty; only zero length counts as empty, so whitespace passes.
		if (TextUtils.isEmpty(username)) {
			result = false;
		} else if (TextUtils.isEmpty(password)) {
			result = false;
		}

		if (result) {
			setButtonBackground(R.drawable.selector_button_red);
		} else {
			setButtonBackground(R.drawable.selector_button);
		}
		return result;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buttonLogin:
			onLoginClick();
			break;
		case R.id.buttonForgot:
			showForgotFragment();
			break;
		case R.id.buttonRegister:
			showRegisterFragment();
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.fragment_user_login,
				container, false);
		// Kept for onLoginSuccess, which stores the logged-in user through it.
		mUserManager = UserManager.shareInstance(getBaseActivity());
		mEditUsername = findEditText(v, R.id.editUsername);
		mEditPassword = findEditText(v, R.id.editPassword);
		mButtonLogin = findButton(v, R.id.buttonLogin);

		mEditUsername.addTextChangedListener(this);
		mEditPassword.addTextChangedListener(this);

		UIUtils.setClickListener(v, R.id.buttonLogin, this);
		UIUtils.setClickListener(v, R.id.buttonForgot, this);
		UIUtils.setClickListener(v, R.id.buttonRegister, this);

		Intent intent = getActivity().getIntent();

		mUsername = intent.getStringExtra("username");
		mPassword = intent.getStringExtra("password");
		// An intent username takes priority; the stored profile name is used only when the extra
		// is null or empty.
		if (TextUtils.isEmpty(mUsername)) {
			mUsername = mUserManager.getProfileString("name");
		}

		// With a username already filled, focus moves straight to the password field.
		if (!TextUtils.isEmpty(mUsername)) {
			mEditUsername.setText(mUsername);
			mEditPassword.requestFocus();
		}

		if (!TextUtils.isEmpty(mPassword)) {
			mEditPassword.setText(mPassword);
		}

		return v;
	}

	private void onLoginClick() {
		// With either field empty nothing happens and no error is shown; the button background
		// already signals this.
		if (!onCheckInput())
			return;

		mUsername = mEditUsername.getText().toString();
		mPassword = mEditPassword.getText().toString();

		// Only one login task is held; an earlier one is cancelled before the new request starts.
		if (mLoginTask != null) {
			mLoginTask.cancel(true);
			mLoginTask = null;
		}

		showProgress();

		final VisionManager.LoaderCallback callback = new VisionManager.LoaderCallback() {
			@Override
			public void onLoadFinished(int ret, int errorCode, JSONObject result) {
				hideProgress();
				// Unlike the other flows, showIfError is not called here; all errors go through
				// onLoginResponse.
				onLoginResponse(errorCode, result);
			}
		};

		final UserManager manager = UserManager.shareInstance(getActivity());
		mLoginTask = manager.asyncLogin(mUsername, mPassword, callback);
	}

	private void onLoginFailed(String msg) {
		// The user may have left the screen before the reply came; there is nothing to tell then.
		if (isFragmentDetached()) {
			return;
		}
		final String title = getString(R.string.user_login_failed);
		getBaseActivity().showAlertDialog(title, msg);
	}

	private void onLoginResponse(int ret, JSONObject result) {
		// A negative code or a missing body is a failure; the message comes from getErrorText,
		// which is passed the result even when it is null.
		if (ret < 0 || result == null) {
			final String msg = BaseAsyncTask.getErrorText(result);
			onLoginFailed(msg);
			return;
		}

		final JSONObject jsonData = result.optJSONObject("data");
		// A reply without a "data" object also fails, and the dialog gets a null message.
		if (jsonData == null) {
			onLoginFailed(null);
			return;
		}

		onLoginSuccess(jsonData);
	}

	private void onLoginSuccess(JSONObject userInfo) {
		// Clearing runs before the new user info is stored, so the stored login is not wiped.
		MainApplication.clearAll(getActivity());
		mUserManager.onLoginSuccess(userInfo);

		BaseActivity activity = getBaseActivity();
		if (activity != null) {
			showToast(R.string.user_login_successfully);
			activity.finish();
		}
	}

	@Override
	public void onStart() {
		// Re-checks on every start so the button reflects text prefilled in onCreateView.
		onCheckInput();
		super.onStart();
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	private void setButtonBackground(int background) {
		// Skips repeated setBackgroundResource calls when the background is already applied.
		if (mButtonBackground != background) {
			mButtonBackground = background;
			// Values of zero or below are recorded but never applied to the button.
			if (background > 0) {
				mButtonLogin.setBackgroundResource(background);
			}
		}
	}

	private void showForgotFragment() {
		Intent intent = new Intent(getActivity(), UserActivity.class);
		intent.putExtra(UserActivity.TYPE, UserActivity.TYPE_FORGOT);
		// Started from the fragment, so the result comes back to this fragment's onActivityResult.
		startActivityForResult(intent, R_CODE_USER);
	}

	private void showRegisterFragment() {
		Intent intent = new Intent(getActivity(), UserActivity.class);
		intent.putExtra(UserActivity.TYPE, UserActivity.TYPE_REGISTER);
		startActivityForResult(intent, R_CODE_USER);
	}

}
