/*
 * Decodes a GIF on its own thread through native calls, then keeps a bounded queue of frame
 * bitmaps filled while a second thread posts redraw messages to the caller's Handler at the
 * current frame delay. run first waits until the class-wide status is READY and claims it as
 * DECODING. It then parses the file natively, sends a layout message and loops producing frames
 * until valid is cleared. Consumers take frames with getBitmap; pausePlay and resumePlay pause and
 * resume both loops, and free clears valid so both loops exit.
 */
package com.ant.liao;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import java.util.concurrent.LinkedBlockingQueue;

public class GifJniDecoder extends Thread {

	static {
		System.loadLibrary("gifjni");		
	}

	public static int READY = 0;
	public static int DECODING = 1;
	public static int FINISH = 2;
	private static final int ONLAYOUT = 0;
	private static final int ONDRAW = 1;
	private static String TAG = "gifview";
	/**
	 * Static and shared by every instance, so only one decoder parses at a time; a waiting decoder
	 * polls it every 50 ms inside run.
	 */
	private static volatile int status=READY;
	public  static boolean ifHeaderParsed = false;

	public int width = 0;
	public int height = 0;
	private int[] rawData;

	private String gifFilename;
	private int totalFrame;
	private int currentFrame;
	private int currentDelay;
	private Bitmap currentBitmap;
	private boolean valid;
	private Handler refreshHandler=null;
	private LinkedBlockingQueue<Bitmap> bitmapbuffer;
	private boolean pause=false;
	/**
	 * When the queue holds 20 bitmaps, the producer sleeps currentDelay*10 ms per retry, e.g. 1 s
	 * for a 100 ms frame delay.
	 */
	private int queuecapacity=20;	//播放缓冲大小

	public GifJniDecoder (String filename,Handler handler) {
		gifFilename = filename;
		refreshHandler = handler;
		totalFrame = 0;
		valid = false;
		bitmapbuffer = new LinkedBlockingQueue<Bitmap>(queuecapacity);
	}
	
	public boolean isHeaderFinish(){
		return ifHeaderParsed;
	}
	
	/**
	 * Status passes through FINISH to READY only after the native file is closed, which is what
	 * lets a waiting decoder in another thread start.
	 */
	private void stopTask(){
		valid = false;
		GifJniDecoder.status=GifJniDecoder.FINISH;
		closeFile(gifFilename);
		GifJniDecoder.status=GifJniDecoder.READY;
	}

	public void run(){
		
		//等待与占用在同一把锁内，两个解码器不会同时开始
		synchronized(GifJniDecoder.class){
			while(GifJniDecoder.status!=GifJniDecoder.READY)SystemClock.sleep(50);
			GifJniDecoder.status=GifJniDecoder.DECODING;
		}
		Log.d(TAG,"start parse "+gifFilename);
		
		valid = true;
		//绘图线程
		redrawThread.start();
		
		// Only -1 and -2 end the thread here; any other result continues into layout and playback.
		int result = gifSlurp(gifFilename);
		if (result==-1) { 
			//解码错误
			Log.e(TAG,"parse error");
			stopTask();
			return;
		} else if (result==-2) {
			//线程被外部中断
			Log.w(TAG,"interrupted! clean memory");
			stopTask();
			return;
		} 
		
		Log.d(TAG,String.valueOf(height)+"x"+String.valueOf(width));
		
		//初始化画布
		reLayout();
		
		//初始化播放线程
		currentFrame = 0;
		totalFrame = getImageCount();
		// From here free() no longer calls interruptDecoding, but other decoders still wait until
		// stopTask resets the status to READY.
		GifJniDecoder.status=GifJniDecoder.FINISH;
		Log.d(TAG,"parse over");
		
		//解码播放线程
		while (valid) {
			
			if(!pause){
				//正常播放
				currentDelay = getDelayAt(currentFrame);
				rawData = getFrameAt(currentFrame);
				// Wraps to loop the animation, e.g. with 5 frames index 4 is followed by 0.
				currentFrame = (currentFrame + 1) % totalFrame;
				
				currentBitmap = Bitmap.createBitmap(rawData, width, height, Bitmap.Config.ARGB_4444);
				// Checking valid lets free() end this wait even while the queue stays full.
				while((!bitmapbuffer.offer(currentBitmap))&&valid){
					SystemClock.sleep(currentDelay*(queuecapacity/2));
				}
			}else{
				SystemClock.sleep(100);
			}

		}
		
		Log.d(TAG,"stop gif");
		stopTask();
	}
	
	private Thread redrawThread = new Thread() {
		
		public void run(){
			while(valid){
				if(!pause){
					reDraw();
					// A delay of 0 falls back to 200 ms.
					SystemClock.sleep(currentDelay==0?200:currentDelay);
				}else{
					SystemClock.sleep(200);
				}
			}
		}
		
	};

	//载入画布
	private void reLayout(){
		rawData = new int[width * height];
		Message msg=refreshHandler.obtainMessage();
		msg.what=GifJniDecoder.ONLAYOUT;
		refreshHandler.sendMessage(msg);
	}
	
	//绘图
	private void reDraw(){
		Message msg=refreshHandler.obtainMessage();
		msg.what=GifJniDecoder.ONDRAW;
		refreshHandler.sendMessage(msg);
	}
	
	//将当前帧放入播放缓冲
	private void parseHandler(){
		currentBitmap = Bitmap.createBitmap(rawData, width, height, Bitmap.Config.ARGB_4444);
		while((!bitmapbuffer.offer(currentBitmap))&&valid){
			SystemClock.sleep(currentDelay*(queuecapacity/2));
		}
	}
	
	//gif暂停
	public void pausePlay(){
		pause=true;
		Log.d(TAG,"gif paused");
	}
	
	//gif继续
	public void resumePlay(){
		pause=false;
		Log.d(TAG,"gif resumed");
	}
	
	//解码器关闭
	public void free(){
		Log.d(TAG,"need stop gif");
		// interruptDecoding is called only while the status is not FINISH, i.e. while a decoder is
		// still waiting or parsing.
		if(GifJniDecoder.status!=GifJniDecoder.FINISH) interruptDecoding();
		valid = false;
	}
	
	/**
	 * Blocks until the producer has queued a frame; returns null if the waiting thread is
	 * interrupted.
	 */
	public Bitmap getBitmap(){
		
		Bitmap bitmap=null;
		try {
			bitmap=bitmapbuffer.take();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	private native int gifSlurp(String filename);
	private native void interruptDecoding();
	private native void closeFile(String filename);
	private native int getImageCount();
	private native int[] getFrameAt(int index);
	private native int getDelayAt(int index);
	private native int getWidth();
	private native int getHeight();
}
