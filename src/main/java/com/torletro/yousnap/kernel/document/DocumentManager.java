/*
 * Wraps a writable SQLite database holding albums, photos and sources, and keeps each album row's
 * count, updated_time and cover_photo in step with changes to its photos. open() must run before
 * any other call except close(), because every query goes through mDB, which only open() sets.
 * Photos within an album are ordered by a float sort_order, and getPhotos returns them ascending;
 * that order is what "position" means when picking a cover, appending or rearranging. Methods that
 * change photos write the photo rows first and then refresh the owning album(s). Deletions gather
 * file paths, remove rows, then hand the paths to FileUtil.deleteFiles.
 */
package com.torletro.yousnap.kernel.document;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.net.Uri;
import android.util.Log;

import com.torletro.yousnap.kernel.db.DBHelper;
import com.torletro.yousnap.util.DocUtil;
import com.torletro.yousnap.util.FileUtil;
import com.torletro.yousnap.util.Util;

import java.util.Date;

public class DocumentManager {

    private static final String TAG = "DocumentManager";
    /**
     * Sentinel positions for getSortOrderByPosition: negative values that can never be a real
     * cursor index, meaning "first row" and "last row" of the album.
     */
    private static final int getSortOrderBy_Position_First = -100;
    private static final int getSortOrderBy_Position_Last = -101;
    private Context mContext = null;
    /**
     * Both stay null until open(); close() checks for null so it can run even if open() never did.
     */
    private DBHelper mDBHelper = null;
    private SQLiteDatabase mDB = null;

    public DocumentManager(Context context) {
        mContext = context;
    }

    /**
     * Returns the uri of the lowest sort_order photo in the album, because getPhotos sorts
     * ascending; an empty album yields null, which clears cover_photo when written.
     */
    private String getCoverPhotoBy(long album_id) {
        Log.i(TAG, "getCoverPhotoBy");
        String coverPhoto = null;
        Cursor photo = getPhotos(new String[]{"_id", "album_id", "uri"}, "album_id=?", new String[]{String.valueOf(album_id)});
        if (photo.moveToFirst()) {
            int index = photo.getColumnIndex("uri");
            coverPhoto = photo.getString(index);
        }
        photo.close();
        return coverPhoto;
    }

    /**
     * Looks up the sort_order at a cursor position in the album's ascending list, or at the
     * first/last row for the sentinels; returns -1 when the album is empty, the position is past
     * the end, or it is any other negative number. Example: orders 0,1,2 give 2 for the last
     * sentinel and -1 for position 3.
     */
    private float getSortOrderByPosition(long album_id, int position) {
        Log.i(TAG, "getSortOrderBy");
        Cursor photo = getPhotos(new String[]{"_id", "album_id", "sort_order"}, "album_id=?", new String[]{String.valueOf(album_id)});
        float sortOrder = -1;
        if (position >= 0) {
            if (photo.moveToPosition(position)) {
                int index = photo.getColumnIndex("sort_order");
                sortOrder = photo.getFloat(index);
            }
        }
        else if (position == getSortOrderBy_Position_First) {
            if (photo.moveToFirst()) {
                int index = photo.getColumnIndex("sort_order");
                sortOrder = photo.getFloat(index);
            }
        }
        else if (position == getSortOrderBy_Position_Last) {
            if (photo.moveToLast()) {
                int index = photo.getColumnIndex("sort_order");
                sortOrder = photo.getFloat(index);
            }
        }
        photo.close();
        return sortOrder;
    }

    /**
     * Refreshes only the album's updated_time and cover; count is untouched because callers that
     * use it never add or remove photos.
     */
    private void postUpdatePhoto(long album_id, Date updatedTime) {
        // update album
        ContentValues albumValues = new ContentValues();
        albumValues.put("updated_time", updatedTime.getTime());
        albumValues.put("cover_photo", getCoverPhotoBy(album_id));
        String whereClause_Album = "_id=" + album_id;
        mDB.update("albums", albumValues, whereClause_Album, null);
    }

    /**
     * Closes the database before its helper; safe ordering for a repeat open() afterwards, since
     * open() builds a new helper.
     */
    public void close() {
        Log.i(TAG, "close");
        if (mDB != null)
            mDB.close();
        if (mDBHelper != null)
            mDBHelper.close();
    }

    /**
     * Returns the new row id, or -1 if the insert fails: the SQLException is caught and logged
     * here, so it does not reach the caller despite the throws clause.
     */
    public long createAlbum(String name) throws SQLException {
        Log.i(TAG, "createAlbum(" + name + ")");
        Date dateTime = new Date();

        long newAlbumID = -1;
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("created_time", dateTime.getTime());
        values.put("updated_time", dateTime.getTime());

        try {
            newAlbumID = mDB.insertOrThrow("albums", null, values);
        }
        catch (SQLException sqlException) {
            Log.e(TAG, "Error occurred in docManager createAlbum: " + sqlException.getMessage());
        }

        return newAlbumID;
    }

    /**
     * Appends the photo after the current last one: sort_order is last + 1, so an empty album
     * (last reported as -1) starts at 0. Returns -1 on insert failure without touching the album.
     */
    public long createPhoto(long album_id, Point[] tags, Uri uri, int enhance_mode, int orientation, long source_id, Uri uri_ink, long createdTime) throws SQLException {
        Log.i(TAG, "createPhoto(" + album_id + "," + source_id + ")");
        float prevSortOrder = getSortOrderByPosition(album_id, getSortOrderBy_Position_Last);
        Date dateTime = new Date();

        long newPhotoID;
        ContentValues values = new ContentValues();
        values.put("album_id", album_id);
        values.put("tags", DocUtil.convertTagsToString(tags));
        // Only the Uri's path is stored; callers get a path string back, not the full Uri.
        values.put("uri", uri.getPath());
        values.put("enhance_mode", enhance_mode);
        values.put("orientation", orientation);
        values.put("source_id", source_id);
        values.put("sort_order", prevSortOrder + 1);
        values.put("created_time", createdTime);
        values.put("updated_time", dateTime.getTime());
        if (uri_ink != null)
            values.put("ink_paths_uri", uri_ink.getPath());
        else
            values.putNull("ink_paths_uri");

        try {
            newPhotoID = mDB.insertOrThrow("photos", null, values);
        }
        catch (SQLException sqlException) {
            Log.e(TAG, "Error occurred in docManager createPhoto: " + sqlException.getMessage());
            return -1;
        }

        // update album
        int preCount = DocUtil.getCountBy(album_id);
        ContentValues albumValues = new ContentValues();
        albumValues.put("count", preCount + 1);
        albumValues.put("updated_time", dateTime.getTime());
        // Cover is recomputed after the insert, so the new photo becomes the cover when it is the
        // album's first.
        albumValues.put("cover_photo", getCoverPhotoBy(album_id));
        String whereClause_Album = "_id=" + album_id;
        mDB.update("albums", albumValues, whereClause_Album, null);

        return newPhotoID;
    }

    /**
     * The older form: the page is created now.
     */
    public long createPhoto(long album_id, Point[] tags, Uri uri, int enhance_mode, int orientation, long source_id, Uri uri_ink) throws SQLException {
        return createPhoto(album_id, tags, uri, enhance_mode, orientation, source_id, uri_ink, new Date().getTime());
    }

    /**
     * Returns the new source id, or -1 when the insert fails; the error is logged rather than
     * rethrown.
     */
    public long createSource(Uri uri, Point[] tags) throws SQLException {
        Log.i(TAG, "createSource(" + uri.getPath() + ")");

        long newSourceID = -1;
        ContentValues values = new ContentValues();
        values.put("uri", uri.getPath());
        values.put("tags", DocUtil.convertTagsToString(tags));

        try {
            newSourceID = mDB.insertOrThrow("sources", null, values);
        }
        catch (SQLException sqlException) {

            Log.e(TAG, "Error occurred in docManager createSource: " + sqlException.getMessage());
        }
        return newSourceID;
    }

    /**
     * Returns true when at least one album row was deleted; the number of photo rows removed does
     * not affect the result.
     */
    public boolean deleteAlbums(long[] album_ids, Util.OnDeleteCompleteListener listener) {
        Log.i(TAG, "deleteAlbum(" + album_ids.length + ")");

        /// collect the files to remove
        String[] uris = DocUtil.getUrisByAlbumIDs(album_ids);

        String whereClause_Album = "";
        String whereClause_Photo = "";
        // Builds OR-joined clauses from the ids, e.g. {3,7} gives "_id=3 OR _id=7" for albums and
        // "album_id=3 OR album_id=7" for their photos.
        for (int i = 0; i < album_ids.length; i++) {
            whereClause_Album += "_id=" + album_ids[i];
            whereClause_Photo += "album_id=" + album_ids[i];
            if (i < album_ids.length - 1) {
                whereClause_Album += " OR ";
                whereClause_Photo += " OR ";
            }
        }

        int deleteResult = mDB.delete("albums", whereClause_Album, null);
        mDB.delete("photos", whereClause_Photo, null);

        // Files go only after both tables are cleared; the listener is passed through to report
        // when that finishes.
        FileUtil.deleteFiles(uris, listener);

        return deleteResult > 0;
    }

    /**
     * ids must be non-empty and all belong to one album: only the album of ids[0] has its count
     * and cover refreshed.
     */
    public boolean deletePhotos(long[] ids, Util.OnDeleteCompleteListener listener) {
        Log.i(TAG, "deletePhotos(" + ids.length + ")");

        /// collect the files to remove
        String[] uris = DocUtil.getUrisByPhotoIDs(ids);

        Cursor photo = getPhotos(new String[]{"_id", "album_id", "source_id"}, "_id=?", new String[]{String.valueOf(ids[0])});
        photo.moveToFirst();
        int index = photo.getColumnIndex("album_id");
        long preAlbumId = photo.getLong(index);
        photo.close();

        String whereClause_Photo = "";
        // OR-joins the ids, e.g. {5,9} gives "_id=5 OR _id=9".
        for (int i = 0; i < ids.length; i++) {
            whereClause_Photo += "_id=" + ids[i];
            if (i < ids.length - 1)
                whereClause_Photo += " OR ";
        }

        // delete photos, then update album
        int deleteResult = mDB.delete("photos", whereClause_Photo, null);
        int preCount = DocUtil.getCountBy(preAlbumId);
        ContentValues albumValues = new ContentValues();
        // Subtracts the rows actually deleted, not ids.length, so ids with no matching row do not
        // lower the count.
        albumValues.put("count", preCount - deleteResult);
        albumValues.put("updated_time", new Date().getTime());
        albumValues.put("cover_photo", getCoverPhotoBy(preAlbumId));
        String whereClause_Album = "_id=" + preAlbumId;
        mDB.update("albums", albumValues, whereClause_Album, null);

        FileUtil.deleteFiles(uris, listener);

        return deleteResult > 0;
    }

    /**
     * Newest albums first; the caller owns and must close the returned cursor.
     */
    public Cursor getAlbums(String[] columns, String selection, String[] selectionArgs) {
        Log.i(TAG, "getAlbums");
        return mDB.query("albums", columns, selection, selectionArgs, null, null, "created_time DESC", null);
    }

    /**
     * photo_id must exist: the result of moveToFirst is not checked before reading the comments
     * column.
     */
    public String getCommentsByPhoto(long photo_id) {
        Cursor photo = getPhotos(new String[]{"_id", "comments"}, "_id=?", new String[]{String.valueOf(photo_id)});
        photo.moveToFirst();
        int indexComments = photo.getColumnIndex("comments");
        String comments = photo.getString(indexComments);
        photo.close();
        return comments;
    }

    /**
     * Ascending sort_order here defines the position numbering that getCoverPhotoBy,
     * getSortOrderByPosition and rearrangePhoto rely on.
     */
    public Cursor getPhotos(String[] columns, String selection, String[] selectionArgs) {
        Log.i(TAG, "getPhotos");
        return mDB.query("photos", columns, selection, selectionArgs, null, null, "sort_order ASC", null);
    }

    public Cursor getPhotos(String[] columns, String selection, String[] selectionArgs, String sortOrder) {
        Log.i(TAG, "getPhotos with order");
        return mDB.query("photos", columns, selection, selectionArgs, null, null, sortOrder, null);
    }

    public Cursor getSources(String[] columns, String selection, String[] selectionArgs) {
        Log.i(TAG, "getSources");
        return mDB.query("sources", columns, selection, selectionArgs, null, null, null);
    }

    /**
     * The source album is taken from ids[0] only, so all ids are expected to share one album.
     */
    public void movePhotos(long[] ids, long newAlbum_id) {
        Log.i(TAG, "movePhotos(" + ids.length + "," + newAlbum_id + ")");
        Cursor photo = getPhotos(new String[]{"_id", "album_id"}, "_id=?", new String[]{String.valueOf(ids[0])});
        photo.moveToFirst();
        int index = photo.getColumnIndex("album_id");
        long preAlbumId = photo.getLong(index);
        photo.close();

        Date dateTime = new Date();
        for (int i = 0; i < ids.length; i++) {
            // Re-read on each pass because the previous update already moved a photo into the new
            // album; with a last order of 4, the moved photos get 5, then 6, keeping their given
            // order.
            float prevSortOrder = getSortOrderByPosition(newAlbum_id, getSortOrderBy_Position_Last);

            ContentValues values = new ContentValues();
            values.put("updated_time", dateTime.getTime());
            values.put("album_id", newAlbum_id);
            values.put("sort_order", prevSortOrder + 1);
            String whereClause_Photo = "_id=" + ids[i];
            mDB.update("photos", values, whereClause_Photo, null);
        }

        // update album
        int preCount = DocUtil.getCountBy(preAlbumId);
        ContentValues albumValues = new ContentValues();
        albumValues.put("updated_time", dateTime.getTime());
        albumValues.put("count", preCount - ids.length);
        albumValues.put("cover_photo", getCoverPhotoBy(preAlbumId));
        String whereClause_Album = "_id=" + preAlbumId;
        mDB.update("albums", albumValues, whereClause_Album, null);

        int newCount = DocUtil.getCountBy(newAlbum_id);
        ContentValues albumValues_new = new ContentValues();
        albumValues_new.put("updated_time", dateTime.getTime());
        albumValues_new.put("count", newCount + ids.length);
        albumValues_new.put("cover_photo", getCoverPhotoBy(newAlbum_id));
        String whereClause_Album_new = "_id=" + newAlbum_id;
        mDB.update("albums", albumValues_new, whereClause_Album_new, null);
    }

    /**
     * Returns this so construction and opening can be chained; every other method except close()
     * needs this to have run.
     */
    public DocumentManager open() throws SQLException {
        Log.i(TAG, "open");
        mDBHelper = new DBHelper(mContext);
        mDB = mDBHelper.getWritableDatabase();
        return this;
    }

    /**
     * Moves one photo by giving it a sort_order halfway between its new neighbours, so no other
     * row is renumbered. Positions count in the ascending order as it stands before the move.
     */
    public void rearrangePhoto(long album_id, int fromPosition, int toPosition) {
        Log.i(TAG, "rearrangePhoto(" + album_id + "," + fromPosition + "," + toPosition + ")");
        Date dateTime = new Date();

        float newSortOrder = -1;
        // Moving right, the photo lands between the rows now at toPosition and toPosition + 1,
        // because its own slot ahead of them empties. Example: orders 0,1,2,3, moving 0 to 2 gives
        // (2 + 3) / 2 = 2.5, after 2 and before 3.
        if (fromPosition < toPosition)  // move from left to right
        {
            float nextSortOrder = -1;
            float followingSortOrder = -1;
            nextSortOrder = getSortOrderByPosition(album_id, toPosition);
            followingSortOrder = getSortOrderByPosition(album_id, toPosition + 1);

            /// for 0
            if (toPosition == 0)
                nextSortOrder = getSortOrderByPosition(album_id, getSortOrderBy_Position_First) - 1;

            /// for final
            if (toPosition == DocUtil.getCountBy(album_id) - 1)
                followingSortOrder = getSortOrderByPosition(album_id, getSortOrderBy_Position_Last) + 1;

            /// new order
            newSortOrder = (nextSortOrder + followingSortOrder) / 2;

        } else  // move from right to left
        {
            float nextSortOrder = -1;
            float followingSortOrder = -1;
            // Moving left, the photo lands between the rows now at toPosition - 1 and toPosition.
            // Example: orders 0,1,2,3, moving 3 to 1 gives (0 + 1) / 2 = 0.5.
            nextSortOrder = getSortOrderByPosition(album_id, toPosition - 1);
            followingSortOrder = getSortOrderByPosition(album_id, toPosition);

            /// for 0
            if (toPosition == 0)
                nextSortOrder = getSortOrderByPosition(album_id, getSortOrderBy_Position_First) - 1;

            /// for final
            if (toPosition == DocUtil.getCountBy(album_id) - 1)
                followingSortOrder = getSortOrderByPosition(album_id, getSortOrderBy_Position_Last) + 1;

            /// new order
            newSortOrder = (nextSortOrder + followingSortOrder) / 2;
        }

        // The photo is found by its pre-move position; this must be read before the update, since
        // the new sort_order changes the numbering.
        Cursor photo = getPhotos(new String[]{"_id", "album_id"}, "album_id=?", new String[]{String.valueOf(album_id)});
        photo.moveToPosition(fromPosition);
        int photoIdIndex = photo.getColumnIndex("_id");
        long photoId = photo.getLong(photoIdIndex);
        photo.close();

        // update photo
        ContentValues photoValues = new ContentValues();
        photoValues.put("sort_order", newSortOrder);
        photoValues.put("updated_time", dateTime.getTime());
        String whereClause_Photo = "_id=" + photoId;
        mDB.update("photos", photoValues, whereClause_Photo, null);

        // update album
        ContentValues albumValues = new ContentValues();
        albumValues.put("updated_time", dateTime.getTime());
        // Cover is recomputed because moving to or from position 0 changes which photo is first.
        albumValues.put("cover_photo", getCoverPhotoBy(album_id));
        String whereClause_Album = "_id=" + album_id;
        mDB.update("albums", albumValues, whereClause_Album, null);
    }

    /**
     * Writes the given values as is; updated_time and cover are not refreshed unless the caller
     * includes them.
     */
    public void updateAlbum(long album_id, ContentValues values) {
        String whereClause_Album = "_id=" + album_id;
        mDB.update("albums", values, whereClause_Album, null);
    }

    public void updateAlbum(long album_id, String newName) {
        Log.i(TAG, "updateAlbum(" + album_id + "," + newName + ")");
        Date dateTime = new Date();

        ContentValues values = new ContentValues();
        values.put("name", newName);
        values.put("updated_time", dateTime.getTime());

        String whereClause_Album = "_id=" + album_id;
        mDB.update("albums", values, whereClause_Album, null);
    }

    /**
     * photo_id must exist, since its album id is read without checking moveToFirst. A null
     * comments value clears the column.
     */
    public void updateCommentsByPhoto(long photo_id, String comments) {
        Log.i(TAG, "updateCommentsByPhoto(" + photo_id + ")");

        Cursor photo = getPhotos(new String[]{"_id", "album_id"}, "_id=?", new String[]{String.valueOf(photo_id)});
        photo.moveToFirst();
        int index = photo.getColumnIndex("album_id");
        long albumId = photo.getLong(index);
        photo.close();

        Date dateTime = new Date();

        // update photo
        ContentValues photoValues = new ContentValues();
        if (comments != null)
            photoValues.put("comments", comments);
        else
            photoValues.putNull("comments");
        photoValues.put("updated_time", dateTime.getTime());
        String whereClause_Photo = "_id=" + photo_id;
        mDB.update("photos", photoValues, whereClause_Photo, null);

        // update album
        postUpdatePhoto(albumId, dateTime);
    }

    /**
     * Raw write of caller-supplied columns; the album's updated_time and cover are left alone.
     */
    public void updatePhoto(long photo_id, ContentValues values) {
        String whereClause_Photo = "_id=" + photo_id;
        mDB.update("photos", values, whereClause_Photo, null);
    }

    /**
     * Replaces the photo's image, tags, mode, orientation, ink path and created time; album_id,
     * source_id and sort_order are kept, so the photo stays in place. A null uri_ink clears the
     * ink path.
     */
    public void updatePhoto(long photo_id, Point[] tags, Uri uri, int enhance_mode, int orientation, Uri uri_ink, Date createdTime) {
        Log.i(TAG, "updatePhoto(" + photo_id + ")");

        Cursor photo = getPhotos(new String[]{"_id", "album_id"}, "_id=?", new String[]{String.valueOf(photo_id)});
        photo.moveToFirst();
        int index = photo.getColumnIndex("album_id");
        long albumId = photo.getLong(index);
        photo.close();

        Date dateTime = new Date();

        // update photo
        ContentValues photoValues = new ContentValues();
        photoValues.put("tags", DocUtil.convertTagsToString(tags));
        photoValues.put("uri", uri.getPath());
        photoValues.put("enhance_mode", enhance_mode);
        photoValues.put("created_time", createdTime.getTime());
        photoValues.put("updated_time", dateTime.getTime());
        photoValues.put("orientation", orientation);
        if (uri_ink != null)
            photoValues.put("ink_paths_uri", uri_ink.getPath());
        else
            photoValues.putNull("ink_paths_uri");
        String whereClause_Photo = "_id=" + photo_id;
        mDB.update("photos", photoValues, whereClause_Photo, null);

        // update album
        postUpdatePhoto(albumId, dateTime);
    }

    /**
     * The older form: the page keeps its created time.
     */
    public void updatePhoto(long photo_id, Point[] tags, Uri uri, int enhance_mode, int orientation, Uri uri_ink) {
        // Carries over the stored created time by reading it through DocUtil.getPhoto before
        // rewriting the row.
        updatePhoto(photo_id, tags, uri, enhance_mode, orientation, uri_ink, DocUtil.getPhoto(photo_id).getCreatedTime());
    }

    /**
     * A null uri clears the ink path; the album is then stamped with the same time as the photo.
     */
    public void updatePhotoInkUri(long photo_id, Uri uri_inkPath) {
        Log.i(TAG, "updatePhotoInkUri(" + photo_id + ")");

        Cursor photo = getPhotos(new String[]{"_id", "album_id"}, "_id=?", new String[]{String.valueOf(photo_id)});
        photo.moveToFirst();
        int index = photo.getColumnIndex("album_id");
        long albumId = photo.getLong(index);
        photo.close();

        Date dateTime = new Date();

        // update photo
        ContentValues photoValues = new ContentValues();
        photoValues.put("updated_time", dateTime.getTime());
        if (uri_inkPath != null)
            photoValues.put("ink_paths_uri", uri_inkPath.getPath());
        else
            photoValues.putNull("ink_paths_uri");
        String whereClause_Photo = "_id=" + photo_id;
        mDB.update("photos", photoValues, whereClause_Photo, null);

        // update album
        postUpdatePhoto(albumId, dateTime);
    }

    /**
     * Raw write of caller-supplied columns to one source row, with no effect on albums or photos.
     */
    public void updateSource(long source_id, ContentValues values) {
        String whereClause_Source = "_id=" + source_id;
        mDB.update("sources", values, whereClause_Source, null);
    }
}
