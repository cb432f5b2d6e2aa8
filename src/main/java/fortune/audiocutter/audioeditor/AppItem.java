/*
 * Holds one list entry's icon resource id and title text, both set once in the constructor and
 * only read afterwards.
 */
package fortune.audiocutter.audioeditor;

public class AppItem {

    private int iconResId;
    private String title;

    
    public AppItem(int iconResId, String title) {
        this.iconResId = iconResId;
        this.title = title;
    }

    public int getIconResId() {
        return iconResId;
    }

    public String getTitle() {
        return title;
    }
}
