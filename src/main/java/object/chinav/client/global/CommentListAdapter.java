/*
 * Base list adapter for comment rows: it binds a like counter, a reply button, an optional
 * attached image, a reply summary and an avatar into a ListViewHolder. Like and reply clicks call
 * the overridable hooks onCommentLikeClick and onCommentReplyClick, and isLiked chooses the like
 * icon; CommentActivity's adapter overrides these to work through its CommentLoader. Avatars go
 * through the inherited image loader with options whose default image is the round avatar.
 */
package object.chinav.client.global;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import object.chinav.client.R;
import object.chinav.client.common.model.CommentEntity;
import object.chinav.client.utils.DensityUtils;
import object.chinav.client.utils.ImageUtils;
import object.chinav.client.widget.BaseListAdapter;

public class CommentListAdapter extends BaseListAdapter {
	private DisplayImageOptions mAvatarImageOptions;
	
	public CommentListAdapter(Context context) {
	    super(context);
	    mAvatarImageOptions = ImageUtils.getDefaultDisplayOptions2(R.drawable.aa_avatar_default_circle);
    }
	
	/**
	 * The default reports nothing as liked, so every comment shows the gray icon unless a subclass
	 * overrides this.
	 */
	protected boolean isLiked(int commentId) {
		return false;
	}
	
	protected void onBindAvatarView(ListViewHolder holder, final CommentEntity comment) {
		final String imageURL = comment.getAvatarURL();
    	holder.imageIcon.setVisibility(View.VISIBLE);
		mImageLoader.displayImage(imageURL, holder.imageIcon, mAvatarImageOptions, null);
	}
	
	protected void onBindCommentImage(ListViewHolder holder, final CommentEntity comment) {
		// The comment image reuses the holder's imageArrow view.
		ImageView imageComment = holder.imageArrow;
		String imageURL = comment.url;
		// Without a URL both the image and its wrapper are hidden, so a recycled row does not keep
		// an earlier image.
		if (TextUtils.isEmpty(imageURL)) {
			imageComment.setVisibility(View.GONE);
			holder.setVisibility(R.id.imageWrapper, false);
		} else {
			holder.setVisibility(R.id.imageWrapper, true);
			imageComment.setVisibility(View.VISIBLE);
			asyncLoadImage(imageComment, imageURL);
			ViewGroup.LayoutParams params = imageComment.getLayoutParams();
			int width = DensityUtils.getScreenWidthPixels(getContext());
			int margin = DensityUtils.dip2px(getContext(), 16);
			// Keeps a 16:9 ratio over the screen width minus 16dp on each side; for a 1080px
			// screen where 16dp is 48px, (1080 - 96) * 9 / 16 = 553 with integer division.
			int height = (width - (margin * 2)) * 9 / 16;
			params.height = height;
		}
	}
	
	protected void onBindLikeButton(ListViewHolder holder, final CommentEntity comment) {
		final TextView likeView = holder.findTextView(R.id.textLike);
		if (likeView == null) {
			return;
		}
		
		// The hook changes the comment first, then the count and icon are redrawn from it, so an
		// override that skips the increment leaves the shown number unchanged.
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onCommentLikeClick(comment);
				String text = String.format("%d", comment.likes);
				likeView.setText(text);
				
				onUpdateLikeIcon(likeView, comment);
			}
		};
		
		likeView.setOnClickListener(listener);
		
		String text = String.format("%d", comment.likes);
		likeView.setText(text);
		
		onUpdateLikeIcon(likeView, comment);
	}
	
	protected void onBindReplyButton(ListViewHolder holder, final CommentEntity comment) {
		TextView replyView = holder.findTextView(R.id.textReply);
		if (replyView == null) {
			return;
		}
		
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onCommentReplyClick(comment);
			}
		};
		replyView.setOnClickListener(listener);
	}
	
	protected void onBindReplyComments(ListViewHolder holder, CommentEntity comment) {
		TextView commentsView = holder.findTextView(R.id.textComments);
		if (commentsView == null) {
			return;
		}
		
		SpannableString text = comment.getCommentsString();
		// A null or empty summary hides the view, and any text makes it visible again for a
		// recycled row.
		if (TextUtils.isEmpty(text)) {
			commentsView.setVisibility(View.GONE);
		} else {
			commentsView.setText(text);
			commentsView.setVisibility(View.VISIBLE);
		}
	}
	
	protected void onCommentLikeClick(CommentEntity comment) {
		// The default raises the count on every click with no limit; CommentActivity's override
		// counts a like only once per comment.
		comment.likes++;
	}
	
	protected void onCommentReplyClick(CommentEntity comment) {
	}
	
	private void onUpdateLikeIcon(TextView likeView, CommentEntity comment) {
		int icon = R.drawable.icon_setting_like_gray;
		if (isLiked(comment.id)) {
			icon = R.drawable.icon_setting_like;
		}
		setTextViewIcon(likeView, icon);
	}
	
	private void setTextViewIcon(TextView textView, int icon) {
		// The icon is drawn 18dp square on the left of the text; setCompoundDrawables uses the
		// bounds set here, and a null drawable clears the left icon.
		int size = DensityUtils.dip2px(getContext(), 18);
		Resources res = getContext().getResources();
		if (res == null) {
			return;
		}
		
		Drawable drawable = res.getDrawable(icon);
		if (drawable != null) {
			drawable.setBounds(0, 0, size, size);
		}
		
		textView.setCompoundDrawables(drawable, null, null, null);
	}
}
