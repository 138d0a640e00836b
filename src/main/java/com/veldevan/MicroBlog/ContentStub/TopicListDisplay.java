/*
 * Shows two tabs of topic names: tab 0 holds hot topics fetched from the network, and tab 1 holds
 * the topics the account follows. generateAdapter turns the account's topic list into rows, and
 * refreshPage attaches the adapter and marks the current tab. Tapping a row sends the bare topic
 * name and its search key to mHandler as message 2. On tab 1 a long press offers to unfollow the
 * topic, and the add button prompts for a new topic to follow.
 */
package com.veldevan.MicroBlog.ContentStub;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.veldevan.MicroBlog.DataHolder;
import com.veldevan.MicroBlog.ListViewAdapter.TopicListAdapter;
import com.veldevan.MicroBlog.MyPreference;
import com.veldevan.MicroBlog.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TopicListDisplay extends ListDisplay {

	public TopicListDisplay(Context ctx, LinearLayout root, Handler handler,
			int startTab) {
		super(ctx, root, handler, 2, startTab);
		setLayoutResource(R.layout.topiclisttab);
		
	}

	@Override
	protected void initUI() {
		listView = (ListView) findViewById(R.id.TopicList);
		listView.setSelector(R.color.VoidColor);
		listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
		listView.setDrawSelectorOnTop(false);
		listView.setCacheColorHint(Color.argb(0, 0, 0, 0));
		
		// The buttons are looked up by resource name, so the layout must define TopicListTabBtn0
		// and TopicListTabBtn1. Each one routes its clicks and touches to this class.
		Button[] topicListTabBtn = new Button[2];
		for(int i=0;i<2;i++){
			topicListTabBtn[i] = (Button) findViewById(getIdentifier("TopicListTabBtn"+i, "id"));
			topicListTabBtn[i].setOnClickListener(this);
			topicListTabBtn[i].setOnTouchListener(this);
		}
		
		Button AddFollowTopic = (Button) findViewById(R.id.AddFollowTopic); 
		AddFollowTopic.setOnClickListener(this);
		AddFollowTopic.setTextColor(MyPreference.getNameColor(mCtx.getApplicationContext()));
	}

	@Override
	public boolean fetchData(int request) {
		// Only a refresh request (FRESH_NEW) on the hot tab goes to the network. The followed-topic tab
		// and FRESH_MORE fetch nothing, yet the method still returns true.
		if(request == FRESH_NEW){
			if(curTab == 0){
				// The network request and super.fetchData happen only on this path, and the return
				// value of super.fetchData is ignored.
				super.fetchData(request);
				DataHolder.account.freshHotTopicList(fetchHandler, timeBatch);
			}
		}
			
		return true;
	}
	
	/**
	 * Runs after generateAdapter has built a new adapter, so the list has to be rebound here. The
	 * current tab's button is shown in yellow and the other in white.
	 */
	protected void refreshPage(){
		super.refreshPage();
		Button[] topicListTabBtn = new Button[2];
		for(int i=0;i<2;i++){
			topicListTabBtn[i] = (Button) findViewById(getIdentifier("TopicListTabBtn"+i, "id"));
			if(i == curTab) topicListTabBtn[i].setTextColor(Color.YELLOW);
			else topicListTabBtn[i].setTextColor(Color.WHITE);
		}

		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		
		Button AddFollowTopic = (Button) findViewById(R.id.AddFollowTopic); 
		// Following a new topic only makes sense on the followed-topic tab, so the add button is
		// hidden on every other tab.
		if(curTab == 1) AddFollowTopic.setVisibility(Button.VISIBLE);
		else AddFollowTopic.setVisibility(Button.GONE);
	}
	
	/**
	 * With no account or an unknown tab, topics stays null and the list ends up empty.
	 */
	protected void generateAdapter(boolean getMore){
		super.generateAdapter(getMore);
		List<String> topics = null;
		if(DataHolder.account != null){
			switch(curTab){
			case 0:
				topics = DataHolder.account.getHotTopicList();
				break;
			case 1:
				topics = DataHolder.account.getMyTopicList(mCtx);
				break;
			default:
				break;
			}
		}
		
		if(listData != null) listData.clear();
		listData = new ArrayList<>();
		if(topics != null){
			// topics holds pairs of (name, search key)
			for(int i=0;i<topics.size()/2;i++){
				HashMap<String,Object> line = new HashMap<String,Object>();
				line.put("topic_name", "#"+topics.get(i*2)+"#");
				line.put("topic_key", topics.get(i*2+1));
				line.put("id", (long)i);
				listData.add(line);
			}
		}
		
		adapter = new TopicListAdapter(mCtx, listData, R.layout.topic_line, 
				null, null, curTab, null);
	}

	/**
	 * Strips the surrounding '#' only when both are present and the name is longer than one
	 * character. For example, "#news#" becomes "news", while "#" stays "#". The name travels in
	 * msg.obj and the search key in the bundle.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		String topicChosen = (String) listData.get(position).get("topic_name");
		if(topicChosen.length() > 1 && topicChosen.startsWith("#") && topicChosen.endsWith("#")) 
			topicChosen = topicChosen.substring(1,topicChosen.length()-1);
		String topicKey = (String) listData.get(position).get("topic_key");
		Message msg = new Message();
		msg.what = 2;
		Bundle bundle = new Bundle();
		bundle.putString("bundle_search_key", topicKey);
		msg.setData(bundle);
		msg.obj = topicChosen;
		if(mHandler !=null)mHandler.sendMessage(msg);
		
	}
	

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		boolean result = false;
		// Only followed topics can be removed. On other tabs the long press is not consumed.
		if(curTab == 1){
			String topicChosen = (String) listData.get(position).get("topic_name");
			// Each '#' is stripped on its own here, so a lone "#" becomes an empty string.
			if(topicChosen.startsWith("#")) topicChosen = topicChosen.substring(1);
			if(topicChosen.endsWith("#")) topicChosen = topicChosen.substring(0,topicChosen.length()-1);
			final String topicStr = topicChosen;
			new AlertDialog.Builder(mCtx)
			.setTitle(R.string.if_cancel_topic)
			.setPositiveButton(R.string.yes_lbl,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							// The topic is removed before mHandler is sent message 4.
							DataHolder.account.delTopicFromMyList(topicStr);
							Message msg = new Message();
							msg.what = 4;
							if (mHandler != null)
								mHandler.sendMessage(msg);
							dialog.dismiss();
						}
					})
			.setNegativeButton(R.string.cancel_lbl, null)
			.show();
			// Returning true consumes the long press, so no item click follows it.
			result = true;
		}else{
			result = false;
		}
		return result;
	}

	/**
	 * Gives press feedback by swapping the background of the tab button's parent view. Both UP and
	 * CANCEL restore it, so an aborted touch does not leave it in the pressed state.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		View parent = (View)v.getParent();
		switch(event.getAction()){
		case MotionEvent.ACTION_DOWN:
			parent.setBackgroundResource(R.drawable.bottom_tab2_bg_pressed);
			break;
		case MotionEvent.ACTION_UP:
			parent.setBackgroundResource(R.drawable.bottom_tab2_bg);
			break;
		case MotionEvent.ACTION_CANCEL:
			parent.setBackgroundResource(R.drawable.bottom_tab2_bg);
			break;
		default:
			break;
		}
		// Returning false lets the button's click listener still fire.
		return false;
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.TopicListTabBtn0:
			// Tapping the tab that is already shown scrolls the list back to the top instead of
			// switching.
			if(curTab != 0) onSwitch(0);
			else listView.setSelectionFromTop(0, 0);
			break;
		case R.id.TopicListTabBtn1:
			if(1 != curTab) onSwitch(1);
			else listView.setSelectionFromTop(0, 0);
			break;
		case R.id.AddFollowTopic:
			if(DataHolder.account != null){
				// The input box for the topic is placed into the dialog with setView before the
				// dialog is shown.
				final EditText topic = new EditText(mCtx.getApplicationContext());
				android.app.AlertDialog.Builder builder = 
					new android.app.AlertDialog.Builder(mCtx)
					.setTitle(R.string.enter_topic_text)
					.setPositiveButton(R.string.yes_lbl,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int which) {
								String topicText = topic.getText().toString();
								// Empty input only shows a toast. A topic that is already followed
								// shows a toast and is not added. Otherwise the topic is added and
								// onSwitch(1) shows the followed tab with the new entry.
								if(topicText.length()>0){
									if(DataHolder.account.isInterestedIn(topicText, mCtx)){
										Toast.makeText(mCtx.getApplicationContext(), R.string.already_followed, Toast.LENGTH_SHORT).show();
										dialog.dismiss();
									}else{
										DataHolder.account.addTopicToMyList(topicText, mCtx);
										dialog.dismiss();
										onSwitch(1);
									}
								}else{
									Toast.makeText(mCtx.getApplicationContext(), R.string.empty_topic, Toast.LENGTH_SHORT).show();
								}
							}
						}).setNegativeButton(R.string.cancel_lbl, null);
				builder.setView(topic);
				Dialog dialog = builder.create();
				dialog.show();
			}
			break;
		default:
			break;
		}
	}

}
