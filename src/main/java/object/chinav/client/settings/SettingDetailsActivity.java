/*
 * Shows and renames one camera. onLoadCameraInfo reads type, uid and name from the intent, then
 * takes the stored entry from PrivateManager or LocalManager according to type; the stored name
 * wins over the intent's. Choosing the name row opens an edit dialog. A changed, non-empty name
 * goes through onSaveClick, which either saves locally at once or sends a remote edit whose
 * callback completes the save or restores the stored name. onSaveCompleted sets the PrivateManager
 * reload flag to 1 and copies the new name into the cached entity.
 */
package object.chinav.client.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import object.chinav.client.R;
import object.chinav.client.common.LocalManager;
import object.chinav.client.common.PrivateManager;
import object.chinav.client.common.VisionManager;
import object.chinav.client.common.model.CameraEntity;
import object.chinav.client.widget.BaseActivity;
import object.chinav.client.widget.BaseDialogListener;
import object.chinav.client.widget.BaseListAdapter;

import org.json.JSONObject;

public class SettingDetailsActivity extends BaseActivity {
	protected static final String TAG = "SettingDetailsActivity";
	private ListViewAdapter mListAdapter;
	private String mCameraId;
	private CameraEntity mCameraInfo;
	private String mCameraNewName;
	private int mCameraType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_base_list);

		onLoadCameraInfo();
		mListAdapter = new ListViewAdapter(getActivity());
		mListAdapter.onCreateListView(this);
	}
	private PrivateManager getPrivateManager(){
		return PrivateManager.shareInstance(getActivity());
	}
	private LocalManager getLocalManager(){
		return LocalManager.shareInstance(getActivity());
	}
	private void onEditName(){
		// The dialog ignores empty input and an unchanged name. Otherwise mCameraNewName is set
		// before saving, so the list shows the new name even while a remote edit is pending.
		showEditDialog(R.string.camera_name, mCameraNewName, new BaseDialogListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String value = getValue();
				if (TextUtils.isEmpty(value) == false && value.equals(mCameraNewName) == false){
					mCameraNewName = value;
					onSaveClick();
					reloadData();
				}
			}
		});
	}

	private void onEditPersonCamera(){
		showProgress();
		VisionManager.LoaderCallback callback = new VisionManager.LoaderCallback() {
			@Override
			public void onLoadFinished(int function, int result, JSONObject data) {
				// Progress was shown before the request, so it is hidden on every reply. On error
				// the name falls back to the cached entity's name; if no entity was loaded, it
				// stays as typed.
				hideProgress();
				if (showIfError(data) == false){
					onSaveCompleted();
				}
				else if (mCameraInfo != null){
					mCameraNewName = mCameraInfo.name;
					reloadData();
				}
			}
		};

		// A fresh entity carrying only uid and name is sent instead of the cached one, so the
		// cache changes only after success, in onSaveCompleted.
		CameraEntity info = new CameraEntity();
		info.uid = mCameraId;
		info.name = mCameraNewName;
		getPrivateManager().doPersonCameraEdit(info, callback);
	}
	private void onListItemClick(long id){
		// List item ids are string resource ids, so the name row matches R.string.camera_name.
		// Clicks on any other row do nothing.
		switch ((int)id){
		case R.string.camera_name:
			onEditName();
			break;
		}
	}
	private void onLoadCameraInfo() {
		Intent intent = getIntent();
		mCameraType = intent.getIntExtra("camera_type", CameraEntity.CAMERA_TYPE_LOCAL);
		mCameraId = intent.getStringExtra("camera_uid");
		mCameraNewName = intent.getStringExtra("camera_name");

		// 1: camera of the user account, 0: camera stored on the phone
		if (mCameraType == CameraEntity.CAMERA_TYPE_PERSON){
			mCameraInfo = getPrivateManager().getCamera(mCameraId);
		}
		else if (mCameraType == CameraEntity.CAMERA_TYPE_LOCAL){
			mCameraInfo = getLocalManager().getCamera(mCameraId);
		}
		
		if (mCameraInfo != null){
			mCameraNewName = mCameraInfo.name;
		}
	}
	private void onSaveClick(){
		String name = mCameraNewName;
		if (TextUtils.isEmpty(name)){
			String errorString = getString(R.string.camera_name_hint);
			showToast(errorString);
		}
		else if (mCameraType == CameraEntity.CAMERA_TYPE_PERSON){
			onEditPersonCamera();
		}
		else if (mCameraType == CameraEntity.CAMERA_TYPE_LOCAL){
			getLocalManager().updateCamera(mCameraId, name, null, null);
			onSaveCompleted();
		}
	}
	private void onSaveCompleted(){
		getPrivateManager().setReloadFlag(1);
		
		if (mCameraInfo != null){
			mCameraInfo.name = mCameraNewName;
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}
	private void reloadData(){
		if (mListAdapter != null){
			mListAdapter.reloadData();
		}
	}
	private class ListViewAdapter extends BaseListAdapter implements AdapterView.OnItemClickListener {
		public ListViewAdapter(Context context) {
			super(context);
		}
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			SettingDetailsActivity.this.onListItemClick(id);
		}
		@Override
		public void reloadData() {
			clearDataSet();
			addSectionPadding();
			String name = getString(R.string.camera_id);
			// The row id is R.string.camera_name, the value onListItemClick switches on. The
			// camera id goes into the footer title as "label: uid".
			addItem(R.string.camera_name, mCameraNewName, 0, R.drawable.ic_arrow_right).setDivider(HIDE_DIVIDER);
			name += ": " + mCameraId;
			addSectionFooter(R.string.title_empty).setTitle(name);
			addSectionPadding();
			notifyDataSetChanged();
		}
	}
}
