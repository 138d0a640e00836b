/*
 * Stores timeline statuses as flat rows: text, author details, counts, source, time, picture URLs,
 * retweet data and location. dataToValues flattens a Status, putting the retweeted post's pictures
 * and text in the row when there is one. setHashMapFromCursor reads a row back by column position
 * into the display keys of a list item. The field order in the constructor is the contract between
 * them.
 */
package com.veldevan.MicroBlog.Database;

import android.content.ContentValues;
import android.database.Cursor;

import com.veldevan.MicroBlog.BlogTextSpan;
import com.veldevan.MicroBlog.DataHolder;
import com.veldevan.MicroBlog.twitter.Status;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;

public class StatusTable extends DbTable<Status> {

	public static final String StatusId = "_id";
	public static final String StatusText = "text";
	public static final String StatusOri = "orignal";
	public static final String StatusThumb = "thumb";
	public static final String StatusBMiddle = "bmiddle";
	public static final String StatusReId = "retweet_id";
	public static final String StatusRetweet = "retweet_text";
	
	public static final String StatusAuthorId = "author_id";
	public static final String StatusAuthName = "author_name";
	public static final String StatusAuthUrl = "author_img_url";
	public static final String StatusAuthV = "author_verified";
	
	public static final String StatusForwardCount = "forwards";
	public static final String StatusReplyCount = "replies";
	
	public static final String StatusSource = "source";
	public static final String StatusPubTime = "time";
	
	public static final String StatusGeoEnable = "geo_enabled";
	public static final String StatusLati = "lati";
	public static final String StatusLongi = "longi";
	
	StatusTable(String tbName) {
		super(tbName);
		
		// This order sets the indexes used in setHashMapFromCursor: 0 id, 1 retweet_id, 2 text, 3
		// author_id, 6 source, 7 time, 8 thumb, 11 retweet_text, 12 author_name, 13
		// author_img_url, 14 author_verified.
		fields.add(new TableField(StatusId));
		fields.add(new TableField(StatusReId, TableField.TYPE_INTEGER));
		
		fields.add(new TableField(StatusText, TableField.TYPE_TEXT));
		fields.add(new TableField(StatusAuthorId, TableField.TYPE_INTEGER));
		fields.add(new TableField(StatusReplyCount, TableField.TYPE_INTEGER));
		fields.add(new TableField(StatusForwardCount, TableField.TYPE_INTEGER));
		fields.add(new TableField(StatusSource, TableField.TYPE_TEXT));
		fields.add(new TableField(StatusPubTime, TableField.TYPE_INTEGER));
		fields.add(new TableField(StatusThumb, TableField.TYPE_TEXT));
		fields.add(new TableField(StatusBMiddle, TableField.TYPE_TEXT));
		fields.add(new TableField(StatusOri, TableField.TYPE_TEXT));
		fields.add(new TableField(StatusRetweet, TableField.TYPE_TEXT));
					
		fields.add(new TableField(StatusAuthName, TableField.TYPE_TEXT));
		fields.add(new TableField(StatusAuthUrl, TableField.TYPE_TEXT));
		fields.add(new TableField(StatusAuthV, TableField.TYPE_INTEGER));
		
		fields.add(new TableField(StatusGeoEnable, TableField.TYPE_INTEGER));
		fields.add(new TableField(StatusLati, TableField.TYPE_FLOAT));
		fields.add(new TableField(StatusLongi, TableField.TYPE_FLOAT));
	}

	@Override
	String createTable() {
		String creatTB = "create table " + tableName + "(";
		
		for(int x = 0; x < fields.size(); ++x) {
			creatTB += fields.get(x).FieldString();
			if(x == fields.size() - 1) {
				creatTB += ")";
			} else {
				creatTB += ",";
			}
		}
		
		return creatTB;
	}

	@Override
	public ContentValues dataToValues(Status data) {
		ContentValues values = new ContentValues();
		values.put(StatusId, data.getId());
		// For a retweet the picture columns hold the retweeted post's images, and its text is
		// stored as "@" name ": " text, e.g. name bob and text hi give "@bob: hi". Otherwise
		// retweet_id and retweet_text are left out and take defaults 0 and '' on insert.
		if(data.isRetweet()) {
			values.put(StatusReId, data.getRetweetedStatus().getId());
			values.put(StatusRetweet, "@" + data.getRetweetedStatus().getUser().getName() +
					": " + data.getRetweetedStatus().getText());
			values.put(StatusThumb, data.getRetweetedStatus().getThumbnail_pic());
			values.put(StatusBMiddle, data.getRetweetedStatus().getBmiddle_pic());
			values.put(StatusOri, data.getRetweetedStatus().getOriginal_pic());
		} else {
			values.put(StatusThumb, data.getThumbnail_pic());
			values.put(StatusBMiddle, data.getBmiddle_pic());
			values.put(StatusOri, data.getOriginal_pic());
		}
		
		values.put(StatusText, data.getText());
		values.put(StatusAuthorId, data.getUser().getId());
		values.put(StatusAuthName, data.getUser().getName());
		values.put(StatusAuthUrl, data.getUser().getProfileImageURL().toString());
		if(data.getUser().isVerified()) {
			values.put(StatusAuthV, 1);
		} else {
			values.put(StatusAuthV, 0);
		}
		
		// The source is passed through DataHolder.getSource before storing; setHashMapFromCursor
		// passes the stored value through getSource again.
		values.put(StatusSource, DataHolder.getSource(data.getSource()));
		values.put(StatusPubTime, data.getCreatedAt().getTime());
		
		// Latitude and longitude are written only when geo is enabled; otherwise they take the
		// default 0.0 on insert.
		if(data.geoEnabled()) {
			values.put(StatusGeoEnable, 1);
			values.put(StatusLati, data.getLatitude());
			values.put(StatusLongi, data.getLongitude());
		} else {
			values.put(StatusGeoEnable, 0);
		}
		return values;
	}

	@Override
	Status valuesToData(ContentValues data) {
		return null;
	}
	
	/**
	 * Expects a cursor over all columns in constructor order. It fills the id, author picture,
	 * name and verified flag, a date line of abbreviated time plus source, the text as a
	 * BlogTextSpan, the retweet data, the thumbnail and the author id.
	 */
	public static void setHashMapFromCursor(Cursor cursor, HashMap<String, Object> line) {
		line.put("id", cursor.getLong(0));
		
		// A malformed URL only prints a trace and leaves "blog_composer_pic_url" out of the map.
		try {
			line.put("blog_composer_pic_url", new URL(cursor.getString(13)));
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		line.put("blog_composer_name", cursor.getString(12));
		line.put("blog_post_date", DataHolder.getAbbreTime(new Date(cursor.getLong(7))) + 
				" " + DataHolder.getSource(cursor.getString(6)));
		line.put("blog_text", new BlogTextSpan(cursor.getString(2)));
		
		int v = cursor.getInt(14);
		if(v != 0) {
			line.put("blog_verified", true);
		}
		else {
			line.put("blog_verified", false);
		}
		
		long retweetId = cursor.getLong(1);
		line.put("retweet_id", retweetId);
		// Rows stored without a retweet keep the default 0, so only a positive id marks a retweet.
		// The thumbnail in column 8 then goes under "blog_retweet_thumb_pic", and "blog_thumb_pic"
		// is "". Non-retweets get the opposite, with an empty retweet text.
		if(retweetId > 0) {
			line.put("blog_retweet_text", new BlogTextSpan(cursor.getString(11)));
			line.put("blog_thumb_pic", "");
			line.put("blog_retweet_thumb_pic", cursor.getString(8));
		}
		else {
			line.put("blog_retweet_text", "");
			line.put("blog_thumb_pic", cursor.getString(8));
			line.put("blog_retweet_thumb_pic", "");
		}
		line.put("author_id", cursor.getInt(3));
	}
}
