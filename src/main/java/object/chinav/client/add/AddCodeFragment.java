/*
 * Takes a camera id typed by the user, trims it with CameraEntity.tirmCameraId and hands it to the
 * hosting AddInstallActivity. setCameraId may run before the view exists: the stored id is copied
 * into the field in onCreateView. On submit, onCheckCameraId reads the field back and overwrites
 * mCameraId with the trimmed text. The fragment works only inside AddInstallActivity, because it
 * casts its activity to that type.
 */
package object.chinav.client.add;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import object.chinav.client.R;
import object.chinav.client.common.model.CameraEntity;
import object.chinav.client.utils.AndroidUtils;
import object.chinav.client.utils.UIUtils;
import object.chinav.client.widget.BaseFragment;

/**
 * The install step where the user types the camera id, shown when the id is empty or the camera
 * answered that it is invalid.
 */
public class AddCodeFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Null until onCreateView runs, which makes onCheckCameraId return -1.
     */
    private EditText mEditId;
    /**
     * Holds the preset id before the view exists, then the last accepted trimmed id.
     */
    private String mCameraId;

    private AddInstallActivity getInstallActivity() {
        // The cast throws ClassCastException under any other host activity.
        return (AddInstallActivity)this.getActivity();
    }

    private int onCheckCameraId() {
        // Returns -1 when the view isn't created yet or the trimmed id is empty. Returns 0 after
        // storing the trimmed id.
        if (mEditId != null) {
            String uid = CameraEntity.tirmCameraId(mEditId.getText().toString());
            if (TextUtils.isEmpty(uid)) {
                String error = getString(R.string.add_error_invalid_uid);
                // The error shows on the field itself, and focus moves there so the user can
                // retype.
                mEditId.setError(error);
                mEditId.requestFocus();
                return -1;
            }
            mCameraId = uid;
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
        View view = inflater.inflate(R.layout.fragment_install_uid,
                container, false);

        mEditId = findEditText(view, R.id.editId);
        // A null id leaves the field empty, since TextView shows null text as empty.
        mEditId.setText(mCameraId);
        mEditId.requestFocus();

        UIUtils.setClickListener(view, R.id.action_submit, this);
        return view;
    }

    private void onSubmitClick() {
        // The install starts only when onCheckCameraId returned 0, which means mCameraId now holds
        // the trimmed id.
        if (onCheckCameraId() >= 0) {
            AddInstallActivity activity = getInstallActivity();
            // The keyboard is hidden only when the install actually started. On refusal the user
            // stays in the field.
            if (activity.onStartInstallWithUID(mCameraId)) {
                AndroidUtils.hideKeyboard(this.getActivity(), mEditId);
            }
        }
    }

    /**
     * Fills the field when the view is created: the id the camera refused, or null for none.
     */
    public void setCameraId(String cameraId) {
        this.mCameraId = cameraId;
    }

}
