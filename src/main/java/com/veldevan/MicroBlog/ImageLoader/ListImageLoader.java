/*
 * Loads images for list rows as rounded-corner Drawables, looking first in a map of soft
 * references, then in a file at the path TwitterService.getImagePath gives, and otherwise queuing
 * a download on a StackThreadPool. A map entry whose value is null marks a URL as already
 * requested; loadDrawable then returns null, and the handler it built delivers the later result to
 * the ImageCallback. A download decodes the stream, rounds the corners and writes a PNG copy on a
 * separate thread; if decoding fails, the raw bytes are saved first and decoded from the file.
 * IOExceptions whose message mentions "space" send CLEAR_CACHE, which can show a dialog offering
 * to delete old pictures.
 */
package com.veldevan.MicroBlog.ImageLoader;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.veldevan.MicroBlog.MyPreference;
import com.veldevan.MicroBlog.R;
import com.veldevan.MicroBlog.service.TwitterService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;

public class ListImageLoader {
	public static final int FORCEDOWNLOAD = 1;
	public static final int NODOWNLOAD = 2;
	public static final int DOWNLOAD = 3;
	public static final int CLEAR_CACHE=99;
	/**
	 * Keyed by image URL. A null value, or a cleared soft reference, means the URL was requested
	 * but no drawable is held.
	 */
	private HashMap<String, SoftReference<Drawable>> imageCache = new HashMap<String, SoftReference<Drawable>>();
	private StackThreadPool threadPool = new StackThreadPool();
	
	public static int cornor = -1;// corner radius in pixels, set on first use from the screen density
	
	public String getCurDown() {
		return threadPool.getCurDownloadUrl();
	}

	public Drawable loadDrawable(final Context actCtx, final String imageUrl,
			final ImageCallback imageCallback, int downloadOption) {
		if(cornor<0){
			// Worked case: a density of 1.5 gives ceil(4.5), so 5 px. Being static, the radius is
			// fixed by the first context seen.
			cornor=(int)Math.ceil(3.0f*actCtx.getResources().getDisplayMetrics().density);
		}
		//not forced: try the local caches first
		if (downloadOption != FORCEDOWNLOAD) {
			if (imageCache.containsKey(imageUrl)) {
				SoftReference<Drawable> softReference = imageCache.get(imageUrl);
				if (softReference != null) {
					Drawable drawable = softReference.get();
					if (drawable != null) {
						return drawable;
					}
				}
			}
			//if not in memory, try sdcard
			Drawable drawable = loadImageFromSD(imageUrl);
			if (drawable != null) {
				imageCache.put(imageUrl, new SoftReference<Drawable>(drawable));
				return drawable;
			}
			//if already recorded (downloading or failed), do nothing
			if (imageCache.containsKey(imageUrl)) {
				return null;
			}
			//no local cache and need not downloading, return null
			if (downloadOption == NODOWNLOAD) {
				return null;
			} 
		}
		else {
			//already downloading, do nothing to avoid duplicates
			if (threadPool.containsDownloadUrl(imageUrl)) {
				return null;
			}
		}
		//no local cache and need downloading, then download now!
		imageCache.put(imageUrl, null);
		// The no-argument Handler binds to the calling thread's Looper, so this method must run on
		// a thread that has one, normally the UI thread.
		final Handler handler = new Handler() {
			public void handleMessage(Message message) {
				if (message.what == CLEAR_CACHE) {
					long last_warning_cache = MyPreference.getLastWarning(actCtx
							.getApplicationContext());
					long now = new Date().getTime();
					// 3600000 ms is one hour, so the clear-cache dialog appears at most once per
					// hour, with the time kept in MyPreference.
					if (now - last_warning_cache > 3600000) {
						new AlertDialog.Builder(actCtx)
								.setTitle(R.string.if_clear_cache)
								.setMessage(R.string.clear_cache_message)
								.setPositiveButton(R.string.clear_lbl,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												TwitterService.deleteOldPic(
														actCtx, 7);
												dialog.dismiss();
											}
										})
								.setNegativeButton(R.string.cancel_lbl,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
											}
										}).show();
						MyPreference.setLastWarning(actCtx.getApplicationContext(),
								now);
					}
				} else {
					imageCallback.imageLoaded((Drawable) message.obj, imageUrl);
				}
			}
		};

		// The pool ignores a URL it already has queued or running, so a forced call does not start
		// a second download.
		threadPool.pushNewThread(imageUrl, handler, imageCache);

		return null;
	}
	public static Drawable loadImageFromUrl(String url, final Handler handler) {
		URL imageUrl;
		InputStream is = null;
		final String localPath = TwitterService.getImagePath(url);
		try {
			imageUrl = new URL(url);
			// Two attempts in all. A null stream, an IOException and a NullPointerException each
			// use up one attempt.
			int retry_time = 2;

			while (retry_time != 0) {

				try {
					is = (InputStream) imageUrl.getContent();

					if (is == null) {
						retry_time -= 1;
						continue;
					}

					final Bitmap decoded = BitmapFactory.decodeStream(is);
					try {
						is.close();
					} catch (IOException e) {
					}
					final Bitmap bmp = createCornorBitmap(decoded, cornor);
					if (decoded == null) {
						// The break leaves retry_time above zero, so control skips the return
						// below and reaches the save-to-file-then-decode path.
						boolean downFileFirst = true;
						if (downFileFirst) {
							break;
						} else {
							return null;
						}
					}

					final Drawable ret = new BitmapDrawable(bmp);
					
					// Writing the file off this thread lets the drawable return at once. If the
					// write fails, the partial file is deleted.
					new Thread() {
						@Override
						public void run() {
							try {
								sleep(50);
							} catch (InterruptedException e1) {
								e1.printStackTrace();
							}
							File f = new File(localPath);
							try {
								if (!f.exists())
									f.createNewFile();
								FileOutputStream os = new FileOutputStream(f);
								decoded.compress(Bitmap.CompressFormat.PNG, 100, os);
								os.close();

								Log.d("record", localPath + " downloaded");
							} catch (IOException e) {
								f.delete();
								if (e.getMessage() != null && e.getMessage().toLowerCase().indexOf("space") >= 0) {
									handler.sendEmptyMessage(CLEAR_CACHE);
								}
							}// sd卡空间不足，不能写入
						};
					}.start();
					return ret;
				} catch (OutOfMemoryError e) {
					if (is != null) {
						try {
							is.close();
						} catch (IOException e1) {
						}
					}
					return null;
				} catch (IOException e) {
					Log.d("record", "list ioexception");
				} catch (NullPointerException e) {
					Log.d("record", "list nullexception");
				}
				retry_time -= 1;

				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
					}
				}
			}
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
			// all retries failed
			if (retry_time == 0) {
				return null;
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		}

		// Fallback: fetches the URL again and streams it to the local file in 5000-byte chunks,
		// then decodes from the file.
		try {
			Log.d("record", "down to sd first");
			is = (InputStream) imageUrl.getContent();
			File f = new File(localPath);
			if (!f.exists())
				f.createNewFile();

			FileOutputStream os = new FileOutputStream(f);
			byte[] bytes = new byte[5000];
			int len;
			while ((len = is.read(bytes)) > 0) {
				os.write(bytes, 0, len);
			}
			is.close();
			os.close();
			try {
				final Bitmap decoded = BitmapFactory.decodeFile(localPath);
				final Bitmap bmp = createCornorBitmap(decoded, cornor);
				if (bmp == null) {
					return null;
				}

				return new BitmapDrawable(bmp);

			} catch (OutOfMemoryError e) {
				return null;
			}

		} catch (IOException e) {
			e.printStackTrace();
			if (e.getMessage() != null && e.getMessage().toLowerCase().indexOf("space") >= 0) {
				handler.sendEmptyMessage(CLEAR_CACHE);
			}
			return null;
		} catch (NullPointerException e) {
			return null;
		}
	}
	/**
	 * Fills a rounded rectangle and then draws the source with SRC_IN, so only pixels inside the
	 * rounded shape are kept. The result is a new ARGB_4444 bitmap; a radius of 0 or less returns
	 * the input unchanged.
	 */
	public static Bitmap createCornorBitmap(Bitmap bmp, float roundPx){
		if(bmp==null){
			return null;
		}
		//nocorner
		if(roundPx<=0){
			return bmp;
		}
		int w=bmp.getWidth();
		int h=bmp.getHeight();
		if(w<=0||h<=0){
			return null;
		}
		
		
		final Bitmap ret = Bitmap.createBitmap(w,h, Bitmap.Config.ARGB_4444);
		final Canvas canvas = new Canvas(ret);
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, w,h);
		final RectF rectF = new RectF(rect);
		
		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(0xff424242);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bmp, rect, rect, paint);
		
		return ret;
	}

	public static Drawable loadImageFromSD(String url) {
		String path = TwitterService.getImagePath(url);
		File f = new File(path);
		// Returns null when getImagePath yields an empty path or no file exists there.
		if (path.length() <= 0 || (!f.exists())) {
			return null;
		}
		// Each read sets the file's modification time to now.
		f.setLastModified(new Date().getTime());
		Bitmap decoded=BitmapFactory.decodeFile(path);
		Bitmap bmp=createCornorBitmap(decoded,cornor);
		if(bmp==null){
			return null;
		}
		
		return new BitmapDrawable(bmp);
	}

	public interface ImageCallback {
		public void imageLoaded(Drawable imageDrawable, String imageUrl);
	}

	/**
	 * Detaches each live drawable from its callback, then empties the cache and the pool's queue.
	 */
	public void clear() {
		String[] keys = new String[imageCache.size()];
		imageCache.keySet().toArray(keys);
		for (int i = 0; i < keys.length; i++) {
			SoftReference<Drawable> sr = imageCache.get(keys[i]);
			if (sr == null) {
				continue;
			}
			Drawable d = sr.get();
			if (d == null) {
				continue;
			}
			d.setCallback(null);
		}
		imageCache.clear();
		threadPool.clear();
	}

	
}
