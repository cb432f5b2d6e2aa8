/*
 * Wraps MediaStore audio rows in records with public fields and loads those stored under an
 * AudioEditorCutter subfolder. loadFromFolder builds a LIKE pattern from the folder name and
 * queries the external audio table newest first. It then turns each row lasting at least 100 ms
 * into a CutterAudio through the cursor constructor. projection lists the columns that constructor
 * reads, so the query must keep all of them.
 */
package fortune.audiocutter.audioeditor;

import android.content.ContentUris;
import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;

public class CutterAudio {

    public long mediaId;
    public String path;
    public String title;
    public String album;
    public String artist;
    public long albumId;
    public long  artistId;
    public long duration;
    public int trackNumber;
    public Uri contentUri;
    private boolean selected = false;
    private Object tag;


    /**
     * Reads columns by name, so the cursor must include every column in projection.
     */
    public CutterAudio(Cursor cursor)
    {
        this.mediaId    = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
        this.path       = cursor.getString(cursor.getColumnIndex( MediaStore.Audio.Media.DATA));
        this.title      = cursor.getString(cursor.getColumnIndex( MediaStore.Audio.Media.TITLE));
        this.album      = cursor.getString(cursor.getColumnIndex( MediaStore.Audio.Media.ALBUM));
        this.artist     = cursor.getString(cursor.getColumnIndex( MediaStore.Audio.Media.ARTIST));
        this.albumId    = cursor.getLong(cursor.getColumnIndex( MediaStore.Audio.Media.ALBUM_ID));
        this.artistId   = cursor.getLong(cursor.getColumnIndex( MediaStore.Audio.Media.ARTIST_ID));
        this.duration   = cursor.getLong(cursor.getColumnIndex( MediaStore.Audio.Media.DURATION));
        this.trackNumber = cursor.getInt(cursor.getColumnIndex( MediaStore.Audio.Media.TRACK));
        // Built from the id rather than read, so it is the item URI in the external audio table.
        this.contentUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, this.mediaId);
    }


    /**
     * folder becomes "%AudioEditorCutter/" + folder + "%", which matches any path containing that
     * text, so subfolders and sibling names sharing the prefix are included. Example: "Trimmed"
     * matches ".../AudioEditorCutter/Trimmed/a.mp3" and also
     * ".../AudioEditorCutter/TrimmedOld/b.mp3". Rows with SIZE 0 are excluded by the query.
     */
    public static ArrayList<CutterAudio> loadFromFolder(Context context, String folder)
    {
        ArrayList<CutterAudio> audioFiles = new ArrayList<>();
        folder =  folder + "%";

        CursorLoader loader = new CursorLoader(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                projection,
                MediaStore.Audio.Media.DATA + " like ? AND " + MediaStore.Audio.Media.SIZE + " > ?",
                new String[] {"%AudioEditorCutter/" +folder, "0"},
                MediaStore.Audio.Media.DATE_ADDED+ " DESC");

        final Cursor cursor = loader.loadInBackground();
        if (cursor == null) return audioFiles;
        while (cursor.moveToNext()) {
            // A failing row is printed and skipped, so one bad row does not end the load.
            try {
                if ((cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION)) >= 100))
                {
                    CutterAudio audioFile = new CutterAudio(cursor);
                    audioFiles.add(audioFile);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        cursor.close();

        return audioFiles;
    }


    /**
     * Same columns as AudioFile.projection, which AudioFile's cursor constructor also reads by
     * name.
     */
    public static final String projection[] = {
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM_ID,
            MediaStore.Audio.Media.ARTIST_ID,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.TRACK };

    public static String editTypeNames[] = {
            "Trimmed",
            "Merged",
            "Mixed",
            "MetadataChange",
            "Formate Conversion",
            "Recordings"};


    public Object getTag() {
        return this.tag;
    }

    public boolean getSelected() {
        return this.selected;
    }

    public long getAlbumId() {
        return this.albumId;
    }

    public String getPath() {
        return path;
    }

    public String getTitle() {
        return title;
    }

    public String getAlbum() {
        return album;
    }

    public long getDuration() {
        return duration;
    }
}
