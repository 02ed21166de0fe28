/*
 * Collects an account name and sends a password-reset request through UserManager in the
 * background, with a progress indicator until the callback arrives. The running task is held in
 * mForgotTask, so a second submit or destroying the fragment cancels it first. A reply that
 * showIfError does not treat as an error ends in a fixed toast.
 */
package object.chinav.client.user;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import object.chinav.client.R;
import object.chinav.client.common.BaseAsyncTask;
import object.chinav.client.common.UserManager;
import object.chinav.client.common.VisionManager;
import object.chinav.client.utils.UIUtils;
import object.chinav.client.widget.BaseFragment;

import org.json.JSONObject;

public class UserForgotFragment extends BaseFragment implements View.OnClickListener {
	private EditText mTextName;
	/**
	 * Set by onSubmit; it is cleared only when cancelled, not when the reply arrives.
	 */
	private BaseAsyncTask mForgotTask;

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.buttonSubmit) {
			onSubmit();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.fragment_user_forgot,
				container, false);
		mTextName = findEditText(v, R.id.textName);
		mTextName.requestFocus();
		setClickListener(v, R.id.buttonSubmit, this);
		return v;
	}

	@Override
	public void onStart() {
		// Set on every start, so the title comes back after returning to this fragment.
		getActivity().setTitle(R.string.user_title_forgot);
		super.onStart();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels the pending request so it does not outlive the fragment.
		if (mForgotTask != null) {
			mForgotTask.cancel(true);
			mForgotTask = null;
		}
	}

	private void onSubmit() {
		final String name = mTextName.getText().toString();
		// An empty name is rejected locally and no request is sent; whitespace alone counts as
		// filled.
		if (TextUtils.isEmpty(name)) {
			mTextName.setError(getString(R.string.user_label_forgot));
			mTextName.requestFocus();
			return;
		}

		// At most one request is held: the earlier one is cancelled before a new one starts.
		if (mForgotTask != null) {
			mForgotTask.cancel(true);
			mForgotTask = null;
		}
		showProgress();

		final VisionManager.LoaderCallback callback = new VisionManager.LoaderCallback() {
			@Override
			public void onLoadFinished(int ret, int errorCode, JSONObject result) {
				hideProgress();
				// Stops here when showIfError finds an error in the reply and has already reported
				// it.
				if (showIfError(result))
					return;
				onSubmitResponse(errorCode);
			}
		};

		final UserManager manager = UserManager.shareInstance(getActivity());
		mForgotTask = manager.asyncForgot(name, callback);
	}

	private void onSubmitResponse(int ret) {
		final Activity activity = getActivity();
		// The activity is null once the fragment is detached, so the toast is skipped then.
		if (activity != null) {
			UIUtils.showToast(activity, R.string.user_forgot_response);
		}
	}
}
