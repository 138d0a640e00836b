/*
 * Shows exported blog entries, each held as a key-value map, in rows built from the blogline
 * layout. The constructor hands the fixed key and view-id arrays to the base adapter and installs
 * a ViewBinder. The binder picks how to draw each value from the exact runtime classes of the
 * value and the target view: a URL becomes a composer picture, a String on an image view becomes a
 * thumbnail, a Boolean sets the verify icon, and String or BlogTextSpan values fill text views.
 * getView runs the base binding first and then adjusts the finished row: it hides the read sign
 * and the Reply and Forward buttons, and shows or collapses the retweet frame.
 */
package com.veldevan.MicroBlog.ListViewAdapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.veldevan.MicroBlog.BlogTextSpan;
import com.veldevan.MicroBlog.EmotionTextView;
import com.veldevan.MicroBlog.R;
import com.veldevan.MicroBlog.service.TwitterImport;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class ExportedBlogListAdapter extends DataListAdapter<HashMap<String, ?>> {
    public static final String BLOG_POST_DATE = "blog_post_date";
    public static final String BLOG_COMPOSER_PIC_URL = "blog_composer_pic_url";
    public static final String BLOG_COMPOSER_NAME = "blog_composer_name";
    public static final String BLOG_VERIFIED = "blog_verified";
    public static final String BLOG_THUMB_PIC = "blog_thumb_pic";
    public static final String BLOG_TEXT = "blog_text";
    public static final String BLOG_RETWEET_THUMB_PIC = "blog_retweet_thumb_pic";
    public static final String BLOG_RETWEET_TEXT = "blog_retweet_text";
    public static final String BLOG_IS_RETWEET = "blog_is_retweet";

    /**
     * hashKeys and viewIds are parallel arrays, so the key at index i is bound to the view at
     * index i. For example, BLOG_POST_DATE at index 2 goes to R.id.PostDate. BLOG_IS_RETWEET is
     * not bound here; getView reads it directly.
     */
    static final String[] hashKeys = {BLOG_COMPOSER_PIC_URL, BLOG_COMPOSER_NAME, BLOG_POST_DATE, 
            BLOG_VERIFIED, BLOG_TEXT, BLOG_RETWEET_TEXT, 
            BLOG_THUMB_PIC, BLOG_RETWEET_THUMB_PIC};
    
    static final int[] viewIds = {R.id.Picture, R.id.Composer, R.id.PostDate, R.id.VerifyIcon,
            R.id.Content, R.id.RetweetContent, R.id.Media, R.id.RetweetMedia};
    
    /**
     * Returns null when mData is unset or the position is out of range. For example, position 5 in
     * a list of 5 entries gives null, and getView then returns the base row untouched.
     */
    public HashMap<String, ?> getDataItem(int position) {
        return mData == null ? null : (position < 0 ||
                position >= mData.size()) ? null : mData.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base adapter builds the row and runs the binder first, so the visibility changes
        // below override whatever binding set.
        View view = super.getView(position, convertView, parent);
        HashMap<String, ?> data = getDataItem(position);
        if (data == null)
            return view;
        
        // beenRead is fixed at true, so the read sign is set INVISIBLE for every exported entry.
        boolean beenRead = true;
        View unReadSign = view.findViewById(R.id.ReadSign);
        if (beenRead)
            unReadSign.setVisibility(View.INVISIBLE);
        else
            unReadSign.setVisibility(View.VISIBLE);
        
        EmotionTextView content = (EmotionTextView) view.findViewById(R.id.Content);
        EmotionTextView retweetCnt = (EmotionTextView) view.findViewById(R.id.RetweetContent);
        content.setMaxLine(-1);
        retweetCnt.setMaxLine(-1);
        View button = null;
        // INVISIBLE hides the Reply and Forward buttons but keeps their layout space, so rows line
        // up with layouts that show them.
        button = view.findViewById(R.id.Reply);
        button.setVisibility(View.INVISIBLE);
        button = view.findViewById(R.id.Forward);
        button.setVisibility(View.INVISIBLE);
        
        View retFrame = view.findViewById(R.id.RetweetFrame);
        // The cast unboxes the value, so each map must hold a non-null Boolean under
        // BLOG_IS_RETWEET or this line throws a NullPointerException.
        boolean isRetweet = (Boolean) data.get(BLOG_IS_RETWEET);
        // GONE removes the retweet frame from the layout, so plain posts take no space for it.
        if (isRetweet)
            retFrame.setVisibility(View.VISIBLE);
        else
            retFrame.setVisibility(View.GONE);
        
        // Stores the row position as an Integer tag on the content view.
        content.setTag(Integer.valueOf(position));
        return view;
    }

    @Override
    public void clear() {
    }

    @Override
    public void onClick(View v) {
    }
    
    /**
     * The resource, from and to arguments are ignored in favour of blogline, hashKeys and viewIds.
     * The same data list goes to the base adapter and into mData, so getDataItem reads the rows
     * that were bound. importedData may be null; every image then falls back to its default
     * drawable.
     */
    public ExportedBlogListAdapter(Context context,
            ArrayList<HashMap<String, ?>> data, int resource, String[] from, 
            int[] to, final TwitterImport importedData) {
        super(context, data, R.layout.blogline, hashKeys, 
                viewIds, SLOT_BG);
        
        mData = data;
        
        setViewBinder(new SimpleAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Object data, String textRepresentation) {
                boolean ret = false;
                // Returning true for a null view stops the default binding from touching it.
                if (view == null)
                    return true;
                
                // 如果是ImageView则用于显示默认图片和写真
                if (view.getClass() == ImageView.class && data != null) {
                    ImageView img = (ImageView) view;
                    
                    // 如果是URL则是写真图片的路径
                    if (data.getClass() == URL.class) {
                        String url = ((URL) data).toString();
                        int defaultR = R.drawable.default_photo;
                        Drawable d = null;
                        // Drawable.createFromPath returns null when the path cannot be decoded,
                        // and the code then falls back to default_photo.
                        if (importedData != null)
                            d = Drawable.createFromPath(importedData.getPicPath(url));
                        if (d == null)
                            img.setImageResource(defaultR);
                        else
                            img.setImageDrawable(d);
                        return true;
                    }
                    else {
                        // 如果是String则是缩略图的路径
                        if (data.getClass() == String.class) {
                            String url = (String) data;
                            // An empty path hides the thumbnail with GONE, so an entry without a
                            // picture collapses that space. A non-empty path shows either the
                            // loaded file or default_pic.
                            if (url.length() > 0) {
                                int defaultR = R.drawable.default_pic;
                                Drawable d = null;
                                if (importedData != null)
                                    d = Drawable.createFromPath(importedData.getPicPath(url));
                                if (d == null)
                                    img.setImageResource(defaultR);
                                else
                                    img.setImageDrawable(d);
                                
                                img.setVisibility(View.VISIBLE);
                            }
                            else
                                img.setVisibility(View.GONE);
                            return true;
                        }
                        
                        // 如果是Boolean则是v认证相关信息，直接根据是否v认证绘制相应图标即可
                        if (data.getClass() == Boolean.class) {
                            boolean ifVerify = ((Boolean) data).booleanValue();
                            if (ifVerify) {
                                img.setVisibility(View.VISIBLE);
                            }
                            else
                                img.setVisibility(View.GONE);
                            return true;
                        }
                    }
                }

                // The exact class test sends EmotionTextView instances past this branch to the one
                // below, so only a plain TextView receives the span flattened to a string.
                if
                    (view.getClass() == TextView.class && data != null &&
                    data.getClass() == BlogTextSpan.class) {
                    ((TextView) view).setText(((BlogTextSpan)data).toString());
                    ret = true;
                }
                // 需要表情转换的内容交给EmotionTextView显示
                else if (view.getClass() == EmotionTextView.class
                        && data != null) {
                    // HashMap中的内容字段一般是String型
                    if (data.getClass() == String.class) {
                        ((EmotionTextView) view).setText(new BlogTextSpan((String) data));
                        ret = true;
                    }
                    // HashMap中也可能直接存放Span
                    else if (data.getClass() == BlogTextSpan.class) {
                        ((EmotionTextView) view).setText((BlogTextSpan)data);
                        ret = true;
                    }
                }
                // false tells SimpleAdapter to apply its default binding. This happens, for
                // example, with a null value or with a String bound to a plain TextView.
                return ret;
            }
        });
    }
    
}
