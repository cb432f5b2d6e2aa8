/*
 * Describes one media folder (bucket): its MediaStore bucket id, a display name that is never
 * null, a sample file path and whether it holds video.
 */
package fortune.audiocutter.audioeditor.gallery;

public class BucketItem
{
    public int bucketId;
    public String name;
    public String path = null;
    boolean video;

    public BucketItem(int id, String name, String path , boolean isVideo)
    {
        this.bucketId = id;
        this.name = nullToEmpty(name);
        this.path = path;
        video = isVideo;
    }

    public static String nullToEmpty(String t)
    {
        return t == null ? "" : t;
    }

    public boolean isVideo() {
        return video;
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hashCode use only bucketId, so two items with the same id but different
        // names or paths count as duplicates in sets and maps.
        if (! (o instanceof BucketItem)) return false;
        else
            return this.bucketId == ((BucketItem)o).bucketId;
    }

    @Override
    public int hashCode() {
        return bucketId;
    }
}
