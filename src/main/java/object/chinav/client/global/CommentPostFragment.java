/*
 * Shows an editor for writing a comment, or a reply to the comment passed to setComment, and sends
 * the text through the CommentLoader passed to setCommentLoader. Both setters must be called
 * before the view is used. onSend uses the loader directly, and onCreateView and getCacheKey read
 * the parent comment. onStart restores the saved draft and opens the keyboard. onStop writes
 * whatever is in the editor back under the same key. After a send, the new comment goes to the
 * hosting activity as a message.
 */
package object.chinav.client.global;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import object.chinav.client.R;
import object.chinav.client.common.CacheManager;
import object.chinav.client.common.CommentLoader;
import object.chinav.client.common.model.CommentEntity;
import object.chinav.client.utils.AndroidUtils;
import object.chinav.client.utils.UIUtils;
import object.chinav.client.widget.BaseActivity;
import object.chinav.client.widget.BaseFragment;

/**
 * Compose screen for a new comment, or a reply when a parent comment was set. The unsent draft is
 * kept in CacheManager between visits.
 */
public class CommentPostFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * Message code posted to the hosting BaseActivity after a send, with the returned
	 * CommentEntity as the message object.
	 */
	public static final int MSG_COMMENT_SENT = 1010045;

	private EditText mEditText;
	private CommentEntity mParentComment;
	private CommentLoader mCommentLoader;

	/**
	 * Tapping the wrapper closes the screen without sending; the text is not lost because onStop
	 * stores it as the draft.
	 */
	public void onClick(View v) {
		if (v.getId() == R.id.buttonSend) {
			onSend();
		} else if (v.getId() == R.id.postWrapper) {
			popBackStack();
		}
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_play_comment, container, false);
		setClickListener(rootView, R.id.buttonSend, this);
		setClickListener(rootView, R.id.postWrapper, this);
		mEditText = findEditText(rootView, R.id.editText);

		// In reply mode the title and send button use reply wording, and the hint becomes the
		// reply text plus "@" and the parent's user name.
		if (mParentComment != null) {
			String text = getString(R.string.comment_reply);
			UIUtils.setText(rootView, R.id.buttonTitle, text);
			text = getString(R.string.action_post_reply);
			UIUtils.setText(rootView, R.id.buttonSend, text);

			String hint = getString(R.string.comment_reply);
			hint += "@";
			hint += mParentComment.user;
			mEditText.setHint(hint);
		}
		return rootView;
	}

	/**
	 * Empty text shows an inline error on the editor and stops here, so the loader is never called
	 * with an empty body.
	 */
	private void onSend() {
		String text = mEditText.getText().toString();
		if (TextUtils.isEmpty(text)) {
			String strError = getString(R.string.comment_empty_hint);
			mEditText.setError(strError);
			mEditText.requestFocus();
			return;
		}

		CommentEntity comment = mCommentLoader.send(text, mParentComment);

		BaseActivity activity = getBaseActivity();
		AndroidUtils.hideKeyboard(activity, mEditText);
		// The editor is cleared before popBackStack so that onStop stores an empty draft, and a
		// sent comment does not come back next time.
		mEditText.setText("");

		Message msg = activity.obtainMessage(MSG_COMMENT_SENT, 0, comment);
		activity.sendMessage(msg);

		popBackStack();
	}

	/**
	 * The draft key is per parent comment: a new top-level comment uses "comment_cache0", and a
	 * reply to a comment with id 42 uses "comment_cache42".
	 */
	public String getCacheKey() {
		return "comment_cache" + (mParentComment == null ? 0 : mParentComment.id);
	}

	public void onStart() {
		super.onStart();

		CacheManager cache = CacheManager.get(getActivity());
		mEditText.setFocusableInTouchMode(true);
		mEditText.requestFocus();
		// Restores the draft for the current key, so reopening a reply to the same comment shows
		// its unsent text.
		mEditText.setText(cache.getAsString(getCacheKey()));
		AndroidUtils.showKeyboard(getActivity(), mEditText);
	}

	public void onStop() {
		super.onStop();

		CacheManager cache = CacheManager.get(getActivity());
		cache.put(getCacheKey(), mEditText.getText().toString());
		AndroidUtils.hideKeyboard(getActivity(), mEditText);
	}

	public void setComment(CommentEntity commentItem) {
		mParentComment = commentItem;
	}

	public void setCommentLoader(CommentLoader commentLoader) {
		mCommentLoader = commentLoader;
	}
}
