/*
 * A mobile-number login form: the user first requests a verification code for a number, then
 * submits the number and the code. Input checking and button background switching work as in the
 * password form, and the code request validates the number locally before anything is sent. Login
 * calls asyncRegisterWithMobile; a reply that passes showIfError and holds a "data" object clears
 * application data, passes the object to UserManager and finishes the activity. Fields are
 * prefilled from the intent's "mobile" and "password" extras.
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
public class UserMobileFragment extends BaseFragment implements View.OnClickListener,
		TextWatcher {
	private UserManager mAccountManager;
	private EditText mEditMobile;
	private EditText mEditCode;
	private Button mButtonLogin;
	/**
	 * Set only by the login request; both callbacks set it back to null.
	 */
	private BaseAsyncTask mLoginTask;
	private String mMobile;
	private String mCode;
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

	private boolean onCheckInput() {
		final String mobile = mEditMobile.getText().toString();
		final String code = mEditCode.getText().toString();

		boolean result = true;
		// Both the number and the code must be non-empty; whitespace counts as filled.
		if (TextUtils.isEmpty(mobile)) {
			result = false;
		} else if (TextUtils.isEmpty(code)) {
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
		case R.id.buttonCode:
			onLoadMobileCode();
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.fragment_user_mobile,
				container, false);

		Activity activity = getActivity();
		mAccountManager = UserManager.shareInstance(activity);
		// The number field uses the editUsername id in this layout.
		mEditMobile = findEditText(v, R.id.editUsername);
		mEditCode = findEditText(v, R.id.editCode);
		mButtonLogin = findButton(v, R.id.buttonLogin);

		mEditMobile.addTextChangedListener(this);
		mEditCode.addTextChangedListener(this);

		UIUtils.setClickListener(v, R.id.buttonLogin, this);
		UIUtils.setClickListener(v, R.id.buttonCode, this);

		Intent intent = getActivity().getIntent();
		mMobile = intent.getStringExtra("mobile");
		// The code field is prefilled from the "password" extra.
		mCode = intent.getStringExtra("password");

		// With a number already filled, focus moves straight to the code field.
		if (!TextUtils.isEmpty(mMobile)) {
			mEditMobile.setText(mMobile);
			mEditCode.requestFocus();
		}

		if (!TextUtils.isEmpty(mCode)) {
			mEditCode.setText(mCode);
		}
		return v;
	}

	private void onLoadMobileCode() {
		mMobile = mEditMobile.getText().toString();
		if (TextUtils.isEmpty(mMobile)) {
			String msg = getString(R.string.mobile_error_empty_mobile);
			mEditMobile.setError(msg);
			mEditMobile.requestFocus();
			return;
		}

		// Only the length and first character are checked: "13800000000" passes, "1380000" is too
		// short and "23800000000" fails the next check; longer input and non-digits are not
		// rejected.
		if (mMobile.length() < 11) {
			String msg = getString(R.string.mobile_error_invalid_mobile);
			mEditMobile.setError(msg);
			mEditMobile.requestFocus();
			return;
		}

		if (mMobile.charAt(0) != '1') {
			String msg = getString(R.string.mobile_error_invalid_mobile);
			mEditMobile.setError(msg);
			mEditMobile.requestFocus();
			return;
		}

		showProgress();
		final VisionManager.LoaderCallback callback = new VisionManager.LoaderCallback() {
			@Override
			public void onLoadFinished(int ret, int errorCode, JSONObject result) {
				mLoginTask = null;
				hideProgress();
				if (showIfError(result))
					return;
				showToast(R.string.mobile_code_sent);
			}
		};

		final UserManager manager = UserManager.shareInstance(getActivity());
		// The returned task is not kept, so this request cannot be cancelled later.
		manager.asyncMobileValidatore(mMobile, callback);
	}

	private void onLoginClick() {
		if (!onCheckInput())
			return;

		mMobile = mEditMobile.getText().toString();
		mCode = mEditCode.getText().toString();

		// Only one login task is held; an earlier one is cancelled before the new request starts.
		if (mLoginTask != null) {
			mLoginTask.cancel(true);
			mLoginTask = null;
		}

		showProgress();

		final VisionManager.LoaderCallback callback = new VisionManager.LoaderCallback() {
			@Override
			public void onLoadFinished(int ret, int errorCode, JSONObject result) {
				mLoginTask = null;
				hideProgress();
				// showIfError runs first, and onLoginResponse then checks the code and the "data"
				// object as well.
				if (showIfError(result))
					return;
				onLoginResponse(errorCode, result);
			}
		};

		final UserManager manager = UserManager.shareInstance(getActivity());
		mLoginTask = manager.asyncRegisterWithMobile(mMobile, mCode,
				callback);
	}

	private void onLoginFailed(String msg) {
		final String title = getString(R.string.user_login_failed);
		getBaseActivity().showAlertDialog(title, msg);
	}

	private void onLoginResponse(int ret, JSONObject result) {
		// A negative code or a missing body is a failure; getErrorText is passed the result even
		// when it is null.
		if (ret < 0 || result == null) {
			final String msg = BaseAsyncTask.getErrorText(result);
			onLoginFailed(msg);
			return;
		}

		// ret >= 0

		final JSONObject jsonData = result.optJSONObject("data");
		// A reply without a "data" object shows the failure dialog with a null message.
		if (jsonData == null) {
			onLoginFailed(null);
			return;
		}

		onLoginSuccess(jsonData);
	}

	private void onLoginSuccess(JSONObject userInfo) {
		// Clearing runs before the new user info is stored, so the stored login is not wiped.
		MainApplication.clearAll(getActivity());
		mAccountManager.onLoginSuccess(userInfo);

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
		if (mButtonBackground != background) {
			mButtonBackground = background;
			// Values of zero or below are recorded but never applied to the button.
			if (background > 0) {
				mButtonLogin.setBackgroundResource(background);
			}
		}
	}
}
