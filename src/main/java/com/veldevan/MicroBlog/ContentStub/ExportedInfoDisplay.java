/*
 * Fills a user-info tab from a profile held by a TwitterImport, not from the network: fetchData
 * does nothing, and initUI reads importedData.fetchProfile() and writes its name, location,
 * description, counts, gender icon, verify mark, latest status and photo into the layout set by
 * the constructor. Before filling, initUI posts a message with UNKNOWN in arg1 to mHandler, the
 * same message handleError sends. The follow, mention, message and friendship controls are hidden,
 * so the tab only displays. importedData is swapped by changeRootView and cleared by onDestroy,
 * after which initUI draws nothing.
 */
package com.veldevan.MicroBlog.ContentStub;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldevan.MicroBlog.BlogTextSpan;
import com.veldevan.MicroBlog.EmotionTextView;
import com.veldevan.MicroBlog.MyPreference;
import com.veldevan.MicroBlog.R;
import com.veldevan.MicroBlog.service.TwitterImport;
import com.veldevan.MicroBlog.twitter.User;

/**
 * a class to show info from other blogs
 *
 */
public class ExportedInfoDisplay extends ContentDisplay
{
	/**
	 * FOLLOWING and FOLLOWER are distinct bits, so BOTH = 1 + 2 = 3 has both set; UNKNOWN (0) and
	 * NONE (-1) lie outside those combinations.
	 */
	public static final int FOLLOWING=1;
	public static final int FOLLOWER=2;
	public static final int BOTH=FOLLOWING+FOLLOWER;
	public static final int UNKNOWN=0;
	public static final int NONE=-1;
	
	protected static final int FRIEND_SHIP= 1;
	protected static final int USER_INFO = 2;
	protected static final int ADD_FRIEND = 3;
	protected static final int DEL_FRIEND = 4;
	
	TwitterImport importedData;
	
	public ExportedInfoDisplay(Context ctx,ViewGroup root,Handler handler,TwitterImport importDataIn)
	{
		super(ctx,root,handler);
		importedData = importDataIn;
		setLayoutResource(R.layout.userinfotab);
	}

	public void onDestroy()
	{
		super.onDestroy();
		importedData = null;

	}
	/**
	 * The parent rebinds context, root and handler first; the new import source is then used by
	 * the next initUI.
	 */
	public void changeRootView(Context ctx,ViewGroup root,Handler handler,TwitterImport importDataIn)
	{
		super.changeRootView(ctx, root,handler);
		importedData = importDataIn;
	}
	
	/**
	 * The exception itself is not inspected; only the UNKNOWN state is reported, and nothing is
	 * sent when no handler is attached.
	 */
	public void handleError(Exception e)
	{
        if (mHandler != null)
		{
			Message msg = new Message();
			msg.what = 3;
			msg.arg1=UNKNOWN;
			mHandler.sendMessage(msg);
		}
	}

	public void onClick(View v) 
	{
	}
	
	public void fetchData()
	{
		//no fetch
	}
	

	protected void initUI()
    {		
    	// This message goes out even when importedData or its profile is null below.
    	if (mHandler != null)
		{
			Message msg = new Message();
			msg.what = 3;
			msg.arg1=UNKNOWN;
			mHandler.sendMessage(msg);
		}
		
		if(importedData != null)
		{
			// A null profile returns early and leaves every view as the layout inflated it.
			User user = importedData.fetchProfile();
	        if(user==null)
	        	return;
	        
	        TextView nickName = (TextView) findViewById(R.id.NickName);
	        TextView city = (TextView) findViewById(R.id.City);
	        TextView intro = (TextView) findViewById(R.id.Introduce);
	        TextView followCount = (TextView) findViewById(R.id.Follower);
	        TextView fanceCount = (TextView) findViewById(R.id.Fance);
	        TextView blogCount = (TextView) findViewById(R.id.MicroBlog);
	        ImageView picture = (ImageView) findViewById(R.id.Picture);
	        Button follow = (Button)findViewById(R.id.Follow);
	        EmotionTextView latestStatus =(EmotionTextView) findViewById(R.id.LatestStatus);
	        ImageView sex =(ImageView) findViewById(R.id.Sex);
	        Button atUser =(Button) findViewById(R.id.AtUser);
	        Button sendMsg =(Button) findViewById(R.id.SendMsg);
	        TextView friendship = (TextView)findViewById(R.id.FriendShip);
	        friendship.setVisibility(View.INVISIBLE);
	        
	        nickName.setText(user.getScreenName());
	        // Each text field takes its content colour from MyPreference through the application
	        // context.
	        nickName.setTextColor(MyPreference.getContentColor(mCtx.getApplicationContext()));
	        
	        city.setText(user.getLocation());
	        city.setTextColor(MyPreference.getContentColor(mCtx.getApplicationContext()));
	        
	        intro.setText(user.getDescription());
	        intro.setTextColor(MyPreference.getContentColor(mCtx.getApplicationContext()));
	        
	        // Each count is its prefix string followed by the number, e.g. a friends count of 42
	        // appends "42" to the follow prefix.
	        followCount.setText(mCtx.getString(R.string.follow_prefix) + user.getFriendsCount());
	        followCount.setTextColor(MyPreference.getContentColor(mCtx.getApplicationContext()));
	        fanceCount.setText(mCtx.getString(R.string.fance_prefix) +user.getFollowersCount());
	        fanceCount.setTextColor(MyPreference.getContentColor(mCtx.getApplicationContext()));
	        blogCount.setText(mCtx.getString(R.string.twitter_prefix) +user.getStatusesCount());
	        blogCount.setTextColor(MyPreference.getContentColor(mCtx.getApplicationContext()));
	        
	        // "m" and "f" pick a gender icon and the matching mention label; any other value gets
	        // the VoidColor resource and the fixed label "@TA".
	        if(user.getGender().equals("m"))
	        {
	        	sex.setImageResource(R.drawable.m_icon);
		        atUser.setText(mCtx.getString(R.string.at_him));
	        }
	        else if(user.getGender().equals("f"))
	        {
	        	sex.setImageResource(R.drawable.f_icon);
		        atUser.setText(mCtx.getString(R.string.at_her));
	        }
	        else
	        {
	        	sex.setImageResource(R.color.VoidColor);
	        	 atUser.setText("@TA");
	        }
	        
	        if(user.isVerified())
	        {
	        	findViewById(R.id.VerifyIcon).setBackgroundResource(R.drawable.v_icon);
	        }
	        else
	        {
	        	// A fully transparent background removes the verify mark when the user is not
	        	// verified.
	        	findViewById(R.id.VerifyIcon).setBackgroundColor(Color.argb(0, 0, 0, 0));
	        }
	        
	        // Both a null and an empty status end as an empty BlogTextSpan, so the view is always
	        // given a span.
	        if(user.getStatusText()!=null && user.getStatusText().length() > 0)
	        	latestStatus.setText(new BlogTextSpan(user.getStatusText()));
	        else
	        	latestStatus.setText(new BlogTextSpan(""));
	        
	        // These buttons had their labels set above but are hidden, so no action can start from
	        // this tab.
	        atUser.setVisibility(View.INVISIBLE);
	        sendMsg.setVisibility(View.INVISIBLE);
	        follow.setVisibility(View.INVISIBLE);
	        
    		// The photo is read from the local file that importedData maps the profile image URL
    		// to; createFromPath gives null when that file cannot be read or decoded, which falls
    		// back to default_photo.
    		Drawable photo = Drawable.createFromPath(importedData.getPicPath(user.getProfileImageURL().toString())); 
    		if (photo == null )
    		{
    			picture.setImageResource(R.drawable.default_photo);
    			
    		}
    		else
    			picture.setImageDrawable(photo);
    		
		}
    	

	}

}
