/*
 * Reads an export folder of Java-serialized objects: a user profile and a picture URL-to-path map
 * read whole in the constructor, plus status and favourite streams kept open and read in batches.
 * The constructor opens the files in order and stops at the first I/O or class error, which leaves
 * every later field at its default. For example, a missing status file leaves both streams null,
 * the profile null and the map empty. fetchStatus and fetchFavourite each return up to 20 objects
 * per call, continuing from the point where the previous call stopped.
 */
package com.veldevan.MicroBlog.service;

import android.util.Log;

import com.veldevan.MicroBlog.twitter.Status;
import com.veldevan.MicroBlog.twitter.User;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.OptionalDataException;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TwitterImport {

	public static String MY_STATUS = "mystatus";
	public static String MY_FAVOURITE = "myfavourite";
	public static String MY_PROFILE = "myprofile";
	/*
	 * picture path map
	 * key : pic url
	 * value : local pic path in import folder
	 */
	public static String MY_PIC_PATH_MAP = "pic_path_map";
	
	String importPath = "";
	
	String myStatusFile = "";
	String myFavouriteFile = "";
	String myProfileFile = "";
	String picPathMapFile = "";
	
	ObjectInputStream myStatusFd = null;
	ObjectInputStream myFavouriteFd = null;
	
	HashMap<String, String> picFolderMap = new HashMap<String, String>();
	
	User myself = null;
	
	public TwitterImport(String pathFolder) {
		importPath = pathFolder;
		// Adding a trailing slash when it is absent lets the file names be joined by plain
		// concatenation.
		if (!importPath.endsWith("/")) {
			importPath += "/";
		}
		myStatusFile = importPath + MY_STATUS;
		myFavouriteFile = importPath + MY_FAVOURITE;
		myProfileFile = importPath + MY_PROFILE;
		picPathMapFile = importPath + MY_PIC_PATH_MAP;		
		
		// open object stream
		try {
			myStatusFd = new ObjectInputStream(new FileInputStream(new File(myStatusFile)));
			myFavouriteFd = new ObjectInputStream(new FileInputStream(new File(myFavouriteFile)));
			ObjectInputStream fd = new ObjectInputStream(new FileInputStream(new File(myProfileFile)));
			this.myself = (User) fd.readObject();
			fd.close();
			fd = new ObjectInputStream(new FileInputStream(new File(picPathMapFile)));
			picFolderMap = (HashMap<String, String>)fd.readObject();
			fd.close();
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		// If loading stopped before the map file, the empty map from the field initializer is
		// used, and the count logged is 0.
		Log.e("import module", "get pic Num" + picFolderMap.keySet().size());
	}
	
	/**
	 * Always makes 20 read attempts, and a failed read, including the end of the stream, adds
	 * nothing. For example, with 7 objects left the call returns those 7 and prints 13 stack
	 * traces.
	 */
	public List<Status> fetchStatus() {
		List<Status> rtnList = new ArrayList<Status>();
		// a folder without the file has nothing to read
		if (myStatusFd == null)
			return rtnList;
		for (int i = 0; i < 20; ++i) {
			try {
				Status status = (Status) myStatusFd.readObject();
				rtnList.add(status);
			} catch (OptionalDataException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return rtnList;
	}
	
	public List<Status> fetchFavourite() {
		List<Status> rtnList = new ArrayList<Status>();
		if (myFavouriteFd == null)
			return rtnList;
		// Reads the favourite stream in the same batches of up to 20 objects as fetchStatus.
		for (int i = 0; i < 20; ++i) {
			try {
				Status status = (Status) myFavouriteFd.readObject();
				rtnList.add(status);
			} catch (OptionalDataException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return rtnList;
	}
		
	public User fetchProfile() {
		return myself;
	}
	
	/**
	 * Returns null for a URL that has no entry in the map loaded by the constructor.
	 */
	public String getPicPath(String picUrl) {
		return picFolderMap.get(picUrl);
	}
	
}
