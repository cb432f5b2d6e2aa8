/*
 * Keeps one SharedPreferences file with a single editor created alongside it, so every setter
 * writes through the same editor. Reads fall back to a default, and each setter commits right
 * away, so the value is on disk when the call returns.
 */
package fortune.audiocutter.audioeditor;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Lazily created singleton over the SharedPreferences file named "filedir", opened in private mode.
 * The first context passed is the one kept, and later calls ignore theirs.
 */
public class AppPrefs {
	private static AppPrefs instance = null;
	private SharedPreferences.Editor editor = null;
	private SharedPreferences prefs = null;

	private String convertPathKey = "conPath";
	private String backProgressKey = "back_progress_Activity";
	private String galleryKey = "galleryActivity";
	private String playerKey = "playerActivity";
	private String mixPathKey = "mixPath";
	private String backMixKey = "back_mixActivity";
	private String defaultFlagKey = "defoult_flag3";
	private String mergePathKey = "mergePath";
	private String trimPathKey = "trimPath";
	private String tagPathKey = "tagPath";
	private String fileDirKey = "filedir";
	private String filePathKey = "file_path";

	private AppPrefs(Context context) {
		prefs = context.getSharedPreferences(fileDirKey, Context.MODE_PRIVATE);
		editor = prefs.edit();
	}

	public static AppPrefs getInstance(Context context) {
		if (instance == null)
			instance = new AppPrefs(context);
		return instance;
	}

	public String getFilePath() {
		// Returns "/" until a path has been stored under this key.
		return prefs.getString(filePathKey, "/");
	}

	public void setFilePath(String val) {
		// commit() writes synchronously on the calling thread, unlike apply(), so a read right
		// after this call sees the new value.
		editor.putString(filePathKey, val).commit();
	}

	public void setGalleryPath(String gallery) {
		editor.putString(galleryKey, gallery).commit();
	}
}
