/*
 * Collects MediaStore audio files whose extension after the last dot is exactly "mp3" and that
 * last at least 3000 ms. loadLongMp3s queries the external audio table with AudioFile.projection
 * and no sort order, so the list follows the provider's default order. It builds an AudioFile for
 * each row that passes the duration check and only then tests the extension.
 */
package fortune.audiocutter.audioeditor;

import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;

public class Mp3Loader {

    static Context context;

    public static ArrayList<AudioFile> loadLongMp3s(Context context) {

        Mp3Loader.context = context;
        AudioFile audioFile = null;
        String file_path = "";

        final ArrayList<AudioFile> audioFiles = new ArrayList<>();
        audioFiles.clear();

                CursorLoader loader = new CursorLoader(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                AudioFile.projection,
                null,
                null,
                null);

        final Cursor cursor = loader.loadInBackground();
        if (cursor == null) return audioFiles;
        while (cursor.moveToNext()) {

            // DURATION is in milliseconds, so 3000 means three seconds; shorter clips are never
            // built.
            if ((cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION)) >= 3000))
            {
            audioFile = new AudioFile(cursor, false);
            file_path = audioFile.getPath();
            // A null path makes trim throw, and the row is then skipped silently.
            try{
                String extension = file_path.trim().substring( file_path.trim().lastIndexOf( "." )+1, file_path.trim().length() );
                if (extension.equals("mp3")) {
                    audioFiles.add(audioFile);
                }}catch (Exception e){
            }
        }
        }
        cursor.close();
        return audioFiles;
    }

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

}
