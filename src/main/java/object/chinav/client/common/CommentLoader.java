/*
 * Holds the comment list shown for one camera, or for the replies to one parent comment, and
 * fetches pages of it through the shared CommentManager. Callers set the camera id, type, parent
 * id or parent comment and a Handler before loading. Sending a comment starts the server request
 * and adds a local entry at once. When a send or upload finishes, the Handler receives
 * MSG_SEND_COMPLETE or MSG_UPLOAD_COMPLETE so the screen can react. Paging uses the "start" index
 * the server returns, and the count of held entries for the next page.
 */
package object.chinav.client.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import object.chinav.client.R;
import object.chinav.client.common.model.CommentEntity;
import object.chinav.client.utils.LogUtil;
import object.chinav.client.utils.UIUtils;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class CommentLoader {
	
	/**
	 * Message codes sent to the Handler: this one after a successful text comment, the next after
	 * any media upload completes.
	 */
	public static final int MSG_SEND_COMPLETE	= 1000012;
	public static final int MSG_UPLOAD_COMPLETE	= 1000011;

	protected LogUtil			log = LogUtil.getLog(getClass());

	private Context mContext;
	private CommentManager		mCommentManager;

	private Handler				mHandler;

	/**
	 * Server callbacks add to this list while getComment may be iterating it; the copy-on-write
	 * list gives iteration a snapshot, so it cannot fail from concurrent changes.
	 */
	private List<CommentEntity>	mComments = new CopyOnWriteArrayList<CommentEntity>();
	/**
	 * Stays -1 until setType is called and is sent as the "mimetype" filter.
	 */
	private int					mCommentType = -1;

	private int					mStartIndex;
	private int					mCommentParentId;

	private CommentEntity		mParentComment;

	/**
	 * Starts true, so isLoading reports loading before the first response arrives.
	 */
	private boolean				mIsLoading	= true;

	private String				mCameraId;

	private int					mTotal;

	public CommentLoader(Context context) {
		mContext = context;
		mCommentManager = CommentManager.shareInstance(context);
	}
	
	/**
	 * Reads from the manager's shared cache, which holds only the top-level entries (cid 0) put
	 * there by loadCommentsResponse.
	 */
	public CommentEntity getCacheComment(int commentId) {
		return mCommentManager.getComment(commentId);
	}

	public String getCameraId() {
		return mCameraId;
	}

	public CommentEntity getComment(int commentId) {
		for (CommentEntity item : mComments) {
			if (item.id == commentId) {
				return item;
			}
		}
		return null;
	}

	public List<CommentEntity> getComments() {
		return mComments;
	}
	private Context getContext() {
		return mContext;
	}
	
	private int getCount() {
		return mComments.size();
	}

	public String getFirstCommentImage() {
		if (mComments.isEmpty()) {
			return null;
		}

		CommentEntity comment = mComments.get(0);
		return comment.url;
	}

	public Handler getHandler() {
		return mHandler;
	}

	public CommentEntity getParentComment() {
		return mParentComment;
	}

	public int getParentId() {
		return mCommentParentId;
	}

	public int getStartIndex() {
		return mStartIndex;
	}

	protected String getString(int id) {
		return getContext().getString(id);
	}
	public int getTotal() {
		return mTotal;
	}


	public boolean isLiked(int commentId) {
		return mCommentManager.isLiked(commentId);
	}

	public boolean isLoading() {
		return mIsLoading;
	}

	public void likeComment(int commentId) {
		mCommentManager.setLike(commentId, true);
		mCommentManager.asyncLike(commentId, null);
	}

	private BaseAsyncTask mCommentLoader;

	public void loadComments(VisionManager.LoaderCallback listener) {
		if(mCommentLoader != null) {
			mCommentLoader.cancel(true);
			mCommentLoader = null;
		}
		// The loading flag is cleared for any status, but entries are merged only when status >=
		// 0. The listener then gets the same arguments.
		VisionManager.LoaderCallback callback = new VisionManager.LoaderCallback() {
			
			@Override
			public void onLoadFinished(int id, int status, JSONObject result) {
				mCommentLoader = null;
				mIsLoading = false;
				
				if (status >= 0) {
					loadCommentsResponse(result);
				}

				if(listener != null) {
					listener.onLoadFinished(id, status, result);
				}
			}
		};
		mIsLoading = true;
		// A positive parent id lists that comment's replies; otherwise the camera's comments are
		// listed, filtered by type.
		if(mCommentParentId > 0) {
			mCommentManager.asyncList(mCommentParentId, getStartIndex(), callback);
		}else{
			mCommentManager.asyncList(getCameraId(), mCommentType, getStartIndex(), callback);
		}
	}

	public void loadCommentsResponse(JSONObject result) {
		// Without a "data" array nothing changes, not even the total or the start index.
		JSONArray array = result.optJSONArray("data");
		if(array != null) {
			mTotal = result.optInt("total");
			mStartIndex = result.optInt("start");
			// Start 0 replaces the list, and any other start appends to it. Example: with 20
			// entries held, loadMoreComments requests start 20; if the server echoes 20 and
			// returns 10 items, the list grows to 30.
			if (mStartIndex == 0) {
				mComments.clear();
			}
			int length = array.length();
			for (int i = 0; i < length; i++) {
				JSONObject jsonObject = array.optJSONObject(i);
				if (jsonObject == null) {
					// A null element stops the loop, so later elements are dropped while earlier
					// ones stay added.
					return;
				}
				CommentEntity entry = CommentEntity.parse(jsonObject);
				if (entry != null) {
					mComments.add(entry);
					// Only top-level comments go into the manager's cache.
					if (entry.cid == 0) {
						mCommentManager.putComment(entry);
					}
				}
			}
		}
	}

	public void loadMoreComments(VisionManager.LoaderCallback listener) {
		// The count includes entries added locally by send, so each of them shifts the next page's
		// start by one.
		mStartIndex = getCount();
		loadComments(listener);
	}

	private CommentEntity onSent(String content, CommentEntity replyTo) {
		UserManager userManager = UserManager.shareInstance(getContext());

		// Epoch seconds, the unit that CommentManager.getTimeString expects.
		long now = System.currentTimeMillis() / 1000;
		CommentEntity comment = new CommentEntity();
		comment.content = content;
		comment.user = getString(R.string.comment_me);
		comment.time = now;
		int replyToId = replyTo == null ? 0 : replyTo.id;
		comment.cid = replyToId;
		comment.userId = userManager.getLoginUserId();
		// In a reply thread the new entry goes both to the top of the visible list and into the
		// parent's replies. In the main list, a reply is attached only to replyTo, and a top-level
		// comment goes to the top.
		if(mParentComment != null) {
			mComments.add(0, comment);
			mParentComment.addReplyComment(comment);
		}else{
			if(replyTo != null) {
				replyTo.addReplyComment(comment);
			}else{
				mComments.add(0, comment);
			}
		}
		return comment;
	}

	public void reloadComments(VisionManager.LoaderCallback listener) {
		mStartIndex = 0;
		loadComments(listener);
	}

	public void send(String content, Bitmap bitmap, ByteBuffer videoData) {
		VisionManager.LoaderCallback callback = new VisionManager.LoaderCallback() {
			
			@Override
			public void onLoadFinished(int id, int status, JSONObject result) {
				
				// A negative status shows the server's error instead of the success toast; the
				// handler reloads the list either way, which drops the local copy.
				String text = status >= 0 ? getString(R.string.comment_send_successfully)
						: BaseAsyncTask.getErrorText(result);
				UIUtils.showToast(getContext(), text);

				Handler handler = mHandler;
				if(handler != null) {
					handler.sendEmptyMessage(MSG_UPLOAD_COMPLETE);
				}
			}
		};

		// Non-null video data picks the video endpoint; otherwise the picture endpoint is used.
		// Both scale the bitmap before upload.
		if (videoData != null) {
			mCommentManager.asyncAddVideo(mCameraId, content, bitmap, videoData, callback);
		}else{
			mCommentManager.asyncAddPic(mCameraId, content, bitmap, callback);
		}
		
		long now = System.currentTimeMillis() / 1000;
		CommentEntity comment = new CommentEntity();
		comment.content = content;
		comment.user = getString(R.string.comment_me);
		comment.time = now;
		// A local entry is shown at the top right away, before the server responds.
		mComments.add(0, comment);
	}
	
	public CommentEntity send(String content, CommentEntity replyTo) {
		// Null or whitespace-only content returns null without sending any request.
		if(content == null) {
			return null;
		}
		content = content.trim();
		if(TextUtils.isEmpty(content)) {
			return null;
		}
		
		VisionManager.LoaderCallback callback = new VisionManager.LoaderCallback() {
			
			@Override
			public void onLoadFinished(int id, int status, JSONObject result) {
				// On failure no toast is shown and no message is sent.
				if (status >= 0) {
					String text = getString(R.string.comment_send_successfully);
					UIUtils.showToast(getContext(), text);
					Handler handler = mHandler;
					if(handler != null) {
						handler.sendEmptyMessage(MSG_SEND_COMPLETE);					
					}
				}
			}
		};
		int replyToId = replyTo==null? 0 : replyTo.id;

		mCommentManager.asyncAdd(mCameraId, content, replyToId, callback);
		
		// Returns the locally built entry, whose id is not assigned here.
		return onSent(content, replyTo);
	}

	public void setCameraId(String mediaId) {
		mCameraId = mediaId;
	}

	public void setHandler(Handler handler) {
		mHandler = handler;
	}

	public void setLike(int commentId, boolean liked) {
		mCommentManager.setLike(commentId, liked);
	}

	public void setParentComment(CommentEntity parentComment) {
		mParentComment = parentComment;
	}

	public void setParentCommentId(int commentParentId) {
		mCommentParentId = commentParentId;
	}

	public void setType(int commentType) {
		mCommentType = commentType;
	}
}
