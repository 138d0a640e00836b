/*
 * Shows topic names in rows built from the topic_line layout, binding TOPIC_NAME to the TopicName
 * view. getView recolours the text with the preferred content colour each time a row is drawn.
 */
package com.veldevan.MicroBlog.ListViewAdapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veldevan.MicroBlog.MyPreference;
import com.veldevan.MicroBlog.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TopicListAdapter extends DataListAdapter<String> {
    public static final String TOPIC_NAME = "topic_name";
    public static final String TOPIC_KEY = "topic_key";
    
    /**
     * TOPIC_KEY is not bound; only the name appears in a row.
     */
    static final String[] hashKeys = {TOPIC_NAME};
    static final int[] viewIds = {R.id.TopicName};
    
    int mMode;
    
    /**
     * 这个过程实际上也只用完成构造
     */
    public TopicListAdapter(Context context, ArrayList<HashMap<String, ?>> data, int resource,
            String[] from, int[] to, int mode, List<String> dataList) {
        // Passes SQUARE_BG where the other adapters pass SLOT_BG. resource, from and to are
        // ignored.
        super(context, data, R.layout.topic_line, hashKeys, viewIds, SQUARE_BG);
        mMode = mode;
        mData = dataList;
    }

    @Override
    public void clear() {
        super.clear();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        
        TextView topicText = (TextView) view.findViewById(R.id.TopicName);
        // The colour is set on every draw so recycled rows pick up the current preference.
        topicText.setTextColor(
                MyPreference.getContentColor(appCtx)
        );

        return view;
    }

    @Override
    public void onClick(View v) {
    }
}
