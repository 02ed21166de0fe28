/*
 * Singleton on top of VisionManager that builds authenticated API URLs for adding text, picture
 * and video comments, liking, and listing. Each call is started through asyncLoad or asyncUpload,
 * and the started task is returned. It also keeps in memory an LRU cache of comments keyed by id
 * and a map of liked flags, which CommentLoader reads and updates. getTimeString turns epoch
 * seconds into a label relative to the current day.
 */
package object.chinav.client.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.util.SparseBooleanArray;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import object.chinav.client.R;
import object.chinav.client.common.model.CommentEntity;
import object.chinav.client.utils.LogUtil;

import org.garritia.utils.DateTime;

@SuppressLint("SimpleDateFormat")
public class CommentManager extends VisionManager {

	/**
	 * LruCache's default size counts entries, so at most 1024 comments are held and the least
	 * recently used are evicted first.
	 */
	private CommentCache	mCommentCache	= new CommentCache(1024);
	protected LogUtil		log				= LogUtil.getLog(getClass());

	/**
	 * Ids that were never set read as false.
	 */
	private SparseBooleanArray	mLikedComments	= new SparseBooleanArray();

	/**
	 * Example: at 15:00 today, an nTime of 14:30 gives interval 1800, hoursAgo 0 and minutesAgo
	 * 30, and so the today label, "14:30", and "(30" plus the minutes-ago label. A null context
	 * returns null, and any exception leaves the result "-".
	 */
	public static String getTimeString(Context context, long nTime) {
		if(context == null) {
			return null;
		}

		String sTime = "-";

		try {
			// seconds::
			long timeShowLastMinite = 60;
			long cur = System.currentTimeMillis() / 1000;
			long interval = cur - nTime;
			long minutesAgo = interval / 60;
			long hoursAgo = interval / (60 * 60);
			String today = context.getString(R.string.day_today);
			String yestoday = context.getString(R.string.day_yesterday);

			Date ntime = new Date(nTime * 1000);
			DateTime date = new DateTime();
			int tod = date.getSecondOfDay();
			// todayz is the current time minus the day's elapsed seconds, the boundary before
			// which a time counts as yesterday; yestodayz is 86400 seconds earlier, and anything
			// before it gets a full date.
			long todayz = date.getTime() / 1000 - tod;
			long yestodayz = todayz - 1 * 24 * 60 * 60;

			if(nTime < yestodayz) {
				// before yestoday
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
				sTime = sdf.format(ntime);
			}else{
				SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
				sTime = sdf.format(ntime);
				if(nTime < todayz) {
					sTime = String.format("%s %s", yestoday, sTime);
				}else{
					// Hours are checked first, so 90 minutes ago shows "1" with the hours unit; an
					// interval of 60 seconds or less shows just now.
					if(hoursAgo > 0) {
						String unit = context.getString(R.string.time_hours_ago);
						sTime = String.format("%s %s (%d %s)", today, sTime, hoursAgo, unit);
					}else if(interval > timeShowLastMinite) {
						String unit = context.getString(R.string.time_minutes_ago);
						sTime = String.format("%s %s (%d %s)", today, sTime, minutesAgo, unit);
					}else{
						sTime = String.format("%s %s (%s)", today, sTime, context.getString(R.string.time_just_now));
					}
				}
			}
		} catch (Exception e) {
		}
		return sTime;
	}

	private static CommentManager	sInstance;

	/**
	 * Creation is lazy and unsynchronized, and only the first context is used.
	 */
	public static CommentManager shareInstance(Context context) {
		if(sInstance == null) {
			sInstance = new CommentManager(context);
		}
		return sInstance;
	}

	private CommentManager(Context context) {
		super(context);
	}

	public BaseAsyncTask asyncAdd(String mediaId, String content, int replyId, LoaderCallback listener) {
		StringBuilder sb = getApiBaseURL("t/add");
		appendAuthParams(sb);
		appendParam(sb, "uid", mediaId);
		appendParam(sb, "content", content);
		// cid is sent only for a positive id, so 0 posts a top-level comment.
		if(replyId > 0) {
			appendParam(sb, "cid", replyId);
		}
		return asyncLoad(sb.toString(), listener);
	}

	public BaseAsyncTask asyncAddPic(String mediaId, String content, Bitmap bitmap, LoaderCallback listener) {
		StringBuilder sb = getApiBaseURL("t/add_pic");
		appendAuthParams(sb);
		appendParam(sb, "type", "comment");
		appendParam(sb, "uid", mediaId);
		appendParam(sb, "content", content);

		Map<String, String> params = new HashMap<String, String>();
		params.put("uid", mediaId);
		// Scaled to exactly 640x360 without filtering, whatever the source aspect ratio; the uid
		// is also sent as a form field.
		Bitmap bitmap_new = Bitmap.createScaledBitmap(bitmap, 640, 360, false);
		return asyncUpload(sb.toString(), params, bitmap_new, null, listener);
	}

	public BaseAsyncTask asyncAddVideo(String mediaId, String content, Bitmap bitmap, ByteBuffer videoData, LoaderCallback listener) {
		StringBuilder sb = getApiBaseURL("t/add_video");
		appendAuthParams(sb);
		appendParam(sb, "type", "video");
		appendParam(sb, "uid", mediaId);
		appendParam(sb, "content", content);
		Map<String, String> params = new HashMap<String, String>();
		params.put("uid", mediaId);
		// Video thumbnails are scaled to 320x180 and uploaded together with the video bytes.
		Bitmap bitmap_new = Bitmap.createScaledBitmap(bitmap, 320, 180, false);
		
		return asyncUpload(sb.toString(), params, bitmap_new, videoData, listener);
	}

	public BaseAsyncTask asyncLike(int commentId, LoaderCallback listener) {
		StringBuilder sb = getApiBaseURL("t/like");
		appendAuthParams(sb);
		appendParam(sb, "comment_id", commentId);
		return asyncLoad(sb.toString(), listener);
	}

	/**
	 * Lists replies to one comment; the overload below lists a media item's comments filtered by
	 * mimetype.
	 */
	public BaseAsyncTask asyncList(int commentId, int start, LoaderCallback listener) {
		StringBuilder sb = getApiBaseURL("t/list");
		appendAuthParams(sb);
		appendParam(sb, "comment_id", commentId);
		appendParam(sb, "start", start);
		return asyncLoad(sb.toString(), listener);
	}

	public BaseAsyncTask asyncList(String mediaId, int type, int start, LoaderCallback listener) {
		StringBuilder sb = getApiBaseURL("t/list");
		appendAuthParams(sb);
		appendParam(sb, "uid", mediaId);
		appendParam(sb, "start", start);
		appendParam(sb, "mimetype", type);
		return asyncLoad(sb.toString(), listener);
	}

	public synchronized CommentEntity getComment(int commentId) {
		return mCommentCache.get(commentId);
	}

	public boolean isLiked(int commentId) {
		return mLikedComments.get(commentId);
	}

	/**
	 * Null entries and ids of zero or less are ignored; this method and getComment synchronize on
	 * this object around the cache.
	 */
	public synchronized void putComment(CommentEntity comment) {
		if(comment != null && comment.id > 0) {
			mCommentCache.put(comment.id, comment);
		}
	}

	public void setLike(int commentId, boolean liked) {
		mLikedComments.put(commentId, liked);
	}

	public class CommentCache extends LruCache<Integer, CommentEntity> {

		public CommentCache(int maxSize) {
			super(maxSize);
		}

		/**
		 * Evictions and replacements need no cleanup.
		 */
		@Override
		protected void entryRemoved(boolean evicted, Integer key, CommentEntity oldValue, CommentEntity newValue) {
		}
	}
}
