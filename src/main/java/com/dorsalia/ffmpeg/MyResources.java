/*
 * Holds process-wide static fields: three path strings that start empty and a flag that starts
 * true.
 */
package com.dorsalia.ffmpeg;

public class MyResources {
	public static String inputPath = "";
	public static String outputPath = "";
	public static String Myoutputpath = "";
	
	public static boolean activity = true;
}
