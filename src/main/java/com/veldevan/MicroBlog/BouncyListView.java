/*
 * Adds pull-down-to-refresh to a list: when a downward drag starts with the list at its top, the
 * content follows the finger and a hint with an arrow is painted above the first row. onTouchEvent
 * moves between idle, armed (readyBouncing) and pulling (isBouncing), recording in bouncedHigh
 * whether the pull has passed listenThreshold. onDraw reads bouncedHigh to choose between the
 * release text and arrow and the pull text and arrow. Releasing after a high pull calls the
 * OnBounceListener with position 0, while touches that start on the right sixth while
 * MyBlogListDisplay.showSlider is set skip all of this.
 */
package com.veldevan.MicroBlog;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AdapterView;
import android.widget.ListView;

import com.veldevan.MicroBlog.ContentStub.MyBlogListDisplay;

public class BouncyListView extends ListView {
	boolean isBouncing = false;
	int bounced = 0;
	boolean bouncedHigh = false;
	float yPosStart = 0;
	float lastYPos = 0;
	boolean readyBouncing = false;
	/**
	 * Each constructor replaces both thresholds with density-scaled values of 50dp and 60dp.
	 */
	int threshold = 100;
	int listenThreshold = 60;
	boolean isClickingSlider = false;
	
	public BouncyListView(Context context) {
		super(context);
		// textPaint already exists here even though it is declared further down, because field
		// initializers run before the constructor body.
		textPaint.setTextSize(22 * getResources().getDisplayMetrics().density);
		// At density 2 this gives threshold 100 px and listenThreshold 120 px.
		threshold = (int) (50 * getResources().getDisplayMetrics().density);
		listenThreshold = (int) (60 * getResources().getDisplayMetrics().density);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setColor(Color.WHITE);
		textPaint.setAntiAlias(true);
		Typeface tf = Typeface.defaultFromStyle(Typeface.BOLD);
		textPaint.setTypeface(tf);
		// textHeight is the font's ascent above the baseline and is used to lift the hint text
		// clear of the first row.
		textHeight = Math.abs(textPaint.getFontMetricsInt().top);
		textRTF = getContext().getString(R.string.release_to_fresh);
		textSTF = getContext().getString(R.string.scroll_to_fresh);
		linePaint = new Paint();
		linePaint.setColor(Color.BLACK);
		linePaint.setStrokeWidth(3);
	}

	/**
	 * Performs the same setup as the other two constructors, so any change has to be made in all
	 * three.
	 */
	public BouncyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		textPaint.setTextSize(22 * getResources().getDisplayMetrics().density);
		threshold = (int) (50 * getResources().getDisplayMetrics().density);
		listenThreshold = (int) (60 * getResources().getDisplayMetrics().density);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setColor(Color.WHITE);
		textPaint.setAntiAlias(true);
		Typeface tf = Typeface.defaultFromStyle(Typeface.BOLD);
		textPaint.setTypeface(tf);
		textHeight = Math.abs(textPaint.getFontMetricsInt().top);
		textRTF = getContext().getString(R.string.release_to_fresh);
		textSTF = getContext().getString(R.string.scroll_to_fresh);
		linePaint = new Paint();
		linePaint.setColor(Color.BLACK);
		linePaint.setStrokeWidth(3);
	}
	
	public BouncyListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		textPaint.setTextSize(22 * getResources().getDisplayMetrics().density);
		threshold = (int) (50 * getResources().getDisplayMetrics().density);
		listenThreshold = (int) (60 * getResources().getDisplayMetrics().density);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setColor(Color.WHITE);
		textPaint.setAntiAlias(true);
		Typeface tf = Typeface.defaultFromStyle(Typeface.BOLD);
		textPaint.setTypeface(tf);
		textHeight = Math.abs(textPaint.getFontMetricsInt().top);
		textRTF = getContext().getString(R.string.release_to_fresh);
		textSTF = getContext().getString(R.string.scroll_to_fresh);
		linePaint = new Paint();
		linePaint.setColor(Color.BLACK);
		linePaint.setStrokeWidth(3);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		// The slider check is made only on ACTION_DOWN and holds for the whole gesture.
		if (e.getAction() == MotionEvent.ACTION_DOWN) {
			if (MyBlogListDisplay.showSlider && e.getX() > getWidth() * 5 / 6)
				isClickingSlider = true;
			else
				isClickingSlider = false;
			
			return super.onTouchEvent(e);
		}
		if (e.getAction() == MotionEvent.ACTION_MOVE) {
			if (isClickingSlider)
				return super.onTouchEvent(e);
			
			// The pull is armed only when the list is empty or its first row sits exactly at the
			// top; ListView still receives the move, so normal scrolling goes on.
			if (!isBouncing && !readyBouncing) {
				if (getCount() == 0 || getChildAt(0) == null ||
						(getFirstVisiblePosition() == 0 && getChildAt(0).getTop() == 0)) {
					readyBouncing = true;
					isBouncing = false;
					yPosStart = e.getY();
					lastYPos = e.getY();
					bounced = 0;
					super.onTouchEvent(e);
					return true;
				}
				super.onTouchEvent(e);
				return true;
			}
			else if (readyBouncing) {
				float ypos = e.getY();
				// Any upward move disarms the pull; lastYPos is not updated while armed, so the
				// distance is measured from where arming began.
				if (ypos < lastYPos) {
					readyBouncing = false;
					super.onTouchEvent(e);
					return true;
				}
				// Past threshold the pull starts and yPosStart is reset, so bounced counts only
				// the distance beyond this point; armed at y 100 with threshold 100, a move to y
				// 210 starts pulling with yPosStart 210.
				if (ypos - lastYPos > threshold) {
					readyBouncing = false;
					isBouncing = true;
					bouncedHigh = false;
					yPosStart = ypos;
					super.onTouchEvent(e);
					return true;
				}
				super.onTouchEvent(e);
				return true;
			}
			else if (isBouncing) {
				float ypos = e.getY();
				// With yPosStart 210 and the finger at 340, bounced is 130, which is above a 120
				// px listenThreshold, so bouncedHigh is set.
				bounced = (int) (ypos - yPosStart);
				if (bounced > listenThreshold)
					bouncedHigh = true;
				else
					bouncedHigh = false;
				// Dragging back to or above the start point restores the scroll and returns to
				// idle, so the next move may arm the pull again.
				if (ypos <= yPosStart) {
					scrollTo(0, 0);
					isBouncing = false;
					super.onTouchEvent(e);
					return true;
				}
				// A negative scroll shifts the content down by bounced; super is skipped so the
				// list does not scroll by itself meanwhile.
				scrollTo(0, -bounced);
				return true;
			}
		} else if (e.getAction() == MotionEvent.ACTION_UP) {
			// Every up event clears all pull state; the listener fires only when the pull ended
			// past listenThreshold.
			if(isBouncing) {
				scrollTo(0,0);
				if (bounceListener != null && bouncedHigh)
					bounceListener.onBounce(this, 0);
			}
			isBouncing = false;
			bounced = 0;
			bouncedHigh = false;
			yPosStart = 0;
			lastYPos = 0;
			readyBouncing = false;
		}
		return super.onTouchEvent(e);
	}
	
	Paint textPaint = new Paint();
	int textHeight;
	String textRTF;
	String textSTF;
	Paint linePaint;
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// Draws only while the first row's top is at or below the view's top; at rest the hint
		// lies above the visible area and comes into view as scrollTo shifts the content down.
		if (getChildCount() > 0 && getChildAt(0).getTop() >= 0) {
			int childTop = getChildAt(0).getTop();
			int rid = 0;
			if (bouncedHigh) {
				rid = R.drawable.bouncy_array_up;
				canvas.drawText(textRTF, getWidth() / 2, childTop - textHeight, textPaint);
			} else {
				rid = R.drawable.bouncy_array_down;
				canvas.drawText(textSTF, getWidth() / 2, childTop - textHeight, textPaint);
			}
			if (rid > 0) {
				Drawable d = getContext().getResources().getDrawable(rid);
				if (d != null) {
					// unit is 10dp rounded up, so the arrow sits 50dp from the left; its height
					// equals listenThreshold and its width keeps a 34:108 ratio, so a height of
					// 120 px gives a width of 37 px.
					int unit = (int) Math.ceil(10 * getContext().getResources().getDisplayMetrics().density);
					d.setBounds(unit * 5, childTop - listenThreshold, unit * 5 + 34 * listenThreshold / 108, childTop);
					d.draw(canvas);
				}
			}
		}
	}
	
    public static interface OnBounceListener {
        public abstract void onBounce(AdapterView<?> parent, int position);
    }
    public static interface OnBounceHighListener {
        public abstract void onBounceHigh(AdapterView<?> parent, int position);
    }
	private OnBounceListener bounceListener = null;
    private OnBounceHighListener bounceHighListener = null;
    
    /**
     * This listener is called on release after a pull past listenThreshold.
     */
    public void setOnBounceListener(OnBounceListener onBounceListener) {
    	bounceListener = onBounceListener;
    }
    
    public void setOnBounceHighListener(OnBounceHighListener onBounceHighListener) {
    	bounceHighListener = onBounceHighListener;
    }
}
