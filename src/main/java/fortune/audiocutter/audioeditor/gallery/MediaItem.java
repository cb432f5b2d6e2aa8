/*
 * Holds one gallery entry: its file path, a label that GalleryAdapter adds to and removes from
 * pendingPaths, and a flag that gives it the selected view type.
 */
package fortune.audiocutter.audioeditor.gallery;

public class MediaItem {
    /**
     * Stays "0" when the two-argument constructor is used.
     */
    public String label = "0";
    public String path = null;
    boolean selected;

    public MediaItem(String mediaPath, boolean mediaSelected) {
        this.path = mediaPath;
        this.selected = mediaSelected;
    }
    public MediaItem(String mediaPath,String selectedPath, boolean mediaSelected) {
        this.path = mediaPath;
        this.selected = mediaSelected;
        this.label = selectedPath;
    }

    public boolean isSelected() {
        return this.selected;
    }
}
