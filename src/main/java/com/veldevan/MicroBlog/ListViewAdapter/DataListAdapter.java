/*
 * Extends SimpleAdapter so that rows bind text, emotion text, verification flags and
 * asynchronously loaded images through one custom ViewBinder, and applies a preferred row
 * background in getView. Subclasses supply the layout, keys and view ids, and implement onClick
 * for their row buttons. An image view showing a placeholder carries its image URL as its tag, and
 * the loader callback finds views by that tag, fills them and clears the tag. clear releases the
 * recorded EmotionTextViews, both data lists and the image loader.
 */
package com.veldevan.MicroBlog.ListViewAdapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.veldevan.MicroBlog.BlogTextSpan;
import com.veldevan.MicroBlog.EmotionTextView;
import com.veldevan.MicroBlog.ImageLoader.ListImageLoader;
import com.veldevan.MicroBlog.MyPreference;
import com.veldevan.MicroBlog.R;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 定制的SimpleAdapter，实现异步加载图片，此外，所有通过此类创建的列表都将支持相同的Click Listener以实现统一的响应事件
 */
public abstract class DataListAdapter<DataType> extends SimpleAdapter implements View.OnClickListener
{

	/**
	 * Returns null once clear has run.
	 */
	public ListImageLoader getImgLoader()
	{
		return imgLoader;
	}

	/**
	 * True when display density is above 1; set in the constructor.
	 */
	boolean isHdpi = false;

	/**
	 * The context passed in, cast to Activity, so the constructor throws for any other context; it
	 * is used for image loading and for opening pages.
	 */
	Activity actCtx;

	public static final int NONE_BG = 0;
	public static final int SLOT_BG = 1;
	public static final int SQUARE_BG = 2;
	/**
	 * One of NONE_BG, SLOT_BG or SQUARE_BG; any other value leaves the row background untouched.
	 */
	int bgType;

	// 记录已绑定文本的EmotionTextView，clear时统一清理
	HashMap<EmotionTextView, String> emotionTextViewMap;
	Context appCtx;

	public DataListAdapter(Context context, ArrayList<HashMap<String, ?>> data, int resource, String[] from, int[] to,
			int bgType)
	{
		// SimpleAdapter gets the application context, while the activity is kept separately in
		// actCtx.
		super(context.getApplicationContext(), data, resource, from, to);

		mDatas = data;
		actCtx = (Activity) context;
		this.bgType = bgType;
		emotionTextViewMap = new HashMap<EmotionTextView, String>();

		DisplayMetrics displayMetrics = actCtx.getResources().getDisplayMetrics();
		if (displayMetrics.density <= 1)
		{
			isHdpi = false;
		}
		else
		{
			isHdpi = true;
		}

		appCtx = context.getApplicationContext();

		// 初始化图片异步读取
		imgLoader = new ListImageLoader();

		// The thumbnail preference sets imgMode for image URLs given as strings; data of type URL
		// always uses DOWNLOAD.
		boolean ifDownload = MyPreference.getDisplayThumbInList(context.getApplicationContext());
		// 图片加载模式：3 允许下载，2 仅本地
		final int imgMode;
		if (ifDownload)
		{
			imgMode = ListImageLoader.DOWNLOAD;
		}
		else
		{
			imgMode = ListImageLoader.NODOWNLOAD;
		}

		setViewBinder(new ViewBinder()
		{

			public boolean setViewValue(View view, Object data, String textRepresentation)
			{
				if (view == null)
				{
					return true;
				}

				// Exact class checks here do not match subclasses of TextView or ImageView. Name
				// and date colours are set without returning, so binding continues below.
				if (view.getClass() == TextView.class)
				{
					if (view.getId() == R.id.Composer)
					{
						((TextView) view).setTextColor(MyPreference.getNameColor(appCtx));
					}
					else if (view.getId() == R.id.PostDate)
					{
						((TextView) view).setTextColor(MyPreference.getContentColor(appCtx));
					}
				}

				if (view.getClass() == ImageView.class && data != null)
				{
					final ImageView img = (ImageView) view;
					// A URL value is shown with default_photo as its placeholder.
					if (data.getClass() == URL.class)
					{
						final String url = ((URL) data).toString();

						int defaultR = R.drawable.default_photo;
						Drawable d = imgLoader.loadDrawable(actCtx, url, new ListImageLoader.ImageCallback()
						{

							public void imageLoaded(Drawable imageDrawable, String imageUrl)
							{
								// The search starts from the view tagged listview, or from the
								// whole root if there is none, so any row still waiting for this
								// URL can be reached.
								View parent = view.getRootView().findViewWithTag("listview");
								if (parent == null)
								{
									parent = view.getRootView();
								}
								
								if (imageDrawable != null)
								{
									// 按URL tag查找等待该图片的ImageView，设置后清除tag
									ImageView img = (ImageView) parent.findViewWithTag(imageUrl);
									// Clearing each filled view's tag lets findViewWithTag move on
									// to the next view tagged with the URL, and the loop ends when
									// none is left.
									while (img != null)
									{
										img.setImageDrawable(imageDrawable);
										img.setTag("");
										try
										{
											Thread.sleep(10);
										}
										catch (InterruptedException e)
										{
											e.printStackTrace();
										}
										img = ((ImageView) parent.findViewWithTag(imageUrl));
									}
								}
							}
						}, ListImageLoader.DOWNLOAD);
						// On a miss the view shows the placeholder and is tagged with the URL so
						// the callback can find it. On a hit the tag is cleared, so a late
						// callback for an earlier URL leaves the view alone.
						if (d == null)
						{
							img.setImageResource(defaultR);
							img.setTag(url);
						}
						else
						{
							img.setImageDrawable(d);
							img.setTag("");
						}
						return true;
					}

					else if (data.getClass() == String.class)
					{
						final String url = (String) data;
						

						// An empty string means the row has no picture, so the view is hidden.
						if (url.length() > 0)
						{
							int defaultR = R.drawable.default_pic;

							Drawable d = imgLoader.loadDrawable(actCtx, url, new ListImageLoader.ImageCallback()
							{

								public void imageLoaded(Drawable imageDrawable, String imageUrl)
								{
									View parent = view.getRootView().findViewWithTag("listview");
									if (parent == null)
									{
										parent = view.getRootView();
									}
									
									if (imageDrawable != null)
									{
										// 按URL tag查找等待该图片的ImageView，设置后清除tag
										ImageView img = (ImageView) parent.findViewWithTag(imageUrl);
										while (img != null)
										{
											img.setImageDrawable(imageDrawable);
											img.setTag("");
											try
											{
												Thread.sleep(10);
											}
											catch (InterruptedException e)
											{
												e.printStackTrace();
											}
											img = ((ImageView) parent.findViewWithTag(imageUrl));
										}
									}
								}
							}, imgMode);
							if (d == null)
							{
								img.setImageResource(defaultR);
								img.setTag(url);
							}
							else
							{
								img.setImageDrawable(d);
								img.setTag("");
							}
							img.setVisibility(View.VISIBLE);
						}
						else
						{
							img.setVisibility(View.GONE);
						}
						return true;
					}

					else if (data.getClass() == Boolean.class)
					{
						// Boolean data drives the visibility of the verified icon.
						boolean ifVerify = (Boolean) data;
						if (ifVerify)
						{
							img.setVisibility(View.VISIBLE);
						}
						else
						{
							img.setVisibility(View.GONE);
						}
						return true;
					}
				}

				// Plain TextViews show a BlogTextSpan as its string.
				if (view.getClass() == TextView.class && data != null && data.getClass() == BlogTextSpan.class)
				{
					((TextView) view).setText(((BlogTextSpan) data).toString());
					return true;
				}

				if (view.getClass() == EmotionTextView.class && data != null)
				{
					// Each bound EmotionTextView is recorded so clear can reset its text type; the
					// map is used as a set, and its values are always empty.
					emotionTextViewMap.put((EmotionTextView) view, "");
					if (data.getClass() == String.class)
					{
						((EmotionTextView) view).setText(new BlogTextSpan((String) data));
						return true;
					}
					else if (data.getClass() == BlogTextSpan.class)
					{
						((EmotionTextView) view).setText((BlogTextSpan) data);
						return true;
					}
				}

				// Returning false leaves the view to SimpleAdapter's default binding.
				return false;
			}
		});

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View v = super.getView(position, convertView, parent);
		// set single bg image
		switch (bgType)
		{
		case NONE_BG:
			break;
		case SLOT_BG:
			// The background is set on every call, so recycled rows follow the current preference.
			v.setBackgroundResource(MyPreference.getSlotBackgroundResource(appCtx));
			break;
		case SQUARE_BG:
			v.setBackgroundResource(MyPreference.getSquareBackgroundResource(appCtx));
			break;
		}
		return v;
	}

	@Override
	public boolean areAllItemsEnabled()
	{
		return true;
	}

	public void clear()
	{

		if (emotionTextViewMap != null)
		{
			EmotionTextView[] textView = new EmotionTextView[emotionTextViewMap.size()];
			emotionTextViewMap.keySet().toArray(textView);
			for (int i = 0; i < emotionTextViewMap.size(); ++i)
			{
				textView[i].clearTextType();
			}

			emotionTextViewMap.clear();
		}

		// Both lists become null here, and the subclasses' getDataMap then returns null.
		if (mData != null)
		{			
			mData.clear();
			mData = null;
		}

		if (mDatas != null)
		{
			mDatas.clear();
			mDatas = null;
		}

		if (imgLoader != null)
		{
			imgLoader.clear();
			imgLoader = null;
		}
	}

	/**
	 * Created in the constructor and set to null by clear.
	 */
	ListImageLoader imgLoader;

	/**
	 * The typed objects behind the rows; assigned by subclass constructors, not here.
	 */
	List<DataType> mData;

	/**
	 * The row maps given to the constructor; each one binds through the keys and view ids passed
	 * to SimpleAdapter.
	 */
	ArrayList<HashMap<String, ?>> mDatas;

}
