/*
 * Lets the user pick a window background theme from a fixed list and tune how a sample post looks:
 * background alpha, name, content and special text colors, and text size. Each choice is written
 * to MyPreference at once and shown on the preview views. onResume calls initUI, which rebuilds
 * the theme list adapter and rewires every preview listener. onStart and onConfigurationChanged
 * reapply the window background from preferences. A custom image picked through FileExplorerPage
 * is downsampled and saved as portrait, landscape and thumbnail PNGs in the app folder, which
 * ThemeAdapter later checks to decide whether row 0 can be used.
 */
package com.veldevan.MicroBlog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.veldevan.MicroBlog.service.TwitterService;
import com.mobclick.android.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ThemeSelectPage extends Activity {
	/**
	 * Keys for each list row's map. SimpleAdapter binds the thumbnail and name keys to views,
	 * while getView reads the package and installed keys itself.
	 */
	private static final String THEME_THUMBNAIL = "theme_thumbnail";
	private static final String THEME_PACKAGE = "theme_package";
	private static final String THEME_NAME = "theme_name";
	private static final String THEME_INSTALLED = "theme_installed";
	/**
	 * Request code for the FileExplorerPage pick; onActivityResult only acts on results with this
	 * code.
	 */
	protected static final int CUSTOM_BG = 1;
	/**
	 * The list row index equals the array index, so getView reads themes[position] for the
	 * suggested alpha and colors. Entry 0 is the custom background row; its key is stored as the
	 * theme package when chosen. The other rows are checked with createPackageContext, and entry 1
	 * names this app's own package.
	 */
	private static final ThemeBackground[] themes = new ThemeBackground[] {
			new ThemeBackground("customizeBg", "自定义背景", R.drawable.logo, 50, Color.BLACK, Color.GREEN, Color.YELLOW),
			new ThemeBackground("com.veldevan.MicroBlog", "蓝色海洋", R.drawable.skin_icon_blue, 0, Color.WHITE, Color.GREEN, Color.WHITE),
			new ThemeBackground("com.veldevan.MicroBlog.Skin.Blue", "原版经典", R.drawable.skin_icon_blue_ori, 100, Color.BLACK, Color.GREEN, Color.BLACK),
			new ThemeBackground("com.veldevan.MicroBlog.Skin.Green", "青葱岁月", R.drawable.skin_icon_green, 50, Color.BLACK, Color.BLUE, Color.YELLOW),
			new ThemeBackground("com.veldevan.MicroBlog.Skin.Gray", "冷峻硬朗", R.drawable.skin_icon_gray, 0, Color.WHITE, Color.GREEN, Color.WHITE),			
			new ThemeBackground("com.veldevan.MicroBlog.Skin.Red", "火红魅力", R.drawable.skin_icon_red, 50, Color.BLACK, Color.BLUE, Color.WHITE),
			new ThemeBackground("com.veldevan.MicroBlog.Skin.Brown", "绅士风度", R.drawable.skin_icon_brown, 0, Color.WHITE, Color.GREEN, Color.WHITE),			
			new ThemeBackground("com.veldevan.MicroBlog.Skin.Pink", "粉涩时光", R.drawable.skin_icon_pink, 0, Color.WHITE, Color.GREEN, Color.WHITE),
			new ThemeBackground("com.veldevan.MicroBlog.Skin.Redbrown", "高贵气质", R.drawable.skin_icon_redbrown, 50, Color.BLACK, Color.BLUE, Color.YELLOW),			
	};
	
	/**
	 * Page opened in a browser by the web download button.
	 */
	private static final String webUrl = "http://download.example/microblog/skins/download.html";
	/**
	 * Preview views are kept in fields so dialog and list button callbacks can recolor them after
	 * a preference changes.
	 */
	TextView content;
	TextView date;
	TextView name;
	Button reply;
	TextView text_size;
	TextView bg_lbl;
	TextView fg_lbl;
	TextView ret_content;
	View blogLine;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views are wired in initUI from onResume rather than here, so they reflect stored
        // preferences each time the activity returns, for example after FileExplorerPage.
        setContentView(R.layout.theme_selector);
    }
    
    /**
     * Runs on every onResume and after a custom background is saved. Each call builds a new
     * adapter and new listeners that replace the previous ones.
     */
    private void initUI() {
    	ListView themeList = (ListView)findViewById(R.id.ThemeList);
    	
    	ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();    	
    	for(int i=0; i<themes.length; i++) {
    		HashMap<String, Object> line = new HashMap<String, Object>();
    		line.put(THEME_THUMBNAIL, themes[i].getThumbnailId());
			line.put(THEME_PACKAGE, themes[i].getPackageName());
			line.put(THEME_NAME, themes[i].getThemeName());
    		// Every row starts as installed; ThemeAdapter.getView recomputes this for each row
    		// when it is drawn.
    		line.put(THEME_INSTALLED, true);
    		data.add(line);
    	}
    	
    	// Only the thumbnail and name are bound automatically. The per-row action button is set up
    	// in ThemeAdapter.getView.
    	ThemeAdapter adapter = new ThemeAdapter(getApplicationContext(),
    			data, R.layout.theme_line, new String[]{THEME_THUMBNAIL, THEME_NAME},
    			new int[]{R.id.Thumbnail, R.id.ThemeName});
    	themeList.setAdapter(adapter);
    	
    	findViewById(R.id.WebDownBtn).setOnClickListener(new OnClickListener() {			
			public void onClick(View v) {
				Intent in = new Intent(Intent.ACTION_VIEW,
						Uri.parse(webUrl));
				startActivity(in);
			}
		});
    	
    	findViewById(R.id.CustomizeBgBtn).setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				Intent in = new Intent(getApplicationContext(), FileExplorerPage.class);
				// The chosen file path comes back in onActivityResult under CUSTOM_BG.
				startActivityForResult(in, CUSTOM_BG);
			}
		});
    	
    	blogLine = findViewById(R.id.BlogLine);
    	// The slot background depends on the stored alpha, so it is read again after any alpha or
    	// theme suite change.
    	blogLine.setBackgroundResource(MyPreference.getSlotBackgroundResource(getApplicationContext()));
    	
    	name = (TextView) findViewById(R.id.Composer);
    	// Name color applies to both the composer name and the reply button, and every place that
    	// changes it updates both.
    	name.setTextColor(MyPreference.getNameColor(getApplicationContext()));
    	
    	reply = (Button) findViewById(R.id.Reply);
    	reply.setTextColor(MyPreference.getNameColor(getApplicationContext()));
    	    	
    	date = (TextView) findViewById(R.id.PostDate);
    	date.setTextColor(MyPreference.getContentColor(getApplicationContext()));
    	    	
    	text_size = (TextView) findViewById(R.id.TextSize);
    	text_size.setTextColor(MyPreference.getContentColor(getApplicationContext()));
    	
    	content =  (TextView) findViewById(R.id.Content);
    	content.setTextColor(MyPreference.getContentColor(getApplicationContext()));
    	
    	ret_content =  (TextView) findViewById(R.id.RetweetContent);
    	ret_content.setTextColor(MyPreference.getSpecialColor(getApplicationContext()));
    	
    	// Tapping the content opens an alpha picker. Option indexes 0, 1 and 2 store 0, 50 and
    	// 100. Any other index stores nothing, but the slot is still refreshed and the dialog
    	// closed.
    	content.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				new AlertDialog.Builder(ThemeSelectPage.this)
				.setNegativeButton(R.string.cancel_lbl, new Dialog.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.setTitle(R.string.ui_set_alpha_title)
				.setSingleChoiceItems(R.array.alpha_options, -1, 
						new DialogInterface.OnClickListener() {						
							public void onClick(DialogInterface dialog, int which) {
								switch(which)
								{
								case 0:
									MyPreference.setAlpha(getApplicationContext(), 0);
									break;
								case 1:
									MyPreference.setAlpha(getApplicationContext(), 50);
									break;
								case 2:
									MyPreference.setAlpha(getApplicationContext(), 100);
									//避免白底白字
									if(MyPreference.getContentColor(getApplicationContext()) == Color.WHITE) {
										// This writes the preference as well as recoloring the
										// three content-colored views, so the fix outlasts this
										// screen.
										MyPreference.setContentColor(getApplicationContext(), Color.BLACK);
										date.setTextColor(MyPreference.getContentColor(getApplicationContext()));
										text_size.setTextColor(MyPreference.getContentColor(getApplicationContext()));
										content.setTextColor(MyPreference.getContentColor(getApplicationContext()));										
									}
									break;
								}
								// Runs after every choice, so the preview slot matches the alpha
								// just stored.
								blogLine.setBackgroundResource(MyPreference.getSlotBackgroundResource(getApplicationContext()));
								dialog.dismiss();
							}
						})
					.show();				
			}
		});
    	
    	// Name color picker. Choice index 0 to 7 maps to black, white, red, green, blue, yellow,
    	// magenta and cyan, and the same mapping is used by the date and retweet pickers.
    	name.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				new AlertDialog.Builder(ThemeSelectPage.this)
				.setNegativeButton(R.string.cancel_lbl, new Dialog.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.setTitle(R.string.ui_set_color_title)
				.setSingleChoiceItems(R.array.color_options, -1, 
						new DialogInterface.OnClickListener() {						
							public void onClick(DialogInterface dialog, int which) {
								switch(which) {
								case 0:
									MyPreference.setNameColor(getApplicationContext(), Color.BLACK);
									break;
								case 1:
									MyPreference.setNameColor(getApplicationContext(), Color.WHITE);
									break;
								case 2:
									MyPreference.setNameColor(getApplicationContext(), Color.RED);
									break;
								case 3:
									MyPreference.setNameColor(getApplicationContext(), Color.GREEN);
									break;
								case 4:
									MyPreference.setNameColor(getApplicationContext(), Color.BLUE);
									break;
								case 5:
									MyPreference.setNameColor(getApplicationContext(), Color.YELLOW);
									break;
								case 6:
									MyPreference.setNameColor(getApplicationContext(), Color.MAGENTA);
									break;
								case 7:
									MyPreference.setNameColor(getApplicationContext(), Color.CYAN);
									break;
								}
								name.setTextColor(MyPreference.getNameColor(getApplicationContext()));
								reply.setTextColor(MyPreference.getNameColor(getApplicationContext()));
								dialog.dismiss();
							}
						})
					.show();				
			}
		});
    	
    	// The date view sets the content color, which is also applied to the text size label and
    	// the content text.
    	date.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				new AlertDialog.Builder(ThemeSelectPage.this)
				.setNegativeButton(R.string.cancel_lbl, new Dialog.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.setTitle(R.string.ui_set_color_title)
				.setSingleChoiceItems(R.array.color_options, -1, 
						new DialogInterface.OnClickListener() {						
							public void onClick(DialogInterface dialog, int which) {
								switch(which) {
								case 0:
									MyPreference.setContentColor(getApplicationContext(), Color.BLACK);
									break;
								case 1:
									MyPreference.setContentColor(getApplicationContext(), Color.WHITE);
									break;
								case 2:
									MyPreference.setContentColor(getApplicationContext(), Color.RED);
									break;
								case 3:
									MyPreference.setContentColor(getApplicationContext(), Color.GREEN);
									break;
								case 4:
									MyPreference.setContentColor(getApplicationContext(), Color.BLUE);
									break;
								case 5:
									MyPreference.setContentColor(getApplicationContext(), Color.YELLOW);
									break;
								case 6:
									MyPreference.setContentColor(getApplicationContext(), Color.MAGENTA);
									break;
								case 7:
									MyPreference.setContentColor(getApplicationContext(), Color.CYAN);
									break;
								}
								date.setTextColor(MyPreference.getContentColor(getApplicationContext()));
								text_size.setTextColor(MyPreference.getContentColor(getApplicationContext()));
								content.setTextColor(MyPreference.getContentColor(getApplicationContext()));
								dialog.dismiss();
							}
						})
					.show();				
			}
		});
    	
    	text_size.setOnClickListener(new OnClickListener() {
    		// These fields live in the listener, so they persist across the enlarge and shrink
    		// clicks within one dialog. They are reset each time the dialog opens.
    		int text_size_ori = 0;
    		int text_size = 0;
			public void onClick(View v) {	
				AlertDialog.Builder builder = new AlertDialog.Builder(ThemeSelectPage.this);
				RelativeLayout dialogView = new RelativeLayout(getApplicationContext());
				View.inflate(getApplicationContext(), R.layout.set_text_size_dialog, dialogView);
				builder.setView(dialogView);
				final EmotionTextView emoText = (EmotionTextView) dialogView.findViewById(R.id.Content);
				final Button large = (Button) dialogView.findViewById(R.id.Enlarge);				
				final Button small = (Button) dialogView.findViewById(R.id.Small);
				text_size = MyPreference.getTextSize(getApplicationContext());
				// The size at opening is kept so Cancel can write it back, because every step is
				// stored right away.
				text_size_ori = text_size;
				
				// Size stays within 0 to 10 because each button is disabled at its end. For
				// example, from 9, one enlarge gives 10 and disables enlarge.
				if(text_size <= 0)
					small.setEnabled(false);
				else
					small.setEnabled(true);
				if(text_size >= 10)
					large.setEnabled(false);
				else
					large.setEnabled(true);
				emoText.setText(new BlogTextSpan("谢谢使用@SampleApp,您可以按下面按钮调节字体大小"));
				small.setOnClickListener(new OnClickListener() {						
					public void onClick(View v) {
						// The preference is updated on each step before the preview is refreshed.
						// Only Cancel undoes it.
						MyPreference.setTextSize(getApplicationContext(), --text_size);
						emoText.refresh();
						if(text_size <= 0)
							small.setEnabled(false);
						else
							small.setEnabled(true);
						if(text_size >= 10)
							large.setEnabled(false);
						else
							large.setEnabled(true);
					}
				});
				large.setOnClickListener(new OnClickListener() {						
					public void onClick(View v) {
						MyPreference.setTextSize(getApplicationContext(), ++text_size);
						emoText.refresh();
						if(text_size <= 0)
							small.setEnabled(false);
						else
							small.setEnabled(true);
						if(text_size >= 10)
							large.setEnabled(false);
						else
							large.setEnabled(true);
					}
				});
				// Cancel restores the size from when the dialog opened. The positive button just
				// closes, since the new size is already stored.
				builder.setNegativeButton(R.string.cancel_lbl, new Dialog.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						MyPreference.setTextSize(getApplicationContext(), text_size_ori);
						dialog.dismiss();
					}
				})
				.setPositiveButton(R.string.yes_lbl, new Dialog.OnClickListener() {
				
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.setTitle(R.string.ui_set_text_size_title)
				.show();
			}
		});
    	
    	// Retweet text uses the special color, chosen with the same index-to-color mapping as the
    	// other pickers.
    	ret_content.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				new AlertDialog.Builder(ThemeSelectPage.this)
				.setNegativeButton(R.string.cancel_lbl, new Dialog.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.setTitle(R.string.ui_set_color_title)
				.setSingleChoiceItems(R.array.color_options, -1, 
						new DialogInterface.OnClickListener() {						
							public void onClick(DialogInterface dialog, int which) {
								switch(which) {
								case 0:
									MyPreference.setSpecialColor(getApplicationContext(), Color.BLACK);
									break;
								case 1:
									MyPreference.setSpecialColor(getApplicationContext(), Color.WHITE);
									break;
								case 2:
									MyPreference.setSpecialColor(getApplicationContext(), Color.RED);
									break;
								case 3:
									MyPreference.setSpecialColor(getApplicationContext(), Color.GREEN);
									break;
								case 4:
									MyPreference.setSpecialColor(getApplicationContext(), Color.BLUE);
									break;
								case 5:
									MyPreference.setSpecialColor(getApplicationContext(), Color.YELLOW);
									break;
								case 6:
									MyPreference.setSpecialColor(getApplicationContext(), Color.MAGENTA);
									break;
								case 7:
									MyPreference.setSpecialColor(getApplicationContext(), Color.CYAN);
									break;
								}
								ret_content.setTextColor(MyPreference.getSpecialColor(getApplicationContext()));
								dialog.dismiss();
							}
						})
					.show();				
			}
		});
    }    

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	// The background drawable is read again from preferences after a configuration change such
    	// as rotation.
    	super.onConfigurationChanged(newConfig);
    	// Apply theme change
    	getWindow().setBackgroundDrawable(MyPreference.getThemeBackgroundDrawable(getApplicationContext()));
    }
    
    @Override
	public void onResume() {
		super.onResume();
    	MobclickAgent.onResume(this);
		// Rebuilds the list and listeners so they reflect current preferences and any newly saved
		// custom background files.
		initUI();
	}
    
    @Override
    public void onStart() {
        super.onStart();
        // Apply theme
		getWindow().setBackgroundDrawable(MyPreference.getThemeBackgroundDrawable(getApplicationContext()));
    }

    @Override
    public void onPause() {
    	super.onPause();
    	MobclickAgent.onPause(this);
    }
    
    @Override
    public void onStop() {
        super.onStop();
        // Only when the activity is finishing, not just hidden, is MainPage told that the theme
        // may have changed. This is skipped when MainPage has no handler.
        if(isFinishing() && MainPage.getHandler() != null) {
        	MainPage.getHandler().sendEmptyMessage(MainPage.THEME_CHANGED);
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
    		Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	if(requestCode == CUSTOM_BG && resultCode == RESULT_OK) {
    		String bgFile = data.getStringExtra("file");
    		// A null or empty path saves nothing and skips the list refresh.
    		if(bgFile != null && bgFile.length() > 0) {
    			// Read image size only
    			BitmapFactory.Options opts = new BitmapFactory.Options();
    			// A bounds-only decode reads the width and height without allocating pixels, so
    			// the sample size can be chosen first.
    			opts.inJustDecodeBounds = true;
    			BitmapFactory.decodeFile(bgFile, opts);
    			
    			boolean land = false;
    			int wid = opts.outWidth;
    			int hei = opts.outHeight;
    			// Uses the smallest whole sample size that fits the image within 800x480 for
    			// landscape or 480x800 otherwise. For example, 2000x1200 tries 1 (2000>800), then
    			// 2 (2000>1600), then 3 (2000≤2400 and 1200≤1440), so it stops at 3.
    			int sampleSize = 1;
    			// Non-positive sizes mean the file could not be read as an image. In that case no
    			// files are written, but the list refresh below still runs.
    			if(wid > 0 && hei > 0) {
    				// Scale the image down to fit 800x480 or 480x800
    				if(wid > hei) {
        				// Records which orientation the original image already has, so it is
        				// written to the matching file and the rotated copy to the other.
        				land = true;    					
    					while(wid > sampleSize * 800
    							|| hei > sampleSize * 480)
    						sampleSize++;
    				} else {
    					land = false;
    					while(wid > sampleSize * 480
    							|| hei > sampleSize * 800)
    						sampleSize++;
    				}
    				opts.inJustDecodeBounds = false;
    				opts.inSampleSize = sampleSize;
    				Bitmap bmp = BitmapFactory.decodeFile(bgFile, opts);
    				if(bmp != null) {
    					// The bitmap is turned 90 degrees counter-clockwise to give the other
    					// orientation's image.
    					Matrix matrix = new Matrix();

    					// setRotate, 通过旋转中点对纹理贴图进行旋转，以下是将图片逆时针旋转90度。
    					matrix.setRotate(-90, bmp.getHeight() / 2, bmp.getHeight() / 2);

    					// 将原始图片按照旋转矩阵进行旋转，并得到新的图片
    					Bitmap bmpRotate= Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
    					// The thumbnail is scaled from the unrotated bitmap to exactly 48x48,
    					// which is the size getView checks for row 0.
    					final int THUMB_DIM = 48;
    					Bitmap bmpThumb = Bitmap.createScaledBitmap(bmp, THUMB_DIM, THUMB_DIM, true);
    					
    					// 以下是保存图片部分

    					if (!land) {
							// Portrait source: the original becomes the portrait file and the
							// rotated copy becomes the landscape file.
							try {
								File outFile = new File(
										TwitterService.APP_FOLDER
												+ "custom_bg_portrait.png");
								
								// An IOException on any write skips the writes after it, while
								// files already written stay. A missing thumbnail then makes
								// getView treat row 0 as not installed.
								FileOutputStream out = new FileOutputStream(outFile);
                                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                                out.close();
                                
                                File outLandFile = new File(
										TwitterService.APP_FOLDER
												+ "custom_bg_land.png");
								
								out = new FileOutputStream(outLandFile);
                                bmpRotate.compress(Bitmap.CompressFormat.PNG, 100, out);
                                out.close();
                                
                                File outThumbFile = new File(
										TwitterService.APP_FOLDER
												+ "custom_bg_thumb.png");
								
								out = new FileOutputStream(outThumbFile);
                                bmpThumb.compress(Bitmap.CompressFormat.PNG, 100, out);                                
                                out.close();
							} catch (IOException e) {
								e.printStackTrace();
							}    										
						} else {
							// Landscape source: the rotated copy becomes the portrait file and the
							// original becomes the landscape file.
							try {
								File outFile = new File(
										TwitterService.APP_FOLDER
												+ "custom_bg_portrait.png");
								
								FileOutputStream out = new FileOutputStream(outFile);
                                bmpRotate.compress(Bitmap.CompressFormat.PNG, 100, out);
                                out.close();
                                
                                File outLandFile = new File(
										TwitterService.APP_FOLDER
												+ "custom_bg_land.png");
								
								out = new FileOutputStream(outLandFile);
                                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                                out.close();
                                
                                File outThumbFile = new File(
										TwitterService.APP_FOLDER
												+ "custom_bg_thumb.png");								
								out = new FileOutputStream(outThumbFile);
                                bmpThumb.compress(Bitmap.CompressFormat.PNG, 100, out);   
                                out.close();
							} catch (IOException e) {
								e.printStackTrace();
							}    
						}  		
    				}
    			}
    			// 刷新列表
    			final ListView themeList = (ListView)findViewById(R.id.ThemeList);
				// The list is rebuilt here only when it is scrolled to the top.
				if(themeList != null
						&& themeList.getFirstVisiblePosition() == 0)
					initUI();
    		}
    	}
    }
    
    /**
     * Adds an action button to each theme row whose text, enabled state and click action depend on
     * whether the theme is available and in use. curBtn holds the button now marked as the current
     * theme, so picking another row can re-enable it.
     */
    class ThemeAdapter extends SimpleAdapter {
    	private Button curBtn = null;    	
    	/**
    	 * This is the same list given to the superclass. It is read for each row's package name
    	 * and installed flag.
    	 */
    	List<? extends Map<String, ?>> mData; 
		public ThemeAdapter(Context context,
				List<? extends Map<String, ?>> data,
				int resource, String[] from, int[] to) {
			super(context, data, resource, from, to);
			mData = data;
		}
        @Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			boolean installed = (Boolean) mData.get(position).get(THEME_INSTALLED);
			Button button = (Button)view.findViewById(R.id.Action);
			String pkgName = (String)mData.get(position).get(THEME_PACKAGE);

			// Check if theme installed
			if(position == 0){
				BitmapFactory.Options opt = new BitmapFactory.Options();
				opt.inJustDecodeBounds = true;				
				BitmapFactory.decodeFile(TwitterService.APP_FOLDER
								+ "custom_bg_portrait.png",
						opt);

				if (opt.outHeight > 0 && opt.outWidth > 0) {
					BitmapFactory.decodeFile(TwitterService.APP_FOLDER
							+ "custom_bg_land.png", opt);
					if (opt.outHeight > 0 && opt.outWidth > 0) {
						BitmapFactory.decodeFile(TwitterService.APP_FOLDER
								+ "custom_bg_thumb.png", opt);
						if(opt.outHeight == 48 && opt.outWidth == 48) {
			    			ImageView thumb = (ImageView)view.findViewById(R.id.Thumbnail);
				    		final Drawable d = Drawable.createFromPath(TwitterService.APP_FOLDER
							+ "custom_bg_thumb.png"); 
							if(d == null)
								installed = false;
				    		else {
				    			installed = true;
				    			thumb.setImageDrawable(d);
				    			// The thumbnail drawable is detached from its callback once it is
				    			// set on the row's image view.
				    			d.setCallback(null);
				    		}
						} else
							installed = false;
					} else
						installed = false;
				} else
					installed = false;
			} else {
				try		
				{
					// For every other row, the package counts as installed if a package context
					// can be created for it. The context itself is discarded, and
					// NameNotFoundException or NullPointerException marks the row as not
					// installed.
					createPackageContext(pkgName, Context.CONTEXT_IGNORE_SECURITY);
				}
				catch(PackageManager.NameNotFoundException ex)
				{
					installed = false;
				}
				catch(NullPointerException ex)
				{
					installed = false;
				}
			}
			if(!installed) {
				// Without saved custom files, row 0 is disabled with a prompt to set a custom
				// background first. Missing packages instead get a download button.
				if(position == 0){
					button.setEnabled(false);
					button.setText(R.string.set_customized_bg_first);
				}
				else {
					button.setEnabled(true);	
					button.setText(R.string.ui_download);
					button.setOnClickListener(new OnClickListener() {						
						public void onClick(View arg0) {
							Intent in = new Intent(Intent.ACTION_VIEW);
							// Opens an app store search for the theme's package name.
							in.setData(Uri.parse("market://search?q=pname:" + pkgName));
							try {
								startActivity(in);
							} catch (ActivityNotFoundException ex) {
								Toast.makeText(getApplicationContext(), R.string.no_market, Toast.LENGTH_SHORT).show();
							}
						}
					});   							
				}
			} else {
				// The row matching the stored theme package is shown disabled as the current theme
				// and is recorded in curBtn. The listener below runs only after the button has
				// been re-enabled by picking another row.
				if(pkgName.equals(MyPreference.getThemeBackgroundResourcePackage(getApplicationContext()))) {
					button.setEnabled(false);
					button.setText(R.string.cur_theme);
					curBtn = button;
					//Theme using button press
					button.setOnClickListener(new OnClickListener() {						
						public void onClick(View arg0) {
							MyPreference.setThemeBackgroundResourcePackage(getApplicationContext(), pkgName);
							// Apply theme change
							getWindow().setBackgroundDrawable(MyPreference.getThemeBackgroundDrawable(getApplicationContext()));
							curBtn.setText(R.string.use_text);
							curBtn.setEnabled(true);
							button.setText(R.string.cur_theme);
							button.setEnabled(false);
							curBtn = button;
							
							new AlertDialog.Builder(ThemeSelectPage.this)
							.setTitle(R.string.using_theme_suit)
							.setPositiveButton(R.string.yes_lbl, new Dialog.OnClickListener() {				
								public void onClick(DialogInterface dialog, int which) {
									// The theme's suggested alpha and colors from themes[position]
									// are applied only if the user confirms. Declining keeps the
									// background change but leaves the alpha and colors as they
									// were.
									int alpha = themes[position].getAlpha();
									int tColor = themes[position].getTextColor();
									int nColor = themes[position].getNameColor();
									int sColor = themes[position].getSpecialColor();
									MyPreference.setAlpha(getApplicationContext(), alpha);
									MyPreference.setContentColor(getApplicationContext(), tColor);
									MyPreference.setNameColor(getApplicationContext(), nColor);
									MyPreference.setSpecialColor(getApplicationContext(), sColor);
									blogLine.setBackgroundResource(MyPreference.getSlotBackgroundResource(getApplicationContext()));
									name.setTextColor(MyPreference.getNameColor(getApplicationContext()));
									reply.setTextColor(MyPreference.getNameColor(getApplicationContext()));
									date.setTextColor(MyPreference.getContentColor(getApplicationContext()));
									text_size.setTextColor(MyPreference.getContentColor(getApplicationContext()));
									content.setTextColor(MyPreference.getContentColor(getApplicationContext()));									
									ret_content.setTextColor(MyPreference.getSpecialColor(getApplicationContext()));
								}
							})
							.setNegativeButton(R.string.not_use, null)
							.show();
						}
					});					
				} else {
					button.setEnabled(true);
					button.setText(R.string.use_text);
					//Theme using button press
					button.setOnClickListener(new OnClickListener() {						
						public void onClick(View arg0) {
							// Stores the package, reapplies the window background, and then swaps
							// button states. The previous current button, if any, goes back to
							// "use", and this one becomes current.
							MyPreference.setThemeBackgroundResourcePackage(getApplicationContext(), pkgName);
							// Apply theme change
							getWindow().setBackgroundDrawable(MyPreference.getThemeBackgroundDrawable(getApplicationContext()));							
							if(curBtn != null){
								curBtn.setText(R.string.use_text);
								curBtn.setEnabled(true);
							}
							button.setText(R.string.cur_theme);
							button.setEnabled(false);
							curBtn = button;
							
							new AlertDialog.Builder(ThemeSelectPage.this)
							.setTitle(R.string.using_theme_suit)
							.setPositiveButton(R.string.yes_lbl, new Dialog.OnClickListener() {				
								public void onClick(DialogInterface dialog, int which) {
									// The same suite values as above are applied to preferences
									// and to every preview view on confirmation.
									int alpha = themes[position].getAlpha();
									int tColor = themes[position].getTextColor();
									int nColor = themes[position].getNameColor();
									int sColor = themes[position].getSpecialColor();
									MyPreference.setAlpha(getApplicationContext(), alpha);
									MyPreference.setContentColor(getApplicationContext(), tColor);
									MyPreference.setNameColor(getApplicationContext(), nColor);
									MyPreference.setSpecialColor(getApplicationContext(), sColor);
									blogLine.setBackgroundResource(MyPreference.getSlotBackgroundResource(getApplicationContext()));
									name.setTextColor(MyPreference.getNameColor(getApplicationContext()));
									reply.setTextColor(MyPreference.getNameColor(getApplicationContext()));
									date.setTextColor(MyPreference.getContentColor(getApplicationContext()));
									text_size.setTextColor(MyPreference.getContentColor(getApplicationContext()));
									content.setTextColor(MyPreference.getContentColor(getApplicationContext()));									
									ret_content.setTextColor(MyPreference.getSpecialColor(getApplicationContext()));
								}
							})
							.setNegativeButton(R.string.not_use, null)
							.show();							
						}
					});					
				}
			}
			// The row view is returned with its button state set fresh for this position on every
			// call, because convertView may carry the previous row's button state.
			return view;
		}
    }
}
