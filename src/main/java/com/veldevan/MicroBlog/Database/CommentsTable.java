/*
 * Stores comments locally as nine columns and moves them between the comment objects, database
 * rows and the maps that list rows read. dataToValues flattens a Comment together with its author
 * and a text summary of what it replies to. createTable emits the columns in constructor order.
 * setHashMapFromCursor reads a row back by column index, so it relies on the cursor's columns
 * following that same order.
 */
package com.veldevan.MicroBlog.Database;

import android.content.ContentValues;
import android.database.Cursor;

import com.veldevan.MicroBlog.BlogTextSpan;
import com.veldevan.MicroBlog.DataHolder;
import com.veldevan.MicroBlog.twitter.Comment;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;

public class CommentsTable extends DbTable<Comment> {
	public static final String CommentId="_id";
	public static final String CommentStatusId="status_id";
	public static final String CommentText="text";
	public static final String CommentAuthorId="author_id";
	public static final String CommentPubTime="time";
	public static final String CommentAuthName="author_name";
	public static final String CommentAuthV="author_verified";//whether the comment author is an official vip account
	public static final String CommentAuthUrl="author_img_url";
	public static final String CommentReText="re_text";
	
	CommentsTable(String name){
		super(name);
		// The order of adds fixes the column indices used by setHashMapFromCursor: 0 _id, 1
		// status_id, 2 text, 3 author_id, 4 time, 5 re_text, 6 author_name, 7 author_img_url, 8
		// author_verified.
		fields.add(new TableField(CommentId));//integer , id
		fields.add(new TableField(CommentStatusId,TableField.TYPE_INTEGER));
		fields.add(new TableField(CommentText,TableField.TYPE_TEXT));//string , text
		fields.add(new TableField(CommentAuthorId,TableField.TYPE_INTEGER));//integer , userid
		fields.add(new TableField(CommentPubTime,TableField.TYPE_INTEGER));//integer , create time
		fields.add(new TableField(CommentReText,TableField.TYPE_TEXT));//string , reTweet status text
		fields.add(new TableField(CommentAuthName,TableField.TYPE_TEXT));//string , author's user name
		fields.add(new TableField(CommentAuthUrl,TableField.TYPE_TEXT));//string , author avatar URL
		fields.add(new TableField(CommentAuthV,TableField.TYPE_INTEGER));//bool , if author is vip-user
	}

	public static void setHashMapFromCursor(Cursor cursor,
			HashMap<String, Object> line) {
		line.put("id", cursor.getLong(0));
		// A malformed stored URL leaves "cmt_composer_pic_url" absent, and the other keys are
		// still filled.
		try {
			line.put("cmt_composer_pic_url", new URL(cursor.getString(7)));
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		line.put("cmt_composer_name", cursor.getString(6));
		// Turns the stored epoch milliseconds back into a Date and formats it with getAbbreTime.
		line.put("cmt_post_date", DataHolder.getAbbreTime(new Date(cursor.getLong(4))));
		line.put("cmt_text", cursor.getString(2));
		// dataToValues writes 1 or 0 here, so any positive value reads as verified.
		if(cursor.getInt(8)>0){//judge whether the author is an official-vip
			line.put("cmt_verified", true);
		}
		else line.put("cmt_verified", false);
		// The reply or status summary is wrapped in BlogTextSpan for display.
		line.put("cmt_blog_text", new BlogTextSpan(cursor.getString(5)));
		line.put("status_id", cursor.getLong(1));
		line.put("author_id", cursor.getInt(3));
	}
	
	String createTable() {
		String ret="create table "+tableName+"(";
		for(int i=0;i<fields.size();i++){
			ret+=fields.get(i).FieldString();
			if(i==fields.size()-1)
				ret+=")";
			else
				ret+=",";
		}
		return ret;
	}

	public ContentValues dataToValues(Comment cmt) {
		ContentValues values=new ContentValues();
		values.put(CommentId, cmt.getId());
		// The status id comes from the comment's own status, otherwise from the replied comment's
		// status, otherwise it is 0.
		if(cmt.getStatus()==null)
			if(cmt.getReplyComment()!=null&&cmt.getReplyComment().getStatus()!=null)
				values.put(CommentStatusId, cmt.getReplyComment().getStatus().getId());
			else
				values.put(CommentStatusId, 0L);
		else values.put(CommentStatusId, cmt.getStatus().getId());
		values.put(CommentText, cmt.getText());
		values.put(CommentAuthorId, cmt.getUser().getId());
		values.put(CommentAuthName, cmt.getUser().getName());
		// The avatar URL is stored as a string and rebuilt into a URL when read.
		values.put(CommentAuthUrl, cmt.getUser().getProfileImageURL().toString());
		if(cmt.getUser().isVerified())
			values.put(CommentAuthV, 1);
		else values.put(CommentAuthV, 0);
		// The creation time is stored as milliseconds since the epoch, which setHashMapFromCursor
		// reads back as a long.
		values.put(CommentPubTime, cmt.getCreatedAt().getTime());
		// For a reply, re_text quotes the replied comment with a prefix naming its author. If that
		// author is null it names the status author, and if neither is available it uses an
		// unnamed prefix.
		if(cmt.getReplyComment()!=null){
			if(cmt.getReplyComment().getUser()!=null)
				values.put(CommentReText, "回复@"+cmt.getReplyComment().getUser().getName()+" 的评论: "+cmt.getReplyComment().getText());
			else if(cmt.getStatus()!=null&&cmt.getStatus().getUser()!=null)
				values.put(CommentReText, "回复@"+cmt.getStatus().getUser().getName()+" 的评论: "+cmt.getReplyComment().getText());
			else values.put(CommentReText, "回复评论: "+cmt.getReplyComment().getText());
		}
		else{
			// Without a reply, re_text quotes the status text with a prefix naming its author when
			// known. With no status at all it is an empty string.
			if(cmt.getStatus()!=null&&cmt.getStatus().getUser()!=null)
				values.put(CommentReText, "评论@"+cmt.getStatus().getUser().getName()+" 的微博: "+cmt.getStatus().getText());
			else if(cmt.getStatus()!=null) values.put(CommentReText, "评论微博: "+cmt.getStatus().getText());
			else values.put(CommentReText, "");
		}
		return values;
	}

	@Override
	Comment valuesToData(ContentValues data) {
		return null;
	}

}
