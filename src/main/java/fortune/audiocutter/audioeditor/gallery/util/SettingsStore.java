/*
 * Keeps the library's settings in the private SharedPreferences file "InputLibrarySettings" and
 * stores the chosen video path under the key held in videoMode ("video").
 */
package fortune.audiocutter.audioeditor.gallery.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingsStore {
    String commonMode = "common";
    String videoMode = "video";
    String singleMode = "single";

    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    private String preferencesName = "InputLibrarySettings";
    private static SettingsStore instance;

    /**
     * The first context passed creates the shared instance and later contexts are ignored.
     */
    public static SettingsStore getInstance(Context context) {

        if (instance == null) {
            instance = new SettingsStore(context);
        }
        return instance;
    }

    /**
     * A direct call still opens the same preference file, so values written through any instance
     * land in one place.
     */
    public SettingsStore(Context context) {
        preferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        editor = preferences.edit();
    }

    public void setVideoPath(String videoPathSelected) {
        // commit() writes to disk synchronously before returning.
        editor.putString(videoMode, videoPathSelected).commit();
    }
}
