/*
 * Shows the outcome of user operations as toasts on the handler's thread, with only the
 * application Context kept from the one passed in. msg.what names the operation, and msg.arg1
 * holds SUCCEED or, for anything else, failure. When a reply, forward, message or comment fails,
 * msg.obj carries the text that was sent, and it is copied to the clipboard. After the toast, each
 * successful message is passed on to MainPage's handler so the lists can refresh.
 */
package com.veldevan.MicroBlog.Communication;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.widget.Toast;

import com.veldevan.MicroBlog.MainPage;
import com.veldevan.MicroBlog.R;

public class OperationHandler extends Handler {


	/**
	 * Result codes read from msg.arg1. Only SUCCEED counts as success, so any other value takes
	 * the failure branch below.
	 */
	public static final int SUCCEED = 1;
	public static final int FAILED = 2;
	
	/**
	 * Operation codes read from msg.what. The same value is passed on as arg1 in the refresh
	 * message sent to MainPage.
	 */
	public static final int DEL_STATUS = 1;
	public static final int ADD_FAVOURITE = 2;
	public static final int DEL_COMMENT = 3;
	public static final int DEL_MESSAGE = 4;
	public static final int DEL_FAVOURITE = 5;
	public static final int REPLY = 6;
	public static final int FORWARD = 7;
	public static final int SEND_MSG = 8;
	public static final int COMMENT = 9;
	public static final int COMMIT_PROFILE = 10;
	public static final int ADD_FRIEND = 11;
	public static final int DEL_FRIEND = 12;
	
	//Context of current application
	private Context appCtx;
	
	/**
	 * 
	 * @param ctx Context for the current program
	 */
	public OperationHandler(Context ctx) {
		//将app级别的context取出来
		appCtx = ctx.getApplicationContext();
	}

	/**
	 * An unknown msg.what matches no case and shows nothing, but with arg1 SUCCEED it still
	 * reaches the refresh step at the end.
	 */
	@Override
	public void handleMessage(Message msg) {
		//先向用户提示操作结果
		switch(msg.what) {
		case DEL_STATUS:
			if(msg.arg1 == SUCCEED) {
				Toast.makeText(appCtx, R.string.del_twitter_success, 
						Toast.LENGTH_SHORT).show();
			}
			else {
				Toast.makeText(appCtx, R.string.del_twitter_fail, 
						Toast.LENGTH_SHORT).show();
			}
			break;
		case ADD_FAVOURITE:
			if(msg.arg1 == SUCCEED) {
				Toast.makeText(appCtx, R.string.add_favourite_success, 
						Toast.LENGTH_SHORT).show();
			}
			else {
				Toast.makeText(appCtx, R.string.add_favourite_fail, 
						Toast.LENGTH_SHORT).show();
			}
			break;
		case DEL_COMMENT:
			if(msg.arg1 == SUCCEED) {
				Toast.makeText(appCtx, R.string.del_comment_success, 
						Toast.LENGTH_SHORT).show();
			}
			else {
				Toast.makeText(appCtx, R.string.del_comment_fail, 
						Toast.LENGTH_SHORT).show();
			}
			break;
		case DEL_MESSAGE:
			if(msg.arg1 == SUCCEED) {
				Toast.makeText(appCtx, R.string.del_message_success, 
						Toast.LENGTH_SHORT).show();
			}
			else {
				Toast.makeText(appCtx, R.string.del_message_fail, 
						Toast.LENGTH_SHORT).show();
			}
			break;
		case DEL_FAVOURITE:
			if(msg.arg1 == SUCCEED) {
				Toast.makeText(appCtx, R.string.del_favourite_success, 
						Toast.LENGTH_SHORT).show();
			}
			else {
				Toast.makeText(appCtx, R.string.del_favourite_fail, 
						Toast.LENGTH_SHORT).show();
			}
			break;
		case REPLY:
			if(msg.arg1 == SUCCEED) {
				Toast.makeText(appCtx, R.string.reply_success, 
						Toast.LENGTH_SHORT).show();
			}
			else {
				// msg.obj is cast to String here, so the sender must put the text it sent there.
				// Copying it to the clipboard keeps the user's text after the failure.
				String content = (String) msg.obj;
				ClipboardManager cm = (ClipboardManager) appCtx.getSystemService(
						Context.CLIPBOARD_SERVICE);
				cm.setText(content);
				Toast.makeText(appCtx, R.string.reply_fail, 
						Toast.LENGTH_SHORT).show();
			}
			break;
		case FORWARD:
			if(msg.arg1 == SUCCEED) {
				Toast.makeText(appCtx, R.string.forward_success, 
						Toast.LENGTH_SHORT).show();
			}
			else {
				String content = (String) msg.obj;
				ClipboardManager cm = (ClipboardManager) appCtx.getSystemService(
						Context.CLIPBOARD_SERVICE);
				cm.setText(content);
				Toast.makeText(appCtx, R.string.forward_fail, 
						Toast.LENGTH_SHORT).show();
			}
			break;
		case SEND_MSG:
			if(msg.arg1 == SUCCEED) {
				Toast.makeText(appCtx, R.string.send_message_success, 
						Toast.LENGTH_SHORT).show();
			}
			else {
				String content = (String) msg.obj;
				ClipboardManager cm = (ClipboardManager) appCtx.getSystemService(
						Context.CLIPBOARD_SERVICE);
				cm.setText(content);
				Toast.makeText(appCtx, R.string.send_message_fail, 
						Toast.LENGTH_SHORT).show();
			}
			break;
		case COMMIT_PROFILE:
			if(msg.arg1 == SUCCEED) {
				Toast.makeText(appCtx, R.string.submit_profile_success, 
						Toast.LENGTH_SHORT).show();
			}
			else {
				Toast.makeText(appCtx, R.string.submit_profile_fail, 
						Toast.LENGTH_SHORT).show();
			}
			break;
		// Friend changes show no toast, but a success still falls through to the refresh step
		// below.
		case ADD_FRIEND:
		case DEL_FRIEND:
			break;
		case COMMENT:
			if(msg.arg1 == SUCCEED) {
				Toast.makeText(appCtx, R.string.comment_success, 
						Toast.LENGTH_SHORT).show();
			}
			else {
				String content = (String) msg.obj;
				ClipboardManager cm = (ClipboardManager) appCtx.getSystemService(
						Context.CLIPBOARD_SERVICE);
				cm.setText(content);
				Toast.makeText(appCtx, R.string.comment_fail, 
						Toast.LENGTH_SHORT).show();
			}
			break;
		}

		//刷新List层面的数据, 有可能失败
		if(msg.arg1 == SUCCEED && MainPage.isAlive() && MainPage.getHandler() != null) {
			// The refresh is sent only when the operation succeeded and MainPage is alive with a
			// handler. For example, a successful DEL_COMMENT arrives as what 3 and arg1 1, and
			// MainPage receives what 16 and arg1 3.
			Message msgToSend = new Message();
			msgToSend.what = 16;
			msgToSend.arg1 = msg.what;
			MainPage.getHandler().sendMessage(msgToSend);
		}
			
		
	}
	
}
