/*
 * Shows comments in rows built from the cmtline_l layout. It binds the picture, name, date and
 * text from each comment map and wires the picture and Reply button to this adapter. Reply only
 * acts after setReplyTo has stored a non-zero post id. It then opens ReplyPage with that id, the
 * clicked comment's id, text and author, and the post details given to setReplyToPara. Picture
 * opens the detail page for the comment's author_id.
 */
package com.veldevan.MicroBlog.ListViewAdapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.veldevan.MicroBlog.DataHolder;
import com.veldevan.MicroBlog.MyPreference;
import com.veldevan.MicroBlog.R;
import com.veldevan.MicroBlog.ReplyPage;
import com.veldevan.MicroBlog.twitter.Comment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ReplyPageListAdapter extends DataListAdapter<Comment> {
    public static final String CMT_POST_DATE = "cmt_post_date";
    public static final String CMT_COMPOSER_PIC_URL = "cmt_composer_pic_url";
    public static final String CMT_COMPOSER_NAME = "cmt_composer_name";
    public static final String CMT_TEXT = "cmt_text";

    static final String[] hashKeys = {CMT_COMPOSER_PIC_URL, CMT_COMPOSER_NAME, CMT_POST_DATE, 
            CMT_TEXT};
    
    static final int[] viewIds = {R.id.Picture, R.id.Composer, R.id.PostDate, 
            R.id.Content};
    
    /**
     * 0 means no target post; Reply clicks do nothing until setReplyTo stores another value, and
     * clear resets it to 0.
     */
    long replyTo = 0;
    public void setReplyTo(long replyTo) {
        this.replyTo = replyTo;
    }
    
    /**
     * Returns null when mDatas is unset or the position is out of range, for example position -1.
     */
    public HashMap<String, ?> getDataMap(int position) {
        return mDatas == null ? null : (position < 0 ||
                position >= mDatas.size()) ? null : mDatas.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        
        HashMap<String, ?> data = getDataMap(position);
        if (data == null)
            return view;
       
        view = super.getView(position, convertView, parent);
        
        view.findViewById(R.id.Picture).setOnClickListener(this);
        Button reply = (Button) view.findViewById(R.id.Reply);
        reply.setOnClickListener(this);
        // The row position stored on Composer is what onClick reads to find the clicked comment.
        view.findViewById(R.id.Composer).setTag(Integer.valueOf(position));
        
        reply.setTextColor(
                MyPreference.getNameColor(appCtx)
        );
        
        return view;
    }
    
    /**
     * Until setReplyToPara is called, the reply uses empty text and author name and isRetweet
     * true.
     */
    private String replyToText = "";
    private boolean replyToIsRetweet = true;
    private String replyToAuthName = "";
    public void setReplyToPara(String text, String authName, boolean isRetweet) {
        replyToText = text;
        replyToAuthName = authName;
        replyToIsRetweet = isRetweet;
    }

    @Override
    public void clear() {
        super.clear();
        replyTo = 0;
    }

    @Override
    public void onClick(View v) {
        int pos = ((Integer) ((View) v.getParent()).findViewById(R.id.Composer).getTag()).intValue();
        switch (v.getId()) {
        case R.id.Reply:
            if (replyTo != 0) {
                HashMap<String, ?> cmt = getDataMap(pos);
                // Besides the bound keys, each comment map must hold a Long under "id" and an
                // Integer under "author_id", or these casts fail.
                ReplyPage.InitialBeforeReply(appCtx, replyTo, (Long) cmt.get("id"), replyToText, 
                        (String) cmt.get(CMT_TEXT), replyToAuthName, (String) cmt.get(CMT_COMPOSER_NAME), replyToIsRetweet);
            }
            break;
        case R.id.Picture:
            DataHolder.viewUserDetail(actCtx, (Integer) mDatas.get(pos).get("author_id"));
            break;
        default:
            break;
        }
    }
    
    public ReplyPageListAdapter(Context context, ArrayList<HashMap<String, ?>> data, int resource,
            String[] from, int[] to, List<Comment> dataList) {
        // resource, from and to are ignored; the layout and bindings are fixed.
        super(context, data, R.layout.cmtline_l, hashKeys, viewIds, SLOT_BG);
        mData = dataList;
    }
}
