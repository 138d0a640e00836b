/*
 * Integer status codes kept as constants: NO_ERROR is 200, the server-side errors use HTTP-style
 * values in the 400 and 500 ranges, and two exception codes reuse 402 and 304.
 */
package com.veldevan.MicroBlog.Communication;

public class HandlerPool {
	public static final int NO_ERROR = 200;
	
	//Server-side errors 
	public static final int BAD_REQUEST = 400;
	public static final int NOT_AUTHORIZED = 401;
	public static final int FORBIDDEN = 403;
	public static final int NOT_FOUND = 404;
	public static final int INTERNAL_SERVER_ERROR = 500;
	public static final int BAD_GATE_WAY = 502;
	public static final int SERVICE_UNAVAILABLE = 503;
	
	//Exception occurred
	public static final int NOT_START_MBLOG = 402;
	public static final int NOT_MODIFIED = 304;
}
