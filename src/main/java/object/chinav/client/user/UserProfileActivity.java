/*
 * Shows the signed-in user's profile as a sectioned list and lets the user change the avatar, open
 * the password screen or log out. Profile values are cached in fields from UserManager's stored
 * profile. onCreate reads these stored values before it asks the server for fresh ones.
 * loadUserInfo saves the fetched data into UserManager, re-reads it through loadUserProfileInfo
 * and rebuilds the list. The inner adapter builds rows keyed by string-resource ids and routes
 * clicks back through onListItemClick. A picked image comes back through onActivityResult, is
 * decoded to a bitmap and uploaded, and then the profile is fetched again.
 */
package object.chinav.client.user;

import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import java.io.InputStream;

import object.chinav.client.MainApplication;
import object.chinav.client.R;
import object.chinav.client.common.BaseAsyncTask;
import object.chinav.client.common.UserManager;
import object.chinav.client.common.VisionManager;
import object.chinav.client.utils.ImageUtils;
import object.chinav.client.widget.BaseActivity;
import object.chinav.client.widget.BaseDialogListener;
import object.chinav.client.widget.BaseListAdapter;

import org.json.JSONObject;

public class UserProfileActivity extends BaseActivity {

    /**
     * Request code for the image picker; onActivityResult acts only on results that carry this
     * code.
     */
    private static final int R_CODE_PICK = 111440;
    /**
     * Stays 0 until loadUserProfileInfo reads the stored "id"; this value is sent with the info
     * request.
     */
    private int mUserId = 0;
    /**
     * Pending profile-edit task; doEditProfile cancels it before starting a new one, and its
     * callback clears it.
     */
    private BaseAsyncTask mUserInfoLoader;
    private ListViewAdapter mListAdapter;
    /**
     * Cached profile values filled by loadUserProfileInfo; a missing string becomes "" rather than
     * null.
     */
    private String mUserName;
    private String mUserEmail;
    private String mUserMobile;
    private String mUserAbout;
    private String mUserURL;

    /**
     * Sends the about-me text with the first two arguments passed as null. On success it shows a
     * toast and writes the cached mUserAbout into the stored profile under "about_me".
     */
    private void doEditProfile(String aboutMe) {
        if (mUserInfoLoader != null) {
            mUserInfoLoader.cancel(true);
            mUserInfoLoader = null;
        }
        showProgress();
        VisionManager.LoaderCallback callback = new VisionManager.LoaderCallback() {
            @Override
            public void onLoadFinished(int taskId, int ret, JSONObject result) {
                mUserInfoLoader = null;
                hideProgress();
                if (!showIfError(result)) {
                    showToast(R.string.profile_updated_successfully);
                    UserManager mgr = getAccountManager();
                    String key = "about_me";
                    mgr.putProfileString(key, mUserAbout);
                }
            }
        };
        UserManager manager = UserManager.shareInstance(getActivity());
        mUserInfoLoader = manager.asyncEditProfile(null, null, aboutMe, callback);
    }

    private UserManager getAccountManager() {
        return UserManager.shareInstance(this);
    }

    /**
     * Prefers the cached avatar URL; when that is empty (for example ""), it falls back to
     * UserManager's getUserAvatarURL.
     */
    public String getAvatarURL() {
        String url = mUserURL;
        if (TextUtils.isEmpty(url)) {
            UserManager manager = UserManager.shareInstance(this);
            url = manager.getUserAvatarURL();
        }
        return url;
    }

    /**
     * Fetches fresh info for mUserId. The refresh indicator is ended before the error check, so it
     * stops on failure too. On success the response's "data" object is stored, the cached fields
     * are re-read and the list is rebuilt.
     */
    private void loadUserInfo() {
        VisionManager.LoaderCallback callback = new VisionManager.LoaderCallback() {
            @Override
            public void onLoadFinished(int taskId, int ret, JSONObject result) {
                endRefreshing();
                Log.w("BaseActivity", "result=" + result);
                if (!showIfError(result)) {
                    UserManager manager = getAccountManager();
                    // optJSONObject yields null when "data" is absent or is not an object.
                    JSONObject data = result.optJSONObject("data");
                    manager.onSaveUserInfo(data);
                    loadUserProfileInfo();
                    reloadData();
                }
            }
        };
        UserManager manager = UserManager.shareInstance(getActivity());
        manager.asyncGetInfo(mUserId, callback);
    }

    /**
     * Must run before reloadData, because the list rows are built from these fields.
     */
    private void loadUserProfileInfo() {
        UserManager manager = getAccountManager();
        mUserId = manager.getProfileInt("id");
        mUserName = manager.getProfileString("name", "");
        mUserEmail = manager.getProfileString("email", "");
        mUserMobile = manager.getProfileString("mobile", "");
        mUserAbout = manager.getProfileString("about_me", "");
        mUserURL = manager.getProfileString("avatar_url", "");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled picks and results for other request codes are ignored here, but every result
        // still reaches super at the end.
        if (requestCode == R_CODE_PICK && resultCode == RESULT_OK) {
            Uri imageUri = data.getData();
            if (imageUri == null) {
                return;
            }
            Log.e("BaseActivity", imageUri.toString());
            try {
                ContentResolver resolver = getActivity().getContentResolver();
                // Reads the picked image through the content resolver from the returned URI and
                // decodes all of it into one bitmap.
                InputStream inputStream = resolver.openInputStream(imageUri);
                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                inputStream.close();
                // decodeStream returns null when the data is not a decodable image; nothing is
                // uploaded then.
                if (null == bitmap) {
                    Log.e("BaseActivity", "invalid image");
                    return;
                }
                onUserCoverUpload(bitmap);
            } catch (Exception ex) {
                Log.e("BaseActivity", ex.getMessage(), ex);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);
        setTitle("  ");

        // Reads the stored profile before the network request, so the fields hold the last saved
        // values while loading.
        loadUserProfileInfo();

        // Uses the mUserId that was just read from the stored profile.
        loadUserInfo();

        initRefreshing();

        mListAdapter = new ListViewAdapter(this);
        mListAdapter.onCreateListView(this);
    }

    /**
     * itemId is the string-resource id used as the row id. Rows with no case here, such as name,
     * email, mobile or the header with id 0, do nothing on click.
     */
    private void onListItemClick(int itemId) {
        switch (itemId) {
            case R.string.action_logout: {
                onLogoutClick();
                break;
            }
            case R.string.profile_avatar: {
                startImagePickActivity();
                break;
            }
            case R.string.profile_password: {
                startUserPasswordActivity();
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Asks for confirmation; on confirm, MainApplication.clearAll is run for this activity and the
     * screen closes.
     */
    private void onLogoutClick() {
        int titleId = R.string.user_logout_confirm;
        BaseDialogListener listener = new BaseDialogListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MainApplication.clearAll(getActivity());
                finish();
            }
        };
        showConfirmDialog(titleId, 0, listener);
    }

    /**
     * Pull-to-refresh repeats the same fetch used at start-up.
     */
    @Override
    public void onRefresh() {
        loadUserInfo();
    }

    /**
     * After a successful upload the whole profile is fetched again, so the new avatar URL comes
     * from the refreshed profile.
     */
    private void onUserCoverUpload(Bitmap bitmap) {
        showProgress();
        VisionManager.LoaderCallback callback = new VisionManager.LoaderCallback() {
            @Override
            public void onLoadFinished(int taskId, int ret, JSONObject result) {
                Log.w("BaseActivity", "result=" + result);
                hideProgress();
                if (!showIfError(result)) {
                    loadUserInfo();
                }
            }
        };
        UserManager manager = UserManager.shareInstance(getActivity());
        manager.asyncUploadCover(bitmap, callback);
    }

    /**
     * Does nothing while the adapter has not been created.
     */
    private void reloadData() {
        if (mListAdapter != null) {
            mListAdapter.reloadData();
        }
    }

    private void startImagePickActivity() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, R_CODE_PICK);
    }

    private void startUserPasswordActivity() {
        Intent intent = new Intent(getActivity(), UserPasswordActivity.class);
        startActivity(intent);
    }

    /**
     * Builds rows from the cached profile fields. Each row's id is a string-resource id, and click
     * handling switches on it.
     */
    private class ListViewAdapter extends BaseListAdapter {
        public ListViewAdapter(Context context) {
            super(context);
            int imageId = R.drawable.login_icon_username;
            // Image display options are set once here, built from the username icon drawable.
            mImageLoaderOptions = ImageUtils.getDefaultDisplayOptions(imageId);
        }

        /**
         * Loads the avatar from getAvatarURL into the holder's imageArrow view.
         */
        private void onBindAvatarView(ListViewHolder holder, int position) {
            String url = getAvatarURL();
            Log.w("BaseActivity", url);
            asyncLoadImage(holder.imageArrow, url);
        }

        @Override
        protected void onBindViewHolder(ListViewHolder holder, int position) {
            ListItemData data = getItem(position);
            int itemId = data.getId();
            if (itemId == R.string.profile_avatar) {
                onBindAvatarView(holder, position);
            }
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Casts the row's long id back to the int resource id that onListItemClick switches
            // on.
            onListItemClick((int) id);
        }

        @Override
        public void reloadData() {
            clearDataSet();
            reloadSectionUserInfo();
            addSectionPadding();
            notifyDataSetChanged();
        }

        /**
         * The header subtitle shows the email and falls back to the mobile number, so an empty
         * email with a mobile set shows the mobile.
         */
        private void reloadSectionUserInfo() {
            int layoutId = R.layout.list_layout_header_profile;
            int imageId = R.drawable.person_avatar_default;
            String text = mUserEmail;
            if (TextUtils.isEmpty(text)) {
                text = mUserMobile;
            }
            // The header uses id 0, so clicking it reaches the default case and does nothing.
            ListItemData header = addItem(0, text, imageId, 0, layoutId);
            header.setTitle(mUserName);

            int itemId = R.string.profile_avatar;
            // The avatar row carries no text; its image is filled in onBindViewHolder.
            text = "";
            ListItemData data = addItem(itemId, text);
            data.setDivider(16);

            itemId = R.string.profile_name;
            data = addItem(itemId, mUserName);
            data.setDivider(16);

            itemId = R.string.profile_email;
            text = mUserEmail;
            // An empty email is shown with the "unbound" text instead of a blank value; the mobile
            // row below works the same way.
            if (TextUtils.isEmpty(text)) {
                text = getString(R.string.profile_unbound);
            }
            data = addItem(itemId, text);
            data.setDivider(16);

            itemId = R.string.profile_mobile;
            text = mUserMobile;
            if (TextUtils.isEmpty(text)) {
                text = getString(R.string.profile_unbound);
            }
            data = addItem(itemId, text);
            data.setDivider(16);

            itemId = R.string.profile_password;
            text = getString(R.string.profile_edit_password);
            imageId = R.drawable.ic_arrow_right;
            // The password row shows a right arrow; clicking it opens UserPasswordActivity.
            data = addItem(itemId, text, 0, imageId);
            data.setDivider(16);

            addSectionPadding();
            // The logout button's id is action_logout, which routes the click to onLogoutClick.
            int buttonId = R.string.action_logout;
            layoutId = R.layout.list_item_button;
            addButton(buttonId, layoutId);
        }
    }
}
