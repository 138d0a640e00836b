package com.veldevan.MicroBlog.Communication;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;
import android.widget.Toast;

import com.veldevan.MicroBlog.ContentStub.ListDisplay;
import com.veldevan.MicroBlog.DataHolder;
import com.veldevan.MicroBlog.MainPage;
import com.veldevan.MicroBlog.R;
import com.veldevan.MicroBlog.twitter.TwitterException;

import java.lang.ref.SoftReference;

/**
 * Delivers fetch results to a ListDisplay, dropping replies from an older time batch than the
 * display's current one.
 */
public class ListFetchDataHandler extends Handler {

	
	/**
	 * Held softly so a pending message does not keep the display alive; once it is collected,
	 * getTimeBatch returns -1.
	 */
	protected SoftReference<ListDisplay> connectedDisplay = null;
	int switched = 0;
	
	/**
	 * 
	 * @param display 对应显示的ListDisplay对象
	 */
	public ListFetchDataHandler(ListDisplay display) {
		connectedDisplay = new SoftReference<ListDisplay>(display);		
		// Set to 1 only by clear(), which lets a stale reply still notify MainPage after the
		// display is gone.
		switched = 0;
	}
	
	public int getTimeBatch() {
		// -1 marks "no display", so any reply with a real batch number counts as stale.
		if(connectedDisplay == null || connectedDisplay.get() == null) {
			return -1;
		}
		return connectedDisplay.get().getTimeBatch();
	}
	
	/**
	 * Detaches the display; later messages all take the stale branch in handleMessage.
	 */
	public void clear() {
		switched = 1;
		if(connectedDisplay != null) {
			connectedDisplay.clear();
		}
		connectedDisplay = null;
	}

	@Override
	public void handleMessage(Message msg) {
		//得到消息说能够达到更新效果, 返回信息
		if(msg.arg2 != getTimeBatch()) {
			// Without a display and without clear() having been called, there is nothing to
			// notify.
			if(((connectedDisplay == null) || (connectedDisplay.get() == null)) &&
					(switched != 1)) {
				return ;
			}
			// Asks MainPage to refresh (what 9, arg1 -1) only when an account is set; a
			// BadTokenException from a dead window is swallowed.
			if (MainPage.isAlive()) {
				if (DataHolder.account != null) {
					try {
						Handler handler = MainPage.getHandler();
						if (handler != null) {
							Message message = new Message();
							message.what = 9;
							message.arg1 = -1;
							handler.sendMessage(message);
						}
					} catch (WindowManager.BadTokenException e) {

					}
				}
			}
			if((connectedDisplay != null) && (connectedDisplay.get() != null)) {
				Toast.makeText(connectedDisplay.get().getCtx(), R.string.data_fetched,
						Toast.LENGTH_SHORT).show();
			}
			return ;
		}
		else {
			// The display may be collected at any time, so it is read once here and checked
			// before use.
			ListDisplay dis = connectedDisplay.get();
			// Only results for the visible tab are applied; others fall through to
			// super.handleMessage.
			if(dis != null && msg.what == dis.getCurTab()) {
				if(msg.obj != null) {
					Exception e = (Exception) msg.obj;
					Context ctx = dis.getCtx();
					if(dis == null) {
						return ;
					}
					// A NO_NEW_DATA message is not a failure: arg1 FRESH_NEW means refreshing the
					// newest, anything else means loading older items.
					if(ListDisplay.NO_NEW_DATA.equals(e.getMessage())) {
						if(msg.arg1 == ListDisplay.FRESH_NEW) {
							Toast.makeText(ctx, R.string.already_new, Toast.LENGTH_SHORT).show();
						}
						else {
							Toast.makeText(ctx, R.string.nomore_data, Toast.LENGTH_SHORT).show();
						}
					}
					else if(e instanceof TwitterException) {
						TwitterException te = (TwitterException) e;
						// A 403 toasts a password error only if its message mentions "auth"; other
						// TwitterExceptions show no toast.
						if(te.getStatusCode() == 403) {
							if(te.getMessage().contains("auth")) {
								Toast.makeText(ctx, R.string.wrong_pw, Toast.LENGTH_SHORT).show();
							}
						}
					}
					else {
						Toast.makeText(ctx, R.string.fetch_failed , Toast.LENGTH_SHORT).show();
					}
					// Called for every error, including NO_NEW_DATA, so the display can reset
					// its loading state.
					dis.handleFetchError(msg.arg1, e);
				}
				else {
					// arg1 FRESH_NEW is a refresh of the newest items, FRESH_MORE loads more; other values are
					// ignored.
					if(msg.arg1 == ListDisplay.FRESH_NEW) {
						dis.getFreshNew();
					}
					else if(msg.arg1 == ListDisplay.FRESH_MORE) {
						dis.getFreshMore();
					}
				}
			}
			super.handleMessage(msg);
		}
	}

}
