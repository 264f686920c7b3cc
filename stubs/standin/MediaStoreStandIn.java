/*
 * Stand-in for the phone's media store (the system's media provider behind MediaStore, authority
 * "media"), which Robolectric does not have. A ContentProvider over an in-memory SQLite database.
 * As in the system's, images and videos are rows of one files table, told apart by their media
 * type, so a row id is unique across both; content://media/<volume>/images/media and
 * .../video/media (with or without a row id) reach the rows of their type. Insert, query, update
 * and delete take the caller's selection, arguments and order. As the system's does, it fills a
 * row's display name and bucket (the id and name of the folder) from its _data path. Tests and the start register it for the authority:
 * Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY).
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Keeps image and video rows in one in-memory SQLite files table with only the declared columns,
 * unlike the system's provider, whose rows are stored and carry many more columns.
 */
public class MediaStoreStandIn extends ContentProvider {
    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, media_type INTEGER, _data TEXT,"
                + " _display_name TEXT, mime_type TEXT, bucket_id INTEGER, bucket_display_name TEXT,"
                + " datetaken INTEGER)");
        return true;
    }

    /** The media type a content://media/VOLUME/(images|video)/media[/ID] address names. */
    private static String type(Uri uri) {
        List<String> path = uri.getPathSegments();
        if (path.size() >= 3 && path.size() <= 4 && "media".equals(path.get(2))) {
            if ("images".equals(path.get(1))) {
                return String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
            } else if ("video".equals(path.get(1))) {
                return String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO);
            }
        }
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    /** The selection, narrowed to the address's media type and to the row an id names. */
    private static String where(Uri uri, String selection) {
        String where = "media_type=?" + (uri.getPathSegments().size() < 4 ? "" : " AND _id=?");
        return selection == null ? where : "(" + selection + ") AND " + where;
    }

    private static String[] args(Uri uri, String[] selectionArgs) {
        List<String> args = new ArrayList<>();
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        args.add(type(uri));
        if (uri.getPathSegments().size() == 4) {
            args.add(String.valueOf(ContentUris.parseId(uri)));
        }
        return args.toArray(new String[0]);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        row.put("media_type", type(uri));
        String data = row.getAsString("_data");
        if (data != null) {
            File file = new File(data);
            String folder = file.getParent();
            if (!row.containsKey("_display_name")) {
                row.put("_display_name", file.getName());
            }
            if (folder != null && !row.containsKey("bucket_id")) {
                row.put("bucket_id", folder.toLowerCase(Locale.ROOT).hashCode());
                row.put("bucket_display_name", new File(folder).getName());
            }
        }
        // Unlike the system's provider, no change is notified to observers on insert, update or
        // delete.
        return ContentUris.withAppendedId(uri, mDb.insertOrThrow("files", null, row));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        return mDb.query("files", projection, where(uri, selection), args(uri, selectionArgs),
                null, null, sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mDb.update("files", values, where(uri, selection), args(uri, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mDb.delete("files", where(uri, selection), args(uri, selectionArgs));
    }

    @Override
    public String getType(Uri uri) {
        type(uri);
        // Gives vnd.android.cursor.dir/images where the system gives vnd.android.cursor.dir/image,
        // and for one row a folder type where the system gives the row's MIME type.
        return (uri.getPathSegments().size() < 4 ? "vnd.android.cursor.dir/" : "vnd.android.cursor.item/")
                + uri.getPathSegments().get(1);
    }
}
