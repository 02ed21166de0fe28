/*
 * Invites a person to a group by mobile number, with an optional name. The number can be typed or
 * taken from a contact. The Pick button starts the system contact picker, and onActivityResult
 * fills the name and mobile fields from the chosen contact through getContactPhone. Submit checks
 * that a mobile is present, sends doMemberAdd for the group id from the intent, and on success
 * shows a toast, returns RESULT_OK and finishes.
 */
package object.chinav.client.group;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import object.chinav.client.R;
import object.chinav.client.common.MemberManager;
import object.chinav.client.common.VisionManager;
import object.chinav.client.widget.BaseActivity;

import org.json.JSONObject;

/**
 * 成员邀请
 */
public class GroupMemberAddActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Request code that tags the contact-picker launch and is matched again in onActivityResult.
	 */
	public static final int R_CODE_PICK = 1;

	private int mGroupId;
	private EditText mEditMobile;
	private EditText mEditName;
	
	/**
	 * As a side effect, fills the name field from the contact. It returns "" when the contact has
	 * no phone, no id or no phone rows.
	 */
	private String getContactPhone(Cursor cursor) {
		int phoneCount = cursor.getInt(cursor
				.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
		// The empty default makes the caller leave the mobile field untouched.
		String phoneResult = "";
		if (phoneCount <= 0)
			return phoneResult;

		// 得到联系人名称
		String name = cursor
				.getString(cursor
						.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
		if (mEditName != null) {
			mEditName.setText(name);			
		}

		// 得到联系人ID
		String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
		if (contactId == null)
			return phoneResult;

		// 得到联系人电话号码
		Cursor phones = getActivity().getContentResolver().query(
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				null,
				ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
				new String[] { contactId }, null);

		if (!phones.moveToFirst()) {
			phones.close();
			return phoneResult;
		}

		// Every phone row is scanned, and each mobile-type number overwrites the last. For mobile
		// A, work B and mobile C, the result is C; numbers of other types are never returned.
		while (!phones.isAfterLast()) {
			int typeIndex = phones
					.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA2);
			int type = phones.getInt(typeIndex);
			int numberIndex = phones
					.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
			String phoneNumber = phones.getString(numberIndex);
			switch (type) {
			case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
				phoneResult = phoneNumber;
				break;
			default:
				break;
			}
			phones.moveToNext();
		}
		if (!phones.isClosed()) {
			phones.close();
		}

		return phoneResult;
	}
	
	public int getGroupId() {
		return mGroupId;
	}
	
	private MemberManager getMemberManager() {
		return MemberManager.shareInstance(this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case R_CODE_PICK:
			// A cancelled pick returns a different result code and leaves both fields as they
			// were.
			if (resultCode == RESULT_OK) {
				Uri contactData = data.getData();
				@SuppressWarnings("deprecation")
				Cursor cursor = getActivity().managedQuery(contactData, null,
						null, null, null);
				// Moves to the chosen contact's row before getContactPhone reads its columns.
				cursor.moveToFirst();

				final String phone = getContactPhone(cursor);
				if (!TextUtils.isEmpty(phone) && mEditMobile != null) {
					mEditMobile.setText(phone);
				}
			}
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_group_member_add);

		Intent intent = getIntent();
		mGroupId = intent.getIntExtra("group_id", 0);
		mEditMobile = findEditText(R.id.editMobile);
		mEditName = findEditText(R.id.editName);
		
		setClickListener(R.id.buttonSubmit, this);
		setClickListener(R.id.buttonPick, this);
	}
	
	private void onInviteClick() {
		if (mEditMobile != null && mEditName != null) {
			String mobile = mEditMobile.getText().toString();
			// An empty mobile shows an inline error and moves focus to the field without sending
			// anything. The name may be empty.
			if (TextUtils.isEmpty(mobile)) {
				String errorInfo = getString(R.string.group_invite_enter_mobile);
				mEditMobile.setError(errorInfo);
				mEditMobile.requestFocus();
			} else {
				String name = mEditName.getText().toString();
				onMemberAdd(name, mobile);
			}
		}
	}
	
	private void onMemberAdd(String name, String mobile) {
		VisionManager.LoaderCallback callback = new VisionManager.LoaderCallback() {
			
			@Override
			public void onLoadFinished(int loaderId, int errorCode, JSONObject respone) {
				hideProgress();
				if (showIfError(respone))
					return;

				onMemberAddCompleted();
			}
		};
		
		showProgress();
		// Member id 0 together with a name and mobile makes this an invite, unlike the approval
		// flow, which passes an existing member id with null name and mobile.
		getMemberManager().doMemberAdd(mGroupId, name, mobile, 0, callback);
	}
	
	private void onMemberAddCompleted() {
		showToast(R.string.group_invite_successful);
		// RESULT_OK tells the launching screen that the invite succeeded.
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public void onStart() {
		super.onStart();
	}
	
	private void startContactPickActivity() {
		Intent intent = new Intent(Intent.ACTION_PICK,
				ContactsContract.Contacts.CONTENT_URI);
		startActivityForResult(intent, R_CODE_PICK);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buttonSubmit:
			onInviteClick();
			break;
		case R.id.buttonPick:
			startContactPickActivity();
			break;
		}
	}
}
