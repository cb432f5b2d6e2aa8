package com.dorsalia.ffmpeg;

/**
 * App-wide static values shared between screens. The strings start empty and activity starts true.
 */
public class MyResources {
	public static String strVidPath = "";
	public static String strname = "";
	public static String Myoutputpath = "";
	
	public static boolean activity = true;
}
