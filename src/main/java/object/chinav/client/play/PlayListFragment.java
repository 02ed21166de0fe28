/*
 * Builds the scrolling detail list under the camera player through the inner PlayListAdapter,
 * which rebuilds every row each time reloadData runs. The list starts with optional tablet
 * padding. Then comes either one loading row or sections for camera info (plus a follow and share
 * menu for public cameras), weather, contact details and comments, and finally bottom padding.
 * Comment data comes from a lazily created CommentLoader whose load callbacks clear mIsLoading and
 * rebuild the list, and WeatherManager calls the adapter back on weather changes. Row clicks are
 * matched by id and routed to PlayActivity methods or to MSG_ON_* codes sent to the host activity.
 * onCreateView must run first, because it stores the activity and creates the adapter the other
 * methods use.
 */
package object.chinav.client.play;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import object.chinav.client.R;
import object.chinav.client.common.CommentLoader;
import object.chinav.client.common.CommentManager;
import object.chinav.client.common.VisionManager;
import object.chinav.client.common.WeatherManager;
import object.chinav.client.common.model.CameraEntity;
import object.chinav.client.common.model.CommentEntity;
import object.chinav.client.global.CommentListAdapter;
import object.chinav.client.utils.DensityUtils;
import object.chinav.client.utils.UIUtils;
import object.chinav.client.widget.BaseActivity;
import object.chinav.client.widget.BaseFragment;
import object.chinav.client.widget.BaseListAdapter;

import org.json.JSONObject;

public class PlayListFragment extends BaseFragment
{
    /**
     * Cached in onCreateView; the adapter reads camera info, the public and favorite flags and
     * comment support from it.
     */
    private PlayActivity mPlayActivity;
    private PlayListAdapter mListAdapter;

    /**
     * Message what codes sent to the host BaseActivity: the first five go out as empty messages
     * through sendPlayMessage, and MSG_ON_REPLY_CLICK carries the comment.
     */
    public static final int MSG_ON_DIAL_CLICK           = 1020045;
    public static final int MSG_ON_EMAP_CLICK           = 1020046;
    public static final int MSG_ON_WEBPAGE_CLICK        = 1020047;
    public static final int MSG_ON_SETTINGS_CLICK       = 1020048;
    public static final int MSG_ON_COMMENT_CLICK        = 1020049;
    public static final int MSG_ON_REPLY_CLICK          = 1020051;
    public static final int MSG_ON_LIKE_CLICK           = 1020052;

    /**
     * Set when a comment reload starts and cleared by the loader callback. While it is true,
     * reloadData shows a single loading row instead of all sections.
     */
    private boolean mIsLoading; // 载入等待象
    /**
     * Created by getCommentManager. isLiked and onCommentLikeClick read this field directly, so
     * the loader must already exist when they run.
     */
    private CommentLoader mCommentLoader; // 评论管理器

    @SuppressLint("DefaultLocale")
    public class PlayListAdapter extends CommentListAdapter implements View.OnClickListener, WeatherManager.WeatherListener
    {
        public PlayListAdapter(Context context)
        {
            super(context);
        }

        /**
         * Strings are resolved through the activity returned by getBaseActivity.
         */
        private String getString(int res_id)
        {
            BaseActivity activity;

            activity = getBaseActivity();

            return activity.getString(res_id);
        }

        public boolean isLiked(int id)
        {
            return mCommentLoader.isLiked(id);
        }

        /**
         * True when at least one of address, phone or webpage is non-empty; it decides whether the
         * contact section is added.
         */
        private boolean isSupportContactInfo(CameraEntity info)
        {
            String address, phone, webpage;

            address = info.address;
            phone   = info.phone;
            webpage = info.webpage;

            return !TextUtils.isEmpty(address) || !TextUtils.isEmpty(phone) || !TextUtils.isEmpty(webpage);
        }

        /**
         * The flag is raised before the reload so that any rebuild before the callback shows the
         * loading row. The callback clears it and rebuilds from the fetched comments. This method
         * itself does not rebuild the list.
         */
        private void loadComments(String camera_id)
        {
            CommentLoader commentLoader;

            commentLoader = getCommentManager();

            mIsLoading = true;
            commentLoader.setCameraId(camera_id);
            commentLoader.reloadComments(new VisionManager.LoaderCallback() {
                public void onLoadFinished(int loader_id, int reason, JSONObject result) {
                    mIsLoading = false;
                    reloadData();
                }
            });
        }

        /**
         * A null holder or null comment binds nothing. Otherwise the reply list, reply button,
         * like button, comment image and avatar are bound through the inherited helpers.
         */
        private void onBindCommentView(ListViewHolder viewHolder, CommentEntity info)
        {
            if (viewHolder != null) {
                if (info != null) {
                    onBindReplyComments(viewHolder, info);
                    onBindReplyButton(viewHolder, info);
                    onBindLikeButton(viewHolder, info);
                    onBindCommentImage(viewHolder, info);
                    onBindAvatarView(viewHolder, info);
                }
            }
        }

        /**
         * Only public cameras are handled: the three buttons are wired to this adapter's onClick,
         * and the follow button's text, icon and color follow isFavorites. For example, a
         * favorited camera shows action_followed with the pressed icon in the tint color.
         * Non-public cameras leave the view as inflated.
         */
        public void onBindMenuView(View rootView)
        {
            TextView textTitle1;
            ImageView imageView1;
            int img_id, str_id;
            int color_id;

            if (mPlayActivity.isPublicCamera()) {
                UIUtils.setClickListener(rootView, R.id.buttonWrapper1, this);  // 关注
                UIUtils.setClickListener(rootView, R.id.buttonWrapper2, this);
                UIUtils.setClickListener(rootView, R.id.buttonWrapper3, this);  // 分享

                textTitle1  = PlayListFragment.this.findTextView(rootView, R.id.textTitle1);
                imageView1  = PlayListFragment.this.findImageView(rootView, R.id.imageIcon1);
                if ((textTitle1 != null) && (imageView1 != null)) {
                    str_id = R.string.action_follow;
                    img_id = R.drawable.icon_favorites;
                    color_id = R.color.color_gray;
                    if (mPlayActivity.isFavorites()) { // 已收藏
                        str_id  = R.string.action_followed;
                        img_id  = R.drawable.icon_favorites_pressed;
                        color_id = R.color.color_tint;
                    }

                    textTitle1.setTextColor(PlayListFragment.this.getResources().getColor(color_id));
                    textTitle1.setText(str_id);
                    imageView1.setImageResource(img_id);
                }
            }
        }

        /**
         * The menu row is recognised by its layout id. Any other row gets comment binding only
         * when its attached object is a CommentEntity, so headers, padding and link rows get
         * nothing extra here.
         */
        protected void onBindViewHolder(ListViewHolder viewHolder, int position)
        {
            ListItemData itemData;
            View rootView;
            Object object;
            int layout_id;

            rootView = viewHolder.getRootView();

            itemData = super.getItem(position);
            layout_id = itemData.getLayout();
            if (layout_id == R.layout.list_layout_camera_menu) {
                onBindMenuView(rootView);
            } else {
                object = itemData.getObject(); // 评论信息
                if (object instanceof CommentEntity) {
                    onBindCommentView(viewHolder, (CommentEntity) object);
                }
            }
        }

        public void onClick(View view)
        {
            ImageView imageView;
            Object tag;
            int id;

            id = view.getId();
            switch (id) {
                // The comment image view stores its target in its tag, which is passed unchanged
                // to PlayActivity.
                case R.id.imageArrow: // 评论图片
                    imageView = (ImageView) view;
                    tag = imageView.getTag();
                    mPlayActivity.onCommentImageClick(tag);
                    break;
                case R.id.buttonWrapper1:
                    mPlayActivity.onOptionsFavorites();
                    break;
                // Buttons 2 and 3 both share a link; they differ only in the 0 or 1 passed to
                // onOptionsShareLink.
                case R.id.buttonWrapper2:
                    mPlayActivity.onOptionsShareLink(0);
                    break;
                case R.id.buttonWrapper3:
                    mPlayActivity.onOptionsShareLink(1);
                    break;
            }
        }

        /**
         * A comment is liked at most once as far as the loader records. If it is not yet liked,
         * the local likes count rises by one and the loader is asked to like it; an already-liked
         * comment is left unchanged.
         */
        protected void onCommentLikeClick(CommentEntity comment)
        {
            CommentLoader commentManager;

            if (comment != null) {
                commentManager = mCommentLoader;
                if (!commentManager.isLiked(comment.id)) {
                    comment.likes += 1;
                    commentManager.likeComment(comment.id);
                }
            }
        }

        /**
         * The comment goes to the host as MSG_ON_REPLY_CLICK, with its id in arg1 and the entity
         * in obj. The comment must be non-null because its id is read.
         */
        protected void onCommentReplyClick(CommentEntity comment)
        {
            BaseActivity activity;
            Message message;

            activity = getBaseActivity();

            message  = activity.obtainMessage();
            message.what = MSG_ON_REPLY_CLICK;
            message.arg1 = comment.id;
            message.obj  = comment;
            activity.sendMessage(message);
        }

        /**
         * Arrow taps on comment rows open that comment's image by its url; other rows are ignored.
         */
        public void onItemArrowClick(View view, int position, int id)
        {
            ListItemData itemData;
            Object object;

            itemData = getItem(position);

            object = itemData.getObject(); // 评论信息
            if (object instanceof CommentEntity) {
                PlayListFragment.this.onCommentImageClick((CommentEntity) object);
            }
        }

        /**
         * The row id is first matched against string resource ids in onListItemClick, and comment
         * rows then also open the comment.
         */
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
        {
            ListItemData itemData;
            Object object;

            PlayListFragment.this.onListItemClick(id);

            itemData = getItem(position);
            object = itemData.getObject(); // 评论信息
            if (object instanceof CommentEntity) {
                PlayListFragment.this.onCommentClick((CommentEntity) object);
            }
        }

        /**
         * Fetching the next page starts and the list is rebuilt at once. mIsLoading is not set
         * here, so the current comments stay visible until the callback rebuilds the list again.
         */
        public void onLoadMoreComments()
        {
            CommentLoader commentManager;

            commentManager = getCommentManager();

            commentManager.loadMoreComments(new VisionManager.LoaderCallback() {
                public void onLoadFinished(int loader_id, int reason, JSONObject result) {
                    mIsLoading = false;
                    reloadData();
                }
            });

            reloadData();
        }

        /**
         * A weather listener callback; the rebuild picks up the new WeatherInfo in
         * reloadSectionWeather.
         */
        public void onWeatherChange()
        {
            reloadData();
        }

        /**
         * The list is rebuilt from scratch: public info is preferred over base info, and if
         * neither exists the emptied list is published. After the fragment is detached, nothing
         * happens.
         */
        public void reloadData()
        {
            CameraEntity info;

            if (!isFragmentDetached()) {
                super.clearDataSet();

                info = mPlayActivity.getCameraPublicInfo();
                if (info == null) {
                    info = mPlayActivity.getCameraBaseInfo();
                    if (info == null) {
                        super.notifyDataSetChanged();
                        return;
                    }
                }

                if (DensityUtils.isPad(getBaseActivity())) {
                    addSectionPadding();
                }

                if (mIsLoading) {
                    addLoadingItem(0);
                } else {
                    reloadSectionCameraInfo(info);
                    reloadSectionWeather(info);
                    reloadSectionContact(info);
                    reloadSectionComment();
                }

                addSectionPadding();
                super.notifyDataSetChanged();
            }
        }

        private void reloadSectionCameraInfo(CameraEntity info)
        {
            ListItemData itemData;
            String title;
            String camera_title;
            String camera_status;
            String text_views;
            String text_comments;
            String fmt;
            int layout_id;
            int views;
            int comments;

            // The loader's total may exceed the comments held in memory; it is the count shown in
            // the status line.
            comments = getCommentManager().getTotal();

            title = info.name;
            layout_id = R.layout.list_layout_camera_name;
            camera_title = title;
            // For example, 120 views and 5 comments give "<views label>(120), <comment label>(5)".
            // Non-public cameras get an empty status.
            fmt = "%s(%d), %s(%d)";
            text_views   = getString(R.string.play_fmt_part_views);
            text_comments = getString(R.string.play_fmt_part_comment);
            views = info.views;
            title = info.description;
            if (TextUtils.isEmpty(title)) {
                title = getString(R.string.camera_description_empty);
            }

            camera_status = "";
            if (mPlayActivity.isPublicCamera()) {
                camera_status= String.format(fmt, text_views, views, text_comments, comments);
            }

            // The description (or the empty-description text) is the row body and the camera name
            // its title. The row id is the layout id, which matches no case in onListItemClick.
            itemData = addItem(-1, title, 0, 0, layout_id, HIDE_DIVIDER);
            itemData.setTitle(camera_title).setId(R.layout.list_layout_camera_name);
            itemData.setStatus(camera_status);

            // The menu row carries no data; onBindViewHolder fills it through onBindMenuView,
            // keyed by this layout id.
            if (mPlayActivity.isPublicCamera()) {
                layout_id = R.layout.list_layout_camera_menu;
                itemData = addItem(-1, null, 0, 0, layout_id, HIDE_DIVIDER);
            }
        }

        private void reloadSectionComment()
        {
            ListItemData itemData;
            CommentLoader commentLoader;
            List<CommentEntity> comments;
            String name, content;
            String text_status;
            String text_title;
            int infoTitle;
            int infoImage;
            int infoLayout;
            int comment_count;
            int memory_count;
            int remain_count;

            // The whole section is omitted when PlayActivity reports that comments are
            // unsupported.
            if (mPlayActivity.isSupportComment()) { // 支持评论
                commentLoader = getCommentManager();
                comments = commentLoader.getComments();
                comment_count = commentLoader.getTotal();

                // The header and comments appear once any exist or the loader is idle. While the
                // first fetch is running with a total of 0, a loading row is shown instead.
                if (comment_count > 0 || !commentLoader.isLoading())
                {
                    text_title = comment_count  + " " + getString(R.string.comment_title_suffix);

                    infoTitle = R.string.comment_title_suffix;
                    addSectionHeader(infoTitle).setTitle(text_title);

                    infoLayout = R.layout.list_layout_comment_button;
                    infoTitle = R.string.comment_hint;

                    // The comment_hint title matches the comment_hint case of onListItemClick,
                    // which sends MSG_ON_COMMENT_CLICK.
                    addItem(infoTitle, null, 0, 0, infoLayout);

                    infoImage = R.drawable.aa_avatar_default_circle;
                    infoLayout = R.layout.list_layout_comment_lite;
                    for (CommentEntity comment : comments) {
                        name    = comment.user;
                        content = comment.content;
                        text_status = CommentManager.getTimeString(getContext(), comment.time);

                        // Comments without a user name show the comment_user label.
                        if (TextUtils.isEmpty(name)) {
                            name = getString(R.string.comment_user);
                        }

                        // The entity is attached so that onItemClick, onItemArrowClick and
                        // onBindViewHolder recognise the row as a comment.
                        itemData = addItem(0, content, infoImage, 0, infoLayout, 16);
                        itemData.setTitle(name).setObject(comment);
                        itemData.setStatus(text_status);
                    }

                    memory_count = comments.size();
                    // For example, a total of 25 with 10 loaded leaves 15, so a view-more link row
                    // is added. When everything is loaded, no link appears.
                    remain_count = comment_count - memory_count;

                    if (remain_count > 0) {
                        infoLayout = R.layout.list_item_link;
                        infoTitle  = R.string.comment_view_more;
                        infoImage  = R.drawable.ic_blank;

                        addItem(infoTitle, null, infoImage, R.drawable.ic_arrow_right, infoLayout);
                    }
                } else {
                    addLoadingItem(0);
                }
            }
        }

        private void reloadSectionContact(CameraEntity info)
        {
            ListItemData itemData;
            String address, phone, webpage;
            int title_id;
            int layout_id;
            int divider;

            if (isSupportContactInfo(info)) {
                address = info.address;
                phone   = info.phone;
                webpage = info.webpage;

                title_id = R.string.camera_contact_info;
                addSectionHeader(title_id);

                // This holds the last row added, so only that row loses its divider. It stays null
                // only if all three fields are empty, which isSupportContactInfo has already ruled
                // out.
                itemData= null;
                layout_id = R.layout.list_item_subtitle;

                // Rows come in the fixed order address, phone, webpage, each only when non-empty.
                // Their titles map to the EMAP, DIAL and WEBPAGE messages in onListItemClick.
                if (!TextUtils.isEmpty(address)) {
                    title_id = R.string.camera_address;
                    itemData = addItem(title_id, address, 0, R.drawable.ic_arrow_right, layout_id);
                }

                if (!TextUtils.isEmpty(phone)) {
                    title_id = R.string.camera_phone;
                    itemData = addItem(title_id, phone, 0, R.drawable.ic_arrow_right, layout_id);
                }

                if (!TextUtils.isEmpty(webpage)) {
                    title_id = R.string.camera_webpage;
                    itemData = addItem(title_id, webpage, 0, R.drawable.ic_arrow_right, layout_id);
                }

                if (itemData != null) { // 去掉最后一项的分割线
                    divider = HIDE_DIVIDER;
                    itemData.setDivider(divider);
                }

            }
        }

        private void reloadSectionWeather(CameraEntity info)
        {
            WeatherManager weatherManager;
            WeatherManager.WeatherInfo weatherInfo;
            ListItemData listItemData;
            String city;
            String weather;
            String detail;
            int title_id;
            int layout_id;
            int icon_res_id;
            int drawable_id;

            // Weather is looked up by the camera's city through the shared WeatherManager. With no
            // info, the section is left out, and onWeatherChange rebuilds the list later.
            weatherManager = WeatherManager.shareInstance(getActivity()); // 天气管理

            city = info.city;
            weatherInfo = weatherManager.getWeatherInfo(city); // 获取天气信息

            if (weatherInfo != null) {

                title_id = R.string.camera_weather_info;
                addSectionHeader(title_id);

                layout_id = R.layout.list_item_subtitle;
                icon_res_id = weatherInfo.getImage();
                weather = weatherInfo.getMainInfo();
                detail = weatherInfo.getDetailInfo();
                drawable_id = R.drawable.ic_action_place;

                // The detail text is the row body, with the WeatherInfo icon and the main summary
                // as title. The row id is set to a drawable id, which no case in onListItemClick
                // matches.
                listItemData = addItem(0, detail, icon_res_id, 0, layout_id, 16);

                listItemData.setTitle(weather).setId(drawable_id);
            }
        }
    }

    public void setToolsButtonStyle(TextView button, int icon_res_id, int text_color)
    {
        Resources resources;
        Drawable drawable;
        int icon_size;

        // The icon is drawn as a 30 dp square converted to pixels and placed above the button
        // text.
        icon_size = DensityUtils.dip2px(getActivity(), 30);

        resources = getResources();
        drawable = resources.getDrawable(icon_res_id);
        drawable.setBounds(0, 0, icon_size, icon_size);
        button.setCompoundDrawables(null, drawable, null, null);
        // A text_color of 0 keeps the button's current color.
        if (text_color != 0) {
            button.setTextColor(text_color);
        }
    }

    public String getCameraId()
    {
        PlayActivity activity;

        activity = (PlayActivity) getActivity();

        // Returns null once the fragment has no activity.
        return activity == null ? null : activity.getCameraId();
    }

    /**
     * 获取评论管理器
     */
    public CommentLoader getCommentManager()
    {
        // The loader is created on first access with the current activity; later calls return the
        // same instance.
        if (mCommentLoader == null) {
            mCommentLoader = new CommentLoader(getActivity());
        }

        return mCommentLoader;
    }

    public void loadComments()
    {
        // The adapter must exist, so this needs onCreateView to have run.
        mListAdapter.loadComments(getCameraId());
    }

    private void onListItemClick(long id)
    {
        // The click id is compared with string resource ids. Unmatched ids, such as the camera
        // name and weather rows, fall to default and do nothing.
        switch ((int) id) {
            case R.string.action_settings: // 监控设置
                sendPlayMessage(MSG_ON_SETTINGS_CLICK);
                break;
            case R.string.camera_address: // 位置信息
                sendPlayMessage(MSG_ON_EMAP_CLICK);
                break;
            case R.string.camera_phone: // 电话信息
                sendPlayMessage(MSG_ON_DIAL_CLICK);
                break;
            case R.string.camera_webpage: // 网页信息
                sendPlayMessage(MSG_ON_WEBPAGE_CLICK);
                break;
            case R.string.comment_hint: // 评论列表
                sendPlayMessage(MSG_ON_COMMENT_CLICK);
                break;
            case R.string.comment_view_more:
                // View-more is handled inside the adapter instead of being sent to the activity.
                mListAdapter.onLoadMoreComments();
                break;
            default:
        }
    }

    public void onCommentClick(CommentEntity comment)
    {
        mPlayActivity.onCommentClick(comment);
    }

    /**
     * 评论图片点击
     */
    public void onCommentImageClick(CommentEntity info)
    {
        // info must be non-null, because its url is read.
        mPlayActivity.onCommentImageClick(info.url);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView;

        rootView = inflater.inflate(R.layout.fragment_base_refresh_list, container, false);

        // The host is stored and the adapter created before the list view is set up; reloadData,
        // loadComments and onListItemClick rely on both.
        mPlayActivity = (PlayActivity) getActivity();
        mListAdapter = new PlayListAdapter(mPlayActivity);
        mListAdapter.onCreateListView(rootView);
        initRefreshing(rootView);
        return rootView;
    }

    public void onRefresh()
    {
        // The refresh indicator is dismissed right away rather than when loading finishes; the
        // loader callback rebuilds the list later.
        endRefreshing();
        loadComments();
    }

    public void onStart()
    {
        // Each start registers the adapter as the weather listener, so weather updates rebuild
        // this list.
        WeatherManager.shareInstance(getActivity()).setListener(mListAdapter);
        super.onStart();
    }

    public void reloadData()
    {
        // Calls made before onCreateView or after detaching are ignored.
        if (!isFragmentDetached() && (mListAdapter != null)) {
            mListAdapter.reloadData();
        }
    }

    private void sendPlayMessage(int what)
    {
        BaseActivity activity;

        activity = getBaseActivity();

        // Only the what code is set, so no argument reaches the activity.
        activity.sendEmptyMessage(what);
    }
}
