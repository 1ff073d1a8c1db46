/*
 * Static helpers over the document database reached through App's DocumentManager: single-row
 * lookups of albums, pages and source images, listing of the files behind albums or pages, and a
 * path rewrite after a folder rename. Every cursor is opened and closed inside the same call, and
 * missing rows give "", 0 or null rather than an error. Page corners are stored as text and
 * converted with convertTagsToString and convertStringToTags.
 */
package com.torletro.yousnap.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Point;

import com.torletro.yousnap.App;
import com.torletro.yousnap.kernel.db.DBConstants;
import com.torletro.yousnap.kernel.db.Photo;
import com.torletro.yousnap.kernel.db.Source;
import com.torletro.yousnap.kernel.document.DocumentManager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reads (and a few rewrites) of the document tables through App's DocumentManager.
 */
public class DocUtil {
    /**
     * Used as the id filter for the albums, photos and sources queries alike.
     */
    private static final String ID_ARG = DBConstants.Photos._ID + "=?";

    private DocUtil() {
    }

    private static DocumentManager dm() {
        return App.getDocumentManager();
    }

    private static String[] args(long id) {
        return new String[]{String.valueOf(id)};
    }

    /**
     * The document's name, or "" when it does not exist.
     */
    public static String getAlbumName(long albumId) {
        // The cursor is closed in finally even when reading it throws.
        Cursor c = dm().getAlbums(new String[]{DBConstants.Albums.NAME}, ID_ARG, args(albumId));
        try {
            return c.moveToFirst() ? c.getString(0) : "";
        } finally {
            c.close();
        }
    }

    /**
     * The albums.count column that DocumentManager keeps by hand (0 when the album is missing).
     */
    public static int getCountBy(long albumId) {
        Cursor c = dm().getAlbums(new String[]{DBConstants.Albums.COUNT}, ID_ARG, args(albumId));
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    /**
     * Corners as "x0,y0;x1,y1;x2,y2;x3,y3"; "" for none.
     */
    public static String convertTagsToString(Point[] corners) {
        // A null array gives "", the same text an empty array gives.
        if (corners == null)
            return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < corners.length; i++) {
            if (i > 0)
                sb.append(';');
            // For the points (1,2) and (3,4) this builds "1,2;3,4".
            sb.append(corners[i].x).append(',').append(corners[i].y);
        }
        return sb.toString();
    }

    /**
     * The inverse of convertTagsToString; null for an empty or unreadable text.
     */
    public static Point[] convertStringToTags(String tags) {
        // So the "" written for an empty corner array comes back as null, not as an empty array.
        if (tags == null || tags.isEmpty())
            return null;
        try {
            String[] pairs = tags.split(";");
            Point[] corners = new Point[pairs.length];
            for (int i = 0; i < pairs.length; i++) {
                String[] xy = pairs[i].split(",");
                // A pair without a comma or with a non-number, such as "1" or "a,2", throws here
                // and the whole text yields null; trim allows spaces around the numbers.
                corners[i] = new Point(Integer.parseInt(xy[0].trim()), Integer.parseInt(xy[1].trim()));
            }
            return corners;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static void addColumn(ArrayList<String> list, Cursor c, String column) {
        // Null and empty values are skipped so only real files are listed.
        String value = c.getString(c.getColumnIndex(column));
        if (value != null && !value.isEmpty())
            list.add(value);
    }

    /**
     * The files of the given photos (image, ink file and source image), read before the rows go.
     */
    private static String[] getUrisByPhotoCursor(Cursor photos) {
        // Takes ownership of photos and closes it, even when a lookup fails.
        ArrayList<String> uris = new ArrayList<>();
        try {
            while (photos.moveToNext()) {
                addColumn(uris, photos, DBConstants.Photos.URI);
                addColumn(uris, photos, DBConstants.Photos.INK_PATHS_URI);
                // One extra source query per page; a source image shared by several pages is
                // listed once for each.
                Source source = getSource(photos.getLong(photos.getColumnIndex(DBConstants.Photos.SOURCE_ID)));
                if (source != null && !source.getUri().toString().isEmpty())
                    uris.add(source.getUri().toString());
            }
        } finally {
            photos.close();
        }
        return uris.toArray(new String[uris.size()]);
    }

    private static final String[] FILE_COLUMNS = {DBConstants.Photos.URI, DBConstants.Photos.INK_PATHS_URI, DBConstants.Photos.SOURCE_ID};

    private static String[] getUrisBy(String column, long[] ids) {
        ArrayList<String> uris = new ArrayList<>();
        for (long id : ids) {
            // One photos query per id; an empty id array gives an empty result.
            for (String uri : getUrisByPhotoCursor(dm().getPhotos(FILE_COLUMNS, column + "=?", args(id))))
                uris.add(uri);
        }
        return uris.toArray(new String[uris.size()]);
    }

    public static String[] getUrisByAlbumIDs(long[] albumIds) {
        return getUrisBy(DBConstants.Photos.ALBUM_ID, albumIds);
    }

    public static String[] getUrisByPhotoIDs(long[] photoIds) {
        return getUrisBy(DBConstants.Photos._ID, photoIds);
    }

    private static boolean isUnder(String path, String folder) {
        // Requires a "/" after the folder, so "/a/bc/x.jpg" is not under "/a/b" while "/a/b/x.jpg"
        // and "/a/b" itself are.
        return path != null && (path.equals(folder) || path.startsWith(folder + "/"));
    }

    /**
     * Path to created time (ms) of each page whose image lies in the folder.
     */
    public static HashMap<String, Long> getPhotosWithDateInFolder(String folderPath) {
        HashMap<String, Long> result = new HashMap<>();
        // All pages are read and filtered here; a null folder gives an empty map, and two rows
        // with one path keep the later row's time.
        Cursor c = dm().getPhotos(new String[]{DBConstants.Photos.URI, DBConstants.Photos.CREATED_TIME}, null, null);
        try {
            while (c.moveToNext()) {
                String path = c.getString(0);
                if (folderPath != null && isUnder(path, folderPath))
                    result.put(path, c.getLong(1));
            }
        } finally {
            c.close();
        }
        return result;
    }

    private static boolean movePrefix(ContentValues values, Cursor c, String column, String oldPrefix, String newPrefix) {
        String path = c.getString(c.getColumnIndex(column));
        if (!isUnder(path, oldPrefix))
            return false;
        // With oldPrefix "/x/old" and newPrefix "/x/new", "/x/old/p1.jpg" becomes "/x/new/p1.jpg";
        // values is left untouched when the path is not under oldPrefix.
        values.put(column, newPrefix + path.substring(oldPrefix.length()));
        return true;
    }

    /**
     * After a folder was renamed, points every stored path under oldPrefix at newPrefix.
     */
    public static void updateRootPath(String oldPrefix, String newPrefix) {
        String[] photoColumns = {DBConstants.Photos._ID, DBConstants.Photos.URI, DBConstants.Photos.INK_PATHS_URI};
        Cursor c = dm().getPhotos(photoColumns, null, null);
        try {
            while (c.moveToNext()) {
                ContentValues values = new ContentValues();
                boolean changed = movePrefix(values, c, DBConstants.Photos.URI, oldPrefix, newPrefix);
                // |= rather than || so the ink path is moved even when the image path already was.
                changed |= movePrefix(values, c, DBConstants.Photos.INK_PATHS_URI, oldPrefix, newPrefix);
                // Rows with nothing under oldPrefix are not written.
                if (changed)
                    dm().updatePhoto(c.getLong(0), values);
            }
        } finally {
            c.close();
        }
        // Sources and album covers hold paths too, so each table gets the same rewrite in its own
        // pass.
        c = dm().getSources(new String[]{DBConstants.Sources._ID, DBConstants.Sources.URI}, null, null);
        try {
            while (c.moveToNext()) {
                ContentValues values = new ContentValues();
                if (movePrefix(values, c, DBConstants.Sources.URI, oldPrefix, newPrefix))
                    dm().updateSource(c.getLong(0), values);
            }
        } finally {
            c.close();
        }
        c = dm().getAlbums(new String[]{DBConstants.Albums._ID, DBConstants.Albums.COVER_PHOTO}, null, null);
        try {
            while (c.moveToNext()) {
                ContentValues values = new ContentValues();
                if (movePrefix(values, c, DBConstants.Albums.COVER_PHOTO, oldPrefix, newPrefix))
                    dm().updateAlbum(c.getLong(0), values);
            }
        } finally {
            c.close();
        }
    }

    private static final String[] PHOTO_COLUMNS = {DBConstants.Photos._ID, DBConstants.Photos.ALBUM_ID, DBConstants.Photos.SOURCE_ID,
            DBConstants.Photos.URI, DBConstants.Photos.TAGS, DBConstants.Photos.ENHANCE_MODE, DBConstants.Photos.ORIENTATION,
            DBConstants.Photos.CREATED_TIME};

    /**
     * Closes the cursor it is given; the indices read follow the order of PHOTO_COLUMNS, so the
     * two must change together.
     */
    private static Photo readPhoto(Cursor c) {
        try {
            if (!c.moveToFirst())
                return null;
            // Only the first matching row is used.
            return new Photo(c.getLong(0), c.getLong(1), c.getLong(2), c.getString(3), c.getString(4), c.getInt(5), c.getInt(6), c.getLong(7));
        } finally {
            c.close();
        }
    }

    /**
     * The page with this id, or null.
     */
    public static Photo getPhoto(long photoId) {
        return readPhoto(dm().getPhotos(PHOTO_COLUMNS, ID_ARG, args(photoId)));
    }

    /**
     * The page whose image is this file, or null.
     */
    public static Photo getPhotoFrom(String path) {
        if (path == null)
            return null;
        // A null path is answered without a query.
        return readPhoto(dm().getPhotos(PHOTO_COLUMNS, DBConstants.Photos.URI + "=?", new String[]{path}));
    }

    /**
     * The source image row with this id, or null.
     */
    public static Source getSource(long sourceId) {
        Cursor c = dm().getSources(new String[]{DBConstants.Sources._ID, DBConstants.Sources.URI, DBConstants.Sources.TAGS}, ID_ARG, args(sourceId));
        try {
            // Indices follow the columns requested above: id, uri, tags.
            return c.moveToFirst() ? new Source(c.getLong(0), c.getString(1), c.getString(2)) : null;
        } finally {
            c.close();
        }
    }

    /**
     * The page's ink file path, or null when it has none.
     */
    public static String getPhotoInkUri(long photoId) {
        Cursor c = dm().getPhotos(new String[]{DBConstants.Photos.INK_PATHS_URI}, ID_ARG, args(photoId));
        try {
            // Also null when the row exists but the column holds null.
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }
}
