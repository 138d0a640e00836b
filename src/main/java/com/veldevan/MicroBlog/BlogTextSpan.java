/*
 * Splits a post's text into consecutive segments so that short links, @mentions, #topics# and
 * bracketed emotions each become their own token, storing the segment boundaries in textSegs. The
 * constructor finds each short link in turn, runs a small state machine over the plain text before
 * it, and then cuts the link out as one segment. After the last link it runs the same state
 * machine over the rest of the text. Callers read segments back by index through getToken and
 * getCount, or collect one kind through getSpecificTokenList.
 */
package com.veldevan.MicroBlog;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.HashMap;

public class BlogTextSpan {
	private String mText = "";
	/**
	 * Boundary offsets into mText in the order found, starting at 0; for non-empty text the last
	 * one is the text length, and token k spans textSegs[k] to textSegs[k+1].
	 */
	ArrayList<Integer> textSegs = null;
	/**
	 * A mention ends at the first character found in this set, which includes space, newline and
	 * tab as well as ASCII and full-width punctuation.
	 */
	private static final String illegalNameChar = "~!@#$%^&*()+=[]{}\\|;:'\"<,>./? ·~！￥%……（）—【】；：“”，。？、\n\t";
	public static final int 
		topicColor = Color.GREEN, atColor = Color.BLUE,
		urlColor = Color.RED;
	
	public BlogTextSpan(String source) {
		mText = source;
		textSegs = new ArrayList<Integer>();
		textSegs.add(0);
		int scan = 0, last = 0;
		while(true) {
			int type = 0, pos = -1;
			// Both link prefixes are searched from scan and the earlier hit wins; the loop ends
			// once neither occurs.
			int http = mText.indexOf("http://sinaurl.cn/", scan),
				http2 = mText.indexOf("http://t.cn/", scan);
			// len is the matched prefix length, 18 or 12, so the link body starts at scan + len.
			int len = 18;
			if(http >= 0 && (http < http2 || http2 < 0)) {
				len = 18;
				scan = http;
			} else if(http2 >= 0) {
				len = 12;
				scan = http2;
			} else break;
			int i = scan + len;
			while (i < mText.length() && (
					((mText.charAt(i) <= '9' && mText.charAt(i) >= '0') || (mText.charAt(i) <= 'z' && mText.charAt(i) >= 'a') || (mText.charAt(i) <= 'Z' && mText.charAt(i) >= 'A'))))
				i++;
			// type is the state (0 plain, 1 in @mention, 2 in #topic, 3 in [emotion) and pos is
			// where its marker sat; both reset for each gap, so no marker spans a link.
			for(int j = last; j < scan; j++) {
				if(type == 0) {
					// In plain state a boundary goes before each newline unless a segment already
					// starts there.
					if (mText.charAt(j)=='\n' && last != j) {
						textSegs.add(j);
						last = j;
					}
					if (mText.charAt(j)=='@') {
						type = 1;
						pos = j;
					} else if (mText.charAt(j)=='#') {
						type = 2;
						pos = j;
					} else if (mText.charAt(j)=='[') {
						type = 3;
						pos = j;
					}
				} else if(type == 1) {
					if(illegalNameChar.contains(mText.charAt(j) + ""))
					{
						if (j > pos + 1) {
							if(pos != last)
								textSegs.add(pos);
							textSegs.add(j);
							last = j;
						}
						type = 0;
						// Stepping back lets the terminating character be read again in plain
						// state, so a '#' or '[' right after a name still opens a new marker.
						j = j - 1;
					}
				} else if (type == 2) {
					// A newline aborts an open topic, leaving its '#' inside plain text.
					if (mText.charAt(j)=='\n') {
						if(last != j) {
							textSegs.add(j);
							last = j;
						}
						type = 0;			
					} else if (mText.charAt(j)=='#') {
						if(pos != last) 
							textSegs.add(pos);
						textSegs.add(j + 1);
						last = j + 1;
						type = 0;					
					}
				} else if (type == 3) {
					if (mText.charAt(j)=='\n') {
						if(last != j) {
							textSegs.add(j);
							last = j;
						}
						type = 0;								
					} else if (mText.charAt(j)==']') {
						// A bracket pair counts only if EmotionDefine recognises the whole text
						// from '[' to ']'.
						String emo = mText.substring(pos, j + 1);
						if (EmotionDefine.isEmotion(emo)) {
							if(pos != last) 
								textSegs.add(pos);
							textSegs.add(j + 1);
							last = j + 1;
							type = 0;	
						} else {
							type = 0;
							// For an unknown tag, scanning resumes just after the '[' so a later
							// bracket inside it can still match.
							j = pos;									
						}
					}
				}
				// A topic or emotion still open at the end of the gap is abandoned: scanning
				// restarts after its marker in plain state.
				if (j + 1 == scan && (type == 2 || type == 3)) {
					type = 0;
					j = pos;
				}
				// A mention still open at the end of the gap runs up to the link, provided at
				// least one character follows the '@'.
				if(j + 1 == scan && type == 1) {
					if (j > pos) {
						if(pos != last)
							textSegs.add(pos);
						textSegs.add(j + 1);
						last = j + 1;
					}
				}
			}
			// The link gets a boundary before it unless the previous segment already ends there,
			// and one after its last letter or digit.
			if (last != scan) {
				textSegs.add(scan);
			}
			textSegs.add(i);
			scan = last = i;
		}
		// The text after the last link, or all of it when there is none, goes through the same
		// state machine, bounded by the text length instead of scan.
		if (last != mText.length()) {
			int type = 0, pos = -1;
			int j;
			for(j = last; j < mText.length(); j++) {
				if(type == 0) {
					if (mText.charAt(j)=='\n' && last != j) {
						textSegs.add(j);
						last = j;
					}
					if (mText.charAt(j)=='@') {
						type = 1;
						pos = j;
					} else if (mText.charAt(j)=='#') {
						type = 2;
						pos = j;
					} else if (mText.charAt(j)=='[') {
						type = 3;
						pos = j;
					}
				} else if(type == 1) {
					if(illegalNameChar.contains(mText.charAt(j) + ""))
					{
						if (j > pos + 1) {
							if(pos != last)
								textSegs.add(pos);
							textSegs.add(j);
							last = j;
						}
						type = 0;
						j = j - 1;
					}
				} else if (type == 2) {
					if (mText.charAt(j)=='\n') {
						if(last != j) {
							textSegs.add(j);
							last = j;
						}
						type = 0;			
					} else if (mText.charAt(j)=='#') {
						if(pos != last) 
							textSegs.add(pos);
						textSegs.add(j + 1);
						last = j + 1;
						type = 0;					
					}
				} else if (type == 3) {
					if (mText.charAt(j)=='\n') {
						if(last != j) {
							textSegs.add(j);
							last = j;
						}
						type = 0;								
					} else if (mText.charAt(j)==']') {
						String emo = mText.substring(pos, j + 1);
						if (EmotionDefine.isEmotion(emo)) {
							if(pos != last) 
								textSegs.add(pos);
							textSegs.add(j + 1);
							last = j + 1;
							type = 0;	
						} else {
							type = 0;
							j = pos;									
						}
					}
				}
				if (j + 1 == mText.length() && (type == 2 || type == 3)) {
					type = 0;
					j = pos;
				}
				if(j + 1 == mText.length() && type == 1) {
					if (j > pos) {
						if(pos != last)
							textSegs.add(pos);
						textSegs.add(j + 1);
						last = j + 1;
					}
				}
			}
			// Closes the final segment at the end of the text.
			if (last != mText.length()) {
				textSegs.add(mText.length());
			}	
		}
	}
	
	/**
	 * Returns "" when startIndex is past the end, and clamps endIndex to the text length.
	 */
	public String getString(int startIndex, int endIndex) {
		if(startIndex >= mText.length()) return "";
		return endIndex > mText.length() ? mText.substring(startIndex) : mText.substring(startIndex, endIndex);
	}

	public String getToken(int index) {
		// Indexes from getCount() upward give "" rather than throwing.
		if (index > textSegs.size() - 2) return "";
		return mText.substring(textSegs.get(index), textSegs.get(index + 1));
	}
	
	/**
	 * One fewer than the number of boundaries, so empty text gives 0 tokens.
	 */
	public int getCount() {
		return textSegs.size() - 1; 
	}
	
	@Override
	public String toString() {
		return mText;
	}
	/**
	 * Returns distinct tokens of one kind: EmotionTextView.TYPE_URL for links, TYPE_AT for
	 * mentions, TYPE_TOPIC for topics; any other type gives an empty list.
	 */
	public ArrayList<String> getSpecificTokenList(int type) {
		ArrayList<String> list = new ArrayList<String>();
		HashMap<String, Object> seen = new HashMap<String, Object>();
		for(int i = 0; i < getCount(); i++) {
			String s = getToken(i);
			if (seen.containsKey(s)) continue;
			seen.put(s, "");
			switch (type) {
			case EmotionTextView.TYPE_URL:
				if (s.startsWith("http://sinaurl.cn/") || s.startsWith("http://t.cn/"))
					list.add(s);
				break;
			case EmotionTextView.TYPE_AT:
				if (s.startsWith("@") && s.length() > 1)
					list.add(s);
				break;
			case EmotionTextView.TYPE_TOPIC:
				// A length above 2 excludes a bare "##", just as the length check above excludes a
				// lone '@'.
				if (s.startsWith("#") && s.endsWith("#") && s.length() > 2)
					list.add(s);				
				break;
			}
		}
		seen.clear();
		return list;
	}
}
