/*
 * Plain holder for one audio row, filled through its setters by MediaUtils.loadSongs.
 */
package fortune.audiocutter.audioplayer.util2;

public class SongInfo {

    String title;
    String artist;
    String album;
    long duration;
    String path;
    long albumId;
    /**
     * enabled and tagValue have getters but no setters here, so they stay false and null unless
     * set from within this package.
     */
    boolean enabled;

    Object tagValue;

    public SongInfo() {
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public String getAlbum() {
        return album;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getDuration() {
        return duration;
    }

    public Object getTag() {
        return tagValue;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getAlbumId() {
        return albumId;
    }

    public void setAlbumId(long albumId) {
        this.albumId = albumId;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Returns the title, which can be null when it was never set, so any view that renders items
     * with toString shows the song title.
     */
    @Override
    public String toString() {
        return this.title;
    }

}
