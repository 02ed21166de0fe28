/*
 * Builds the rows of a menu list: a header, an account row, and About and Settings rows, with the
 * account row showing the logged-in user's avatar. Subclasses call the reloadSection methods in
 * the order they want, since each adds its rows through addItem, and onBindViewHolder then draws
 * the avatar on the account row.
 */
package object.chinav.client.fragment;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import object.chinav.client.R;
import object.chinav.client.common.UserManager;
import object.chinav.client.utils.ImageUtils;
import object.chinav.client.widget.BaseListAdapter;

public class BaseMenuAdapter extends BaseListAdapter {
    private DisplayImageOptions mAvatarOptions;

    public BaseMenuAdapter(Context context) {
        super(context);
    }

    /**
     * Loads the avatar URL from UserManager into the icon view. The display options are built
     * once, with ic_m_person as the default image, and reused on later binds.
     */
    protected void onBindAvatarView(ListViewHolder viewHolder, int position) {
        UserManager manager = UserManager.shareInstance(getContext());
        String url = manager.getUserAvatarURL();

        viewHolder.imageIcon.setVisibility(View.VISIBLE);
        if (mAvatarOptions == null) {
            int id = R.drawable.ic_m_person;
            mAvatarOptions = ImageUtils.getDefaultDisplayOptions2(id);
        }

        mImageLoader.displayImage(url, viewHolder.imageIcon, mAvatarOptions, null);
    }

    @Override
    protected void onBindViewHolder(ListViewHolder viewHolder, int position) {
        ListItemData item = getItem(position);
        // Only the row with the profile_info id gets the avatar; reloadSectionAccount gives the
        // row that id only when a user is logged in.
        if (item.getId() == R.string.profile_info) {
            onBindAvatarView(viewHolder, position);
        }
    }

    protected void reloadSectionHeader() {
        int layout = R.layout.list_layout_left_header;
        addItem(0, null, 0, 0, layout, 16);
    }

    protected void reloadSectionAbout() {
        // About, Settings
        addSectionDivider();
        addItem(R.string.action_about,  null, R.drawable.ic_m_info, R.drawable.ic_arrow_right);
        addItem(R.string.action_settings, null, R.drawable.ic_m_settings, R.drawable.ic_arrow_right);
    }

    /**
     * Logged out, the row shows the login title and subtitle strings under the user_login_title
     * id. Logged in, it switches to profile_info with the profile name and email, using the mobile
     * number as the title when the name is empty. setTitle then sets the chosen name on the added
     * item.
     */
    protected void reloadSectionAccount() {
        Context context = getContext();
        int layout = R.layout.list_item_subtitle;
        int leftResId = R.drawable.ic_m_person;
        int id = R.string.user_login_title;
        String name = context.getString(R.string.user_login_title);
        String desc = context.getString(R.string.user_login_subtitle);
        UserManager manager = UserManager.shareInstance(context);
        if (manager.isLogin()) {
            id = R.string.profile_info;
            name = manager.getProfileString("name");
            desc = manager.getProfileString("email");
            if (TextUtils.isEmpty(name)) {
                name = manager.getProfileString("mobile");
            }
        }

        addSectionPadding();
        ListItemData item = addItem(id, desc, leftResId, R.drawable.ic_arrow_right, layout);
        item.setTitle(name);
    }
}
