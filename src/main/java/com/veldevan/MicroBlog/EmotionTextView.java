/*
 * Custom view that lays out a tokenized text span as positioned pieces while it is measured, and
 * paints those pieces when it is drawn. onMeasure walks each token of mText and sorts it into
 * link, mention, topic, emotion or plain text. It wraps each token across lines with
 * Paint.breakText, reserving room for "..." on the last allowed line, and stores every piece with
 * its x and y in textTypes. onDraw only replays textTypes, so a change shows up only after a
 * layout pass rebuilds that list, which is why the setters call requestLayout before invalidate.
 * When maxLine is reached, layout stops early, ends with an ellipsis and sets the ellipsed flag.
 */
package com.veldevan.MicroBlog;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

public class EmotionTextView extends View {

	/**
	 * One paint serves both measuring and drawing; onMeasure rewrites its size and onDraw rewrites
	 * its color for every piece.
	 */
	private Paint mTextPaint;
	private BlogTextSpan mText = null;

	/**
	 * Side length in pixels of each emotion image, set to 22 dp in onMeasure (density 1.5 gives
	 * 33); it is also the horizontal advance of an emotion.
	 */
	private int mEmotionHeight;
	private int mTextHeight;
	/**
	 * -1 means no limit, because the line counter starts at 0 and only grows, so neither lines ==
	 * maxLine nor lines == maxLine - 1 can ever hold.
	 */
	private int maxLine = -1;

	/**
	 * Added to a piece's top y in onDraw to get its text baseline.
	 */
	private int mAscent = 0;
	private int width = 0;
	private int height = 0;
	/**
	 * Horizontal margin taken from each side of the measured width when wrapping.
	 */
	final int border_width = 5;
	
	int gravity = 1;
	int leftStart = 0;
	
	float mTextSize;
	
	int normalColor;
	
	private boolean ellipsed;
	public static final int TYPE_TEXT = 0;
	public static final int TYPE_URL = 1;
	public static final int TYPE_EMOTION = 2;
	public static final int TYPE_AT = 3;
	public static final int TYPE_TOPIC = 4;

	/**
	 * Layout result that onDraw replays; it becomes null after detach and is created again on the
	 * next measure.
	 */
	ArrayList<TextType> textTypes = new ArrayList<TextType>();
	
	public EmotionTextView(Context context) {
		super(context);

		initLabelView();
	}
	public EmotionTextView(Context context, AttributeSet attrs) {
		super(context, attrs);

		initLabelView();

		TypedArray Attributes = context.obtainStyledAttributes(attrs,
				R.styleable.EmotionTextView);
		
		CharSequence s = Attributes.getString(R.styleable.EmotionTextView_text);
		
		if (s != null)
		{

			mText = new BlogTextSpan(s.toString());
		}
		
		normalColor = Attributes.getColor(R.styleable.EmotionTextView_textColor, Color.BLACK);
		
		maxLine = Attributes.getInteger(R.styleable.EmotionTextView_maxLine, -1);
		
		gravity = Attributes.getInteger(R.styleable.EmotionTextView_gravity, 1);
		
		// A missing or zero size falls back to the paint's current size, which initLabelView set
		// to 16.
		int textSize = Attributes.getDimensionPixelOffset(R.styleable.EmotionTextView_textSize, 0);
		if (textSize > 0)
			mTextSize = textSize ;
		else
			mTextSize = mTextPaint.getTextSize();

		setTextStyle(Attributes.getInteger(R.styleable.EmotionTextView_textStyle, 0));

		Attributes.recycle();
	}

	public BlogTextSpan getText()
	{
		return mText;
	}
	public void setMaxLine(int max)
	{
		maxLine = max;
		requestLayout();
		invalidate();
	}
	public void setText(BlogTextSpan str) {
		mText = str;

		requestLayout();

		invalidate();
	}
	
	public void setTextSize(int size) {
		mTextSize = size;
		requestLayout();
		invalidate();
	}
	
	/**
	 * Style codes: 1 is bold, 2 italic, 3 bold italic, and anything else normal; 2 and 3 also skew
	 * the glyphs so they slant.
	 */
	public void setTextStyle(int style)
	{
		if (style == 1)
		{
	        Typeface tf = Typeface.defaultFromStyle(Typeface.BOLD);
	        mTextPaint.setTypeface(tf);
	        
		}
		else if (style == 2)
		{
	        Typeface tf = Typeface.defaultFromStyle(Typeface.ITALIC);
	        mTextPaint.setTypeface(tf);
	        mTextPaint.setTextSkewX(-0.25f);
	    }
		else if (style == 3)
		{
	        Typeface tf = Typeface.defaultFromStyle(Typeface.BOLD_ITALIC);
	        mTextPaint.setTypeface(tf);
	        mTextPaint.setTextSkewX(-0.25f);
	    }
		else
		{
	        Typeface tf = Typeface.defaultFromStyle(Typeface.NORMAL);
	        mTextPaint.setTypeface(tf);
	        
		}
		requestLayout();
		invalidate();
		return;
	}
	private final void initLabelView() {
		mTextPaint = new Paint();
		mTextPaint.setAntiAlias(true);
		mTextPaint.setTextSize(16);
		mTextSize = 16;
		mTextPaint.setColor(Color.BLACK);
		Typeface tf = Typeface.defaultFromStyle(Typeface.NORMAL);
        mTextPaint.setTypeface(tf);
        
		setPadding(3, 3, 3, 3);

	}

	public void setTextColor(int color)
	{
		normalColor = color;
		invalidate();
	}
	
	/**
	 * After this, onMeasure creates a new list, but with mText null the view measures as one empty
	 * line until setText is called.
	 */
	public void clearTextType() {
		if (textTypes != null)
			textTypes.clear();
		textTypes = null;
		mText = null;
	}
	
	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		clearTextType();
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setEllipsed(false);
		// The effective size is mTextSize scaled by the user preference; for example, 16 with
		// preference 5 gives 16 × 1.5 = 24.
		mTextPaint.setTextSize(mTextSize * (1 + (float)MyPreference.getTextSize(getContext()) / 10.0f));
		if (textTypes != null)
			textTypes.clear();
		else
			textTypes = new ArrayList<TextType>();

		mTextHeight = Math.abs(mTextPaint.getFontMetricsInt().top)
				+ Math.abs(mTextPaint.getFontMetricsInt().bottom)
				+ mTextPaint.getFontMetricsInt().leading;

		// Recomputed on every measure, so the emotion size follows the current display density.
		mEmotionHeight = (int) (22 * getResources().getDisplayMetrics().density);

		mAscent = (int) (-mTextPaint.ascent() + mTextPaint.descent());

		if (mText != null) {

			int nowVOffset = 0;
			int nowHOffset = 0;
			int curLineHeight = mTextHeight;
			int lines = 0;
			// Width kept free on the final allowed line so that "..." still fits after the last
			// piece.
			float ellipseWid = mTextPaint.measureText("...");
			int maxHOffset = 0;
			
			// The spec size is taken whatever the measure mode is.
			width = MeasureSpec.getSize(widthMeasureSpec);


			int availWid = width - border_width * 2 - nowHOffset;
			if (lines == maxLine - 1)
				availWid -= ellipseWid;

			for (int i = 0; i < mText.getCount(); i++) {

				int type = TYPE_TEXT;
				
				int strCount = 0;
				String textSeg = mText.getToken(i);
				// URL prefixes are checked first, then '@' mentions, then '#...#' topics, and last
				// bracketed tokens that EmotionDefine.isEmotion accepts; everything else is plain
				// text.
				if (textSeg.startsWith("http://sinaurl.cn/") || textSeg.startsWith("http://t.cn/"))
				{
					type = TYPE_URL;
				}
				else if (textSeg.startsWith("@"))
				{
					type = TYPE_AT;
				}
				else if (textSeg.startsWith("#") && textSeg.endsWith("#"))
				{
					type = TYPE_TOPIC;
				}
				else
				{
					if (textSeg.startsWith("[") && textSeg.endsWith("]") && EmotionDefine.isEmotion(textSeg))
						type = TYPE_EMOTION;
					else
						type = TYPE_TEXT;
				}
				// A token that begins with a newline forces a line break, and strCount++ skips
				// that character so it is never drawn.
				if (textSeg.charAt(0) == '\n') {
					nowHOffset = 0;
					nowVOffset += curLineHeight;
					maxHOffset = width - border_width * 2;
					curLineHeight = mTextHeight;
					lines++;
					// When the line limit is hit at a newline, "..." is appended to the last
					// placed piece and the height ends at the top of the new line.
					if (lines == maxLine) {
						if(textTypes.size() > 0)
							textTypes.get(textTypes.size() - 1).text += "...";
						height = nowVOffset;
						setEllipsed(true);
						setMeasuredDimension(width, height);
						return;
					}
					strCount++;
				}

				// Each pass places one piece of the token; an emotion is placed whole in a single
				// pass because strCount jumps to its full length.
				do{
					if (type == TYPE_EMOTION)
					{
						final TextType emotionType = new TextType();
						emotionType.type = TYPE_EMOTION;
						emotionType.text = textSeg;

						availWid = width - border_width * 2 - nowHOffset;
						if (lines == maxLine - 1)
							availWid -= ellipseWid;
						// The emotion moves to the next line when the width left is smaller than
						// its side.
						if (availWid < mEmotionHeight) {
							lines++;
							if (lines == maxLine) {
								final TextType ellipseType = new TextType();
								ellipseType.type = TYPE_TEXT;
								ellipseType.text = "...";
								ellipseType.x = nowHOffset;
								ellipseType.y = nowVOffset;

								textTypes.add(ellipseType);

								height = nowVOffset + curLineHeight;
								
								setEllipsed(true);
								setMeasuredDimension(width,
										height);
								return;
							}

							nowHOffset = 0;
							nowVOffset += curLineHeight;
							maxHOffset = width - border_width * 2;
							curLineHeight = mTextHeight;
						}

						emotionType.x = nowHOffset;
						emotionType.y = nowVOffset;
						textTypes.add(emotionType);

						nowHOffset += mEmotionHeight;
						if (nowHOffset > maxHOffset)
							maxHOffset = nowHOffset;

						// A line that holds an emotion grows to the emotion's height, which pushes
						// the following lines down.
						if (curLineHeight < mEmotionHeight)
							curLineHeight = mEmotionHeight;

						strCount += textSeg.length();
					}
					else
					{
						availWid = width - border_width * 2 - nowHOffset;
						if (lines == maxLine - 1)
							availWid -= ellipseWid;
						
						// Returns how many characters from strCount fit in availWid.
						int count = mTextPaint.breakText(textSeg
								.substring(strCount), true, availWid, null);
						// Nothing fits at the current offset, so the layout wraps, or truncates if
						// this wrap would exceed maxLine.
						if (count == 0) {

							lines++;

							if (lines == maxLine) {
								final TextType ellipseType = new TextType();
								// The ellipsis keeps the token's type, so it is drawn in that
								// token's color.
								ellipseType.type = type;
								ellipseType.text = "...";
								ellipseType.x = nowHOffset;
								ellipseType.y = nowVOffset;

								textTypes.add(ellipseType);

								height = nowVOffset + curLineHeight;
								setEllipsed(true);
								setMeasuredDimension(width,
										height);
								return;
							}

							nowHOffset = 0;

							nowVOffset += curLineHeight;
							maxHOffset = width - border_width * 2;
							curLineHeight = mTextHeight;

							availWid = width - border_width * 2 - nowHOffset;
							if (lines == maxLine - 1)
								availWid -= ellipseWid;
							count = mTextPaint.breakText(textSeg
									.substring(strCount), true, availWid, null);
							// A character wider than a whole line is placed alone on it.
							if (count == 0 && strCount < textSeg.length())
								count = Character.charCount(textSeg.codePointAt(strCount));

						}


						final String textPart = textSeg.substring(strCount, strCount
								+ count);
						final TextType textType = new TextType();
						textType.text = textPart;
						textType.x = nowHOffset;
						textType.y = nowVOffset;
						if (type == TYPE_URL)
							if (textSeg.startsWith("http://sinaurl.cn/") || textSeg.startsWith("http://t.cn/"))
								textType.type = TYPE_URL;
							else
								textType.type = TYPE_TEXT;
						else
							textType.type = type;

						textTypes.add(textType);

						// The width of a trailing space is added, which leaves a gap between
						// adjacent pieces.
						nowHOffset += mTextPaint.measureText(textPart + " ");
						if (nowHOffset > maxHOffset)
							maxHOffset = nowHOffset;
						strCount += count;
					}
				}while(strCount < textSeg.length());
				

			}

			// The measured width shrinks to the widest line plus borders, capped at the spec
			// width; for example, with width 300 the content is capped at 290, and a single
			// 120-pixel line measures 130 wide.
			height = nowVOffset + curLineHeight;
			if (maxHOffset > width - border_width * 2)
				maxHOffset = width - border_width * 2;
			setMeasuredDimension(maxHOffset + border_width * 2, height);
			return;
		} else
			setMeasuredDimension(width, mTextHeight);
	}

	@Override
	protected void onDraw(Canvas canvas) {

		// Every piece is shifted 2 px right; text is drawn at y + mAscent.
		if (textTypes != null) {
			final int count = textTypes.size();
			for (int i = 0; i < count; i++) {
				final TextType txtType = textTypes.get(i);
				if (txtType.type == TYPE_EMOTION) {
					final Bitmap emotionRaw = EmotionDefine
							.getEmotionResource(getContext(), txtType.text);
					// If no image is found for the emotion, its bracketed token is drawn as plain
					// content-colored text.
					if (emotionRaw == null) {
						mTextPaint.setColor(MyPreference.getContentColor(getContext()));
						canvas.drawText(txtType.text, txtType.x + 2.0f, txtType.y
								+ mAscent, mTextPaint);

					} else {
						final Bitmap emotionBmp = Bitmap.createScaledBitmap(
								emotionRaw, mEmotionHeight, mEmotionHeight, false);

						// An emotion shorter than the text line sits at the bottom of the line;
						// otherwise it starts at the line's top.
						if (mEmotionHeight < mTextHeight) {
							canvas.drawBitmap(emotionBmp, txtType.x + 2.0f,
									txtType.y + mTextHeight - mEmotionHeight,
									new Paint());
						} else {
							canvas.drawBitmap(emotionBmp, txtType.x + 2.0f, txtType.y,
									new Paint());
						}
					}
				}
				else
				{
					// Links, mentions and topics share the special color, and plain text uses the
					// content color.
					if (txtType.type == TYPE_URL)
						mTextPaint.setColor(MyPreference.getSpecialColor(getContext()));
					else if(txtType.type == TYPE_TEXT)
						mTextPaint.setColor(MyPreference.getContentColor(getContext()));
					else if(txtType.type == TYPE_AT)
						mTextPaint.setColor(MyPreference.getSpecialColor(getContext()));
					else if(txtType.type == TYPE_TOPIC)
						mTextPaint.setColor(MyPreference.getSpecialColor(getContext()));
					canvas.drawText(txtType.text, txtType.x + 2.0f, txtType.y
							+ mAscent, mTextPaint);
				}
			}
		}

	}
	/**
	 * onMeasure resets this flag to false at the start of each pass.
	 */
	public void setEllipsed(boolean ellipsed) {
		this.ellipsed = ellipsed;
	}
	public boolean isEllipsed() {
		return ellipsed;
	}

	/**
	 * Runs layout again, for example after the text-size preference changes, because onMeasure
	 * reads that preference.
	 */
	public void refresh() {
		requestLayout();
		invalidate();
	}
}
