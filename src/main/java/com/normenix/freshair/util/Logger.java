/*
 * Wraps android.util.Log so that LOG_LEVEL can switch each level off, and drops null or empty
 * messages.
 */
package com.normenix.freshair.util;

import android.util.Log;

/**
 * 输出日志
 * 
 */
public class Logger{
	public final static int ERROR = -1;
	public final static int WARN = 2;
	public final static int INFO = 3;
	public final static int DEBUG = 4;
	public final static int VERBOS = 5;
	
	//设置输出日志等级，等级低于设置的才会输出日志
	public final static int LOG_LEVEL = 6;
	
	/**
	 * A level logs only when LOG_LEVEL exceeds its constant. With 6, all five methods pass; a
	 * value of 3 would keep e and w but drop i, since 3 > 3 is false.
	 */
	public static void e(String tag, String msg){
		if(LOG_LEVEL > ERROR){
			if(msg != null && !"".equals(msg)){
				Log.e(tag, msg);
			}			
		}
	}
	public static void w(String tag, String msg){
		if(LOG_LEVEL > WARN){
			if(msg != null && !"".equals(msg)){
				Log.w(tag, msg);
			}
		}
	
	}
	
	public static void i(String tag, String msg){
		if(LOG_LEVEL > INFO){
			if(msg != null && !"".equals(msg)){
				Log.i(tag, msg);
			}
		}
	}
	
	public static void d(String tag, String msg){
		if(LOG_LEVEL > DEBUG){
			if(msg != null && !"".equals(msg)){
				Log.d(tag, msg);
			}
		}
	}
	
	public static void v(String tag, String msg){
		if(LOG_LEVEL > VERBOS){
			if(msg != null && !"".equals(msg)){
				Log.v(tag, msg);
			}
		}
	}
}
