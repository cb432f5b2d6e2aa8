/*
 * Media helpers for the player: album art lookup, a running-service check, time formatting and
 * loading the app's output files from MediaStore. loadSongs queries once per entry in folderNames,
 * keeps rows of at least 100 ms and turns them into SongInfo objects. Art comes from the file's
 * embedded picture for MetadataChange paths, and otherwise from the MediaStore albumart URI for
 * the album id.
 */
package fortune.audiocutter.audioplayer.util2;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import fortune.audiocutter.audioeditor.CutterAudio;

import java.util.ArrayList;

public class MediaUtils {
    /**
     * loadSongs appends results folder by folder in this order, each folder sorted newest first,
     * so the list is grouped by folder rather than by date.
     */
    public static String[] folderNames = {"Trimmed", "Merged", "Mixed", "Format Conversion", "MetadataChange", "Recordings", "VideoToAudio"};

    /**
     * Files under MetadataChange use the picture embedded in the file. Other files use MediaStore
     * album art for albumId. Returns null when there is no art or anything fails. path must not be
     * null, because contains runs outside the try.
     */
    public static Bitmap getArtwork(Context context, Long albumId, String path) {
        if (path.contains("AudioEditorCutter/MetadataChange")) {
            try {
                MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
                // setDataSource throws on a missing or unreadable file, and the catch returns
                // null. A file with no embedded picture also yields null.
                metadataRetriever.setDataSource(path);
                byte[] art = metadataRetriever.getEmbeddedPicture();
                Bitmap bitmap = null;
                if (art != null) {
                    bitmap = BitmapFactory.decodeByteArray(art, 0, art.length);
                }
                return bitmap;
            } catch (Exception e) {
                return null;
            }
        } else {
            BitmapFactory.Options options = new BitmapFactory.Options();
            try {
                Bitmap bm = null;
                // A null albumId fails on unboxing inside the try and yields null.
                Uri uri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId);
                // Opening the albumart URI throws when the album has no art; the catch below turns
                // that into null.
                ParcelFileDescriptor fd = context.getContentResolver().openFileDescriptor(uri, "r");
                if (fd != null) {
                    bm = BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor(), null, options);
                    fd.close();
                }
                return bm;
            } catch (Error | Exception ee) {
                return null;
            }
        }
    }

    // Embedded art is read from the current playlist song rather than from path
    public static Bitmap getCurrentArtwork(Context context, Long albumId, String path) {
        if (path.contains("AudioEditorCutter/MetadataChange")) {
            try {
                MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
                // Reads from PlayerState.playlist at PlayerState.position, so an empty playlist or
                // an out-of-range position throws and yields null. Path still decides which branch
                // runs.
                metadataRetriever.setDataSource(PlayerState.playlist.get(PlayerState.position).getPath());
                byte[] art = metadataRetriever.getEmbeddedPicture();
                Bitmap bitmap = null;
                if (art != null) {
                    bitmap = BitmapFactory.decodeByteArray(art, 0, art.length);
                }
                return bitmap;
            } catch (Exception e) {
                return null;
            }
        } else {
            BitmapFactory.Options options = new BitmapFactory.Options();
            try {
                Bitmap bm = null;
                Uri uri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId);
                ParcelFileDescriptor fd = context.getContentResolver().openFileDescriptor(uri, "r");
                if (fd != null) {
                    bm = BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor(), null, options);
                    fd.close();
                }
                return bm;
            } catch (Error | Exception ee) {
                return null;
            }
        }
    }

    /**
     * Builds the albumart URI without checking that art exists. A null albumId throws on unboxing,
     * and the method returns null.
     */
    public static Uri getAlbumArtUri(Context context, Long albumId) {
        Uri uri = null;
        try {
            uri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId);
        } catch (Error | Exception ignored) {

        }
        return uri;
    }

    public static boolean isJellyBeanOrLater() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN;
    }

    public static boolean isIceCreamSandwichOrLater() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    /**
     * Matches fully qualified class names, as callers pass SongService.class.getName(). On recent
     * Android versions getRunningServices lists only the caller's own services.
     */
    public static boolean isServiceRunning(String serviceName, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceName.equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Hours are not padded or wrapped. Example: 3,725,000 ms gives 5 s, 2 min and 1 h, so
     * "1:02:05". 65,000 ms has no hours part and gives "01:05".
     */
    public static String formatTime(long t) {
        long inseconds = (t / (1000)) % (60);
        long inminutes = (t / (60 * 1000)) % (60);
        long inhours = (t / (60 * 60 * 1000));
        String minutesPad = "", secondsPad = "";
        String seconds, minutes, hours;

        if (inseconds < 10) {
            secondsPad = "0";
        }
        seconds = secondsPad + inseconds;
        if (inminutes < 10) {
            minutesPad = "0";
        }
        minutes = minutesPad + inminutes;
        hours = "" + inhours;
        if (inhours > 0) {
            hours = hours + ":";
        } else {
            hours = "";
        }
        return hours + minutes + ":" + seconds;
    }

    public static ArrayList<SongInfo> loadSongs(Context context)
    {
        ArrayList<SongInfo> songs = new ArrayList<>();
        for (String folderName:folderNames)
        {
            String selection=MediaStore.Audio.Media.DATA +" like ? " + " AND " +
                    MediaStore.Audio.Media.SIZE + " > ?";
            // Example: the folder Mixed gives the LIKE pattern %AudioEditorCutter/Mixed% and the
            // size bound "0", so zero-byte files are excluded.
            String selectionArgs[] = {"%AudioEditorCutter/"+folderName+"%","0"};
            @SuppressLint("Recycle") Cursor cursor = new CursorLoader(context,  MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,CutterAudio.projection,selection, selectionArgs, MediaStore.Audio.AudioColumns.DATE_ADDED+" DESC").loadInBackground();

           // moveToFirst is safe because getCount is above zero; an empty or null cursor skips the
           // folder.
           if (cursor!=null && cursor.getCount()>0) {
               cursor.moveToFirst();
               do {
                   SongInfo song = new SongInfo();

                   // Each column must be in CutterAudio.projection, because getColumnIndex returns
                   // -1 for a missing column.
                   String songTitle = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                   String artistName = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
                   String albumName = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
                   long duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
                   String path = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                   long albumId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
                   // Rows shorter than 100 ms are skipped, so they never reach the player lists.
                   if (duration>=100) {
                       song.setTitle(songTitle);
                       song.setAlbum(albumName);
                       song.setArtist(artistName);
                       song.setDuration(duration);
                       song.setPath(path);
                       song.setAlbumId(albumId);
                       songs.add(song);
                   }
               } while (cursor.moveToNext());
               cursor.close();
           }
        }

        return songs;
    }
}
