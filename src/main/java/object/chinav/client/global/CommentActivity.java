/*
 * Shows one comment as a header followed by its replies, with pull-to-refresh, a bottom bar
 * holding a reply button, and a row that loads more replies. The comment comes from the intent's
 * comment extra and is replaced by the CommentLoader's cached copy when one exists. Loads set
 * mIsLoading, and their callbacks clear it, stop the spinner or progress, and rebuild the adapter,
 * which reads mComment, mIsLoading and the loader's reply list. Replying opens CommentPostFragment
 * with the shared loader, and its MSG_COMMENT_SENT message then triggers a rebuild and a fresh
 * load.
 */
package object.chinav.client.global;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import java.util.List;

import object.chinav.client.R;
import object.chinav.client.common.CommentLoader;
import object.chinav.client.common.CommentManager;
import object.chinav.client.common.VisionManager;
import object.chinav.client.common.model.CommentEntity;
import object.chinav.client.widget.BaseActivity;

import org.json.JSONObject;

public class CommentActivity extends BaseActivity implements View.OnClickListener {
	public static CommentEntity sCommonComment;
	
	private CommentEntity mComment;
	private CommentLoader mCommentLoader;
	private ListViewAdapter mListAdapter;
	/**
	 * True from the start of loadComments until its callback runs; while true the adapter shows a
	 * loading row in place of the replies.
	 */
	private boolean mIsLoading;
	
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case CommentPostFragment.MSG_COMMENT_SENT:
			onCommentSent();
			break;
		default:
			break;
		}
		return super.handleMessage(msg);
	}
	
	private void loadComments() {
		// Needs a comment; the loader is given both its id and the entity before it reloads the
		// replies.
		if (mComment == null) {
			return;
		}
		
		mIsLoading = true;
		VisionManager.LoaderCallback callback = new VisionManager.LoaderCallback() {
			@Override
            public void onLoadFinished(int loaderId, int resultCode, JSONObject data) {
				mIsLoading = false;
				endRefreshing();
				
				// When an error is shown the rows are not rebuilt, though mIsLoading has already
				// been cleared.
				if (showIfError(data)) {
					return;
				}
				
				reloadData();
            }
		};
		
		mCommentLoader.setParentCommentId(mComment.id);
		mCommentLoader.setParentComment(mComment);
		mCommentLoader.reloadComments(callback);
	}
	
	public void loadMoreCommects() {
		// Uses the progress indicator rather than the pull-to-refresh spinner, and keeps the
		// parent settings that loadComments gave the loader.
		showProgress();
		VisionManager.LoaderCallback callback = new VisionManager.LoaderCallback() {
			@Override
            public void onLoadFinished(int loaderId, int resultCode, JSONObject data) {
				mIsLoading = false;
				hideProgress();
				
				if (showIfError(data)) {
					return;
				}
				
				reloadData();
            }
		};
		mCommentLoader.loadMoreComments(callback);
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.buttonReply:
			onReplyClick();
			break;
		}
	}
	
	private void onCommentSent() {
		// Rebuilds at once with the current replies, then onRefresh reloads them and rebuilds
		// again when they arrive.
		reloadData();
		onRefresh();
	}
	
	private void onCreateBottomBar() {
		int layout = R.layout.toolbar_comment_bottom;
		ViewGroup wrapper = (ViewGroup) findViewById(R.id.bottomWrapper);
		wrapper.setVisibility(View.VISIBLE);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated straight into the wrapper, which is made visible first, so the buttonReply view
		// exists before onCreate attaches its listener.
		inflater.inflate(layout, wrapper, true);
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_base_refresh_list);
		onCreateBottomBar();
		
		if (mCommentLoader == null) {
			mCommentLoader = new CommentLoader(this);
		}
		
		Intent it = getIntent();
		CommentEntity comment = (CommentEntity) it.getSerializableExtra("comment");
		
		// setComment reads the loader's cache, so the loader has to be created first.
		setComment(comment);
		
		mListAdapter = new ListViewAdapter(this);
		mListAdapter.onCreateListView(this);
		
		setClickListener(R.id.buttonReply, this);
		
		// The adapter and refresh view are set up before loadComments, whose callback rebuilds the
		// list through them.
		initRefreshing();
		loadComments();
    }
	
	@Override
	public void onRefresh() {
		loadComments();
	}
	
	private void onReplyClick() {
		if (mComment != null) {
			// The loader's camera id is set from the comment's uid before the post fragment opens.
			mCommentLoader.setCameraId(mComment.uid);
			showCommentFragment(mComment);
		}
	}
	
	private void reloadData() {
		mListAdapter.reloadData();
	}
	
	private void setComment(CommentEntity comment) {
		// A null comment leaves mComment unchanged; otherwise the loader's cached entity with the
		// same id is preferred and the intent's copy is only the fallback.
		if (comment != null) {
			mComment = mCommentLoader.getCacheComment(comment.id);
			if (mComment == null) {
				mComment = comment;
			}
		}
	}
	
	private void showCommentFragment(CommentEntity comment) {
		if (comment != null) {
			CommentPostFragment fragment = new CommentPostFragment();
			fragment.setCommentLoader(mCommentLoader);
			fragment.setComment(comment);
			showFragment(fragment);
		}
	}
	
	private class ListViewAdapter extends CommentListAdapter implements AdapterView.OnItemClickListener {
	
		public ListViewAdapter(Context context) {
			super(context);
		}

		@Override
		public boolean isLiked(int commentId) {
			return mCommentLoader.isLiked(commentId);
		}
		
		private void onBindCommentView(ListViewHolder holder, CommentEntity comment) {
			// Binds like, reply, image and avatar, and hides the reply-count text for every
			// comment on this screen.
			if (holder == null || comment == null) {
				return;
			}
			
			onBindLikeButton(holder, comment);
			onBindReplyButton(holder, comment);
			onBindCommentImage(holder, comment);
			onBindAvatarView(holder, comment);
			holder.setVisibility(R.id.textComments, false);
		}
		
		@Override
		protected void onBindViewHolder(ListViewHolder holder, int position) {
			ListItemData item = getItem(position);
			if (item.getLayout() ==  R.layout.list_layout_comment_timeline) {
				onBindCommentView(holder, (CommentEntity)item.getObject());
			}
		}
		
		@Override
		protected void onCommentLikeClick(CommentEntity comment) {
			if (comment != null) {
				CommentLoader commentLoader = mCommentLoader;
				// A comment already recorded as liked by the loader is not counted again. The
				// local count rises before the request so the click handler can show the new
				// number at once.
				if (!commentLoader.isLiked(comment.id)) {
					comment.likes++;
					commentLoader.likeComment(comment.id);
				}
			}
		}
		
		@Override
		protected void onCommentReplyClick(CommentEntity comment) {
			onReplyClick();
		}
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Compared with the string resource the view-more row is added with in
			// reloadSectionComment.
			if (id == R.string.comment_view_more) {
				loadMoreCommects();
			}
		}
		
		@Override
		public void reloadData() {
			clearDataSet();
			
			if (mComment != null) {
				reloadHeaderComment(mComment);
			}
			
			// The header comment stays visible during loading; only the reply section is replaced
			// by a loading row.
			if (mIsLoading) {
				addLoadingItem(0);
			} else {
				reloadSectionComment();
			}
			
			addSectionPadding();
			notifyDataSetChanged();
		}
		
		private ListItemData reloadHeaderComment(CommentEntity comment) {
        	String user = CommentActivity.this.getString(R.string.comment_user);
        	int layout = R.layout.list_layout_comment_timeline;
	    	
	    	String content = comment.content;
	    	user = TextUtils.isEmpty(comment.user) ? user : comment.user;
	    	long time = comment.time;
	    	
	    	// Header and reply rows pass the same divider, 16. Only the layout and icon differ.
	    	ListItemData item = addItem(0, content, 0, 0, layout, 16);
	    	item.setObject(comment);
	    	item.setTitle(user);
	    	item.setStatus(CommentManager.getTimeString(getContext(), time));
	    	return item;
        }
		
        private ListItemData reloadRowComment(CommentEntity comment) {
	    	String user = CommentActivity.this.getString(R.string.comment_user);
	    	int layout = R.layout.list_layout_comment_reply;
	    	int icon = R.drawable.aa_avatar_default_circle;
	    	
	    	long time = comment.time;
	    	String content = comment.content;
	    	user = TextUtils.isEmpty(comment.user) ? user : comment.user;
	    	String status = CommentManager.getTimeString(getContext(), time);
	    	
	    	ListItemData item = addItem(0, content, icon, 0, layout, 16);
	    	item.setObject(comment);
	    	item.setTitle(user);
	    	item.setStatus(status);
	    	return item;
        }
		
		private void reloadSectionComment() {
			List<CommentEntity> comments = mCommentLoader.getComments();
			// An empty reply list adds one text row saying there are no replies.
			if (comments.isEmpty()) {
				addItem(R.string.comment_reply_empty, null);
			} else {
				ListItemData item = null;
				for (CommentEntity comment : comments) {
					item = reloadRowComment(comment);
				}
				
				// Worked case: a total of 12 with 10 replies loaded adds the link row; with 12
				// loaded it is left out.
				int total = mCommentLoader.getTotal();
				if (total > comments.size()) {
					int title = R.string.comment_view_more;
					item = addItem(title, null, R.drawable.ic_blank, R.drawable.ic_arrow_right, R.layout.list_item_link);
				}
				
				// The last row added, either the final reply or the link row, has its divider
				// hidden; since the list is not empty here, item is always set.
				if (item != null) {
					item.setDivider(HIDE_DIVIDER);
				}
			}
		}
	}
}
