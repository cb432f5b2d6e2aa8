/*
 * A lazily created singleton that opens the private "videosettings" preferences file and keeps one
 * editor for it. It also holds the key strings for ad display flags and counters. Each ad slot
 * (Gallery, Gallery_Inside, Progress, Exit, Output, FB_Reload) has a base key plus "Counter_App",
 * "Counter_Firebase", "Init_Counter_App" and, for most, "Init_Counter_Firebase" variants. Callers
 * get the shared object through getInstance, which builds it from the first context it is given.
 */
package fortune.audiocutter.audioeditor.gallery;

import android.content.Context;
import android.content.SharedPreferences;

public class AdPrefs
{
  /**
   * Shared instance; set on the first getInstance call and kept afterwards, so later calls ignore
   * the context they pass.
   */
  private static AdPrefs instance;
  /**
   * Created once in the constructor; on Android, values put through an editor are stored only
   * after apply() or commit() is called on it.
   */
  private SharedPreferences.Editor editor;
  private SharedPreferences prefs;
  /**
   * Mode 0 passed with this name is Context.MODE_PRIVATE, so the file is readable only by this
   * app.
   */
  private String settingsPrefsName = "videosettings";
  private String faidinKey = "Faidin";
  private String fbReloadAdsInitAppCounterKey = "FB_Reload_native_ads_Init_Counter_App";
  private String fbReloadAdsKey = "FB_Reload_native_ads";
  private String fbReloadAdsAppCounterKey = "FB_Reload_native_ads_Counter_App";
  private String fbReloadAdsFirebaseCounterKey = "FB_Reload_native_ads_Counter_Firebase";
  private String fbRequestCounterKey = "fbRequestCounter";
  private String galleryInsideAdsInitAppCounterKey = "Gallery_Inside_activity_native_ads_Init_Counter_App";
  private String galleryInsideAdsKey = "Gallery_Inside_activity_native_ads";
  private String galleryInsideAdsAppCounterKey = "Gallery_Inside_activity_native_ads_Counter_App";
  private String galleryInsideAdsFirebaseCounterKey = "Gallery_Inside_activity_native_ads_Counter_Firebase";
  private String galleryInsideAdsInitFirebaseCounterKey = "Gallery_Inside_activity_native_ads_Init_Counter_Firebase";
  private String progressAdsInitAppCounterKey = "Progress_activity_native_ads_Init_Counter_App";
  private String progressAdsKey = "Progress_activity_native_ads";
  private String progressAdsAppCounterKey = "Progress_activity_native_ads_Counter_App";
  private String progressAdsFirebaseCounterKey = "Progress_activity_native_ads_Counter_Firebase";
  private String progressAdsInitFirebaseCounterKey = "Progress_activity_native_ads_Init_Counter_Firebase";
  /**
   * Holds the same string as galleryAdsInitFirebaseCounterKey2, so both fields address one stored
   * entry.
   */
  private String galleryAdsInitFirebaseCounterKey = "Gallery_activity_native_ads_Init_Counter_Firebase";
  private String galleryMultyAdsKey = "galleryMultyAds";
  private String galleryMultyAdsCounterKey = "galleryMultyAdsCounter";
  private String galleryMultyAdsInsideCounterKey = "galleryMultyAdsCounterInside";
  private String galleryMultyAdsInsideKey = "galleryMultyAdsInside";
  private String repeatAudioKey = "repeatAudio";
  private String outputMultyAdsKey = "outputMultyAds";
  private String outputMultyAdsCounterKey = "outputMultyAdsCounter";
  private String successFlagKey = "Successflag";
  private String viewTypeKey = "viewType";
  private String waitFlagKey = "WaitFlag";
  private String exitAdsKey = "Exit_activity_native_ads";
  private String exitAdsAppCounterKey = "Exit_activity_native_ads_Counter_App";
  private String exitAdsFirebaseCounterKey = "Exit_activity_native_ads_Counter_Firebase";
  private String exitAdsInitAppCounterKey = "Exit_activity_native_ads_Init_Counter_App";
  private String exitAdsInitFirebaseCounterKey = "Exit_activity_native_ads_Init_Counter_Firebase";
  private String galleryAdsKey = "Gallery_activity_native_ads";
  private String galleryAdsAppCounterKey = "Gallery_activity_native_ads_Counter_App";
  private String galleryAdsFirebaseCounterKey = "Gallery_activity_native_ads_Counter_Firebase";
  private String galleryAdsInitAppCounterKey = "Gallery_activity_native_ads_Init_Counter_App";
  private String galleryAdsInitFirebaseCounterKey2 = "Gallery_activity_native_ads_Init_Counter_Firebase";
  private String outputAdsKey = "Output_activity_native_ads";
  private String outputAdsAppCounterKey = "Output_activity_native_ads_Counter_App";
  private String outputAdsFirebaseCounterKey = "Output_activity_native_ads_Counter_Firebase";
  private String outputAdsInitAppCounterKey = "Output_activity_native_ads_Init_Counter_App";
  private String outputAdsInitFirebaseCounterKey = "Output_activity_native_ads_Init_Counter_Firebase";

  /**
   * Public, so a caller can build a separate object that does not go through the singleton; it
   * still reads and writes the same preferences file.
   */
  public AdPrefs(Context context)
  {
    prefs = context.getSharedPreferences(settingsPrefsName, 0);
    editor = prefs.edit();
  }

  /**
   * The null check and assignment have no locking; the first caller's context decides which
   * context the preferences come from.
   */
  public static AdPrefs getInstance(Context context)
  {
    if (instance == null)
      instance = new AdPrefs(context);
    return instance;
  }
}
