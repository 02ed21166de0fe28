/*
 * Shows a list screen for viewing and editing the public listing of one camera, then sends the
 * result to the server through PublicManager. onCreate reads the camera uid and name from the
 * intent, seeds mCameraAttributes from the local camera record and starts an info request. The
 * response fills the attributes, category and public flag, and the adapter rebuilds its rows from
 * them. Row taps open edit dialogs that write back into the same Properties and bump mEditFlag.
 * Confirm dialogs start add, edit or remove requests, and a successful request finishes the
 * activity.
 */
package object.chinav.client.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import java.util.List;
import java.util.Properties;

import object.chinav.client.R;
import object.chinav.client.common.BaseAsyncTask;
import object.chinav.client.common.LocalManager;
import object.chinav.client.common.PublicManager;
import object.chinav.client.common.UserManager;
import object.chinav.client.common.VisionManager;
import object.chinav.client.common.model.CameraEntity;
import object.chinav.client.common.model.CategoryEntity;
import object.chinav.client.widget.BaseActivity;
import object.chinav.client.widget.BaseDialogListener;
import object.chinav.client.widget.BaseListAdapter;

import org.json.JSONObject;
import org.garritia.utils.NumberUtils;

/**
 * Holds every editable value as text in mCameraAttributes and turns it into a CameraEntity only
 * when a request is sent, so the dialogs and list rows share one store.
 */
public class SettingPublicActivity extends BaseActivity {

    protected static final String TAG       = SettingPublicActivity.class.getSimpleName();

    public static final int       ACTION_CANCEL_PUBLIC = 1;
    public static final int       ACTION_EDIT_PUBLIC   = 2;

    /**
     * Camera uid from the intent; it is the key for the local record, every server request and the
     * local public-camera removal.
     */
    private String                mCameraId;
    /**
     * Null until the info response has been parsed; the adapter, onCameraPublish and onCameraSave
     * all treat non-null as the sign that loading finished.
     */
    private CameraEntity          mCameraInfo;
    /**
     * Set from the response's "disabled" field and chooses whether the list ends with the cancel
     * row or the publish button.
     */
    private boolean               mCameraIsPublic;
    /**
     * At most one request is tracked: each starter cancels the previous task before replacing it,
     * and each callback clears the field first.
     */
    private BaseAsyncTask         mCameraTask;

    /**
     * Index into PublicManager.getPublicCategorys(); out-of-range values display as the "others"
     * label.
     */
    private int                   mCameraCategory;
    /**
     * Keys are name, city, desc, address, phone, webpage, password, views, sort_order and score; a
     * missing key reads back as null.
     */
    private Properties            mCameraAttributes    = new Properties();

    private ListViewAdapter       mListAdapter;
    /**
     * Counts confirmed edits since the screen opened; any value above zero makes back or up ask
     * whether to save first.
     */
    private int                   mEditFlag            = 0;

    /**
     * Builds the list rows from the activity's state and forwards taps, so every rebuild reflects
     * the current attributes.
     */
    private class ListViewAdapter extends BaseListAdapter {

        public ListViewAdapter(Context context) {
            super(context);
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // The row id is treated as the string resource id given to addItem, which is the value
            // onListItemClick switches on.
            onListItemClick((int) id);
        }

        @Override
        public void reloadData() {
            // The data set is cleared before rebuilding, so repeated reloads after each edit do
            // not stack duplicate rows.
            clearDataSet();
            reloadSectionPublic();
            addSectionPadding();

            notifyDataSetChanged();
        }

        /**
         * Admin-only rows for the numeric fields; values are shown as the raw strings stored in
         * the attributes.
         */
        private void reloadSectionAdmin() {
            int resId, resLayout;
            String value;

            addSectionDivider();
            addSectionHeader(R.string.camera_admin);
            resLayout = R.layout.list_item_subtitle;

            resId = R.string.camera_views;
            value = mCameraAttributes.getProperty("views");
            addItem(resId, value, 0, R.drawable.ic_arrow_right, resLayout);

            resId = R.string.camera_order;
            value = mCameraAttributes.getProperty("sort_order");
            addItem(resId, value, 0, R.drawable.ic_arrow_right, resLayout);

            resId = R.string.camera_score;
            value = mCameraAttributes.getProperty("score");
            addItem(resId, value, 0, R.drawable.ic_arrow_right, resLayout);

        }

        private void reloadSectionPublic() {
            int resId, resLayout;
            String value;

            // Before the info response arrives only a loading row is shown, so no field can be
            // edited before the server values are in place.
            if (mCameraInfo == null) {
                // loading data
                addLoadingItem(0);
            } else {

                addSectionHeader(R.string.public_camera_info);
                resLayout = R.layout.list_item_subtitle;

                resId = R.string.camera_name;
                value = mCameraAttributes.getProperty("name");
                addItem(resId, value, 0, R.drawable.ic_arrow_right, resLayout);

                resId = R.string.camera_city;
                value = mCameraAttributes.getProperty("city");
                addItem(resId, value, 0, R.drawable.ic_arrow_right, resLayout);

                resId = R.string.camera_description;
                value = mCameraAttributes.getProperty("desc");
                addItem(resId, value, 0, R.drawable.ic_arrow_right, resLayout);

                resId = R.string.camera_address;
                value = mCameraAttributes.getProperty("address");
                addItem(resId, value, 0, R.drawable.ic_arrow_right, resLayout);

                resId = R.string.camera_phone;
                value = mCameraAttributes.getProperty("phone");
                addItem(resId, value, 0, R.drawable.ic_arrow_right, resLayout);

                resId = R.string.camera_webpage;
                value = mCameraAttributes.getProperty("webpage");
                addItem(resId, value, 0, R.drawable.ic_arrow_right, resLayout);

                resId = R.string.camera_category;
                value = getCameraCategory();
                addItem(resId, value, 0, R.drawable.ic_arrow_right, resLayout);

                if (isAdmin()) {
                    reloadSectionAdmin();
                }

                // A public camera gets a borderless cancel row whose id public_camera_cancel leads
                // to the cancel confirmation; otherwise a publish button is added after padding.
                if (isCameraPublic()) {
                    addSectionDivider();
                    resLayout = R.layout.list_item_button_noborder;
                    resId = R.string.public_camera_cancel;
                    addItem(resId, null, 0, 0, resLayout);
                } else {
                    addSectionPadding();
                    addButton(R.string.public_camera_publish);
                }
            }
        }
    }

    /**
     * Returns the category name for mCameraCategory, or the "others" label when the list is null
     * or the index is out of range; with 3 categories, index 3 gives "others".
     */
    private String getCameraCategory() {
        String result;
        List<CategoryEntity> categorys = PublicManager.getPublicCategorys();
        if (categorys == null) {
            result = getString(R.string.category_others);
        } else if (mCameraCategory >= 0 && mCameraCategory < categorys.size()) {
            CategoryEntity category = categorys.get(mCameraCategory);
            result = category.name;
        } else {
            result = getString(R.string.category_others);
        }
        return result;
    }

    private LocalManager getLocalManager() {
        return LocalManager.shareInstance(getActivity());
    }

    public boolean isAdmin() {
        UserManager accountManager = UserManager.shareInstance(this);
        return accountManager.isAdmin();
    }

    private boolean isCameraPublic() {
        return mCameraIsPublic;
    }

    /**
     * Only views, score and sort_order count as numeric; null, empty and every other key return
     * false, which picks the plain text dialog.
     */
    private boolean isNumberType(String name) {
        boolean result = true;
        if (name == null || name.isEmpty()) {
            result = false;
        } else if (!name.equals("views") && !name.equals("score") && !name.equals("sort_order")) {
            result = false;
        }
        return result;
    }

    /**
     * Publishes the camera with the given entity; on success it goes through the same completion
     * as an edit, which just finishes the screen.
     */
    private void onCameraAdd(CameraEntity entity) {
        if (mCameraTask != null) {
            mCameraTask.cancel(true);
            mCameraTask = null;
        }

        showProgress();

        // create task callback
        VisionManager.LoaderCallback callback = new VisionManager.LoaderCallback() {

            @Override
            public void onLoadFinished(int type, int error, JSONObject result) {
                // The field is cleared before anything else, so a later request does not try to
                // cancel a task that has already ended.
                mCameraTask = null;
                hideProgress();
                // The next step only runs when showIfError returns false for this result.
                if (!showIfError(result)) {
                    onCameraSubmitCompleted();
                }
            }
        };

        PublicManager publicManager = PublicManager.shareInstance(SettingPublicActivity.this);
        mCameraTask = publicManager.asyncAdd(mCameraId, entity, callback);
    }

    /**
     * Removes the camera from the public list; the request carries the password held in the
     * attributes, which comes from the local record or the server response.
     */
    private void onCameraCancel() {
        if (mCameraTask != null) {
            mCameraTask.cancel(true);
            mCameraTask = null;
        }

        showProgress();
        VisionManager.LoaderCallback callback = new VisionManager.LoaderCallback() {

            @Override
            public void onLoadFinished(int type, int error, JSONObject result) {
                mCameraTask = null;
                hideProgress();
                if (!showIfError(result)) {
                    onCameraCancelCompleted();
                }
            }
        };

        PublicManager publicManager = PublicManager.shareInstance(SettingPublicActivity.this);
        String password = mCameraAttributes.getProperty("password");
        mCameraTask = publicManager.asyncRemove(mCameraId, password, callback);
    }

    /**
     * After the server confirms removal, the camera is also dropped from PublicManager's own
     * records before the toast and finish.
     */
    private void onCameraCancelCompleted() {
        PublicManager publicManager = PublicManager.shareInstance(SettingPublicActivity.this);
        publicManager.removeCamera(mCameraId);
        showToast(R.string.public_cancel_completed);
        finish();
    }

    /**
     * Requests the camera's public info; the response goes to onCameraLoadResponse, which is the
     * only place mCameraInfo is set.
     */
    private void onCameraLoad() {
        if (mCameraTask != null) {
            mCameraTask.cancel(true);
            mCameraTask = null;
        }

        showProgress();

        // create task callback
        VisionManager.LoaderCallback callback = new VisionManager.LoaderCallback() {

            @Override
            public void onLoadFinished(int type, int error, JSONObject result) {
                mCameraTask = null;
                hideProgress();
                if (!showIfError(result)) {
                    onCameraLoadResponse(result);
                }
            }
        };

        PublicManager publicManager = PublicManager.shareInstance(SettingPublicActivity.this);
        mCameraTask = publicManager.asyncGetInfo(mCameraId, callback);
    }

    /**
     * A null response or one with no "data" object leaves everything unchanged, so the list keeps
     * showing the loading row.
     */
    private void onCameraLoadResponse(JSONObject response) {
        if (response != null) {
            Log.d(TAG, "camera info received");
            JSONObject item = response.optJSONObject("data");
            if (item != null) {

                // The entity stored in mCameraInfo is built from the attributes as they stand
                // before the response values below are applied.
                CameraEntity entity = new CameraEntity();
                entity.category = mCameraCategory;
                entity.privacy = 9;
                entity.name = mCameraAttributes.getProperty("name");
                entity.city = mCameraAttributes.getProperty("city");
                entity.description = mCameraAttributes.getProperty("desc");
                entity.webpage = mCameraAttributes.getProperty("webpage");
                entity.phone = mCameraAttributes.getProperty("phone");
                entity.address = mCameraAttributes.getProperty("address");

                entity.views = NumberUtils.parseInt(mCameraAttributes.getProperty("views"));
                entity.order = NumberUtils.parseInt(mCameraAttributes.getProperty("sort_order"));
                entity.score = NumberUtils.parseInt(mCameraAttributes.getProperty("score"));

                mCameraInfo = entity;
                // A missing category falls back to index 0.
                mCameraCategory = item.optInt("category", 0);
                // optString's default of "" is stored as an empty value; setCameraProperty only
                // removes a key for null or the literal text "null".
                setCameraProperty("name", item.optString("name", ""));
                setCameraProperty("city", item.optString("city", ""));
                setCameraProperty("address", item.optString("address", ""));
                setCameraProperty("phone", item.optString("phone", ""));
                setCameraProperty("webpage", item.optString("webpage", ""));
                setCameraProperty("password", item.optString("password", ""));
                setCameraProperty("desc", item.optString("description", ""));
                setCameraProperty("views", item.optString("views", ""));
                setCameraProperty("sort_order", item.optString("sort_order", ""));
                setCameraProperty("score", item.optString("score", ""));

                // optInt returns 0 when "disabled" is absent, so a missing field counts as public;
                // for example, disabled=1 shows the publish button instead of cancel.
                mCameraIsPublic = item.optInt("disabled") == 0;

                // Rebuilds the rows now that mCameraInfo is set, replacing the loading row with
                // the editable fields.
                reloadData();
            }
        }
    }

    /**
     * Requires a finished load and a non-empty name, showing a toast for either failure; unlike a
     * save, the entity sent carries no password and no numeric fields.
     */
    private void onCameraPublish() {
        if (mCameraInfo == null) {
            showToast(R.string.title_loading);
        } else {
            String name = mCameraAttributes.getProperty("name");
            if (TextUtils.isEmpty(name)) {
                String message = getString(R.string.camera_name_hint);
                showToast(message);
            } else {
                CameraEntity entity = new CameraEntity();
                entity.name = mCameraAttributes.getProperty("name");
                entity.city = mCameraAttributes.getProperty("city");
                entity.description = mCameraAttributes.getProperty("desc");
                entity.category = mCameraCategory;
                entity.privacy = 9;
                entity.address = mCameraAttributes.getProperty("address");
                entity.phone = mCameraAttributes.getProperty("phone");
                entity.webpage = mCameraAttributes.getProperty("webpage");

                onCameraAdd(entity);
            }
        }
    }

    /**
     * Sends an edit with the same checks as a publish; only admins send parsed views, order and
     * score, while others send -1 for views and order and leave score unset.
     */
    private void onCameraSave() {
        if (mCameraInfo == null) {
            showToast(R.string.title_loading);
        } else {
            String name = mCameraAttributes.getProperty("name");
            if (TextUtils.isEmpty(name)) {
                String message = getString(R.string.camera_name_hint);
                showToast(message);
            } else {
                CameraEntity entity = new CameraEntity();
                entity.name = mCameraAttributes.getProperty("name");
                entity.city = mCameraAttributes.getProperty("city");
                entity.description = mCameraAttributes.getProperty("desc");
                entity.category = mCameraCategory;
                entity.privacy = 9;
                entity.address = mCameraAttributes.getProperty("address");
                entity.phone = mCameraAttributes.getProperty("phone");
                entity.webpage = mCameraAttributes.getProperty("webpage");
                entity.password = mCameraAttributes.getProperty("password");

                if (isAdmin()) {
                    // NumberUtils.parseInt turns each stored string, which may be empty or null,
                    // into the int sent to the server.
                    entity.views = NumberUtils.parseInt(mCameraAttributes.getProperty("views"));
                    entity.order = NumberUtils.parseInt(mCameraAttributes.getProperty("sort_order"));
                    entity.score = NumberUtils.parseInt(mCameraAttributes.getProperty("score"));
                } else {
                    entity.views = -1;
                    entity.order = -1;
                }
                onCameraSubmit(entity);
            }
        }
    }

    /**
     * Sends the edited entity; on success the screen closes without a toast.
     */
    private void onCameraSubmit(CameraEntity entity) {
        if (mCameraTask != null) {
            mCameraTask.cancel(true);
            mCameraTask = null;
        }

        showProgress();

        // create task callback
        VisionManager.LoaderCallback callback = new VisionManager.LoaderCallback() {

            @Override
            public void onLoadFinished(int type, int error, JSONObject result) {
                mCameraTask = null;
                hideProgress();
                if (!showIfError(result)) {
                    onCameraSubmitCompleted();
                }
            }
        };

        PublicManager publicManager = PublicManager.shareInstance(SettingPublicActivity.this);
        mCameraTask = publicManager.asyncEdit(mCameraId, entity, callback);
    }

    private void onCameraSubmitCompleted() {
        finish();
    }

    /**
     * Chooses the dialog by field: the number layout for numeric keys, a text view dialog for the
     * description, and a plain edit dialog otherwise.
     */
    private void onEditAttribute(final int titleId, final String name) {
        BaseDialogListener listener = new BaseDialogListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Any confirmed edit counts, even when the value did not change, and afterwards
                // back or up asks whether to save.
                mEditFlag++;
                // The dialog text goes through setCameraProperty, so entering the text "null"
                // removes the key instead of storing it.
                setCameraProperty(name, getValue());
                reloadData();
            }
        };

        String value = mCameraAttributes.getProperty(name);
        if (isNumberType(name)) {
            showEditDialog(titleId, value, listener, -1, R.layout.dialog_number_edit);
        } else if (titleId == R.string.camera_description) {
            showTextViewDialog(titleId, value, listener, -1);
        } else {
            showEditDialog(titleId, value, listener);
        }
    }

    /**
     * Does nothing unless there are at least two categories.
     */
    private void onEditCategory() {
        List<CategoryEntity> categorys = PublicManager.getPublicCategorys();
        if (categorys != null && categorys.size() > 1) {
            BaseDialogListener listener = new BaseDialogListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Negative values of which are ignored; a non-negative index is stored as the
                    // new category and counted as an edit.
                    if (which >= 0) {
                        mCameraCategory = which;
                        mEditFlag++;
                        reloadData();
                    }
                }
            };

            // The array holds every category but the last; with 5 categories it has 4 entries, and
            // index i maps straight to categorys.get(i).
            String[] items = new String[categorys.size() - 1];
            for (int i = 0, size = items.length; i < size; i++) {
                items[i] = categorys.get(i).name;
            }

            // The first entry always shows the "others" label in place of that category's own
            // name.
            items[0] = getString(R.string.category_others);

            showSelectDialog(R.string.camera_category, items, mCameraCategory, listener);
        }
    }

    /**
     * Maps the clicked row's string resource id to an action; ids with no case, such as the header
     * and loading rows, are ignored.
     */
    private void onListItemClick(int resId) {
        switch (resId) {
        case R.string.action_submit:
            showSaveConfirmDialog();
            break;
        case R.string.camera_address:
            onEditAttribute(resId, "address");
            break;
        case R.string.camera_category:
            onEditCategory();
            break;
        case R.string.camera_city:
            onEditAttribute(resId, "city");
            break;
        case R.string.camera_description:
            onEditAttribute(resId, "desc");
            break;
        case R.string.camera_name:
            onEditAttribute(resId, "name");
            break;
        case R.string.camera_order:
            onEditAttribute(resId, "sort_order");
            break;
        case R.string.camera_score:
            onEditAttribute(resId, "score");
            break;
        case R.string.camera_phone:
            onEditAttribute(resId, "phone");
            break;
        case R.string.camera_views:
            onEditAttribute(resId, "views");
            break;
        case R.string.camera_webpage:
            onEditAttribute(resId, "webpage");
            break;
        case R.string.public_camera_cancel:
            showCancelConfirmDialog();
            break;
        case R.string.public_camera_publish:
            showPublishConfirmDialog();
            break;
        }
    }

    /**
     * The null check covers calls that come in before onCreate has created the adapter.
     */
    private void reloadData() {

        if (mListAdapter != null) {
            mListAdapter.reloadData();
        }
    }

    /**
     * A null value or the literal text "null" removes the key, so getProperty returns null for it
     * instead of showing the word "null".
     */
    private void setCameraProperty(String key, String value) {
        if (value == null || value.equals("null")) {
            mCameraAttributes.remove(key);
        } else {
            mCameraAttributes.setProperty(key, value);
        }
    }

    private void showCancelConfirmDialog() {
        BaseDialogListener listener = new BaseDialogListener() {

            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                onCameraCancel();
            }
        };
        this.showConfirmDialog(R.string.settings_public_cancel_title, 0, listener);
    }

    /**
     * The dialog cannot be dismissed without choosing; OK starts a save, and Cancel or any other
     * button finishes and discards the edits.
     */
    private void showExitConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    onCameraSave();
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    finish();
                    break;
                }
            }
        };

        builder.setTitle(R.string.settings_save_title);
        builder.setMessage(R.string.settings_save_message);
        builder.setCancelable(false);
        builder.setNegativeButton(R.string.action_cancel, listener);
        builder.setPositiveButton(R.string.action_ok, listener);
        builder.show();

    }

    private void showPublishConfirmDialog() {
        BaseDialogListener listener = new BaseDialogListener() {

            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                onCameraPublish();
            }
        };
        this.showConfirmDialog(R.string.settings_public_publish_title, 0, listener);
    }

    private void showSaveConfirmDialog() {
        BaseDialogListener listener = new BaseDialogListener() {

            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                onCameraSave();
            }
        };
        this.showConfirmDialog(R.string.settings_public_save_title, 0, listener);
    }

    /**
     * The layout must be set and the adapter created before onCameraLoad, because the response
     * handler rebuilds the list through mListAdapter.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_base_list);

        Intent intent = getIntent();
        // The intent supplies the uid and a fallback name; city and password start empty unless a
        // local record exists.
        mCameraId = intent.getStringExtra("camera_uid");
        String name = intent.getStringExtra("camera_name");
        String password = "";
        String city = "";

        mListAdapter = new ListViewAdapter(this);
        mListAdapter.onCreateListView(this);

        // The load starts before the local values below are stored; when its response arrives it
        // overwrites name, city and password with the server values.
        onCameraLoad();

        // A local record, when present, replaces the intent name and supplies the city and
        // password.
        CameraEntity info = getLocalManager().getCamera(mCameraId);
        if (info != null) {
            name = info.name;
            city = info.city;
            password = info.password;
        }

        // initial values from the local camera record
        setCameraProperty("city", city);
        setCameraProperty("name", name);
        setCameraProperty("password", password);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.settings_name, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Any request still running is cancelled so its callback does not act on a destroyed
        // activity.
        if (mCameraTask != null) {
            mCameraTask.cancel(true);
            mCameraTask = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        // Back is consumed only when there are unsaved edits; otherwise normal back handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK && mEditFlag > 0) {
            showExitConfirmDialog();
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            // Up with pending edits shows the exit dialog and stops there; without edits it falls
            // through to the default handling.
            if (mEditFlag > 0) {
                showExitConfirmDialog();
                return true;
            }
            break;
        case R.id.action_save:
            // After showing the save confirmation this case still falls through to the superclass
            // handler.
            showSaveConfirmDialog();
            break;
        }
        return super.onOptionsItemSelected(item);
    }
}
