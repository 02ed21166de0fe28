/*
 * Static helpers around the Android platform: reading the app's version, building a persistent
 * device identifier, choosing password input types, locating storage, toggling the soft keyboard,
 * probing network and foreground state, logging buffers, sending broadcasts and launching dial or
 * browser intents. The device identifier is the one piece of shared state: getDeviceUuid caches it
 * in a static field and in a private preferences file, and getDeviceId prefixes it. The remaining
 * methods keep no state of their own.
 */
package object.chinav.client.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.UUID;

public class AndroidUtils {

    /**
     * Action strings for app-wide broadcasts; sendUpdateUIBroadcast sends UPDATE_UI_ACTION through
     * sendBroadcast.
     */
    public static final String CLEAR_DATABASE_ACTION = "com.chinavtech.CLEAR_DATABASE_ACTION";
    public static final String UPDATE_UI_ACTION = "com.chinavtech.UI_UPDATE_ACTION";
    private static final String TAG = "AndroidUtils";
    /**
     * In-memory cache of the device id, filled on the first getDeviceUuid call and returned by
     * every later call in the process.
     */
    private static String uuid;
    private static String PREFS_DEVICE_ID = "device_id";
    private static String PREFS_FILE = "uuid";

    public static int getAppVersionCode(Context context) {
        // Stays 0 if the package manager cannot find this app's own package, since that exception
        // is swallowed.
        int versionCode = 0;
        try {
            // ---get the package info---
            String pkgName = context.getPackageName();
            PackageInfo pi = context.getPackageManager().getPackageInfo(pkgName, 0);
            versionCode = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionCode;
    }

    public static String getAppVersionName(Context context) {
        String versionName = "Unknown";
        try {
            // ---get the package info---
            String pkgName = context.getPackageName();
            PackageInfo pi = context.getPackageManager().getPackageInfo(pkgName, 0);
            versionName = pi.versionName;
            // Appends the code to the name, so name "2.1" with code 35 gives "2.1.35"; on a
            // failure before this the result stays "Unknown".
            versionName += "." + pi.versionCode;
        } catch (Exception e) {
            Log.e("VersionInfo", e.getMessage(), e);
        }

        return versionName;
    }

    public static String getDeviceId(Context context) {
        // Prefixes the device id with "android", so an id "abc" becomes "androidabc".
        String deviceId = "android";
        deviceId += AndroidUtils.getDeviceUuid(context);
        return deviceId;
    }

    public static String getDeviceName(Context context) {
        // Joins brand, model and SDK level with dots, so brand "B", model "M" and SDK 30 give
        // "B.M.30".
        String name = "";
        name += Build.BRAND;
        name += ".";
        name += Build.MODEL;
        name += ".";
        name += Build.VERSION.SDK_INT;
        return name;
    }

    /**
     * Looks up the id in three tiers and stops at the first hit: the static cache, the "device_id"
     * key in the private "uuid" preferences file, then a freshly derived value that is written
     * back to both.
     */
    public static String getDeviceUuid(Context context) {
        // 如果曾经获取过deviceId并保存过，则直接返回
        if (null != uuid) {
            return uuid;
        }

        final SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        String id = prefs.getString(PREFS_DEVICE_ID, null);
        if (!TextUtils.isEmpty(id)) {
            uuid = id;
            return id;
        }

        // 首先尝试获取Android的唯一ID
        final String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        // Uses ANDROID_ID unless it equals this fixed constant; only then does it fall back to the
        // telephony device id and, if that is null, a random UUID.
        if (!"9774d56d682e549c".equals(androidId)) {
            id = androidId;
        } else// 获取Android唯一ID失败时，才尝试获取设备ID
        {
            final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            id = tm.getDeviceId();
            // 尝试失败，直接使用UUID
            if (null == id) {
                id = UUID.randomUUID().toString();
            }
        }

        // commit() writes synchronously so the id survives a restart; later processes then read it
        // from preferences before deriving anything.
        prefs.edit().putString(PREFS_DEVICE_ID, id).commit();
        uuid = id;
        return uuid;
    }

    public static String getDeviceVersion(Context context) {
        return getAppVersionName(context);
    }

    public static int getPasswordType(boolean show_password) {
        // Both branches keep TYPE_CLASS_TEXT, so the result is always a text input type whose
        // variation switches between visible and masked password.
        int default_password = InputType.TYPE_CLASS_TEXT;
        //默认不显示
        if (show_password) {
            default_password |= InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
        } else {
            default_password |= InputType.TYPE_TEXT_VARIATION_PASSWORD;
        }
        return default_password;
    }

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
    }

    public static String getRootFilePath() {
        // External storage root with a trailing slash when mounted, otherwise the data directory
        // path plus "/data/".
        if (hasSDCard()) {
            return Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
        } else {
            return Environment.getDataDirectory().getAbsolutePath() + "/data/";
        }
    }

    public static boolean hasSDCard() {
        String status = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts, so a read-only mount reporting MEDIA_MOUNTED_READ_ONLY
        // returns false.
        return status.equals(Environment.MEDIA_MOUNTED);
    }

    public static void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The view's window token selects which window's keyboard to hide; flags 0 adds no extra
        // conditions.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, 0);
    }

    public static boolean isNetworkVaild(Context context) {
        // False for a null context or when there is no active network; otherwise the active
        // network's availability.
        boolean isValid = false;
        if (null != context) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if (null != activeNetworkInfo) {
                isValid = activeNetworkInfo.isAvailable();
            }
        }
        return isValid;
    }

    public static boolean isBackground(Context context) {
        boolean isBackground = false;
        if (null != context) {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();
            String packageName = context.getPackageName();
            // Stops at the first process named like the package; the result is true only when its
            // importance is exactly IMPORTANCE_BACKGROUND, and false when no process matches.
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                if (appProcess.processName.equals(packageName)) {
                    if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND) { // 正在运行并且是后台（不可见）
                        isBackground = true;
                    }
                    break;
                }
            }
        }
        return isBackground;
    }

    /**
     * Wifi是否已连接
     */
    public static boolean isWifiActive(Context context) {
        context = context.getApplicationContext();
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            NetworkInfo[] infos = connectivity.getAllNetworkInfo();
            if (infos != null) {
                for (int i = 0; i < infos.length; i++) {
                    // Returns true on the first entry named "WIFI" that is connected; a null
                    // manager or list, or no such entry, gives false.
                    if ("WIFI".equals(infos[i].getTypeName())
                            && infos[i].isConnected()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static void printBuffer(ByteBuffer cBuf) {
        // Marks the position before reading so reset() restores it and the caller's buffer is left
        // where it was; remaining bytes 1, 2 and -1 log as "01 02 ff ".
        cBuf.mark();

        Log.i(TAG, cBuf.toString());
        String hex = "";
        final int size = cBuf.remaining();
        for (int i = 0; i < size; i++) {
            byte n = cBuf.get();
            hex += String.format("%02x ", n);
        }
        Log.i(TAG, hex);
        cBuf.reset();
    }

    public static void sendBroadcast(Context context, String action) {
        Intent intent = new Intent(action);
        context.sendBroadcast(intent);
    }

    public static void sendMediaScanBroadcast(Context context, File file) {
        // Asks the media scanner to index the file through a file URI built from its path.
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(file);
        mediaScanIntent.setData(contentUri);
        context.sendBroadcast(mediaScanIntent);
    }

    public static void sendUpdateUIBroadcast(Context context) {
        sendBroadcast(context, UPDATE_UI_ACTION);
    }

    /**
     * Clears ViewConfiguration's sHasPermanentMenuKey so the overflow menu button is shown
     */
    public static void showOverlayButton(Context context) {
        ViewConfiguration configuration;
        // Only on API levels up to JELLY_BEAN_MR2 is the private sHasPermanentMenuKey flag forced
        // to false by reflection; any reflection failure is swallowed and newer levels are left
        // untouched.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            try {
                configuration = ViewConfiguration.get(context);
                Field f = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
                if (f != null) {
                    f.setAccessible(true);
                    f.setBoolean(configuration, false);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * 启动拨号界面
     */
    public static void startDialActivity(Context context, String url) {
        if (!TextUtils.isEmpty(url)) {
            // Prepends "tel:" so "12345" becomes "tel:12345"; ACTION_DIAL opens the dialer with
            // the number filled in without placing the call.
            String navigationUrl = "tel:" + url;
            Uri uri = Uri.parse(navigationUrl);
            if (null != uri) {
                Intent intent = new Intent(Intent.ACTION_DIAL, uri);
                context.startActivity(intent);
            }
        }
    }

    /**
     * 启动浏览器
     */
    public static void startWebActivity(Context context, String url) {
        if (!TextUtils.isEmpty(url)) {
            Uri uri = Uri.parse(url);
            if (null != uri) {
                // Exceptions from startActivity, such as no app handling the URI, are caught and
                // only logged, whereas startDialActivity lets them propagate.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    context.startActivity(intent);
                } catch (Exception e) {
                    Log.i(TAG, e.getMessage());
                }
            }
        }
    }
}
