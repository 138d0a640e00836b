/*
 * Activity that browses directories so the user can pick an image file, returning its path as the
 * "file" extra with RESULT_OK. A background getFileListThread reads each directory listing into
 * readingPath and readingFileName. changeDirHandler then swaps those lists into path and fileName,
 * records dirFinalPos and the new directory, and calls refreshPage. refreshPage filters names by
 * the search text, rebuilds the adapter and installs the click handling: a directory starts
 * another listing, and a file is decoded as a preview and becomes chosenFile.
 * getFileListThread.activeThread is cleared whenever a listing is shown or the activity finishes.
 */
package com.veldevan.MicroBlog;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class FileExplorerPage extends Activity {
	/**
	 * Root of browsing; the up button compares curDir's length against it to stop there.
	 */
	private static String Default_Dir = "/sdcard/";
	private String curDir;
	/**
	 * Index of the first file entry in path; all entries before it are directories.
	 */
	int dirFinalPos; 
	
	TextView dirText;
	ListView fileList;
	Handler changeDirHandler;
	
	EditText searchText;
	Button upDir;
	Button photo;
	Button select;
	ImageView img;
	
	ArrayList<String> path = new ArrayList<String>();
	/**
	 * Lists handed to the worker thread; the handler takes over whichever lists these fields hold
	 * when its message arrives.
	 */
	ArrayList<String> readingPath = new ArrayList<String>();
	
	
	ArrayList<HashMap<String, Object> > display 
		= new ArrayList<HashMap<String, Object> >();
	
	ArrayList<String> fileName = new ArrayList<String>();
	
	ArrayList<String> readingFileName = new ArrayList<String>();
	
	
	private ImageView loadingSign;
	
	private AnimationDrawable freshIcon;
		
	/**
	 * Empty means nothing is chosen, in which case the select button finishes with the
	 * RESULT_CANCELED set in initData.
	 */
	public String chosenFile = "";
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.file_explorer);
        initData();  
        initUI();
    }
    
    /**
     * Reloads the layout and rebinds the views, then redraws from the current lists without
     * reading the directory again.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	setContentView(R.layout.file_explorer); 
    	initUI();
    	refreshPage();
    }
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	@Override
	public void onPause() {
	    super.onPause();
	    MobclickAgent.onPause(this);
	}
    @Override
    public void onStop() {
    	super.onStop();
    	
    	// The worker reference is cleared only when the activity is really closing, not on every
    	// stop.
    	if (this.isFinishing())
    	{
    		getFileListThread.activeThread = null;
    	}
    	
    }
    
    private void initUI()
    {
    	dirText = (TextView)findViewById(R.id.Directory);
        fileList = (ListView)findViewById(R.id.FileList); 
        
        img = (ImageView)findViewById(R.id.Preview);
        
        loadingSign = (ImageView)findViewById(R.id.FreshIcon); 
        
        
        
        searchText = (EditText)findViewById(R.id.SearchText);
        searchText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				refreshPage();
				
			}
		});
        
        upDir = (Button)findViewById(R.id.UpDir);
        upDir.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
		    	// already at the root directory
		    	if (curDir == null || curDir.length() == Default_Dir.length())
		    		return;
		    	// curDir ends with a separator; for example, "/sdcard/DCIM/" loses its last char
		    	// to give "/sdcard/DCIM", then is cut after the last slash to give "/sdcard/".
		    	String targetDir =  curDir.substring(0, curDir.length() - 1);
		    	targetDir = targetDir.substring(0, targetDir.lastIndexOf(File.separatorChar) + 1);
		    	
		    	loadingSign.setImageResource(R.anim.loading_anim);
			    
		    	// The previous animation is stopped and its callback detached before a new loading
		    	// drawable replaces it.
		    	if (freshIcon != null)
		    	{
		    		freshIcon.stop();
		    		freshIcon.setCallback(null);
		    	}
		    	freshIcon = (AnimationDrawable)loadingSign.getDrawable();  
	               
		    	freshIcon.start();
		    	
		    	// Fresh lists are made for each request so the handler adopts the newest result.
		    	readingPath = new ArrayList<String>();
		    	readingFileName = new ArrayList<String>(); 
		        (new getFileListThread(targetDir, readingPath, readingFileName, changeDirHandler)).start();
				 
			}
		});
        
        photo = (Button)findViewById(R.id.GetPhoto);
        photo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
		    	// Fixed camera folder, listed directly regardless of the current directory.
		    	String targetDir =  "/sdcard/DCIM/Camera/";
		    	
		    	loadingSign.setImageResource(R.anim.loading_anim);
			    
		    	if (freshIcon != null)
		    	{
		    		freshIcon.stop();
		    		freshIcon.setCallback(null);
		    	}
		    	freshIcon = (AnimationDrawable)loadingSign.getDrawable();  
	               
		    	freshIcon.start();
		    	
		    	readingPath = new ArrayList<String>();
		    	readingFileName = new ArrayList<String>(); 
		        (new getFileListThread(targetDir, readingPath, readingFileName, changeDirHandler)).start();
				 
			}
		});
        
        select = (Button)findViewById(R.id.Select);
        select.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if (chosenFile.length() != 0)
				{
					getIntent().putExtra("file", chosenFile);
					setResult(RESULT_OK, getIntent());
					finish();
				}
				else
				{
					finish();
				}
				
			}
		});
        
        // Tapping the preview acts like the select button when a file is chosen and does nothing
        // otherwise.
        img.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) { 
				
				if (chosenFile.length() != 0)
				{
					getIntent().putExtra("file", chosenFile);
					setResult(RESULT_OK, getIntent());
					finish();
				}
				
			}
		});
    }
    
	private void initData()
    {
    	// The default result is canceled, so leaving by the back key returns no file.
    	setResult(RESULT_CANCELED);
    	
    	// Runs on the UI thread; msg.arg1 carries the directory count and the "dir" bundle entry
    	// the listed directory.
    	changeDirHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {		
				path = readingPath;
				readingPath = null;
				
				fileName = readingFileName;
				readingFileName = null;
				
				dirFinalPos = msg.arg1;
				
				curDir = msg.getData().getString("dir");
				
				refreshPage();
			}			
		}; 

    	readingPath = new ArrayList<String>();
    	readingFileName = new ArrayList<String>(); 

        (new getFileListThread(Default_Dir, readingPath, readingFileName, changeDirHandler)).start();
    }
    
    private void refreshPage()
    {
    	getFileListThread.activeThread = null;
    	
    	if (freshIcon != null)
    	{
    		freshIcon.stop();
    		freshIcon.setCallback(null);
    	}
    	loadingSign.setImageResource(R.drawable.dir_icon);
    	
    	display.clear();
    	
    	dirText.setText(curDir);
    	
    	// The match is a case-insensitive substring test; an empty search matches every name,
    	// because indexOf("") returns 0.
    	String searchCord = searchText.getText().toString().toLowerCase();
    	
    	final String fromCord[] = {"fileName"};
    	final int toCord[] = {R.id.FileName};
    	
    	if (path.size() != 0)
    	{
    		
    		
    		// 1 marks a directory and 2 a file; the adapter receives this in each row.
    		int fileType = 1;
    	
	    	for (int i = 0; i < path.size(); i++)
	    	{
	    		// entries from dirFinalPos on are files, earlier ones are directories
	    		if (fileType == 1)
	    			if (i >= dirFinalPos)
	    				fileType = 2;
	    		
	    		if (fileName.get(i).toLowerCase().indexOf(searchCord) >= 0)
	    		{
	    			HashMap<String, Object> line = new HashMap<String, Object>();
	    			
	    			line.put("fileType", fileType);
	    			line.put("fileName", fileName.get(i));
	    			// Keeps the index into path so that a click on a filtered row maps back to the
	    			// full list.
	    			line.put("idx", i);
	    			
	    			display.add(line);
	    			
	    		}
	    		
	    	}
	    	
	    	FileListAdapter adapter = new FileListAdapter(this, display, 
	    		R.layout.file_item, fromCord, 
	    		toCord);
	    	
	    	fileList.setAdapter(adapter);
	    	
	    	fileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					int pos = (Integer)display.get(position).get("idx");
					// A directory was tapped: show the loading animation and list it in the
					// background.
					if (pos < dirFinalPos && pos >= 0)
					{
						loadingSign.setImageResource(R.anim.loading_anim);
					    
				    	if (freshIcon != null)
				    	{
				    		freshIcon.stop();
				    		freshIcon.setCallback(null);
				    	}
				    	freshIcon = (AnimationDrawable)loadingSign.getDrawable();  
			               
				    	freshIcon.start();
				    	
				      	readingPath = new ArrayList<String>();
				    	readingFileName = new ArrayList<String>();
				    	
						(new getFileListThread(path.get(pos), readingPath, readingFileName, changeDirHandler)).start();	
					}
					else if (pos >= dirFinalPos)
					{
						
						// A file was tapped: stop any loading indicator and try to decode it as a
						// preview.
						getFileListThread.activeThread = null;
				    	
				    	if (freshIcon != null)
				    	{
				    		freshIcon.stop();
				    		freshIcon.setCallback(null);
				    	}
				    	loadingSign.setImageResource(R.drawable.dir_icon);
				    	
						// Reads only the image bounds first, then picks a sample factor that keeps
						// the pixels at or below 500 × 500; for 2000 × 1500, sq=3 gives 666 × 500
						// = 333000, still too large, and sq=4 gives 500 × 375, which stops the
						// loop.
						BitmapFactory.Options opt=new BitmapFactory.Options();
						opt.inJustDecodeBounds = true;
						Bitmap bmp = null;
						int w_d,h_d;
						BitmapFactory.decodeFile(path.get(pos), opt);
						int sq = 1;
						int size = 500*500;
						while((opt.outHeight / sq) * (opt.outWidth/sq) > size)
						{
							sq++;
						}
						opt.inJustDecodeBounds = false;
						opt.inSampleSize = sq;
						bmp = BitmapFactory.decodeFile(path.get(pos), opt);
					    // A file that does not decode as a bitmap clears the choice and hides the
					    // preview.
					    if (bmp ==null)
					    {
					    	chosenFile = "";
					    	Toast.makeText(getApplicationContext(), R.string.not_a_pic, Toast.LENGTH_SHORT).show();
					    	img.setVisibility(View.INVISIBLE);
					    	return;
					    }
					    else
					    {
					    	chosenFile = path.get(pos);
					    	img.setVisibility(View.VISIBLE);
					    }
					    
					    DisplayMetrics dm = new DisplayMetrics();  
					    //获取屏幕信息  
					    getWindowManager().getDefaultDisplay().getMetrics(dm);  
					    
					    // The preview box is the parent's current height and the screen width
					    // minus 50 pixels.
					    int maxHeight = ((RelativeLayout)img.getParent()).getHeight();
					    int maxWidth = dm.widthPixels - 50;
					    

					    w_d = bmp.getWidth();
						h_d = bmp.getHeight() ;
						int h = h_d;
						int w = w_d;
						// Fits the bitmap inside the box while keeping its aspect ratio; for a 500
						// × 375 bitmap in a 430-wide, 400-high box, height 400 gives width 533,
						// which is too wide, so width 430 gives height 322.
						if(h > maxHeight || w > maxWidth)
						{
							h = maxHeight;
							w = maxHeight * w_d / h_d;
							if (w > maxWidth)
							{
								w = maxWidth;
								h = maxWidth * h_d / w_d;
							}
							
						}
						RelativeLayout.LayoutParams myImgParms = (RelativeLayout.LayoutParams)img.getLayoutParams();

						myImgParms.width = w;
						myImgParms.height = h;
					
						img.setLayoutParams(myImgParms);
					    img.setImageBitmap(bmp);
					}
				}
			});
    	}
    	else
    	{
    		
    		// A placeholder row with type 0 is shown for an empty listing, and clicking it does
    		// nothing.
    		HashMap<String, Object> line = new HashMap<String, Object>();
			
			line.put("fileType", 0);
			line.put("fileName", "Empty Folder");
			line.put("index", -1);
			
			display.add(line);
			
    		path.add("");
    		fileName.add("");
    		
    		FileListAdapter adapter = new FileListAdapter(this, display, 
    	    		R.layout.file_item, fromCord, 
    	    		toCord);
    		
    		fileList.setAdapter(adapter);
    		
    		fileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					
				}
			});
        	
    	}
    }
    
}
