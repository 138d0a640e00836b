/*
 * Adapter for a row of numbered page buttons: position p shows page p + 1, and the entry equal to
 * curPage, 1 at start, is underlined. A view passed back is reused; otherwise a
 * NoTouchLinearLayout is built from the pageicon layout.
 */
package com.veldevan.MicroBlog;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class PageBtnAdapter extends BaseAdapter {
	Context appCtx;
	int pageCount;
	int curPage = 1;

	public PageBtnAdapter(Context ctx, int page) {
		appCtx = ctx.getApplicationContext();
		pageCount = page;
	}
	
	public void setCurPage(int page) {
		curPage = page;
	}

	@Override
	public int getCount() {
		return pageCount;
	}

	@Override
	public Object getItem(int position) {
		// Page numbers are 1-based, so position 0 is page 1.
		return position + 1;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		NoTouchLinearLayout page = null;
		if (convertView != null) {
			page = (NoTouchLinearLayout) convertView;
		} else {
			page = new NoTouchLinearLayout(appCtx);
			View.inflate(appCtx, R.layout.pageicon, page);
		}
		TextView pageBtn = (TextView)page.findViewById(R.id.PageBtn);
		pageBtn.setTextColor(Color.WHITE);
		// curPage is 1-based, hence position + 1; Html.fromHtml turns the u tag into underlined
		// text.
		if(position + 1 == curPage){
			pageBtn.setText(Html.fromHtml("<u>" + getItem(position) + "</u>"));
		} else {
			pageBtn.setText("" + getItem(position));
		}
		return page;
	}
}
