/*
 * Shows the full-size picture for a list of image URLs passed in the launching intent, and lets
 * the user save the last URL's image under a chosen file name. onCreate reads the list, looks up
 * the views, builds the static update_mHandler and a LayerImageLoader that is given that handler
 * and CHANGE_DISPLAY. The first onResume starts the loader on its own thread after a 100 ms delay.
 * Each CHANGE_DISPLAY message either hands a GIF path to the GifView or passes a Bitmap to
 * refreshPage, which turns landscape images upright and scales them to the screen width. When the
 * finishing activity stops, it cancels the loader and clears the static handler.
 */
package com.veldevan.MicroBlog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.veldevan.MicroBlog.ImageLoader.LayerImageLoader;
import com.ant.liao.GifView;
import com.mobclick.android.MobclickAgent;

import java.io.File;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class OriginalPic extends Activity {
	protected static final int CHANGE_DISPLAY = 1;
	protected static final int GIF_TYPE = 2;
	/**
	 * Filled from the default display in onCreate; refreshPage and the GifView size their output
	 * from these.
	 */
	private int ScreenWidth, ScreenHeight;
	ImageView bigPicture;
	ImageView loadingSign;
	GifView gifPicture;
	LayerImageLoader imgLoader;
	String[] url_list = null;
	/**
	 * Static and public so code outside this instance can post to it; it is null until initData
	 * runs and set back to null when the finishing activity stops.
	 */
	public static Handler update_mHandler;
	private AnimationDrawable freshIcon = null;

	// 取得图片的intent的key
	public static final String URL_LIST = "extra_orignal_pic_url_list";
	private static final int MENU_SAVE_IMAGE = Menu.FIRST;

	/**
	 * Renders a drawable at its intrinsic size into a new bitmap: opaque drawables get RGB_565 (2
	 * bytes per pixel), others ARGB_8888 (4 bytes) so transparency survives. setBounds is needed
	 * because draw paints only inside the drawable's bounds.
	 */
	Bitmap drawableToBitmap(Drawable drawable) {
		Bitmap.Config config = drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
				: Bitmap.Config.RGB_565;
		Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
				drawable.getIntrinsicHeight(), config);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
				drawable.getIntrinsicHeight());
		drawable.draw(canvas);
		return bitmap;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.big_picture);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		ScreenHeight = dm.heightPixels;
		ScreenWidth = dm.widthPixels;
		Intent intent = getIntent();
		url_list = intent.getStringArrayExtra(URL_LIST);
		if (url_list == null) {
			finish();
		}
		// initUI must run before initData and onResume, which use the views it looks up; initData
		// must build imgLoader before onResume starts it.
		threadStarted = false;
		initUI();
		initData();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		String[] picOptions = getResources().getStringArray(R.array.detail_pic_options);
		// Only the second entry of the string array is used, as the single save item.
		menu.add(0, MENU_SAVE_IMAGE, 0, picOptions[1]);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case MENU_SAVE_IMAGE:
				if (url_list.length > 0) {
					// The save action always takes the last URL of the list.
					final String pic = url_list[url_list.length - 1];
					if(pic == null || pic.length() == 0) {
						handled = true;
						break;
					}
					// The folder sits under /sdcard/ and is forced to end in a slash, so
					// downFolder plus the file name forms a full path.
					String picFolder = "/sdcard/"
							+ MyPreference.getPicDownFolder(getApplicationContext());
					if(!picFolder.endsWith("/")) {
						picFolder = picFolder + "/";
					}
					// 确认该文件夹存在
					final String downFolder = picFolder;
					File folder = new File(picFolder);
					if(!folder.exists()){
						// Only a SecurityException aborts here, with a toast; in every other case
						// the naming dialog opens.
						try{
							folder.mkdir();
						} catch (SecurityException se) {
							Toast.makeText(getApplicationContext(),
									R.string.dir_not_exist, Toast.LENGTH_SHORT)
									.show();
							handled = true;
							break;
						}
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(getString(R.string.save_pic_title));
					RelativeLayout dialogView = new RelativeLayout(getApplicationContext());
					View.inflate(getApplicationContext(), R.layout.input_file_name, dialogView);
					builder.setView(dialogView);
					// builder.create会返回一个Dialog对象。和show() dismiss()相关
					final Dialog dialogSetName = builder.create();
					TextView foldText = (TextView)dialogView.findViewById(R.id.FolderText);
					foldText.setText(picFolder);
					// 设置文件名
					EditText fName = (EditText)dialogView.findViewById(R.id.FileName);
					Date now = new Date();
					// Default name built from the current time, fields without zero padding:
					// getYear counts from 1900 and getMonth from 0, hence the offsets, and 9:05:07
					// ends the name in -9-5-7.png.
					fName.setText((now.getYear() + 1900) + "-" + 
							(now.getMonth() + 1) + "-" + 
							now.getDate() + "-" +
							now.getHours() + "-" +
							now.getMinutes() + "-" +
							now.getSeconds() + ".png");
					fName.setSelectAllOnFocus(true);
					dialogView.findViewById(R.id.BtnCancel).setOnClickListener(new View.OnClickListener() {    
						
						public void onClick(View v) {
							dialogSetName.cancel();
						}
					});
					dialogView.findViewById(R.id.BtnOk).setOnClickListener(new View.OnClickListener() {    
						
						public void onClick(View v) {
							// The name is read back from the dialog when OK is pressed, so the
							// user's edits are used; an empty field only shows a toast and leaves
							// the dialog open.
							EditText filename = (EditText)dialogSetName.findViewById(R.id.FileName);
							if(filename.getText().length() > 0) {
								String fileNameStr = filename.getText().toString().trim();
								// saveImageAs reports back with what codes: DOWNLOADING for
								// download started, FAILED for failure, SUCCEED for success.
								Handler handler = new Handler() {
									@Override
									public void handleMessage(Message msg) {
										switch (msg.what) {
											case LayerImageLoader.DOWNLOADING:
												Toast.makeText(getApplicationContext(),
														R.string.start_down_pic, 
														Toast.LENGTH_SHORT).show();
												break;
											case LayerImageLoader.FAILED:
												Toast.makeText(getApplicationContext(),
														R.string.save_pic_fail, 
														Toast.LENGTH_SHORT).show();
												break;
											case LayerImageLoader.SUCCEED:
												Toast.makeText(getApplicationContext(),
														R.string.save_pic_success, 
														Toast.LENGTH_SHORT).show();
												break;
										}
									}
								};
								LayerImageLoader.saveImageAs(getApplicationContext(), pic,
										downFolder + fileNameStr,
										handler);
								// The dialog closes as soon as the save is handed off; its outcome
								// arrives later through the handler.
								dialogSetName.dismiss();
							} else {
								Toast.makeText(OriginalPic.this, R.string.enter_filename,
										Toast.LENGTH_SHORT).show();
							}
						}
					});
					dialogSetName.show();
				}
				handled = true;
				break;
		}
		return handled;
	}

	boolean threadStarted = false;

	@Override
	public void onResume() {
		super.onResume();
		// Resumes GIF playback that onPause paused.
		if (gifPicture.isWorking()) {
			gifPicture.resume();
		}
		// The image load starts once per activity instance. The flag is set when the delayed
		// message is scheduled, so a quick second resume schedules no other.
		if (!threadStarted) {
			threadStarted = true;
			// Runs on the main thread, so the loading animation is started there before the
			// loader, used as a Runnable, begins on a new thread.
			final Handler initHandler = new Handler() {
				public void handleMessage(Message msg) {
					if (freshIcon == null) {
						freshIcon = (AnimationDrawable) loadingSign
								.getDrawable();
					}
					freshIcon.start();
					loadingSign.setVisibility(View.VISIBLE);
					new Thread(imgLoader).start();
				}
			};
			final Timer initTimer = new Timer();
			TimerTask initial = new TimerTask() {
				public void run() {
					Message msg = new Message();
					initHandler.sendMessage(msg);
					// The timer's thread ends after this one run.
					initTimer.cancel();
				}
			};
			// The TimerTask fires once after 100 ms on the timer thread and only posts a message,
			// leaving all view work to initHandler.
			initTimer.schedule(initial, 100);
		}
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		if (gifPicture.isWorking()) {
			gifPicture.pause();
		}
	}

	/**
	 * type is the message's arg1: any nonzero value draws the picture fully opaque, 0 draws it at
	 * alpha 200 while the loading sign still shows.
	 */
	private void refreshPage(int type, Bitmap bmp) {
		Bitmap target;
		int w_d = bmp.getWidth();
		int h_d = bmp.getHeight();
		// Landscape images are turned upright into a portrait bitmap; on OutOfMemoryError both
		// target sides halve and the draw is retried, so a 600×400 image tries 400×600, then
		// 200×300.
		if (w_d > h_d) {
			int w_rotate = h_d;
			int h_rotate = w_d;
			while(true) {
				try {
					target = Bitmap.createBitmap(w_rotate, h_rotate,
							Bitmap.Config.ARGB_8888);
					Canvas canvasBmp = new Canvas(target);
					Matrix matrix = new Matrix();
					// A 90-degree turn about (h/2, h/2) maps a point (x, y) to (h - y, x). A w×h
					// image therefore lands exactly inside an h×w area, which is then scaled to the
					// target, smaller than that after an OutOfMemoryError.
					matrix.setRotate(90, h_d / 2, h_d / 2);
					matrix.postScale((float) w_rotate / h_d, (float) h_rotate / w_d);
					canvasBmp.drawBitmap(bmp, matrix, new Paint());
					// Later scaling works from the rotated size.
					w_d = target.getWidth();
					h_d = target.getHeight();
					break;
				} catch (OutOfMemoryError e) {
					w_rotate = w_rotate / 2;
					h_rotate = h_rotate / 2;
				}
			}
		} else {
			target = bmp;
		}
		// Width is clamped between 3/4 of the screen width and the full screen width, and height
		// keeps the aspect ratio. With a 480 px screen, 200×300 becomes 360×540, 800×1000 becomes
		// 480×600, and a rotated 400×600 stays 400×600.
		int w = w_d;
		if (w_d > ScreenWidth) {
			w = ScreenWidth;
		}
		if (w_d < ScreenWidth * 3 / 4) {
			w = ScreenWidth * 3 / 4;
		}
		int h = (h_d * w) / w_d;
		Bitmap toShow = Bitmap.createScaledBitmap(target, w, h, false);
		bigPicture.setImageBitmap(toShow);
		if (type > 0) {
			bigPicture.setAlpha(255);
		} else {
			bigPicture.setAlpha(200);
		}
	}

	public void onStop() {
		super.onStop();
		// GIF resources are released on every stop while the view is working, not only when
		// finishing.
		if (gifPicture.isWorking()) {
			gifPicture.releaseResource();
		}
		// Cleanup runs only when the activity is going away: the loader is cancelled, the static
		// handler dropped, and the animation stopped and detached from its view.
		if (isFinishing()) {
			if (imgLoader != null) {
				imgLoader.cancel();
			}
			update_mHandler = null;
			if (freshIcon != null) {
				freshIcon.stop();
				freshIcon.setCallback(null);
			}
		}
	}

	private void initData() {
		// Handles CHANGE_DISPLAY reports: arg1 of 0 shows and animates the loading sign, any other
		// value stops and hides it; arg2 of 1 means obj is a GIF path for the GifView, otherwise
		// obj is a Bitmap for refreshPage.
		update_mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case CHANGE_DISPLAY:
					int freshing_sign = msg.arg1;
					if (loadingSign != null) {
						if (freshing_sign == 0) {
							if (freshIcon == null) {
								freshIcon = (AnimationDrawable) loadingSign
										.getDrawable();
							}
							freshIcon.start();
							loadingSign.setVisibility(View.VISIBLE);
						} else {
							if (freshIcon == null) {
								freshIcon = (AnimationDrawable) loadingSign
										.getDrawable();
							}
							freshIcon.stop();
							loadingSign.setVisibility(View.GONE);
						}
					}
					if (msg.arg2 == 1) {
						Log.d("gifview", "get a gif");
						// The still image view is hidden so only the GifView shows; its mode and
						// the screen size are set before the image is given to it.
						bigPicture.setVisibility(View.GONE);
						gifPicture
								.setGifImageType(GifView.GifImageType.WAIT_FINISH);
						gifPicture.setScreeenWidth(ScreenWidth);
						gifPicture.setScreeenHeight(ScreenHeight);
						gifPicture.setGifImage((String) msg.obj);
					} else {
						Bitmap bmp = (Bitmap) msg.obj;
						if (bmp != null && bigPicture != null) {
							refreshPage(freshing_sign, bmp);
						}
					}
					break;
				default:
					break;
				}
				super.handleMessage(msg);
			}
		};
		// The loader receives the URL list, the screen size, this handler and CHANGE_DISPLAY, the
		// message code handled above.
		imgLoader = new LayerImageLoader(this, url_list, ScreenHeight,
				ScreenWidth, update_mHandler, CHANGE_DISPLAY);
	}

	private void initUI() {
		bigPicture = (ImageView) findViewById(R.id.BigPicture);
		loadingSign = (ImageView) findViewById(R.id.LoadingSign);
		gifPicture = (GifView) findViewById(R.id.GifPicture);
		bigPicture.setImageResource(R.drawable.default_pic);
		// The loading drawable is later cast to AnimationDrawable, so this resource must be an
		// animation.
		loadingSign.setImageResource(R.anim.loading_anim);
	}

}
