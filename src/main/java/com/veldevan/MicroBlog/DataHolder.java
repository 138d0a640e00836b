/*
 * Holds app-wide static state (the signed-in account, an operation handler and a current status
 * bundle). Its helpers turn statuses, comments and direct-message threads into string-keyed maps
 * used as list rows. Those row builders share getAbbreTime for relative timestamps, and the
 * message-thread builder reads the static account to decide which party to show. The remaining
 * helpers format a full timestamp, strip markup from a source string, and open the user or status
 * detail pages.
 */
package com.veldevan.MicroBlog;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.veldevan.MicroBlog.Communication.OperationHandler;
import com.veldevan.MicroBlog.service.TwitterAccount;
import com.veldevan.MicroBlog.twitter.Comment;
import com.veldevan.MicroBlog.twitter.DirectMessage;
import com.veldevan.MicroBlog.twitter.Status;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class DataHolder {
	
	//Our own user id
	public static final int OurUserId=0;

	//Our own user name
	public static final String OurUserName="SampleAccount";
	
	public static final int ChannelId=2;
	public static final String[] ChannelLabels={"market", "bbs", "homepage"};
	
	/**
	 * Shared signed-in account. It stays null until assigned elsewhere, and
	 * setHashMapFromMsgThread dereferences it, so it must be set before message rows are built.
	 */
	public static TwitterAccount account=null;
	
	public static OperationHandler handleOper;
	
	public static Bundle crTwitterBundle = null;
	
	
	public static void setHashMapFromStatus(Status status, HashMap<String, Object> line)
	{
		line.put("id", status.getId());
		line.put("blog_composer_pic_url", status.getUser().getProfileImageURL());
		line.put("blog_composer_name", status.getUser().getName());
		// Relative time and client name share one field, with the client's source passed through
		// getSource so only its plain text remains.
		line.put("blog_post_date", getAbbreTime(status.getCreatedAt())+" "+getSource(status.getSource()));						
		line.put("blog_text", new BlogTextSpan(status.getText()));
		line.put("blog_verified", status.getUser().isVerified());
		if(status.isRetweet())
		{	
			line.put("blog_retweet_text", new BlogTextSpan("@"+status.getRetweetedStatus().getUser().getName()+": "+status.getRetweetedStatus().getText()));
			line.put("blog_thumb_pic", "");
			if(status.getRetweetedStatus().getThumbnail_pic()!=null)
				line.put("blog_retweet_thumb_pic", status.getRetweetedStatus().getThumbnail_pic());
			else 
				line.put("blog_retweet_thumb_pic", "");
		}
		else
		{
			line.put("blog_retweet_text", "");
			if(status.getThumbnail_pic()!=null)
				line.put("blog_thumb_pic", status.getThumbnail_pic());
			else 
				line.put("blog_thumb_pic", "");
			line.put("blog_retweet_thumb_pic", "");
		}
	}

	public static void setHashMapFromComments(Comment comment, HashMap<String, Object> line)
	{
		line.put("id", comment.getId());
		line.put("cmt_composer_pic_url", comment.getUser().getProfileImageURL());
		line.put("cmt_composer_name", comment.getUser().getName());
		line.put("cmt_post_date", getAbbreTime(comment.getCreatedAt()));
		line.put("cmt_text", comment.getText());
		line.put("cmt_verified", comment.getUser().isVerified());
		
		// Checks run in priority order: a reply to another comment, then a comment on a status
		// with a known author, then a status without an author, and finally an empty span when
		// there is no status. When the replied comment has no user, the status author's name is
		// used instead, which needs getStatus() to be non-null.
		if(comment.getReplyComment()!=null)
		{
			if(comment.getReplyComment().getUser()!=null)
			line.put("cmt_blog_text", new BlogTextSpan("回复@"+comment.getReplyComment().getUser().getName() + " 的评论: " + comment.getReplyComment().getText()));
			else
				line.put("cmt_blog_text", new BlogTextSpan("回复@"+comment.getStatus().getUser().getName() + " 的评论: " + comment.getReplyComment().getText()));
		}
		else if(comment.getStatus()!=null&&comment.getStatus().getUser()!=null)
			line.put("cmt_blog_text", new BlogTextSpan("评论@"+comment.getStatus().getUser().getName() + " 的微博: " + comment.getStatus().getText()));
		else if(comment.getStatus()!=null)
			line.put("cmt_blog_text", new BlogTextSpan("评论微博: " + comment.getStatus().getText()));
		else 
			line.put("cmt_blog_text", new BlogTextSpan(""));
	}
	
	/**
	 * Builds a conversation row from element 0 of a non-empty thread. If our profile id is the
	 * recipient, the sender's picture, name and verified flag are shown; otherwise the recipient's
	 * are, so the row names the counterpart in both directions.
	 */
	public static void setHashMapFromMsgThread(List<DirectMessage> thread, HashMap<String, Object> line)
	{
		DirectMessage thelast=thread.get(0);
		line.put("id", thelast.getId());
		if(thelast.getRecipientId()==account.getMyProfile().getId())
		{
			line.put("blog_composer_pic_url", thelast.getSender().getProfileImageURL());
			line.put("blog_composer_name", thelast.getSenderScreenName());
			line.put("blog_verified", thelast.getSender().isVerified());
		}
		else
		{
			line.put("blog_composer_pic_url", thelast.getRecipient().getProfileImageURL());
			line.put("blog_composer_name", thelast.getRecipientScreenName());
			line.put("blog_verified", thelast.getRecipient().isVerified());
		}
		// The date line names the sender of that message, which may be us, followed by its short
		// time.
		line.put("blog_post_date", thelast.getSenderScreenName()+" ("+getAbbreTime(thelast.getCreatedAt())+")");
		line.put("blog_text", thelast.getText());
	}
	
	/**
	 * Lighter variant for a page of comments: it stores no id, no verified flag and no quoted
	 * text.
	 */
	public static void setHashMapFromPageComments(Comment comment, HashMap<String, Object> line)
	{
		line.put("cmt_composer_pic_url", comment.getUser().getProfileImageURL());
		line.put("cmt_composer_name", comment.getUser().getName());
		line.put("cmt_post_date", getAbbreTime(comment.getCreatedAt()));
		line.put("cmt_text", comment.getText());
	}
	
	/**
	 * Posts under an hour old get a relative text. For example, 150 seconds ago gives miDif 150
	 * and 150/60 = 2 minutes, while 45 seconds gives 45 seconds. A time slightly in the future is
	 * clamped to 0 seconds. Older posts get a day label plus hour and minute, computed as in
	 * getDetailTime.
	 */
	public static String getAbbreTime(Date time)
	{
		String ret;

		long crTime=(new Date()).getTime();
		long tdTime=time.getTime();
		if(crTime-tdTime<1000*60*60)
		{
			int miDif=(int)((crTime-tdTime)/1000);
			if(miDif/60>0)
				ret=Integer.toString(miDif/60)+"分钟前";
			else
				ret=Integer.toString(miDif<0?0:miDif)+"秒前";
		}
		else
		{
			int hour=time.getHours();
			int min=time.getMinutes();
			//Calculate the day difference
			Date tmpDate=new Date(time.getTime());
			tmpDate.setHours(0);
			tmpDate.setMinutes(0);
			tmpDate.setSeconds(0);
			// Counts whole days from local midnight of the post's day to now. A post from
			// yesterday at 23:00, read today at 10:00, spans 34 hours from that midnight, giving 1
			// and the yesterday label. A count of 2 gives the day-before-yesterday label, and
			// anything above 2 gives month and day.
			long nowDay=(crTime/1000-tmpDate.getTime()/1000)/86400;

			if(nowDay>2)
				ret=(time.getMonth()+1)+"月"+time.getDate()+"日";
			else if(nowDay==2)
				ret="前天";
			else if(nowDay==1)
				ret="昨天";
			else 
				ret="今天";
			
			// The hour is not padded but the minutes are, so 9:05 renders as "9:05" rather than
			// "9:5".
			ret+=(" "+hour+":");
			if(min<10)
				ret+=("0"+min);
			else
				ret+=min;
		}
		
		return ret;
	}
	
	/**
	 * Gives the same day label and clock time as the older-post branch of getAbbreTime, without
	 * the under-an-hour relative form. Even a post from a minute ago shows today's label and its
	 * time.
	 */
	public static String getDetailTime(Date time)
	{
		//Get current time
		long crTime=(new Date()).getTime();
		
		int hour=time.getHours();
		int min=time.getMinutes();
		
		String ret;
		//Calculate the day difference
		Date tmpDate=new Date(time.getTime());
		tmpDate.setHours(0);
		tmpDate.setMinutes(0);
		tmpDate.setSeconds(0);
		long nowDay=(crTime/1000-tmpDate.getTime()/1000)/86400;

		if(nowDay>2)
			ret=(time.getMonth()+1)+"月"+time.getDate()+"日";
		else if(nowDay==2)
			ret="前天";
		else if(nowDay==1)
			ret="昨天";
		else 
			ret="今天";
		
		ret+=(" "+hour+":");
		if(min<10)
			ret+=("0"+min);
		else
			ret+=min;
		
		return ret;
	}
	
	public static String getSource(String src)
	{
		if(src==null)return "";
		// Removes every tag that holds no nested angle brackets, so "<a href=x>Client</a>" becomes
		// "Client"; a null source becomes an empty string.
		return src.replaceAll("<[^<>]*>", "");
	}
	
	/**
	 * A uid of zero is ignored and nothing opens. Otherwise UserPage is started through actCtx
	 * with REORDER_TO_FRONT, so an existing instance is moved forward instead of a new one being
	 * stacked.
	 */
	public static void viewUserDetail(Context actCtx, int uid)
	{
		if(uid!=0)
		{
			Intent in=new Intent(actCtx.getApplicationContext(), UserPage.class);
			in.setAction("com.veldevan.microblog.viewuser");
			in.putExtra("com.veldevan.microblog.extra_user_data", uid);
			in.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			actCtx.startActivity(in);
		}
		
	}
	
	/**
	 * Same pattern for a status: a zero id is ignored, otherwise BlogDetailPage opens with the id
	 * as a long extra.
	 */
	public static void viewBlogDetail(Context actCtx, long sid)
	{
		if(sid!=0)
		{
			Intent in=new Intent(actCtx.getApplicationContext(), BlogDetailPage.class);
			in.setAction("com.veldevan.microblog.action.viewblog");
			in.putExtra("com.veldevan.microblog.extra_status_data", sid);
			in.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			actCtx.startActivity(in);
		}
	}
}
