/*
 * Passes page fetch results to a PageDisplay, which is held through a SoftReference. A message
 * whose arg2 differs from the display's time batch is dropped. A matching message for the current
 * page (what) either shows a toast and reports the Exception in obj, or with no error and arg1
 * FRESH_NEW refreshes the page.
 */
package com.veldevan.MicroBlog.Communication;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.veldevan.MicroBlog.ContentStub.PageDisplay;
import com.veldevan.MicroBlog.R;

import java.lang.ref.SoftReference;

public class PageFetchDataHandler extends Handler {
	
	protected SoftReference<PageDisplay> connectedDisplay = null;
	
	int switched = 0;
	
	/**
	 * 
	 * @param display 对应显示的PageDisplay对象
	 */
	public PageFetchDataHandler(PageDisplay display) {
		connectedDisplay = new SoftReference<PageDisplay>(display);
	}
	
	public int getTimeBatch() {
		if(connectedDisplay == null || connectedDisplay.get() == null) {
			return -1;
		}
		return connectedDisplay.get().getTimeBatch();
	}
	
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
			if(((connectedDisplay == null) || (connectedDisplay.get() == null)) &&
					(switched != 1)) {
				return ;
			}
		}
		else {
			PageDisplay dis = connectedDisplay.get();
			if(dis != null) {
				if(msg.what == dis.getCurPage()) {
					if(msg.obj != null) {
						Exception e = (Exception) msg.obj;
						Toast.makeText(dis.getCtx(), R.string.fetch_failed , Toast.LENGTH_SHORT).show();
						dis.handleFetchError(msg.arg1, e);
					}
					else {
						// Only arg1 FRESH_NEW refreshes the page; other success codes are ignored.
						if(msg.arg1 == PageDisplay.FRESH_NEW) {
							dis.getFreshPage();
						}
					}
				}
				else {
					// A result for a page other than the one shown is handed to the display as a
					// WRONG_PAGE error without a toast, so the display can reset its loading
					// state.
					dis.handleFetchError(msg.arg1, new Exception(PageDisplay.WRONG_PAGE));
				}
				super.handleMessage(msg);
			}
		}
	}

}
