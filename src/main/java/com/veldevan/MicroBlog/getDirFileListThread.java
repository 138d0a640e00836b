/*
 * Lists the subdirectories of targetDir on a background thread into the caller's two lists,
 * putting each new one at the front. The newest thread stored in activeThread makes older ones
 * stop. When done, it sends the handler a message whose arg1 is the directory count and whose
 * "dir" entry is the directory listed.
 */
package com.veldevan.MicroBlog;

import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.util.ArrayList;

/* This thread is used to list the subdirectories of a directory */
final class getDirFileListThread extends Thread {
	/**
	 * Each constructor overwrites this field, so a thread that has been replaced returns before
	 * its next entry and sends nothing.
	 */
	static getDirFileListThread activeThread=null;
	ArrayList<String> fileList;
	ArrayList<String> displayList;
	String targetDir;
	private Handler handler;

	getDirFileListThread(String _targetDir,ArrayList<String> _fileList, ArrayList<String> _displayList,Handler _handler) {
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
					// Names are appended directly, so targetDir must end with a separator.
					File file=new File(targetDir+names[i]);
		    		if(file.isDirectory()){		    		
		    			displayList.add(0, names[i]);
		    			fileList.add(0,targetDir+names[i]+File.separator);
		    			lastDirPosition++;
		    		}else if(file.isFile()){
		    			//Plain files are not listed
		    		}
		    		try
		    	        {
		        	Thread.sleep(1);
			    	}catch(InterruptedException e){
		        	e.printStackTrace();
		    	}
				}
			}
			
			// Sent only when targetDir exists as a directory and this thread is still the active
			// one.
			Message msg=new Message();
			msg.arg1=lastDirPosition;
			msg.getData().putString("dir", targetDir);
			if(activeThread==this)
			handler.sendMessage(msg);
		}
  	
	}
}
