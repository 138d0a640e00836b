/*
 * Describes one selectable theme: the package and name that identify it, a thumbnail id, an alpha
 * value, and colours for text, special text and names. All values are set in the constructor and
 * read through getters, and no setters exist, though the fields are package-visible.
 */
package com.veldevan.MicroBlog;

public class ThemeBackground {
	
	int thumbnailId;
	String themeName;
	String packageName;
	int alpha;
	int textColor;
	int specialColor;
	int nameColor;

	public String getPackageName() { return this.packageName;}
	public String getThemeName() { return this.themeName;}
	
	public int getThumbnailId() { return this.thumbnailId;}
	public ThemeBackground(String packageName, String themeName, int thumbId, int alpha, int txtColor, int sColor, int nameColor) {
		this.packageName = packageName;
		this.themeName = themeName;
		this.thumbnailId = thumbId;
		this.alpha = alpha;
		specialColor = sColor;
		this.textColor = txtColor;
		this.nameColor = nameColor;
	}

	public int getAlpha() { return alpha;}
	public int getTextColor() {return textColor;}
	public int getSpecialColor() { return specialColor;}
	public int getNameColor() { return this.nameColor;}
	
}
