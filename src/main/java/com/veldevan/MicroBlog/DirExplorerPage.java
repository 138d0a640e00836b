/*
 * Lets the user walk the file system, starting at Default_Dir, to pick an exported data directory.
 * Each listing is read by a getDirFileListThread into fresh readingPath and readingFileName lists.
 * When the thread posts to changeDirHandler, those lists become path and fileName, dirFinalPos and
 * curDir are updated, and refreshPage rebuilds the filtered list. Tapping a directory that holds
 * the expected export files, or pressing Select, opens BrowseExportPage with that directory and
 * finishes this page; tapping any other directory loads its listing instead.
 */
package com.veldevan.MicroBlog;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class DirExplorerPage extends Activity {

	/**
	 * Starting directory for the first listing, which initData requests.
	 */
	private static String Default_Dir="/sdcard/TwitterForSina/export/";
	public String chosenFile="";
	ListView fileList;
	TextView dirText;
	Button select;
	Button photo;
	Button upDir;
	EditText searchText;
	private ImageView loadingSign;
	private AnimationDrawable freshIcon;
	
	private String curDir;
	
	/**
	 * Index in path and fileName where directory entries end. The code treats entries below it as
	 * directories and the rest as files.
	 */
	int dirFinalPos;
	ArrayList<String> path=new ArrayList<String>();
	/**
	 * Buffers handed to the listing thread. Each new request allocates fresh ones instead of
	 * clearing the lists currently on display.
	 */
	ArrayList<String> readingPath=new ArrayList<String>();
	ArrayList<HashMap<String, Object>> display=new ArrayList<HashMap<String, Object>>();
	ArrayList<String> fileName=new ArrayList<String>();
	ArrayList<String> readingFileName=new ArrayList<String>();
	
	Handler changeDirHandler;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.file_explorer);
		
		// The listing started in initData is delivered through a handler on the main thread, which
		// cannot run until onCreate returns. So the views bound in initUI exist before refreshPage
		// touches them.
		initData();
		initUI();

		Toast.makeText(getApplicationContext(), R.string.choose_dir_to_export, Toast.LENGTH_LONG).show();
	}

	private void initUI()
	{
		dirText=(TextView)findViewById(R.id.Directory);
		
		fileList=(ListView)findViewById(R.id.FileList);
		
		loadingSign=(ImageView)findViewById(R.id.FreshIcon);
		
		// Define the search text field
		searchText=(EditText)findViewById(R.id.SearchText);
		searchText.addTextChangedListener(new TextWatcher(){
	         // Every edit re-filters the current listing in place; no new directory read is
	         // started.
	         public void afterTextChanged(Editable arg0) { refreshPage(); }
	         public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) { }
	         public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) { }});
		
		// Button to get the upper directory
		upDir=(Button)findViewById(R.id.UpDir);
		upDir.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				if(curDir==null)return;
				if(curDir.length()==8)return;
				// Drops the trailing separator, then cuts just after the previous one, so
				// "/a/b/c/" becomes "/a/b/c" and then "/a/b/". This relies on curDir ending with a
				// separator.
				String targetDir=curDir.substring(0, curDir.length()-1);
				targetDir=targetDir.substring(0, targetDir.lastIndexOf(File.separatorChar)+1);
				
				// Setting the animation resource makes getDrawable return an AnimationDrawable.
				// Any earlier animation is stopped and detached first so it no longer calls back
				// into the view.
				loadingSign.setImageResource(R.anim.loading_anim);
				if(freshIcon!=null)
				{
					freshIcon.stop();
					freshIcon.setCallback(null);
				}
				freshIcon=(AnimationDrawable)loadingSign.getDrawable();
				freshIcon.start();
				
				readingPath=new ArrayList<String>();
				readingFileName=new ArrayList<String>();
		        new getDirFileListThread(targetDir, readingPath, readingFileName, changeDirHandler).start();
			}});
		
		// Button to get the photo page
		photo=(Button)findViewById(R.id.GetPhoto);
		photo.setVisibility(View.GONE);
		
		// Button to select the directory and exit this page
		select=(Button)findViewById(R.id.Select);
		select.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				Intent in=new Intent(getApplicationContext(), BrowseExportPage.class);
				in.putExtra(BrowseExportPage.EXTRA_EXPORTED_DIR, curDir);
				startActivity(in);
				// Finishing removes this chooser from the back stack once the directory has been
				// passed on.
				finish();
			}});
	}
	
	private void initData()
	{
		// Canceled remains the result, since nothing on this page sets another.
		setResult(Activity.RESULT_CANCELED);
		
		// Created on the UI thread, so listing results are applied and refreshPage runs there.
		// msg.arg1 carries the directory boundary, and the "dir" string carries the listed
		// directory.
		changeDirHandler=new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				// The just-filled reading lists become the displayed ones, and the reading
				// references are cleared until the next request creates new ones.
				path=readingPath;
				readingPath=null;
				fileName=readingFileName;
				readingFileName=null;
				dirFinalPos=msg.arg1;
				curDir=msg.getData().getString("dir");
				refreshPage();
			}
		};
		readingPath=new ArrayList<String>();
		readingFileName=new ArrayList<String>();
		new getDirFileListThread(Default_Dir, readingPath, readingFileName, changeDirHandler).start();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
    {
		super.onConfigurationChanged(newConfig);
		// The layout is inflated again, so initUI has to rebind every view and listener before
		// refreshPage repopulates the list from data already loaded.
		setContentView(R.layout.file_explorer);
		initUI();
		refreshPage();
    }
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	private void refreshPage()
	{
		// Clears the static active-thread reference and swaps the loading animation for the
		// directory icon before the list is rebuilt.
		getDirFileListThread.activeThread=null;
		if(freshIcon!=null)
		{
			freshIcon.stop();
			freshIcon.setCallback(null);
		}
		loadingSign.setImageResource(R.drawable.dir_icon);
		
		display.clear();
		
		dirText.setText(curDir);
		
		// Matching is a case-insensitive substring test; an empty filter matches every name
		// because indexOf of an empty string is 0.
		String filter=searchText.getText().toString().toLowerCase();
		
		if(path.size()!=0)
		{
			int fileType=1;
			for(int i=0;i<path.size();i++)
			{
				// The type flips from 1 to 2 once i reaches dirFinalPos. With dirFinalPos 3 and
				// five entries, indexes 0 to 2 show as directories and 3 to 4 as files, whether
				// filtered or not.
				if(fileType==1&&i>=dirFinalPos)
					fileType=2;
				if(fileName.get(i).toLowerCase().indexOf(filter)>=0)
				{
					HashMap<String, Object> line=new HashMap<String, Object>();
					line.put("fileType", fileType);
					line.put("fileName", fileName.get(i));
					// The original index is kept so that a tap on a filtered row still finds the
					// right entry in path.
					line.put("idx", i);
					display.add(line);
				}
			}
			
			fileList.setAdapter(new DirFileListAdapter(this, display, R.layout.file_item,
					new String[]{"fileName"},
					new int[]{R.id.FileName}));
			fileList.setOnItemClickListener(new OnItemClickListener(){
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int position, long arg3) {
					int pos=(Integer) display.get(position).get("idx");
					if(pos<dirFinalPos&&pos>=0)
					{
						String dirPath=path.get(pos);
						// Names are appended straight onto dirPath, so directory entries are
						// expected to end with a separator.
						File favFile=new File(dirPath+"myfavourite");
						File profileFile=new File(dirPath+"myprofile");
						File statusFile=new File(dirPath+"mystatus");
						File picDir=new File(dirPath+"pics0"+"/");
						File picMapFile=new File(dirPath+"pic_path_map");
						
						// Every marker file and the pics0 folder must exist for the directory to
						// count as an export; otherwise it is simply opened as a folder.
						if(favFile.exists()&&profileFile.exists()&&statusFile.exists()&&
								statusFile.exists()&&picDir.exists()&&picMapFile.exists())
						{
							//Export of the twitter data is found
							Intent in=new Intent(getApplicationContext(), BrowseExportPage.class);
							in.putExtra(BrowseExportPage.EXTRA_EXPORTED_DIR, dirPath);
							startActivity(in);
							finish();
						}
						else
						{
							loadingSign.setImageResource(R.anim.loading_anim);
							if(freshIcon!=null)
							{
								freshIcon.stop();
								freshIcon.setCallback(null);
							}
							freshIcon=(AnimationDrawable)loadingSign.getDrawable();
							freshIcon.start();
							
							readingPath=new ArrayList<String>();
							readingFileName=new ArrayList<String>();
					        new getDirFileListThread(path.get(pos), readingPath, readingFileName, changeDirHandler).start();
						}
					}
					else if(pos>=dirFinalPos)
					{
						// File rows cannot be chosen; only directories are accepted.
						Toast.makeText(DirExplorerPage.this, R.string.choose_a_dir, Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
		else
		{
			// An empty listing shows one gray placeholder row of type 0, and taps on it do
			// nothing.
			HashMap<String, Object> line=new HashMap<String, Object>();
			line.put("fileType", 0);
			line.put("fileName", "Empty Folder");
			line.put("index", -1);
			display.add(line);
			path.add("");
			fileName.add("");
			
			fileList.setAdapter(new DirFileListAdapter(this, display, R.layout.file_item,
					new String[]{"fileName"},
					new int[]{R.id.FileName}));
			fileList.setOnItemClickListener(new OnItemClickListener(){
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {}});
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		// The active-thread reference is dropped only when the activity is going away for good; a
		// stop that is not finishing leaves it as is.
		if(isFinishing())
		{
			getDirFileListThread.activeThread=null;
		}
	}
}
