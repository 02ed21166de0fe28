/*
 * Models a comment and its replies, built from JSON by parse, which recurses into a comments array
 * so that each reply is itself a CommentEntity. getCommentsString turns the replies into
 * multi-line text with each author's name painted black, and getAvatarURL builds a picture address
 * from userId. Replies can also be appended one at a time with addReplyComment, which creates the
 * list on first use.
 */
package object.chinav.client.common.model;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import object.chinav.client.common.BundleWrapper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 评论内容
 */
public  class CommentEntity implements Serializable {
	
	private static final long serialVersionUID = 1L;

	public static final String KEY_UID = "uid";
	public static final String KEY_ID = "id";
	public static final String KEY_CID = "cid";
	public static final String KEY_TIME = "time";
	public static final String KEY_URL = "url";
	public static final String KEY_TYPE = "mimetype";
	public static final String KEY_THUMBNAIL = "thumbnail";
	public static final String KEY_CONTENT = "content";
	public static final String KEY_LIKES = "likes";
	public static final String KEY_USER = "user";
	
	public static final int TYPE_TEXT = 0;
	public static final int TYPE_IMAGE = 1;
	public static final int TYPE_VIDEO = 2;
	
	public String uid;
	public int id;
	public int cid;
	
	public long time;
	public String url;
	public int mimetype;
	public String thumbnail;
	public String content;
	public int likes;
	public int comment_count;
	
	public String user;
	public int userId;
	
	/**
	 * Null until parse finds a comments array or addReplyComment runs; getCommentsString treats
	 * null and empty alike.
	 */
	public List<CommentEntity> comments;
	

	/**
	 * Returns null for null input; as in CameraEntity.parse, the JSON is copied into a Bundle and
	 * read through BundleWrapper, with userId taken from the user_id key.
	 */
	public static CommentEntity parse(JSONObject json){
		if(json == null) return null;

		Bundle bundle = new Bundle();
		BundleWrapper wrapper = new BundleWrapper(bundle);
		wrapper.put(json);
		
		CommentEntity comment = new CommentEntity();
		comment.content = wrapper.getString("content");
		comment.user = wrapper.getString("user");
		comment.time = wrapper.getLong("time");
		comment.url = wrapper.getString("url");
		comment.uid = wrapper.getString("uid");
		comment.likes = wrapper.getInt("likes");
		comment.thumbnail = wrapper.getString("thumbnail");
		comment.comment_count = wrapper.getInt("comment_count");
		comment.id = wrapper.getInt("id");
		comment.mimetype = wrapper.getInt("mimetype");
		comment.cid = wrapper.getInt("cid");
		comment.userId = wrapper.getInt("user_id");
		// Replies are parsed recursively to whatever depth the JSON has. An entry that is not an
		// object is kept as a null element, because parse returns null for it and the result is
		// added unchecked.
		JSONArray commentArray = json.optJSONArray("comments");
		if(commentArray != null){
			List<CommentEntity> comments = new ArrayList<CommentEntity>();
			int length = commentArray.length();
			for(int i = 0; i < length; i++){
				CommentEntity replyComment = parse(commentArray.optJSONObject(i)); 
				comments.add(replyComment);
			}
			comment.comments = comments;
		}
		return comment;
	}
	

	public void addReplyComment(CommentEntity comment){
		if(comments == null){
			comments = new ArrayList<CommentEntity>();
		}
		comments.add(comment);
	}
	/**
	 * Builds one line per reply as name: content, joined by CRLF, showing an empty or missing name
	 * as -. colorSpans records a begin and an end index per line for the name and colon. Example:
	 * a reply by A saying hi and one with no name saying ok give A: hi\r\n-: ok, with spans 0 to 3
	 * and 7 to 10. A null content is appended as the text null.
	 */
	public SpannableString getCommentsString(){
		SpannableString spannableString = new SpannableString("");
		if(comments == null || comments.isEmpty()) return spannableString;
		
		String splitter = "";
		StringBuilder builder = new StringBuilder();
		List<Integer> colorSpans = new ArrayList<Integer>();
		for(CommentEntity c : comments){
			builder.append(splitter);
			colorSpans.add(builder.length());
			if(TextUtils.isEmpty(c.user)){
				builder.append("-");
			}else{
				builder.append(c.user);
			}
			builder.append(": ");
			colorSpans.add(builder.length());
			builder.append(c.content);
			splitter = "\r\n";
		}
		
		spannableString = new SpannableString(builder.toString());
		// Every reply added exactly two indices, so calling next() twice per pass never runs past
		// the end.
		for (Iterator<Integer> iterator = colorSpans.iterator(); iterator.hasNext();) {
			int begin = iterator.next();
			int end = iterator.next();
			spannableString.setSpan(new ForegroundColorSpan(Color.BLACK), begin, end,  
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		}
		return spannableString;
	}
	public String getUser() {
		return user;
	}
	
	/**
	 * The base address can be overridden through the chinav.service.url system property. q is
	 * whole hours since the epoch, so the URL changes hourly; e.g. userId 7 ends in
	 * cover/users/user_7_64p.jpg?q= followed by that hour count.
	 */
	public String getAvatarURL(){
		String baseURL = System.getProperty("chinav.service.url", "http://api.camera-vendor.example/service/");
		long q = System.currentTimeMillis() / (60 * 60 * 1000);
		return baseURL + "cover/users/user_" + userId +"_64p.jpg?q=" + q;
	}
}
