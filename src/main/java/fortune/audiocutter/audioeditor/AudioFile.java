/*
 * Builds AudioFile records from the device's MediaStore audio table and from RingtoneManager
 * cursors, and offers folder-level queries and counts over the same table. loadAllAudio stores its
 * Context in the static context field, which the label-taking constructor and loadAlbumArt then
 * read, so it must run before either of them. Queries select rows with LIKE patterns and a
 * duration floor of 100 ms, then narrow them in Java by file extension or by exact parent
 * directory. loadAllAudio returns one list whose sections are bounded by the static counters
 * musicCount, ringtoneCount and notificationCount.
 */
package fortune.audiocutter.audioeditor;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AudioFile {

    /**
     * Shared by every instance and set only by loadAllAudio; while it is null, resolvePath and
     * loadAlbumArt end in a caught exception and yield null.
     */
    static Context context;
    private long mediaId;
    private String path;
    private String title;
    private String album;
    private String artist;
    private long albumId;
    private long  artistId;
    private long duration;
    private int trackNumber;
    private Uri contentUri;
    /**
     * Set to "R", "N" or "A" by the ringtone, notification and alarm sections of loadAllAudio; the
     * other constructors leave it null.
     */
    private String label;
    private boolean selected = false;
    private Object tag;
    /**
     * A running end index rather than a per-type count: the list size after ringtones were
     * appended, so it includes the music rows.
     */
    static int ringtoneCount;
    /**
     * Likewise the list size after notifications were appended.
     */
    static int notificationCount;
    /**
     * Size of the music section, which starts at index 0.
     */
    static int musicCount;


    /**
     * Expects a RingtoneManager cursor, whose columns 0, 1 and 2 hold the id, the title and a
     * content URI. Only id, title, path, label and selected are set; album, artist, duration and
     * the rest keep their zero or null defaults.
     */
    public AudioFile(Cursor cursor, String label, boolean selected) {

        this.mediaId    = cursor.getLong(0);
        this.title      = cursor.getString(1);
        this.path       = cursor.getString(2);

        // Replaces the URI string with the DATA value of the row whose id matches, or with null
        // when no row matches or the lookup throws.
        path = resolvePath(context, Uri.parse(this.path), this.mediaId);
        this.label = label;
        this.selected = selected;
    }


    /**
     * duration arrives as text and is parsed, so a non-numeric or null string throws
     * NumberFormatException; albumId, trackNumber, contentUri and label keep their defaults.
     */
    public AudioFile(long id, String path, String title, String album, String artist, String duration)
    {
        this.mediaId = id;
        this.path = path;
        this.title = title;
        this.album = album;
        this.artist = artist;
        this.duration = Long.parseLong(duration);
    }


    /**
     * Reads columns by name, so the cursor must carry every column listed in projection or
     * CutterAudio.projection. label stays null.
     */
    public AudioFile(Cursor cursor, boolean selected)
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
        // Built from the id rather than read from the cursor, giving the item URI under the
        // external audio table.
        this.contentUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, this.mediaId);

        this.selected = selected;
    }


    /**
     * Opens the album-art entry for albumId through the content resolver and decodes it. Any
     * Exception or Error, including a missing entry, a null albumId or a null context, is
     * swallowed and null is returned.
     */
    public static Bitmap loadAlbumArt(Long albumId)
    {
        Bitmap b = null;
        BitmapFactory.Options opts = new BitmapFactory.Options();


        try {
            Uri sArtworkUri = Uri
                    .parse("content://media/external/audio/albumart");
            Uri albumArtUri = ContentUris.withAppendedId(sArtworkUri, albumId);

            ParcelFileDescriptor pfd = context.getContentResolver()
                    .openFileDescriptor(albumArtUri, "r");

            if (pfd != null)
            {
                FileDescriptor fd = pfd.getFileDescriptor();
                b = BitmapFactory.decodeFileDescriptor(fd, null, opts);
                // Closed only after decoding finishes, because the decoder reads straight from
                // this descriptor.
                pfd.close();
            }
        } catch (Error ee) {
        } catch (Exception e) {
        }
        return b;
    }


    /**
     * Queries uri for DATA and _ID and scans every row, keeping the DATA of the last row whose _ID
     * equals id; with no match the result is null. The finally block closes the cursor on the
     * early return as well.
     */
    public static String resolvePath(Context context, Uri uri, long id) {
        Cursor cursor = null;
        String path = null;
        try {
            String[] proj = {MediaStore.Audio.Media.DATA, MediaStore.Audio.Media._ID};
            cursor = context.getContentResolver().query(
                    uri, proj, null, null, null);
            // A null cursor from the query throws here and lands in the catch, so the result is
            // null.
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
            while (cursor.moveToNext()) {
                if (cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID)) == id) {
                    path = cursor.getString(column_index);
                }
            }
            return path;
        } catch (Exception e) {
            // a failed lookup yields no path at all
            path = null;
        } catch (Throwable t) {
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return path;
    }


    /**
     * Returns music first, newest DATE_ADDED first, then ringtone, notification and alarm rows in
     * RingtoneManager order. Example: 10 music files, 3 ringtones and 2 notifications leave
     * musicCount 10, ringtoneCount 13 and notificationCount 15, with alarms from index 15 to the
     * end. A file that is both music and a ringtone appears twice, once per section.
     */
    public static ArrayList<AudioFile> loadAllAudio(Context context)
    {
        // Must come first, since the ringtone sections resolve paths through this context.
        AudioFile.context = context;
        AudioFile audioFile = null;

        //Music
        final ArrayList<AudioFile> audioFiles = new ArrayList<>();
        audioFiles.clear();

        ContentResolver cr = AudioFile.context.getContentResolver();

        Cursor cursor = cr.query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                projection,
                null,
                null,
                MediaStore.Audio.Media.DATE_ADDED+" DESC");

        while (cursor != null && cursor.moveToNext()) {


            // DURATION is in milliseconds, so clips shorter than 100 ms are dropped before any
            // object is built.
            if ((cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION)) >= 100)) {
                audioFile = new AudioFile(cursor, false);

                String file = audioFile.getPath();
                // lastIndexOf gives -1 when there is no dot, so the substring then starts at 0 and
                // the whole trimmed path counts as the extension. Example: "/sdcard/Music/a.mp3"
                // gives "mp3". The comparison is case-sensitive, so "OGG" is kept.
                int lastDotIndex = file.trim().lastIndexOf( "." );
                String extension = file.trim().substring( lastDotIndex + 1, file.trim().length() );
                // Music excludes ogg and m4v; the three ringtone sections below exclude only ogg
                // and rows whose path was not found.
                if (!extension.equals("ogg")&&!extension.equals("m4v")){
                    audioFiles.add(audioFile);
                }
            }
        }
        if (cursor != null) cursor.close();

        // Taken after the music cursor is closed and before any ringtone is added, so it marks
        // where the ringtone section begins.
        musicCount = audioFiles.size();

        //Ringtone
        RingtoneManager rm = new RingtoneManager(AudioFile.context);
        // Each type gets its own RingtoneManager, with the type fixed before getCursor is called.
        rm.setType(RingtoneManager.TYPE_RINGTONE);
        cursor = rm.getCursor();
        while (cursor.moveToNext()) {

            audioFile = new AudioFile(cursor, "R", false);

            String file = audioFile.getPath();
            if (file == null) continue;
            int lastDotIndex = file.trim().lastIndexOf( "." );
            String extension = file.trim().substring( lastDotIndex + 1, file.trim().length() );
            if (!extension.equals("ogg"))
            audioFiles.add(audioFile);
        }
        cursor.close();
        ringtoneCount = audioFiles.size();


        //Notifications
        rm = new RingtoneManager(AudioFile.context);
        rm.setType(RingtoneManager.TYPE_NOTIFICATION);
        cursor = rm.getCursor();
        while (cursor.moveToNext()) {

            audioFile = new AudioFile(cursor, "N", false);

            String file = audioFile.getPath();
            if (file == null) continue;
            int lastDotIndex = file.trim().lastIndexOf( "." );
            String extension = file.trim().substring( lastDotIndex + 1, file.trim().length() );
            if (!extension.equals("ogg"))
                audioFiles.add(audioFile);
        }
        cursor.close();
        notificationCount = audioFiles.size();

        //Alarm
        rm = new RingtoneManager(AudioFile.context);
        // Alarms get no counter; their section runs from notificationCount to the end of the list.
        rm.setType(RingtoneManager.TYPE_ALARM);
        cursor = rm.getCursor();
        while (cursor.moveToNext()) {

            audioFile = new AudioFile(cursor, "A", false);

            String file = audioFile.getPath();
            if (file == null) continue;
            int lastDotIndex = file.trim().lastIndexOf( "." );
            String extension = file.trim().substring( lastDotIndex + 1, file.trim().length() );
            if (!extension.equals("ogg"))
                audioFiles.add(audioFile);
        }
        cursor.close();
        return audioFiles;
    }


    /**
     * Returns files lying directly in folder, sorted by title. The LIKE pattern "%" + folder + "%"
     * with SIZE > 0 only pre-filters; the exact, case-insensitive parent check then drops files in
     * subfolders. Example: for "/sdcard/Music", "/sdcard/Music/Sub/a.mp3" passes the query, but
     * its parent "/sdcard/Music/Sub" differs, so it is skipped. folder must carry no trailing
     * slash, since getParent returns directories without one.
     */
    public static ArrayList<AudioFile> loadInFolder(Context context, String folder)
    {
        ArrayList<AudioFile> audioFiles = new ArrayList<>();
        String pattern =  folder + "%";
        final String WHERE = MediaStore.Audio.Media.DATA + " like ? AND " + MediaStore.Audio.Media.SIZE + " > ?";

        final String[] ARGS = { "%"+pattern,  "0" };

        CursorLoader loader = new CursorLoader(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                CutterAudio.projection,
                WHERE,
                ARGS,
                MediaStore.Audio.Media.TITLE + " ASC");

        // loadInBackground runs the query synchronously on the calling thread; a null cursor
        // yields the empty list.
        final Cursor cursor = loader.loadInBackground();
        if (cursor == null) return audioFiles;
        while (cursor.moveToNext()) {
            // An exception on one row, such as a null path passed to new File, is printed and the
            // loop moves on.
            try {
                if ((cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION)) >= 100))
                {
                    AudioFile audioFile = new AudioFile(cursor, false);
                    if (folder.equalsIgnoreCase(new File(audioFile.getPath()).getParent()))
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
     * Like loadInFolder, but keeps only rows whose extension is exactly "mp3" and whose parent
     * equals folder, ignoring case. Because folder is wrapped in % on both sides, the query also
     * returns deeper files, which the parent check rejects.
     */
    public static ArrayList<AudioFile> loadMp3InFolder(Context context, String folder)
    {
        ArrayList<AudioFile> audioFiles = new ArrayList<>();

        final String ARGS[] = { "%"+folder+"%", "0" };

        CursorLoader loader = new CursorLoader(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                CutterAudio.projection,
                MediaStore.Audio.Media.DATA + " like ? AND " + MediaStore.Audio.Media.SIZE + " > ?",
                ARGS,
                MediaStore.Audio.Media.TITLE + " ASC");

        String file_path = "";
        final Cursor cursor = loader.loadInBackground();
        if (cursor == null) return audioFiles;
        while (cursor.moveToNext()) {

            AudioFile audioFile = new AudioFile(cursor, false);
            file_path = audioFile.getPath();
            String extension = "";
            try {
                // If the path cannot be split, extension stays empty and the row is rejected.
                extension = file_path.trim().substring( file_path.trim().lastIndexOf( "." )+1, file_path.trim().length() );
            } catch (Exception e) {
            }
                try {
                if ((cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION)) >= 100) &&
                   (extension.equals("mp3")) &&
                   (folder.equalsIgnoreCase(new File(file_path).getParent())) )
                   {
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
     * The columns read by name in AudioFile(Cursor, boolean); that constructor does not depend on
     * their order.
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

    /**
     * Maps each parent directory to the number of audio rows in it. Example: "/a/x.mp3",
     * "/a/y.ogg" and "/b/z.mp3" give {"/a": 2, "/b": 1}. Every row counts regardless of duration
     * or extension, and the title sort has no effect on the counts.
     */
    public static Map<String, Integer> countTracksPerFolder(Context context) {
        ContentResolver contentResolver = context.getContentResolver();
        String s;
        Map<String, Integer> hm = new HashMap<String, Integer>();
        Cursor cursor = contentResolver.query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, // Uri
                projection,
                null,
                null,
                MediaStore.Audio.Media.TITLE_KEY + " ASC");
        while (cursor != null && cursor.moveToNext()) {
            s = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
            if (hm.containsKey(new File(s).getParent()))
                hm.put(new File(s).getParent(),hm.get(new File(s).getParent())+1);
            else
                hm.put(new File(s).getParent(), 1);
        }
        if (cursor != null) cursor.close();
        return hm;
    }


    /**
     * Same grouping as countTracksPerFolder, limited to paths whose extension is exactly "mp3"; a
     * path that throws while being split keeps the empty extension and is not counted.
     */
    public static Map<String, Integer> countMp3PerFolder(Context context) {
        ContentResolver contentResolver = context.getContentResolver();
        String s;
        String file_path;
        Map<String, Integer> hm = new HashMap<String, Integer>();
        Cursor cursor = contentResolver.query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, // Uri
                projection,
                null,
                null,
                MediaStore.Audio.Media.TITLE_KEY + " ASC");
        while (cursor != null && cursor.moveToNext()) {
            file_path = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
            String extension = "";
            try {
                int lastDotIndex = file_path.trim().lastIndexOf( "." );
                extension = file_path.trim().substring( lastDotIndex + 1, file_path.trim().length() );
            } catch (Exception e) {

            }
            if (extension.equals("mp3")) {
                s = file_path;
                if (hm.containsKey(new File(s).getParent()))
                    hm.put(new File(s).getParent(),hm.get(new File(s).getParent())+1);
                else
                    hm.put(new File(s).getParent(), 1);
            }
        }
        return hm;
    }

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

    /**
     * The art is read from the audio file itself (its embedded picture), so this is its path.
     */
    public String getAlbumArtPath() {
        return path;
    }

    public String getTitle() {
        return title;
    }

    public String getAlbum() {
        return album;
    }

    public String getArtist() {
        return artist;
    }

    public long getDuration() {
        return duration;
    }

    public int getTrackNumber() {
        return trackNumber;
    }

    public String getLabel() {
        return label;
    }
}
