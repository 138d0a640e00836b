/*
 * Shows direct-message conversations, one row per conversation, in rows built from the msg_slot
 * layout. The caller supplies three lists: overview maps that drive the base binding and the
 * summary text, per-conversation message lists, and a boolean array holding each row's expanded
 * state. getView, setExpand and the Expand click all call DrawDetailPart. That method queries the
 * database for every message exchanged between the two user ids in the row's map. When the row is
 * expanded, it inflates one bubble per message; when collapsed, it counts the messages and labels
 * the Expand button. Long-pressing a bubble opens a menu to delete the message, copy its text, or
 * open any distinct link in it.
 */
package com.veldevan.MicroBlog.ListViewAdapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.text.ClipboardManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldevan.MicroBlog.BlogTextSpan;
import com.veldevan.MicroBlog.Communication.OperationHandler;
import com.veldevan.MicroBlog.DataHolder;
import com.veldevan.MicroBlog.Database.DbConnector;
import com.veldevan.MicroBlog.EmotionTextView;
import com.veldevan.MicroBlog.MyPreference;
import com.veldevan.MicroBlog.R;
import com.veldevan.MicroBlog.SendMsgPage;
import com.veldevan.MicroBlog.twitter.DirectMessage;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageListAdapter extends DataListAdapter<List<DirectMessage>> 
         implements View.OnLongClickListener {
    /**
     * These keys reuse the same "blog_..." strings as ExportedBlogListAdapter. Only the first five
     * are bound to views.
     */
    public static final String MSG_COMPOSER_PIC_URL = "blog_composer_pic_url";
    public static final String MSG_COMPOSER_NAME = "blog_composer_name";
    public static final String MSG_POST_DATE = "blog_post_date";
    public static final String MSG_VERIFIED = "blog_verified";
    public static final String MSG_TEXT = "blog_text";
    public static final String MSG_LINK_USER = "blog_link_user";
    public static final String MSG_COUNTS = "blog_count";
    public static final String MSG_ANOTHER_USER = "blog_another_user";
    
    static final String deleteSlotStr = "删除会话";
    static final String deleteStr = "删除私信";
    static final String copyStr = "复制文本";
    public static final String[] longClickSlot = {deleteSlotStr};
    /**
     * The order here is relied on by onLongClick: index 0 is delete, index 1 is copy, and link
     * items start at index longClickMsg.length, which is 2.
     */
    static final String[] longClickMsg = {deleteStr, copyStr};
    
    public static final int MODE_DEFAULT = 0;
    /**
     * Compared with cursor column 6 to decide whether a message bubble is drawn on the left or on
     * the right.
     */
    int myUid;
    
    /**
     * The caller owns this array and the adapter toggles entries in place, one per row. getView
     * treats a position past its end as collapsed.
     */
    boolean[] isExpandList;
    
    List<? extends Map<String, ?>> mOverviewData;
    
    static final String[] hashKeys = {MSG_COMPOSER_PIC_URL, MSG_COMPOSER_NAME, MSG_POST_DATE, 
            MSG_VERIFIED, MSG_TEXT};
    
    static final int[] viewIds = {R.id.Picture, R.id.Composer, R.id.PostDate, R.id.VerifyIcon,
        R.id.Content};
    
    /**
     * The resource, from and to arguments are ignored. data serves both as the base adapter's
     * binding source and as mOverviewData, so the summary text and the bound fields come from the
     * same maps.
     */
    public MessageListAdapter(Context context, ArrayList<HashMap<String, ?>> data, int resource,
            String[] from, int[] to, List<List<DirectMessage>> dataList, 
            boolean[] expandList, int myUid) {
        super(context, data, R.layout.msg_slot, hashKeys, viewIds, SLOT_BG);
        mData = dataList;
        mOverviewData = data;
        this.myUid = myUid;
        isExpandList = expandList;
    }

    public HashMap<String, ?> getDataMap(int position) {
        return mDatas == null ? null : (position < 0 
                || position >= mDatas.size()) ? null : mDatas.get(position);
    }
    
    /**
     * expand's parent is taken to be the row container holding both DetailViewFrame and
     * OverViewFrame. The messages are read newest first (_id DESC). The cursor and connector are
     * closed on every call, and the method always returns true.
     */
    public boolean DrawDetailPart(HashMap<String, ?> data, boolean isExpand, Button expand) { 
        boolean ret = true;
        ViewGroup view = (ViewGroup) expand.getParent();
        LinearLayout detailFrame = (LinearLayout) view.findViewById(R.id.DetailViewFrame);
        
        // Clearing first matters because rows are recycled and redrawn on every toggle; without
        // it, bubbles from earlier draws would pile up.
        detailFrame.removeAllViews();
        
        DbConnector DbReader = DbConnector.getConnector(appCtx);
        // Both map values are cast to Integer, so each map must hold Integer values under
        // MSG_LINK_USER and MSG_ANOTHER_USER.
        int id_user = (Integer) data.get(MSG_LINK_USER);
        int my_id = (Integer) data.get(MSG_ANOTHER_USER);
        // Matches both directions of the conversation. For example, ids 7 and 9 give (recver_id =
        // 7 and sender_id = 9) or(recver_id = 9 and sender_id = 7).
        Cursor msgThread = DbReader.queryMessage("(" + 
                "recver_id" + " = " + 
                id_user + " and " + "sender_id" + " = " + 
                my_id + ") or" + "(" + "recver_id" 
                + " = " + my_id + " and " + "sender_id" 
                + " = " + id_user + ")", 
                null, null, null, "_id" + " DESC");
        // On an empty result isAfterLast is already true, so both loops are skipped and the
        // collapsed label reads 0 followed by count_of_msg.
        msgThread.moveToFirst();
        if (isExpand) { //当setExpand一下子的时候，就会走这一步来生成详细消息
            view.findViewById(R.id.OverViewFrame).setVisibility(View.GONE);
            while (!msgThread.isAfterLast()) {
                LinearLayout bulb = new LinearLayout(appCtx);
                // When column 6 equals myUid, the bubble uses msg_line_bg_l, msgline_l and a wide
                // right margin (5,5,30,5). Otherwise it uses the right-hand background and layout
                // with a wide left margin (30,5,5,5).
                if (msgThread.getInt(6) == myUid) {
                    bulb.setOrientation(LinearLayout.VERTICAL);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    lp.setMargins(5, 5, 30, 5);
                    bulb.setLayoutParams(lp);
                    bulb.setBackgroundResource(R.drawable.msg_line_bg_l);
                    bulb.setId(R.id.MsgLineFrame);
                    View.inflate(appCtx, R.layout.msgline_l, bulb);
                }
                else {
                    bulb.setOrientation(LinearLayout.VERTICAL);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    lp.setMargins(30, 5, 5, 5);
                    bulb.setLayoutParams(lp);
                    bulb.setBackgroundResource(R.drawable.msg_line_bg_r);
                    bulb.setId(R.id.MsgLineFrame);
                    View.inflate(appCtx, R.layout.msgline_r, bulb);
                }
                long msg_id = msgThread.getLong(0);
                // A false result from displayMessage colours the message text red; true uses the
                // preferred content colour.
                boolean beenRead = DataHolder.account.displayMessage(msg_id);
                
                TextView postDate = (TextView) bulb.findViewById(R.id.PostDate);
                EmotionTextView content = (EmotionTextView) bulb.findViewById(R.id.Content);
                
                if (!beenRead)
                    content.setTextColor(Color.RED);
                else
                    content.setTextColor(
                            MyPreference.getContentColor(appCtx)
                    );
                
                // The date line is column 3 followed by the abbreviated form of the timestamp in
                // column 10, in parentheses.
                postDate.setText(msgThread.getString(3) + " (" + DataHolder.getAbbreTime(
                        new Date(msgThread.getLong(10))) + ")");
                postDate.setTextColor(MyPreference.getContentColor(appCtx));
                
                String msgText = msgThread.getString(1);
                BlogTextSpan contentSpan = new BlogTextSpan(msgText);
                content.setText(contentSpan);
                
                bulb.setLongClickable(true);
                // The Long message id stored as the tag is what onLongClick reads to delete the
                // message.
                bulb.setTag(Long.valueOf(msg_id));
                bulb.setOnLongClickListener(this);
                detailFrame.addView(bulb);
                
                msgThread.moveToNext();
            }
            expand.setText("收起");
            expand.setTextColor(MyPreference.getNameColor(appCtx));
        }
        else {
            view.findViewById(R.id.OverViewFrame).setVisibility(View.VISIBLE);
            // For example, 5 messages with 2 unread give "2" plus count_of_unread in red. With no
            // unread messages the label is "5" plus count_of_msg in the name colour.
            int unread = 0;
            int allMsg = 0;
            while (!msgThread.isAfterLast()) {
                long msgId = msgThread.getLong(0);
                if (!DataHolder.account.displayMessage(msgId))
                    unread++;
                allMsg++;
                msgThread.moveToNext();
            }
            if (unread == 0) {
                String msgCountText = ((Integer) allMsg).toString() + 
                        appCtx.getString(R.string.count_of_msg);
                expand.setText(msgCountText);
                expand.setTextColor(
                        MyPreference.getNameColor(appCtx)
                );
            }
            else {
                String msgCountText = ((Integer) unread).toString() + 
                    appCtx.getString(R.string.count_of_unread);
                expand.setText(msgCountText);
                expand.setTextColor(Color.RED);
            }
        }
        msgThread.close();
        DbReader.close();
        return ret;
    }

    /**
     * getView returns the base row unchanged when getDataMap gives null. Otherwise it draws the
     * detail part first and then fills the overview frame from mOverviewData at the same position,
     * so the overview list must line up with mDatas.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        HashMap<String, ?> data = getDataMap(position);
        if (data == null)
            return view;
        
        boolean isExpand = false;
        if (isExpandList != null && isExpandList.length > position) {
            isExpand = isExpandList[position];
        }
        
        Button expand = (Button) view.findViewById(R.id.Expand);
        
        DrawDetailPart(data, isExpand, expand);
        
        View overFrame = view.findViewById(R.id.OverViewFrame);
        // The lookups start from overFrame because the inflated bubbles also contain PostDate and
        // Content ids, and a search from the row could return a bubble's view.
        TextView postDate = (TextView) overFrame.findViewById(R.id.PostDate);
        TextView content = (TextView) overFrame.findViewById(R.id.Content);
        postDate.setText((String) mOverviewData.get(position).get(MSG_POST_DATE));
        content.setText((String) mOverviewData.get(position).get(MSG_TEXT));
        content.setTextColor(
                MyPreference.getContentColor(appCtx)
        );
        postDate.setTextColor(
                MyPreference.getContentColor(appCtx)
        );
        
        // 在Composer上记下位置，点击时据此找到对应的会话
        view.findViewById(R.id.Composer).setTag(Integer.valueOf(position));
        // The picture and Reply button use this adapter as their click handler; onClick finds the
        // row through the Composer tag.
        view.findViewById(R.id.Picture).setOnClickListener(this);
        
        Button reply = (Button) view.findViewById(R.id.Reply);
        reply.setOnClickListener(this);
        reply.setTextColor(
                MyPreference.getNameColor(appCtx)
        );
        
        expand.setOnClickListener(this);
        return view;
    }
    
    /**
     * Ignores out-of-range positions, then flips the stored state and redraws. v must contain the
     * Expand button.
     */
    public void setExpand(int pos, View v) {
        if (pos < 0 || pos >= mDatas.size())
            return;
        isExpandList[pos] = !isExpandList[pos];
        DrawDetailPart(mDatas.get(pos), isExpandList[pos], (Button) v.findViewById(R.id.Expand));
    }

    /**
     * Empties each conversation's message list and the overview list, then drops the reference to
     * the overview list before the base clear runs.
     */
    @Override
    public void clear() {
        if (mData != null) {
            for (int i = 0; i < mData.size(); i++)
                mData.get(i).clear();
        }
        if (mOverviewData != null) {
            mOverviewData.clear();
            mOverviewData = null;
        }
        super.clear();
    }

    @Override
    public void onClick(View v) {
        // The position comes from the Composer tag on the clicked view's parent, so Reply, Picture
        // and Expand must sit in the same container as Composer.
        int pos = ((Integer) ((View) v.getParent()).findViewById(R.id.Composer).getTag()).intValue();
        switch (v.getId()) {
        case R.id.Reply:
            SendMsgPage.initialBeforeSendMsg(actCtx, 
                    (String) mDatas.get(pos).get(MSG_COMPOSER_NAME));
            break;
        case R.id.Picture:
            DataHolder.viewUserDetail(actCtx, 
                    (Integer) mDatas.get(pos).get(MSG_LINK_USER));
            break;
        case R.id.Expand:
            // Flips the row's state and redraws using the clicked view itself as the Expand
            // button.
            isExpandList[pos] = !isExpandList[pos];
            if (pos >= 0 && pos < mDatas.size())
                DrawDetailPart(mDatas.get(pos), isExpandList[pos], (Button) v);
            break;
        default:
            break;
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Returning false leaves the long click unconsumed for views without a message-id tag.
        if (v.getTag() == null)
            return false;
        final long msg_id = ((Long) v.getTag()).longValue();
        
        EmotionTextView cnt = (EmotionTextView) v.findViewById(R.id.Content);
        if (cnt == null) {
            return false;
        }
        BlogTextSpan mText = cnt.getText();
        final String msgText = mText.toString();
        ArrayList<String> UrlList = mText.getSpecificTokenList(EmotionTextView.TYPE_URL);
        ArrayList<String> list = new ArrayList<String>();
        int i;
        // 去掉重复的链接
        for (i = 0; i < UrlList.size(); i++) {
            int j = 0;
            for (j = 0; j < i; j++) {
                if (UrlList.get(i).equals(UrlList.get(j)))
                    break;
            }
            if (j == i)
                list.add(UrlList.get(i));
        }
        
        DialogInterface.OnClickListener longClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    // 如果是删除
                    new AlertDialog.Builder(actCtx) // 窗口对象 
                        .setNegativeButton(R.string.cancel_lbl, null) 
                        // 设置标题 
                        .setTitle(R.string.if_del_msg) 
                        // 设置右边按钮的点击处理事件，第一个参数是点击按钮的事件 
                        .setPositiveButton(R.string.yes_lbl, new DialogInterface.OnClickListener() { 
                            @Override 
                            public void onClick(DialogInterface dialog, 
                                    int whichButton) { 
                                if (whichButton == DialogInterface.BUTTON_POSITIVE) {//BUTTON1删除 
                                    // The OperationHandler shared through DataHolder is created on
                                    // first use, and the deletion request is then issued with the
                                    // DEL_MESSAGE code.
                                    if (DataHolder.handleOper == null)
                                        DataHolder.handleOper = new OperationHandler(appCtx);
                                    DataHolder.account.deleteMessage(appCtx, msg_id, DataHolder.handleOper, 
                                            OperationHandler.DEL_MESSAGE);
                                }
                            } 
                        }) 
                        .show(); 
                }
                else if (which == 1) {
                    // 如果是复制
                    ClipboardManager cm = (ClipboardManager)appCtx.getSystemService(
                            Context.CLIPBOARD_SERVICE);
                    // Copies the whole message text, not just the selected part.
                    cm.setText(msgText);
                }
                else {
                    // Items past the fixed entries map back into the link list. For example, which
                    // 2 opens list.get(0) with ACTION_VIEW.
                    Intent in = new Intent(Intent.ACTION_VIEW, 
                            Uri.parse(list.get(which - longClickMsg.length)));
                    actCtx.startActivity(in);
                }
            }
        };
        
        // The menu has 2 fixed entries plus one per distinct link; a message with one link gives 3
        // items.
        String[] longClickStrList = new String[longClickMsg.length + list.size()];
        for (i = 0; i < longClickMsg.length; i++)
            longClickStrList[i] = longClickMsg[i];
        for (i = longClickMsg.length; i < longClickStrList.length; i++)
            longClickStrList[i] = list.get(i - longClickMsg.length);
        
        new AlertDialog.Builder(actCtx) // 窗口对象 
            .setItems(longClickStrList, longClickListener)
            .show(); 
        // Returning true consumes the long click so no normal click follows.
        return true;
    }
}
