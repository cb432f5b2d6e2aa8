/*
 * Wraps the private SharedPreferences file "videosettings" in typed setters and getters for
 * counters, flags, ad counters and version codes. getSettings hands out one cached instance. Each
 * setter writes through the same editor and commits at once, so the value is saved when the call
 * returns. Getters fall back to fixed defaults for keys that were never written.
 */
package com.dorsalia.ffmpeg;

import android.content.Context;
import android.content.SharedPreferences;

public class Settings {

	// ////////// Global Variables////////////

	private String VIDEO_TEXT_SETTINGS = "videosettings";
	/**
	 * Each string below is the literal preference key, so changing one leaves values already saved
	 * under the old key unread.
	 */
	private String COUNTER = "COUNTER";
	private String SUCCESS_VIDEO_CONVERSION = "SUCCESS_VIDEO_CONVERSION";
	private String Successflag = "Successflag";
	private String isNoUse = "isNoUse";
	private String isFirstUsed = "isFirstUsed";
	private String neverFlag = "neverFlag";
	private String videoCount = "videoCount";
	private String videoLimit = "videoLimit";
	private String userType = "userType";
	private String userVersion = "userVersion";
	private String adsCounterFirstTime = "adsCounterFirstTime";
	private String adsCounterListScreen = "adsCounterListScreen";
	private String adsCounterMainScreen = "adsCounterMainScreen";
	private String adsDownload = "adsDownload";
	private String purchaseFlag = "purchaseFlag";
	private String ratingFlag = "ratingFlag";
	private String segmentcounter="segmentcounter";
	private String appVersionPrev  = "appVersionPrev";
	private String appVersionNew  = "appVersionNew";
	private String appVersionflagSetUnset  ="appVersionflagSetUnset";

	private SharedPreferences appSharedPrefs;
	private SharedPreferences.Editor prefsEditor;
	/**
	 * Cached instance returned by getSettings; the constructor is still public, and extra
	 * instances open the same file.
	 */
	private static Settings settings = null;

	// ////////// CONSTRUCTOR ////////////
	public Settings(Context context) {
		// MODE_PRIVATE limits the file to this app.
		this.appSharedPrefs = context.getSharedPreferences(VIDEO_TEXT_SETTINGS,
				Context.MODE_PRIVATE);
		this.prefsEditor = appSharedPrefs.edit();
	}

	// ////////// SINGLETON OBJECT ////////////
	public static Settings getSettings(Context con) {
		// The first caller's context opens the preferences; later calls reuse that instance and
		// ignore their argument.
		if (settings == null)
			settings = new Settings(con);

		return settings;
	}

	// ////////// GLOBAL VARIABLES SETTERS ////////////
	
	public void SetSuccessFlagVideo(int val) {
		// commit writes synchronously on the calling thread, and its boolean result is ignored;
		// every setter below works the same way.
		this.prefsEditor.putInt(Successflag, val).commit();
	}
	public void setAppOpen(int val) {
		// setAppOpen and getAppOpen both use the key "isNoUse".
		this.prefsEditor.putInt(isNoUse, val).commit();
	}
	
	public void setFirstUseFlag(boolean val) {
		this.prefsEditor.putBoolean(isFirstUsed, val).commit();
	}

	public void setCounter(int val) {
		this.prefsEditor.putInt(COUNTER, val).commit();
	}

	public void setRatingFlag(boolean val) {
		this.prefsEditor.putBoolean(ratingFlag, val).commit();
	}

	public void setVideoLimit(int val) {
		this.prefsEditor.putInt(videoLimit, val).commit();
	}

	public void setVideoCount(int val) {
		this.prefsEditor.putInt(videoCount, val).commit();
	}
	
	public void setNewVersionCode(String val) {
		this.prefsEditor.putString(appVersionNew, val).commit();
	}
	
	public void setPrevVersionCode(String val) {
		this.prefsEditor.putString(appVersionPrev, val).commit();
	}
	
	public void setVersionCodeSetUnset(boolean val) {
		this.prefsEditor.putBoolean(appVersionflagSetUnset, val).commit();
	}

	public void setNeverFlag(boolean val) {
		this.prefsEditor.putBoolean(neverFlag, val).commit();
	}

	public void setUserType(int val) {
		this.prefsEditor.putInt(userType, val).commit();
	}

	/**
	 * setUser and getUser both use the key "userVersion".
	 */
	public void setUser(int val) {
		this.prefsEditor.putInt(userVersion, val).commit();
	}

	public void setAdsFirstTime(boolean val) {
		this.prefsEditor.putBoolean(adsCounterFirstTime, val).commit();
	}

	/**
	 * The ad counters are stored as longs, so they must be read with the long getters; reading
	 * such a key with getInt throws ClassCastException.
	 */
	public void setAdsCounterListScreen(long val) {
		this.prefsEditor.putLong(adsCounterListScreen, val).commit();
	}

	public void setAdsCounterMainScreen(long val) {
		this.prefsEditor.putLong(adsCounterMainScreen, val).commit();
	}

	public void setAdsAppDownload(boolean val) {
		this.prefsEditor.putBoolean(adsDownload, val).commit();
	}

	public void setPurchaseFlag(boolean val) {
		this.prefsEditor.putBoolean(purchaseFlag, val).commit();
	}
	
	public void set_Video_success_convert(boolean val) {
		this.prefsEditor.putBoolean(SUCCESS_VIDEO_CONVERSION, val).commit();
	}
	
	public void set_segmentcounter(int val) {
		this.prefsEditor.putInt(segmentcounter, val).commit();
	}
	

	


	// ////////// GLOBAL VARIABLES GETTERS ////////////
	
	public int getSuccessFlagVideo()
	{
		// Defaults differ per key: most counters and flags default to 0 or false. getAppOpen,
		// getUserType and getUser default to 1. getFirstUseFlag, getVersionCodeSetUnset and
		// getAdsFirstTime default to true. getVideoLimit defaults to 10, and both version codes to
		// "0".
		return this.appSharedPrefs.getInt(Successflag, 0);
	}
	
	public int getAppOpen()
	{
		return this.appSharedPrefs.getInt(isNoUse, 1);
	}
	
	public boolean getFirstUseFlag()
	{
		return this.appSharedPrefs.getBoolean(isFirstUsed,true);
	}

	public int getVideoLimit() {
		return this.appSharedPrefs.getInt(videoLimit, 10);
	}

	public int getVideoCount() {
		return this.appSharedPrefs.getInt(videoCount, 0);
	}

	public boolean getNeverFlag() {
		return this.appSharedPrefs.getBoolean(neverFlag, false);
	}

	public int getCounter() {
		return this.appSharedPrefs.getInt(COUNTER, 0);
	}

	public boolean getRatingFlag() {
		return this.appSharedPrefs.getBoolean(ratingFlag, false);
	}


	public int getUserType() {
		return this.appSharedPrefs.getInt(userType, 1);
	}

	public int getUser() {
		return this.appSharedPrefs.getInt(userVersion, 1);
	}
	
	public String getNewVersionCode()
	{
		// Version codes are stored as strings, not ints.
		return this.appSharedPrefs.getString(appVersionNew, "0");
	}
	
	public String getPrevVersionCode()
	{
		return this.appSharedPrefs.getString(appVersionPrev, "0");
	}
	
	public boolean getVersionCodeSetUnset()
	{
		return this.appSharedPrefs.getBoolean(appVersionflagSetUnset, true);
	}

	public boolean getAdsFirstTime() {
		return this.appSharedPrefs.getBoolean(adsCounterFirstTime, true);
	}

	public boolean getAdsAppDownload() {
		return this.appSharedPrefs.getBoolean(adsDownload, false);
	}

	public boolean getPurchaseFlag() {
		return this.appSharedPrefs.getBoolean(purchaseFlag, false);
	}

	public long getAdsCounterListScreen() {
		return this.appSharedPrefs.getLong(adsCounterListScreen, 0);
	}

	public long getAdsCounterMainScreen() {
		return this.appSharedPrefs.getLong(adsCounterMainScreen, 0);
	}
	
	public boolean get_Video_success_convert() {
		return this.appSharedPrefs.getBoolean(SUCCESS_VIDEO_CONVERSION, false);
	}
	public int get_segmentcounter()
	{
		return this.appSharedPrefs.getInt(segmentcounter,0);
	}
}
