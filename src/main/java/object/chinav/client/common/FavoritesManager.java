/*
 * Keeps the user's favourite public cameras in memory and mirrors changes to the server through
 * VisionManager's request helpers. loadFavorites fetches the server list and replaces the local
 * one. addFavorites and removeFavorites change the local list at once and send like or unlike
 * requests without waiting for the result. Every change except clearAll is followed by
 * notifyDataSetChanged.
 */
package object.chinav.client.common;

import android.content.Context;
import android.text.TextUtils;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import object.chinav.client.common.model.CameraEntity;

import org.json.JSONObject;

public class FavoritesManager extends VisionManager {
    private static FavoritesManager sInstance;

    /**
     * Lazily creates one shared instance from the first Context passed in; later calls ignore
     * their argument.
     */
    public static FavoritesManager shareInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FavoritesManager(context);
        }

        return sInstance;
    }

    public FavoritesManager(Context context) {
        super(context);
    }

    /**
     * The pending list request, kept so a newer load or clearAll can cancel it; set to null when
     * its callback runs.
     */
    private BaseAsyncTask mCameraLoader;

    /**
     * Copy-on-write, so iteration works on a snapshot, and removing during it, as removeFavorites
     * does, does not throw.
     */
    private List<CameraEntity> mCameras = new CopyOnWriteArrayList<CameraEntity>();

    public void addFavorites(CameraEntity cameraInfo) {
        if (cameraInfo != null) {
            // Added locally without waiting for the like request and without checking for an entry
            // with the same uid.
            mCameras.add(cameraInfo);
            doPublicCameraLike(cameraInfo.uid, null);
            notifyDataSetChanged();
        }
    }

    public void clearAll() {
        // Clears without calling notifyDataSetChanged.
        mCameras.clear();

        if (mCameraLoader != null) {
            mCameraLoader.cancel(true);
            mCameraLoader = null;
        }
    }

    public BaseAsyncTask doPublicCameraLike(String uid, VisionManager.LoaderCallback callback) {
        // Each request URL is the API path plus auth parameters; the returned task lets the caller
        // cancel it.
        StringBuilder url = getApiBaseURL("p/like");
        appendAuthParams(url);
        appendParam(url, "uid", uid);
        return asyncLoad(url.toString(), callback);
    }

    public BaseAsyncTask doPublicCameraListFavorites(VisionManager.LoaderCallback callback) {
        StringBuilder url = getApiBaseURL("p/list_favorites");
        appendAuthParams(url);
        return asyncLoad(url.toString(), callback);
    }

    public BaseAsyncTask doPublicCameraUnlike(String uid, VisionManager.LoaderCallback callback) {
        StringBuilder url = getApiBaseURL("p/unlike");
        appendAuthParams(url);
        appendParam(url, "uid", uid);
        return asyncLoad(url.toString(), callback);
    }

    public List<CameraEntity> getFavoritesCameras() {
        // Returns the live list itself, so callers see later changes and their edits alter it.
        return mCameras;
    }

    public int getFavoritesCount() {
        return mCameras.size();
    }

    public String getFirstCameraImageURL() {
        // Null when there are no favourites.
        String imageURL = null;
        if (!mCameras.isEmpty()) {
            CameraEntity cameraEntry = mCameras.get(0);
            imageURL = cameraEntry.getCoverURL();
        }

        return imageURL;
    }

    public void loadFavorites(final VisionManager.LoaderCallback listener) {
        // Only the latest load may be in flight; an earlier one is cancelled first.
        if (mCameraLoader != null) {
            mCameraLoader.cancel(true);
            mCameraLoader = null;
        }

        VisionManager.LoaderCallback callback = new VisionManager.LoaderCallback() {
            @Override
            public void onLoadFinished(int requestCode, int resultCode, JSONObject response) {
                mCameraLoader = null;
                // The list is updated before the caller's listener runs, so the listener can read
                // the new favourites.
                loadFavoritesResponse(response);

                if (listener != null) {
                    listener.onLoadFinished(requestCode, resultCode, response);
                }
            }
        };

        mCameraLoader = doPublicCameraListFavorites(callback);
    }

    private void loadFavoritesResponse(JSONObject response) {
        if (response != null) {
            // A null response or a null parsed list leaves the current favourites untouched.
            List<CameraEntity> cameraList = CameraEntity.parseCameraList(response);
            if (cameraList != null) {
                Iterator<CameraEntity> iterator = cameraList.iterator();
                while (iterator.hasNext()) {
                    CameraEntity cameraEntity = iterator.next();
                    cameraEntity.type = CameraEntity.CAMERA_TYPE_PUBLIC;
                }

                // clear and addAll are separate atomic steps, so a reader in between sees an empty
                // list.
                mCameras.clear();
                mCameras.addAll(cameraList);

                notifyDataSetChanged();
            }
        }
    }

    public void removeFavorites(String uid) {
        if (!TextUtils.isEmpty(uid)) {
            // The unlike request is sent even if the uid is not in the local list.
            doPublicCameraUnlike(uid, null);

            Iterator<CameraEntity> iterator = mCameras.iterator();

            while (iterator.hasNext()) {
                CameraEntity cameraInfo = iterator.next();
                if (uid.equals(cameraInfo.uid)) {
                    // Only the first match is removed, and notifyDataSetChanged runs once.
                    mCameras.remove(cameraInfo);
                    notifyDataSetChanged();
                    break;
                }
            }
        }
    }
}
