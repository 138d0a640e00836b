/*
 * Plain holder for a text string, an int type and float x and y values.
 */
package com.veldevan.MicroBlog;

class TextType {
	int type;
	String text;

	float x;
	float y;
}
