package com.ant.liao;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

/**
 * Plays a GIF file through GifJniDecoder: the decoder thread posts ONLAYOUT once the file is
 * decoded and its size known, then ONDRAW for each frame, which is taken with getBitmap() and
 * drawn scaled to fit the screen size set on the view.
 */
public class GifView extends View {

	public enum GifImageType {
		WAIT_FINISH
	}

	private static final int ONLAYOUT = 0;
	private static final int ONDRAW = 1;

	private GifJniDecoder decoder = null;
	private Bitmap currentBitmap = null;
	private boolean sizeKnown = false;
	private boolean paused = false;
	private int frameWidth = 0, frameHeight = 0;
	private int screenWidth = 0, screenHeight = 0;
	private Rect dst = new Rect();
	private Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

	public GifView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	//GifJniDecoder hands frames only after the whole file is decoded, which is WAIT_FINISH
	public void setGifImageType(GifImageType type) {
	}

	public void setScreeenWidth(int width) {
		screenWidth = width;
	}

	public void setScreeenHeight(int height) {
		screenHeight = height;
	}

	public void setGifImage(String path) {
		// The old decoder is freed first; its handler stays attached to it, so any message it
		// still posts fails the source check and is dropped.
		if (decoder != null) releaseResource();
		sizeKnown = false;
		paused = false;
		DecoderHandler handler = new DecoderHandler();
		decoder = new GifJniDecoder(path, handler);
		// The handler must know its decoder before the thread starts, or the first ONLAYOUT would
		// fail the source check and be lost.
		handler.source = decoder;
		decoder.start();
	}

	public boolean isWorking() {
		return decoder != null;
	}

	public void pause() {
		// Needs a decoder: call only between setGifImage and releaseResource, or this throws
		// NullPointerException.
		paused = true;
		decoder.pausePlay();
	}

	public void resume() {
		paused = false;
		decoder.resumePlay();
	}

	public void releaseResource() {
		decoder.free();
		decoder = null;
	}

	//the frame keeps its aspect ratio and fits the screen
	private int scaledWidth() {
		return Math.round(frameWidth * scale());
	}

	private int scaledHeight() {
		return Math.round(frameHeight * scale());
	}

	private float scale() {
		// Until both sizes are known the scale is 1, so before ONLAYOUT the view measures at the
		// frame size, which is then 0 by 0.
		if (screenWidth <= 0 || screenHeight <= 0 || frameWidth <= 0 || frameHeight <= 0) return 1f;
		// The smaller ratio keeps the whole frame on screen: a 480x800 screen and a 240x100 frame
		// give min(2.0, 8.0) = 2, so the frame is drawn 480x200.
		return Math.min((float) screenWidth / frameWidth, (float) screenHeight / frameHeight);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(resolveSize(scaledWidth(), widthMeasureSpec),
				resolveSize(scaledHeight(), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (currentBitmap == null) return;
		int w = scaledWidth();
		int h = scaledHeight();
		// Centres the frame; if the view is smaller than the frame, the offsets go negative and it
		// overhangs equally on both sides.
		int left = (getWidth() - w) / 2;
		int top = (getHeight() - h) / 2;
		dst.set(left, top, left + w, top + h);
		canvas.drawBitmap(currentBitmap, null, dst, paint);
	}

	//only the current decoder's messages count; getBitmap() blocks, so a frame is taken only
	//once the file is decoded and while playing
	private class DecoderHandler extends Handler {
		GifJniDecoder source;

		@Override
		public void handleMessage(Message msg) {
			if (source != decoder) return;
			switch (msg.what) {
			case ONLAYOUT:
				frameWidth = decoder.width;
				frameHeight = decoder.height;
				sizeKnown = true;
				// The frame size has changed, so onMeasure has to run again.
				requestLayout();
				break;
			case ONDRAW:
				// Frames that arrive while paused are skipped, so the last one drawn stays on
				// screen.
				if (sizeKnown && !paused) {
					currentBitmap = decoder.getBitmap();
					invalidate();
				}
				break;
			}
		}
	}
}
