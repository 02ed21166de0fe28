/*
 * Share screen for a captured frame: it shows the scaled image, takes a comment, and lists actions
 * to save the frame to the album, share it, or upload the raw frame as a camera cover. The host
 * fills it through the setters before the view is built, because onCreateView shows mImage only if
 * it is already set and the menu reads mVideoFile and mIsAdmin when the list loads. Each list row
 * carries a string resource id as its tag, and onListItemClick maps that tag back to an action.
 * Saving, sending and sharing each end by popping the fragment off the back stack.
 */
package object.chinav.client.play;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import object.chinav.client.R;
import object.chinav.client.common.CommentLoader;
import object.chinav.client.utils.AndroidUtils;
import object.chinav.client.utils.ImageUtils;
import object.chinav.client.widget.BaseDialogListener;
import object.chinav.client.widget.BaseFragment;
import object.chinav.client.widget.BaseListAdapter;

public class PlayShareFragment extends BaseFragment implements View.OnClickListener
{
	private static final String TAG = PlayShareFragment.class.getSimpleName();

	private EditText mEditText;
	private ImageView mImageView;
	private ListViewAdapter mListAdapter;
	private PlayShareManager mShareManager;
	private CommentLoader mCommentManager;

	/**
	 * The scaled frame is the one shown, saved, shared and sent with comments; mRawImage is the
	 * unscaled frame and is used only for the cover upload.
	 */
	private Bitmap mImage;
	private Bitmap mRawImage;
	private String mVideoFile;
	private String mCameraId;
	private boolean mIsAdmin;

	private String getDateString()
	{
		Date now = new Date();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
		return formatter.format(now);
	}

	/**
	 * Loads the recorded clip fully into a heap buffer so it can go out with a comment. Returns
	 * null when no path is set, the file is missing or empty, the file is larger than 2 MB
	 * (2,097,152 bytes), or reading fails. In each of those cases the comment is sent without
	 * video.
	 */
	private ByteBuffer getVideoData()
	{
		if (mVideoFile == null) {
			return null;
		}
		File videoFile = new File(mVideoFile);
		if (!videoFile.exists()) {
			return null;
		}
		int length = (int) videoFile.length();
		// only attach clips of at most 2 MB
		if (length <= 0 || length > 2 * 1024 * 1024) {
			return null;
		}
		try {
			ByteBuffer buffer = ByteBuffer.allocate(length);
			FileInputStream input = new FileInputStream(videoFile);
			input.read(buffer.array(), 0, length);
			input.close();

			buffer.position(0);
			buffer.limit(length);
			return buffer;
		}
		catch (IOException e) {
			return null;
		}
	}

	public boolean isAdmin()
	{
		return mIsAdmin;
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId()) {
			case R.id.buttonSend:
				onSendClick();
				break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_play_share, container, false);
		mImageView = findImageView(rootView, R.id.imageView);
		mEditText = findEditText(rootView, R.id.editText);
		if (mImage != null) {
			mImageView.setImageBitmap(mImage);
		}
		setClickListener(rootView, R.id.buttonSend, this);

		mListAdapter = new ListViewAdapter(getActivity());
		mListAdapter.onCreateListView(rootView);
		return rootView;
	}
	
	/**
	 * Receives the tag of the tapped row, which is the string resource id the row was added with
	 * in reloadSectionMenu; unknown tags are ignored.
	 */
	public void onListItemClick(long tag)
	{
		switch ((int) tag) {
			case R.string.action_save_to_album:
				onSaveClick();
				break;
			case R.string.action_share_with_friends:
				onShareClick();
				break;
			case R.string.action_upload_cover:
				onUploadClick();
				break;
		}
	}

	private void onSaveClick()
	{
		saveSnapshot(mImage);
		popBackStack();
	}

	/**
	 * Empty text keeps the fragment open and puts an error on the field. Otherwise the comment
	 * goes out with the scaled image and any clip, and the fragment closes even when no comment
	 * manager was set.
	 */
	private void onSendClick()
	{
		String text = mEditText.getText().toString();
		if (TextUtils.isEmpty(text)) {
			text = getString(R.string.comment_empty_hint);
			mEditText.setError(text);
			mEditText.requestFocus();
		}
		else {
			if (mCommentManager != null) {
				ByteBuffer video = getVideoData();
				mCommentManager.send(text, mImage, video);
			}
			popBackStack();
		}
	}

	private void onShareClick()
	{
		if (mShareManager != null) {
			mShareManager.shareImage(mImage, null);
		}
		popBackStack();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// Hides the soft keyboard that the comment field may have opened, so it does not stay up
		// after leaving.
		AndroidUtils.hideKeyboard(getActivity(), mEditText);
	}

	/**
	 * Without a raw frame this only shows a toast; otherwise the upload waits for the user to
	 * confirm. The frame is copied into a final local, so the upload uses the frame present at the
	 * tap even if setRawImage is called later.
	 */
	private void onUploadClick()
	{
		if (mRawImage == null) {
			showToast(R.string.camera_not_connected);
		}
		else {
			final Bitmap bitmap = mRawImage;
			showConfirmDialog(R.string.play_upload_confirm, 0, new BaseDialogListener() {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					mShareManager.uploadCameraCover(mCameraId, bitmap);
				}
			});
		}
	}

	/**
	 * A null bitmap shows the snapshot-failed toast. Otherwise the file is named
	 * cameraId_yyyyMMdd_HHmmss.jpg, using the default locale, and a null camera id becomes the
	 * text null in the name.
	 */
	private synchronized void saveSnapshot(Bitmap bitmap)
	{
		if (bitmap == null) {
			getBaseActivity().showToast(R.string.play_snapshot_failed);
		}
		else {
			String filename = mCameraId + "_" + getDateString() + ".jpg";
			boolean ok = ImageUtils.saveImageToAlbum(getActivity(), filename, bitmap);
			if (!ok) {
				showToast(R.string.save_to_album_failed);
			}
		}
	}

	public void setAdmin(boolean isAdmin)
	{
		mIsAdmin = isAdmin;
	}

	public void setCameraId(String cameraId)
	{
		mCameraId = cameraId;
	}

	public void setCommentManager(CommentLoader commentManager)
	{
		mCommentManager = commentManager;
	}

	public void setRawImage(Bitmap image)
	{
		mRawImage = image;
	}

	public void setScaleImage(Bitmap image)
	{
		mImage = image;
	}

	public void setShareManager(PlayShareManager shareManager)
	{
		mShareManager = shareManager;
	}

	public void setVideoFile(String file)
	{
		mVideoFile = file;
	}

	public class ListViewAdapter extends BaseListAdapter
	{
		public ListViewAdapter(Context context)
		{
			super(context);
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long tag)
		{
			PlayShareFragment.this.onListItemClick(tag);
		}

		@Override
		public void reloadData()
		{
			clearDataSet();
			reloadSectionMenu();
			addSectionPadding();
			notifyDataSetChanged();
		}

		private void reloadSectionMenu()
		{
			// Save is always listed. Share is offered only when no video file is set, and cover
			// upload only for admins. These tags must match the cases in onListItemClick.
			int tag, layoutId = R.layout.list_item_link;
			tag = R.string.action_save_to_album;
			addItem(tag, null, 0, R.drawable.ic_arrow_right, layoutId);
			if (mVideoFile == null) {
				tag = R.string.action_share_with_friends;
				addItem(tag, null, 0, R.drawable.ic_arrow_right, layoutId);
			}
			if (isAdmin()) {
				tag = R.string.action_upload_cover;
				addItem(tag, null, 0, R.drawable.ic_arrow_right, layoutId);
			}
		}
	}

}
