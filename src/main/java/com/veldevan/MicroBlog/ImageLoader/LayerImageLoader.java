/*
 * Loads one picture for display, showing a cached version first and downloading the full one when
 * the target is not cached. run takes the last URL in its list as the target. If that file is
 * cached as a GIF or as a decodable bitmap, it is sent at once as finished. Otherwise the nearest
 * cached earlier entry is sent as an interim picture, then the target is downloaded and a final
 * message is posted. Every result goes to one Handler with the caller's what code, where arg1
 * marks the final message and arg2 marks a GIF path. The static helpers share the cache path from
 * TwitterService.getImagePath.
 */
package com.veldevan.MicroBlog.ImageLoader;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.veldevan.MicroBlog.CrTwitterPage;
import com.veldevan.MicroBlog.MyPreference;
import com.veldevan.MicroBlog.R;
import com.veldevan.MicroBlog.service.TwitterService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

public class LayerImageLoader implements Runnable{
	Handler MsgTo;
	int msgWhat;
	/**
	 * Static, so every instance shares these sizes: a constructor given positive values changes
	 * the limits for all later loads, including the scaling loop in loadImageFromUrl.
	 */
	static int screenHeight = 800;
	static int screenWidth = 480;

	/**
	 * Result codes sent as msg.what by saveImageAs, not by run.
	 */
	public final static int FAILED = 1;
	public final static int DOWNLOADING = 2;
	public final static int SUCCEED = 3;
	Context actCtx;
	/**
	 * The last URL is the one to load; earlier entries are only tried from the cache, as interim
	 * pictures shown while the last one downloads.
	 */
	String toDownload[] = null;
	
	public LayerImageLoader(Context acCtx, String target[], int ScreenHeight, int ScreenWidth, Handler handler, int msgWhat) {
		this.toDownload = target;
		this.MsgTo = handler;
		this.msgWhat = msgWhat;
		if(ScreenHeight > 0) {
			screenHeight = ScreenHeight;
		}
		if(ScreenWidth > 0) {
			screenWidth = ScreenWidth;
		}
		
		this.actCtx = acCtx;
		
		// Handler() binds to the Looper of the thread running the constructor, so the loader has
		// to be built on a thread with a Looper, such as the UI thread, for this dialog to show.
		clearCacheHandler = new Handler() {
			public void handleMessage(Message msg) {
				// CLEAR_CACHE is sent by the download code when an IOException message mentions
				// "space". The warning shows at most once per hour, by the time kept in
				// MyPreference.
				if(msg.what == ListImageLoader.CLEAR_CACHE) {
					long last_warning_cache = MyPreference.getLastWarning(actCtx.getApplicationContext());
					long now = new Date().getTime();
					if(now - last_warning_cache > 3600 * 1000) {
						new AlertDialog.Builder(actCtx).
						setTitle(actCtx.getString(R.string.if_clear_cache)).
						setMessage(actCtx.getString(R.string.clear_cache_message)).
						setPositiveButton(actCtx.getString(R.string.clear_lbl), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								TwitterService.deleteOldPic(actCtx, 7);
								dialog.dismiss();
							}
						}).
						setNegativeButton(actCtx.getString(R.string.cancel_lbl), new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).
						show();
						
						// The time is saved only when the dialog is actually shown, so suppressed
						// warnings do not push the next one later.
						MyPreference.setLastWarning(actCtx.getApplicationContext(), now);
					}
				}
			};
		};
	}

	/**
	 * Only clears the handler. A run already in progress still does its work but sends nothing
	 * more, because each send checks MsgTo for null.
	 */
	public void cancel() {
		MsgTo = null;
	}
	
	Handler clearCacheHandler;
	
	@Override
	public void run() {
		Bitmap bmp;
		Message msg;
		// run nulls both fields when it is done, so a second call on the same instance returns
		// here: each loader runs once.
		if(toDownload == null || toDownload.length == 0) {
			return;
		}
		
		// Only the target is checked for a cached GIF; earlier entries are only tried as bitmaps.
		boolean isgif = checkGifSD(toDownload[toDownload.length - 1]);
		
		if(isgif) {
			Log.d("gifview", toDownload[toDownload.length - 1] + " is " + String.valueOf(isgif));
			msg = new Message();
			msg.what = msgWhat;
			// For a GIF the receiver gets a file path rather than a Bitmap, and arg2 tells it
			// which kind it got.
			msg.obj = TwitterService.getImagePath(toDownload[toDownload.length - 1]);
			msg.arg1 = 1;		//finished
			msg.arg2 = 1;		//isgif
			if(MsgTo != null) {
				MsgTo.sendMessage(msg);
			}
			MsgTo = null;
			toDownload = null;
		} else {
			int index = toDownload.length - 1;
			// Walks from the target back to the first entry, sends the first one that decodes from
			// the cache, then stops.
			while(index >= 0) {
				String url = toDownload[index];
				
				bmp = loadImageFromSD(screenHeight, screenWidth, url);
				
				if(bmp == null) {
					index --;
					continue;
				}
				
				msg = new Message();
				msg.what = msgWhat;
				msg.obj = bmp;
				// With three URLs, a cached target goes out with arg1 1 and ends the run just
				// below. If only entry 1 is cached, it goes out with arg1 0 and the download of
				// entry 2 follows.
				if(index == toDownload.length - 1) {
					msg.arg1 = 1;		//coz finished
				} else {
					msg.arg1 = 0;		//coz not finished
				}
				if(MsgTo == null)
					return;
				MsgTo.sendMessage(msg);
				break;
			}
			// The last entry was found in the cache, so no download is needed. If no entry was
			// cached, index ends at -1 and the download goes ahead.
			if(index == toDownload.length - 1) {
				MsgTo = null;
				toDownload = null;
				return;
			}
			// The final message is always sent, with a null obj if loading fails, so the receiver
			// can stop waiting. A GIF whose download failed leaves no file, so it is sent as such a
			// failure, not as a GIF.
			String url = toDownload[toDownload.length - 1];
			Log.d("gifview", "start download");
			// checkGifURL opens its own connection to read the header, so a GIF costs two
			// requests: one to check the header and one in downloadFromUrl.
			if(checkGifURL(url)) {
				downloadFromUrl(url, clearCacheHandler);
				msg = new Message();
				msg.what = msgWhat;
				msg.obj = loadGifFromSD(url);
				msg.arg1 = 1;		//finished
				msg.arg2 = msg.obj != null ? 1 : 0;		//isgif
				if(MsgTo != null) {
					MsgTo.sendMessage(msg);
				}
				MsgTo = null;
				toDownload = null;
				return;
				
			} else {
				// On success this call also writes the decoded picture into the cache, on its own
				// thread.
				bmp = loadImageFromUrl(screenHeight, screenWidth, url, clearCacheHandler);
				if(bmp != null) {
					msg = new Message();
					msg.what = msgWhat;
					msg.obj = bmp;
					msg.arg1 = 1;		//coz finished
					if(MsgTo != null) {
						MsgTo.sendMessage(msg);
					}
				} else {
					msg = new Message();
					msg.what = msgWhat;
					msg.obj = null;
					msg.arg1 = 1;		//coz finished
					if(MsgTo != null) {
						MsgTo.sendMessage(msg);
					}
				}
				MsgTo = null;
				toDownload = null;
				return;
			}
		}
	}

	/**
	 * True only when the first three bytes from the URL are the GIF signature "GIF". An
	 * IOException or a null stream counts as not a GIF, which sends the URL down the bitmap path.
	 */
	private boolean checkGifURL(String url) {
		InputStream is = null;
		try {
			URL imageUrl = new URL(url);
			is = (InputStream) imageUrl.getContent();
			byte bh[] = new byte[3];
			is.read(bh);
			if(bh[0] == 'G' && bh[1] == 'I' && bh[2] == 'F') {
				is.close();
				return true;
			} else {
				is.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			if(is != null) {
				try {
					is.close();
				} catch (IOException e1) {}
			}
			return false;
		} catch(NullPointerException e) {
			return false;
		}
		Log.d("gifview", url +"is" + " not " + "gif");
		return false;
	}

	/**
	 * Applies the same header test to the cached file; a missing file gives false without opening
	 * anything.
	 */
	private boolean checkGifSD(String url) {
		boolean bRet = false;
		String path = TwitterService.getImagePath(url);
		File file = new File(path);
		FileInputStream fis = null;
		try {
			if (!file.exists()) {
				return bRet;
			} else {
				fis = new FileInputStream(file);
				byte bh[] = new byte[3];
				fis.read(bh);
				if(bh[0] == 'G' && bh[1] == 'I' && bh[2] == 'F') {
					fis.close();
					return true;
				} else {
					fis.close();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			if(fis != null) {
				try {
					fis.close();
				} catch (IOException e1) {}
			}
			return false;
		}
		Log.d("gifview", url +"is" + (bRet ? " " : " not ") + "gif");
		return false;
	}

	/**
	 * Streams the URL into the cache path in 5000-byte chunks, overwriting any existing file.
	 * Errors are only logged, so callers learn the result by checking for the file afterwards, as
	 * run does through loadGifFromSD.
	 */
	private static void downloadFromUrl(String url, Handler handler) {
		String path = TwitterService.getImagePath(url);
		URL myFileUrl = null;
		InputStream is = null;
		FileOutputStream fos = null;
		try {
			myFileUrl = new URL(url);
			is = (InputStream) myFileUrl.getContent();
			File file = new File(path);
			if(!file.exists()) {
				file.createNewFile();
			}
			fos = new FileOutputStream(file);
			byte bh[] = new byte[5000];
			int len = 0;
			while((len = is.read(bh)) > 0) {
				fos.write(bh, 0, len);
			}
			fos.close();
       } catch (MalformedURLException e) {
           e.printStackTrace();
       } catch (IOException e) {
			e.printStackTrace();
			// A file that failed partway is removed, so it is not taken for a cached picture.
			if(fos != null) {
				new File(path).delete();
			}
			// The match ignores case, so a message such as "No space left on device" triggers the
			// warning.
			if(e.getMessage() != null && e.getMessage().toLowerCase().indexOf("space") >= 0) {
				handler.sendEmptyMessage(ListImageLoader.CLEAR_CACHE);
			}
		} catch(NullPointerException e) {
			e.printStackTrace();
		} finally {
			try {
				if(fos != null) fos.close();
				if(is != null) is.close();
			} catch (IOException e) {}
		}
	}

	/**
	 * Decodes a picture straight from the network in two passes: the first reads only the bounds
	 * to choose a sample size, and the second decodes at that size. On success the bitmap is
	 * returned at once and also written to the cache as a PNG. If the bounds or the decode come
	 * back empty, it downloads the file with downloadFromUrl and decodes it with loadImageFromSD.
	 */
	public static Bitmap loadImageFromUrl(int ScreenHeight, int ScreenWidth, String url, Handler handler)
	{
		if(url.length() <= 0) {
			return null;
		}
		// Only sizeType 2 (URLs containing "orignal" or "large") is scaled down; all other sizes
		// decode at a sample size of 1.
		int sizeType = 0;
		if (url.toLowerCase().contains("bmiddle")) {
			sizeType = 1;
		} else if (url.toLowerCase().contains("orignal") || url.toLowerCase().contains("large")) {
			sizeType = 2;
		}
		
		// Two counted attempts; an OutOfMemoryError uses one up too.
		int retry = 2;
		InputStream inputStream = null;
		while(retry != 0) {
			try {
				URL imageUrl = new URL(url);
				int startScale = 1;
				inputStream = (InputStream) imageUrl.getContent();
				
				if (inputStream == null) {
					retry--;
					continue;
				}

				BitmapFactory.Options opt = null;
				opt = new BitmapFactory.Options();
				opt.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(inputStream, null, opt);
				inputStream.close();
				inputStream = null;
				if(opt.outHeight > 0 && opt.outWidth > 0) {
					
					if(sizeType == 2) {
						int max, min;
						if(opt.outHeight > opt.outWidth) {
							max = opt.outHeight;
							min = opt.outWidth;
						} else {
							max = opt.outWidth;
							min = opt.outHeight;
						}
						// For a 3000x2000 picture with 800x480 limits, this loop stops at scale 3
						// (1000x666 still exceeds both limits, 750x500 does not). The pixel cap of
						// 225000, or 500000 when SdkTypeGreaterThan16 is true, then raises it: to
						// 6 (500x333 = 166500) under the smaller cap, or to 4 (750x500 = 375000)
						// under the larger one.
						while((max / (startScale + 1)) > screenHeight && (min / (startScale + 1)) > screenWidth) {
							startScale ++;
						}
						int thres = 375 * 600;
						if (CrTwitterPage.SdkTypeGreaterThan16()) {
							thres = 800 * 25 * 25;
						} 
						while(max / startScale  * (min / startScale) > thres) {
							startScale ++;
						}
					}
					
					opt.inSampleSize = startScale;
					opt.inJustDecodeBounds = false;
					// The bounds pass consumed the first stream, so the URL is fetched again for
					// the real decode.
					inputStream = (InputStream) imageUrl.getContent();
					
					if (inputStream == null) {
						retry --;
						continue;
					}
					
					Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, opt);
					try {
						inputStream.close();
						inputStream = null;
					} catch (IOException e) {}
					
					if (bitmap != null) {
						// Writes the PNG on a separate thread after a 50 ms pause, so the bitmap
						// is returned without waiting for compression.
						new Thread() {
							public void run() {
								try {
									Thread.sleep(50);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}

								String path = TwitterService.getImagePath(url);
								File file = new File(path);
								try {
									bitmap.compress(Bitmap.CompressFormat.PNG, 100,
											new FileOutputStream(file));
								} catch (SecurityException e) {
								} catch (FileNotFoundException e) {
								}
								Log.d("record", "big pic " + url + " downloaded");
							}
						}.start();
						return bitmap;
					}
				}
			} catch (MalformedURLException e) {
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				if(inputStream != null) {
					try {
						inputStream.close();
						inputStream = null;
					} catch (IOException e1) {}
				}
				Log.d("record", "ioexception");
				if(retry == 0) {
					return null;
				}
				retry --;
				continue;
			} catch (NullPointerException e) {
				e.printStackTrace();
				if(inputStream != null) {
					try {
						inputStream.close();
						inputStream = null;
					} catch (IOException e1) {}
				}
				Log.d("record", "nullexception");
				if(retry == 0) {
					return null;
				}
				retry --;
				continue;
			} catch (OutOfMemoryError e) {
				// try again, counting this attempt
				retry --;
				continue;
			}
			// decoding from the stream failed, store the file first and decode it from there
			Log.d("record", "down to sd first");
			downloadFromUrl(url, handler);
			return loadImageFromSD(ScreenHeight, ScreenWidth, url);
		}
		// Reached only after the attempts run out; closes a stream left open by the last attempt.
		if(inputStream != null) {
			try {
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Downloads the URL into the cache and returns the cached file's path, or null on failure. As
	 * in downloadFromUrl, a partial file is removed and a full disk is reported through the
	 * handler.
	 */
	public static String loadGifFromUrl(String url, Handler handler){
		String path = TwitterService.getImagePath(url);
		URL myFileUrl = null;
		FileOutputStream fos = null;
		try {
			myFileUrl = new URL(url);
			InputStream is = (InputStream) myFileUrl.getContent();
			File file = new File(path);
			if(!file.exists()) {
				file.createNewFile();
			}
			fos = new FileOutputStream(file);
			byte bh[] = new byte[5000];
			int len = 0;
			Log.d("gifview", "start download gif");
			while((len = is.read(bh)) > 0) {
				fos.write(bh, 0, len);
			}
			fos.close();
			return loadGifFromSD(url);
       } catch (MalformedURLException e) {
           e.printStackTrace();
       } catch (IOException e) {
			e.printStackTrace();
			if(fos != null) {
				new File(path).delete();
			}
			if(e.getMessage() != null && e.getMessage().toLowerCase().indexOf("space") >= 0) {
				handler.sendEmptyMessage(ListImageLoader.CLEAR_CACHE);
			}
		} catch(NullPointerException e) {
			e.printStackTrace();
		} 
       return null;
	}

	/**
	 * Returns the cache path when the file exists and sets its modification time to now, marking
	 * it as recently used. An empty URL or a missing file gives null.
	 */
	public static String loadGifFromSD(String url) {
		String path = null;
		boolean type = false;
		if(url.toLowerCase().contains("bmiddle")) {
			type = false;//bmiddle type
		} else if(url.toLowerCase().contains("orignal")) {
			type = true;//orignal type
		} else {//the most common is middle pic
			type = false;//bmiddle type
		}
		path = TwitterService.getImagePath(url);
		File file = new File(path);

		if (url.length() > 0 && file.exists()) {
			file.setLastModified(new Date().getTime());
			return path;
		} else {
			return null;
		}
		
	}

	/**
	 * Decodes a cached picture, scaling it as loadImageFromUrl does, but only for URLs containing
	 * "orignal". A file whose bounds cannot be read, or that decodes to null, is deleted so that a
	 * later load downloads it again.
	 */
	public static 
	Bitmap loadImageFromSD(int screenHeight, int screenWidth, String url) {
		Bitmap bitmap = null;
		int sizeType = 0;
		if(url.toLowerCase().contains("bmiddle")) {
			sizeType = 1;
		} else if(url.toLowerCase().contains("orignal")) {
			sizeType = 2;
		} else {//the most common is middle pic
			sizeType = 0;
		}
		String path = TwitterService.getImagePath(url);
		File file = new File(path);

		if (url.length() > 0 && file.exists()) {
			file.setLastModified(new Date().getTime());
			BitmapFactory.Options opt = null;
			opt = new BitmapFactory.Options();
			opt.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, opt);
			if(opt.outHeight > 0 && opt.outWidth > 0) {
				int startScale = 1;
				
				if(sizeType == 2) {
					int max, min;
					if(opt.outHeight > opt.outWidth) {
						max = opt.outHeight;
						min = opt.outWidth;
					} else {
						max = opt.outWidth;
						min = opt.outHeight;
					}
					while((max / (startScale+1)) > screenHeight && (min / (startScale+1)) > screenWidth) {
						startScale ++;
					}
					int thres = 375 * 600;
					if (CrTwitterPage.SdkTypeGreaterThan16()) {
						thres = 800 * 25 * 25;
					} 
					while(max / startScale  * (min / startScale) > thres) {
						startScale ++;
					}
				}
				// On OutOfMemoryError the sample size grows by one and the decode is retried, with
				// no limit on attempts.
				while(true){
					try {
						opt.inSampleSize = startScale;
						opt.inJustDecodeBounds = false;
						
						bitmap = BitmapFactory.decodeFile(path, opt);
						if(bitmap == null) {
							file.delete();
						}
						break;
					} catch(OutOfMemoryError e) {
						startScale = startScale + 1;
						continue;
					}
				}
			} else {
				file.delete();
			}
		}
		return bitmap;
	}

	/**
	 * Copies the cached picture to savePath and reports FAILED or SUCCEED; with a null handler no
	 * messages are sent. If nothing is cached, it reports DOWNLOADING, downloads into the cache on
	 * a new thread, then calls itself again, which now takes the copy branch and sends the final
	 * result.
	 */
	public static void saveImageAs(Context appCtx, String url, String savePath, Handler handler) {
		FileInputStream fis = null;
		FileOutputStream fos = null;
		String path = TwitterService.getImagePath(url);
		File file_src = new File(path);
		Message msg;
		if(file_src.exists()) {
			File file_dst = new File(savePath);
			try {
				fis = new FileInputStream(file_src);
				if(!file_dst.exists()) {
					file_dst.createNewFile();
				}
				fos = new FileOutputStream(file_dst);
			} catch (FileNotFoundException e) {
				msg = new Message();
				msg.what = FAILED;
				if(handler != null)
					handler.sendMessage(msg);
				e.printStackTrace();
				return;
			} catch (IOException e) {
				msg = new Message();
				msg.what = FAILED;
				if(handler != null)
					handler.sendMessage(msg);
				e.printStackTrace();
				return;
			}
			// Copies through a 100000-byte buffer. An error partway through sends FAILED, and the
			// finally block closes both streams either way.
			byte bh[] = new byte[100000];
			int len = 0;
			try {
				while((len = fis.read(bh)) > 0) {
					fos.write(bh, 0, len);
				}
			} catch (IOException e) {
				msg = new Message();
				msg.what = FAILED;
				if(handler != null)
					handler.sendMessage(msg);
				e.printStackTrace();
				return;
			} finally {
				try {
					fis.close();
					fos.close();
				} catch (IOException e) {}
			}
			msg = new Message();
			msg.what = SUCCEED;
			if(handler != null)
				handler.sendMessage(msg);
		} else {
			msg = new Message();
			msg.what = DOWNLOADING;
			if(handler != null)
				handler.sendMessage(msg);
			Thread tr = new Thread(){
				public void run() {
					try {
						URL myFileUrl = new URL(url);
						InputStream is = (InputStream) myFileUrl.getContent();
						File file = new File(path);
						if(!file.exists()) {
							file.createNewFile();
						}
						FileOutputStream fos = new FileOutputStream(file);
						byte bh[] = new byte[5000];
						int len = 0;
						while((len = is.read(bh)) > 0) {
							fos.write(bh, 0, len);
						}
						fos.close();
						saveImageAs(appCtx, url, savePath, handler);
						return;
				   } catch (MalformedURLException e) {
						e.printStackTrace();
				   } catch (IOException e) {
					e.printStackTrace();
					// A failed download removes the partial cache file, so a later call does not
					// copy it as if it were complete.
					new File(path).delete();
				} catch(NullPointerException e) {
					e.printStackTrace();
				} 
				
				Message msg = new Message();
				msg.what = FAILED;
				if(handler != null) {
					handler.sendMessage(msg);
				}
				}
			};
			tr.start();
			
		}
	}

}
