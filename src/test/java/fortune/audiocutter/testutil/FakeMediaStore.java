/*
 * Keeps MediaStore rows in an in-memory SQLite database, with one table per media kind and all
 * three tables built from the same column lists. Each uri is mapped to a table by table(), and
 * where() adds an _id filter when the last path segment is numeric. Insert and update pass their
 * values through known(), so only the listed columns are ever written.
 */
package fortune.audiocutter.testutil;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The host's part in tests: a MediaStore provider for the "media" authority, backed by SQLite, with a
 * table for each of audio, images and video. Rows are what a test inserts, as a media scan would.
 */
public class FakeMediaStore extends ContentProvider {
    /**
     * A column must appear in TEXT or NUMBER to be created and stored; the list it is in also sets
     * its SQL type.
     */
    private static final String[] TEXT = {"_data", "title", "album", "artist", "title_key", "mime_type",
            "_display_name", "bucket_id", "bucket_display_name", "composer"};
    private static final String[] NUMBER = {"album_id", "artist_id", "duration", "track", "_size", "date_added",
            "is_ringtone", "is_notification", "is_alarm", "is_music", "datetaken", "year"};
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // A null path gives an in-memory database that lives only as long as this provider.
        db = SQLiteDatabase.create(null);
        for (String table : new String[] {"audio", "images", "video"}) {
            // This builds "_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, …, composer TEXT,
            // album_id INTEGER, …, year INTEGER".
            db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + String.join(" TEXT, ", TEXT) + " TEXT, " + String.join(" INTEGER, ", NUMBER) + " INTEGER)");
        }
        return true;
    }

    private static String table(Uri uri) {
        List<String> parts = uri.getPathSegments();
        return parts.size() > 1 ? parts.get(1) : "audio";
    }

    private static String where(Uri uri, String selection) {
        List<String> parts = uri.getPathSegments();
        String last = parts.get(parts.size() - 1);
        // For example, …/audio/media/5 with the selection "title = ?" becomes "(title = ?) AND _id
        // = 5". A last segment that is not numeric leaves the selection as it was.
        if (!last.matches("\\d+")) return selection;
        String byId = "_id = " + last;
        return selection == null ? byId : "(" + selection + ") AND " + byId;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        return db.query(table(uri), projection, where(uri, selection), args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The id of the new row is appended to the given uri, so the result can later be queried
        // by id.
        return ContentUris.withAppendedId(uri, db.insert(table(uri), null, known(values)));
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return db.delete(table(uri), where(uri, selection), args);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update(table(uri), known(values), where(uri, selection), args);
    }

    /** Columns the real provider would ignore or compute are dropped. */
    private static ContentValues known(ContentValues values) {
        List<String> columns = new ArrayList<>(Arrays.asList(TEXT));
        columns.addAll(Arrays.asList(NUMBER));
        ContentValues kept = new ContentValues(values);
        for (String key : values.keySet()) {
            // The loop iterates over the original keys while removing from the copy, so it never
            // changes the set it is walking.
            if (!columns.contains(key)) kept.remove(key);
        }
        return kept;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
