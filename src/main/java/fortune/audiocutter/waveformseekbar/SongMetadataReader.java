package fortune.audiocutter.waveformseekbar;

import android.app.Activity;
import android.media.MediaMetadataRetriever;

import java.io.File;

/**
 * Reads the title tag of an audio file. Without a tag, or when the file cannot be read, the title
 * is the file name without its extension.
 */
public class SongMetadataReader {
    public String title;

    public SongMetadataReader(Activity activity, String path) {
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        this.title = dot > 0 ? name.substring(0, dot) : name;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String tag = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            if (tag != null && tag.length() > 0) {
                this.title = tag;
            }
        } catch (Exception e) {
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
            }
        }
    }
}
