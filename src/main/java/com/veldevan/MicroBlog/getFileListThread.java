/*
 * Lists targetDir on a background thread into the caller's two lists, with subdirectories at the
 * front and readable images at the end. activeThread lets a newer thread cancel older ones. The
 * final message's arg1 counts the leading directories; for example, 2 folders and 3 images give
 * indices 0–1 for folders, 2–4 for images, and arg1 = 2.
 */
package com.veldevan.MicroBlog;

import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.util.ArrayList;

final class getFileListThread extends Thread {
	/**
	 * Replaced by each constructor; a replaced thread stops listing and sends no message.
	 */
	static getFileListThread activeThread=null;
	ArrayList<String> fileList;
	ArrayList<String> displayList;
	String targetDir;
	private Handler handler;

	getFileListThread(String _targetDir,ArrayList<String> _fileList, ArrayList<String> _displayList,Handler _handler) {
		activeThread=this;
		fileList=_fileList;
		displayList=_displayList;
		targetDir=_targetDir;
		handler = _handler;
	}

	public void run() {
		File dir=new File(targetDir);
    	int lastDirPosition=0;
		if(dir.exists()&&dir.isDirectory()){
			String[] names=dir.list();
			if(names!=null&&names.length!=0){
				for(int i=0;i<names.length;i++){
					if(activeThread!=this)
						return;
					File file=new File(targetDir+names[i]);
		    		if(file.isDirectory()){		    		
		    			// Subdirectories go to the front, so they appear in reverse order, and
		    			// fileList entries end with a separator.
		    			displayList.add(0, names[i]);
		    			fileList.add(0,targetDir+names[i]+File.separator);
		    			lastDirPosition++;
		    		}else if(file.isFile()){
		    				//Only decode the bounds to check whether the file is an image
		    				BitmapFactory.Options opt=new BitmapFactory.Options();
		    				opt.inJustDecodeBounds=true;
			    			BitmapFactory.decodeFile(targetDir+names[i], opt);
			    			// Positive bounds mean the decoder recognised the file as an image;
			    			// other files are skipped.
			    			if(opt.outHeight>0&&opt.outWidth>0){
				    			displayList.add(names[i]);
				    			fileList.add(targetDir+names[i]);
			    			}
		    		}
		    		try
		    	        {
		        	Thread.sleep(1);
			    	}catch(InterruptedException e){
		        	e.printStackTrace();
		    	}
				}
			}
			
			Message msg=new Message();
			msg.arg1=lastDirPosition;
			msg.getData().putString("dir", targetDir);
			// Posted only when this thread has not been replaced by a newer one.
			if(activeThread==this)
			handler.sendMessage(msg);
		}
  	
	}
}
