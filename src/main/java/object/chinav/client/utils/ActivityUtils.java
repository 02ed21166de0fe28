/*
 * Static helpers that launch the app's screens and outside apps from a calling Activity, each
 * building an Intent, attaching the extras the target reads, and calling startActivity or
 * startActivityForResult. Launchers that take an entity pass its key fields as separate extras and
 * also the whole entity as a Serializable in a Bundle, so the target gets both forms. Most
 * launchers return without doing anything when their entity is null or an id is not positive. The
 * map launcher chooses between a web page shown through startWebActivity and a system geo intent,
 * and the group search launcher sends a logged-out user to login instead.
 */
package object.chinav.client.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import object.chinav.client.CommonActivity;
import object.chinav.client.WebActivity;
import object.chinav.client.add.AddActivity;
import object.chinav.client.common.UserManager;
import object.chinav.client.common.model.CameraEntity;
import object.chinav.client.common.model.CommentEntity;
import object.chinav.client.common.model.GroupEntity;
import object.chinav.client.global.CommentActivity;
import object.chinav.client.group.GroupActivity;
import object.chinav.client.group.GroupListActivity;
import object.chinav.client.play.PlayActivity;
import object.chinav.client.play.PlayVideoActivity;
import object.chinav.client.settings.SettingActivity;
import object.chinav.client.user.UserLoginActivity;

public class ActivityUtils {
    private static final String TAG = "ActivityUtils";

    /**
     * Launches classType with no extras; startAddActivity, startLoginActivity and the logged-in
     * branch of startGroupSearchActivity all go through here.
     */
    public static void startActivity(Activity context, Class<?> classType) {
        Intent intent = new Intent(context, classType);
        context.startActivity(intent);
    }

    public static void startAddActivity(Activity context) {
        startActivity(context, AddActivity.class);
    }

    /**
     * Hands the comment over two ways: through a static field on CommentActivity and through
     * intent extras plus a serialized copy under "comment".
     */
    public static void startCommentActivity(Activity context, CommentEntity commonComment) {
        if (null == context || null == commonComment) return;

        // Set before startActivity so the static field already holds this comment when the launch
        // is issued; each later call overwrites it.
        CommentActivity.sCommonComment = commonComment;
        Intent intent = new Intent();
        intent.setClass(context, CommentActivity.class);
        intent.putExtra("id", commonComment.id);
        intent.putExtra("url", commonComment.url);
        intent.putExtra("content", commonComment.content);
        intent.putExtra("user", commonComment.user);

        Bundle bundle = new Bundle();
        bundle.putSerializable("comment", commonComment);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    public static void startEmapActivity(Activity context, CameraEntity cameraInfo) {
        if (null == cameraInfo) return;

        // Use the Baidu map web API when an address is known,
        // otherwise open a map application with geo coordinates
        String strAddress = cameraInfo.address;
        if (!TextUtils.isEmpty(strAddress)) {
            String baiduApi = "http://api.map.baidu.com/geocoder?address=%s&output=html&src=%s";
            // The address is encoded as a query value. For the address "X" this gives
            // "...geocoder?address=X&output=html&src=ChinaV|KanKan".
            String url = String.format(baiduApi, Uri.encode(strAddress), "ChinaV|KanKan");
            startWebActivity(context, strAddress, url);
        } else {
            double latitude = cameraInfo.lat;
            double longitude = cameraInfo.lng;
            // Both coordinates being exactly 0 is treated as no location and nothing opens; lat 0
            // with lng 12.5 still produces "geo:0.0,12.5".
            if (0 == latitude && 0 == longitude) {
                return;
            } else {
                // Double concatenation gives e.g. "geo:31.2,121.5" for lat 31.2 and lng 121.5,
                // which ACTION_VIEW hands to whatever app handles geo URIs.
                String geoMap = "geo:" + latitude + "," + longitude;
                Log.d(TAG, geoMap);
                Uri geoUri = Uri.parse(geoMap);
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, geoUri);
                context.startActivity(mapIntent);
            }
        }
    }

    /**
     * Ids of zero or below are ignored; only the id is sent, without the serialized group that the
     * other overload adds.
     */
    public static void startGroupActivity(Activity context, int group_id) {
        if (group_id > 0) {
            Intent intent = new Intent(context, GroupActivity.class);
            intent.putExtra("group_id", group_id);
            context.startActivity(intent);
        }
    }

    /**
     * Uses the same "group_id" key as the int overload and adds the serialized group, so the
     * target receives both the id and the object.
     */
    public static void startGroupActivity(Activity context, GroupEntity group) {
        if (null != group) {
            Intent intent = new Intent(context, GroupActivity.class);
            intent.putExtra("group_id", group.id);

            // 将分组对象作为参数，保持正常进入分组
            Bundle bundle = new Bundle();
            bundle.putSerializable("group", group);
            intent.putExtras(bundle);
            context.startActivity(intent);
        }
    }

    /**
     * Reuses the generic CommonActivity, selecting its content with the "type" extra set to
     * "groups".
     */
    public static void startGroupIndexActivity(Activity context) {
        Intent intent = new Intent(context, CommonActivity.class);
        intent.putExtra("type", "groups");
        context.startActivity(intent);
    }

    public static void startGroupSearchActivity(Activity context) {
        // Checks login through the shared UserManager instance; when logged out only the login
        // screen opens and the group list is not opened after it.
        UserManager accountManager = UserManager.shareInstance(context);
        if (!accountManager.isLogin()) {
            // Open login activity first
            ActivityUtils.startLoginActivity(context);
        } else {
            // Open my grouplist activity
            startActivity(context, GroupListActivity.class);
        }
    }

    public static void startLoginActivity(Activity context) {
        startActivity(context, UserLoginActivity.class);
    }

    public static void startPlayActivity(Activity context, CameraEntity cameraInfo) {
        if (null != cameraInfo) {
            // Camera fields go in as separate extras and the full entity as "camera_info", the
            // same key set startSettingsActivity uses.
            Intent intent = new Intent(context, PlayActivity.class);
            intent.putExtra("camera_uid", cameraInfo.uid);
            intent.putExtra("camera_uri", cameraInfo.uri);
            intent.putExtra("camera_type", cameraInfo.type);
            intent.putExtra("camera_name", cameraInfo.name);

            //传入cameraInfo
            Bundle bundle = new Bundle();
            bundle.putSerializable("camera_info", cameraInfo);
            intent.putExtras(bundle);

            context.startActivity(intent);
        }
    }

    public static void startSettingsActivity(Activity context, CameraEntity cameraInfo) {
        if (null != cameraInfo) {
            Intent intent = new Intent(context, SettingActivity.class);
            intent.putExtra("camera_type", cameraInfo.type);
            intent.putExtra("camera_uid", cameraInfo.uid);
            intent.putExtra("camera_name", cameraInfo.name);
            intent.putExtra("camera_uri", cameraInfo.uri);

            //传入cameraInfo
            Bundle bundle = new Bundle();
            bundle.putSerializable("camera_info", cameraInfo);
            intent.putExtras(bundle);

            context.startActivity(intent);
        }
    }

    /**
     * Differs from the two-argument overload by taking camera_type from cameraType instead of
     * cameraInfo.type and by using startActivityForResult, so the caller's onActivityResult
     * receives code when the settings screen finishes.
     */
    public static void startSettingsActivity(Activity context, CameraEntity cameraInfo, int cameraType, int code) {
        if (null != cameraInfo) {
            Intent intent = new Intent(context, SettingActivity.class);
            intent.putExtra("camera_type", cameraType);
            intent.putExtra("camera_uid", cameraInfo.uid);
            intent.putExtra("camera_name", cameraInfo.name);
            intent.putExtra("camera_uri", cameraInfo.uri);

            //传入cameraInfo
            Bundle bundle = new Bundle();
            bundle.putSerializable("camera_info", cameraInfo);
            intent.putExtras(bundle);

            context.startActivityForResult(intent, code);
        }
    }

    public static void startVideoActivity(Activity context, String url) {
        Intent intent = new Intent();
        intent.setClass(context, PlayVideoActivity.class);
        // Uses the same "url" extra key as the web and comment launchers.
        intent.putExtra("url", url);
        context.startActivity(intent);
    }

    /**
     * startEmapActivity calls this with the camera address as the title; neither value is checked
     * here.
     */
    public static void startWebActivity(Activity context, String title, String url) {
        Intent intent = new Intent();
        intent.setClass(context, WebActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        context.startActivity(intent);
    }
}
