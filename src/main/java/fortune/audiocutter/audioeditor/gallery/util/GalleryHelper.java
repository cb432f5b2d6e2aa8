package fortune.audiocutter.audioeditor.gallery.util;

import android.content.Intent;
import android.util.Log;

import fortune.audiocutter.audioeditor.VideoToMp3Activity;
import fortune.audiocutter.audioeditor.gallery.Ig_GalleryActivityNew;
import fortune.audiocutter.audioeditor.gallery.AdPrefs;

import java.util.List;

public class GalleryHelper {

    public static Ig_GalleryActivityNew activity = null;

    public static void onActivityReady(Ig_GalleryActivityNew context) {

    }

    public static int getDefaultIndex() {
        return 0;
    }

    public static void onVideoPicked(String videoLastPath, Ig_GalleryActivityNew galleryActivity) {

    }

    public static void onVideoDeselected(String videoLastPath, Ig_GalleryActivityNew galleryActivity) {

    }

    public static void onGalleryItemSelected(AdPrefs adPrefs, int maxImageSelection) {

    }

    /**
     * Hands only the path to VideoToMp3Activity, under the "videouri" extra, then keeps the caller
     * in the static activity field.
     */
    public static void openVideoEditor(String videoLastPath, int singleModeFlag, Ig_GalleryActivityNew galleryActivity) {

        Intent intent = new Intent(galleryActivity, VideoToMp3Activity.class);
        intent.putExtra("videouri", videoLastPath);
        galleryActivity.startActivity(intent);
        activity = galleryActivity;
    }

    /**
     * A clip taken with the camera in single mode opens the same way as one picked from the grid.
     */
    public static void openSingleItem(String videoLastPath, Ig_GalleryActivityNew galleryActivity) {
        openVideoEditor(videoLastPath, 0, galleryActivity);
    }

    /**
     * The app has no photo screen (no caller sends galleryType "PicsVideo"): the selection is only
     * logged.
     */
    public static void openSelectedPhotos(String videoLastPath, List<String> imagePaths, int maxImageSelection, Ig_GalleryActivityNew galleryActivity) {
        logImageUris(videoLastPath, imagePaths, maxImageSelection, galleryActivity);
    }

    /**
     * The app has no video merge screen (no caller sends flag "multy"), so the clip list is not
     * taken further.
     */
    public static void openMergeClips(String clipPaths, Ig_GalleryActivityNew galleryActivity) {

    }

    public static void onSelectionFailed(Ig_GalleryActivityNew galleryActivity) {

    }

    /**
     * No photos are selected before the photo gallery opens.
     */
    public static int getSelectionCount() {
        return 0;
    }

    public static void onGalleryBack(AdPrefs adPrefs, int selectLimit) {

    }

    /**
     * Logs each entry of imagePaths with its index under the "Ig_appCode" tag. An empty list
     * logs nothing; a null list throws.
     */
    public static void logImageUris(String videoLastPath, List<String> imagePaths, int maxImageSelection, Ig_GalleryActivityNew galleryActivity) {
        int i = 0;
        while (true) {
            if (i < imagePaths.size()) {
                Log.e("Ig_appCode", "imageuri " + i + "==" + imagePaths.get(i).toString());
                i = i + 1;
            } else {
                return;
            }
        }
    }
}
