/*
 * Reads JPEG images from the external MediaStore into ImageItem lists for a two-level browser.
 * Folder index 0 lists one item per bucket (image folder); any other value lists the images of the
 * bucket with that id. Both levels first fill a per-call map from image id to MediaStore thumbnail
 * path, then query images newest first. They swap in a mapped thumbnail when one exists and read
 * each file's EXIF orientation. Results are appended to the caller's list, which is never cleared
 * here.
 */
package com.torletro.yousnap.kernel.mediastore;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.torletro.yousnap.kernel.item.ImageItem;
import com.torletro.yousnap.util.ImageUtil;
import com.torletro.yousnap.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Album access class
 */
@Deprecated
public class MediaStoreLibrary {
    private static final String TAG        = "MediaStoreLibrary";
    // Query Parameter Constant
    private static final Uri    QUERY_PHOTO_URI    = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    private static final Uri    QUERY_THUMB_URI    = MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;
    /**
     * Only this MIME type is selected, so folders that hold only other image types never appear.
     */
    private static final String JPEG               = "image/jpeg";

    protected Context           mContext           = null;
    protected ContentResolver   mContentResolver   = null;

    public MediaStoreLibrary(Context ct) {
        mContext = ct;
        mContentResolver = ct.getContentResolver();
    }

    /**
     * Paging and target for one browse: startIndex is the first folder to return, returnCount caps
     * how many (negative means no cap), and id is the bucket id as a string for the album query.
     */
    public static class BrowseArgument {
        public long    startIndex;
        public long    returnCount;
        public String  id;

        public BrowseArgument() {
            startIndex  = 0;
            returnCount = -1;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }
    }


    /**
     * Builds one ImageItem per bucket that has a JPEG outside the source folder, sorted by bucket
     * name, with childCount set to its number of such images. Rows arrive newest first and only a
     * bucket's first row creates it, so its newest image supplies the path, date, thumbnail and
     * orientation.
     */
    private void browseRoot(BrowseArgument args,
                            ArrayList<ImageItem> itemList,
                            HashMap<Integer, String> thumbList) {

        buildThumbNailMap(thumbList);

        String[] select = { MediaStore.Images.Media._ID,
                MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.MIME_TYPE,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DATE_MODIFIED };
        String where = MediaStore.Images.Media.MIME_TYPE + " = ?";
        String[] whereVal = { JPEG };
        String sortOrder   = MediaStore.Images.Media.DATE_MODIFIED + " DESC";

        String sourceFolderPath = Util.getSourceFolderPath();
        Util.getSkewedFolderPath();

        ArrayList<Bucket> tmpFolderList = new ArrayList<Bucket>();
        Cursor csr = mContentResolver.query(getQueryUri(), select, where, whereVal, sortOrder);
        if (csr != null) {

            int imageIdIdx = csr.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
            int idIdx = csr.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_ID);
            int bucketIdx = csr.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
            int dataIdx = csr.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            int thumbIdx = csr.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            int dateIdx = csr.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_MODIFIED);

            // only JPG files are queried, so folders without any JPG file are left out
            // remove SOURCE folder
            int nItemCount = csr.getCount();
            for (int i = 0; i < nItemCount; i++) {
                csr.moveToPosition(i);

                String absPath = csr.getString(dataIdx);
                // The match is a substring test on the full path, so subfolders of the source
                // folder are skipped too.
                if (absPath.contains(sourceFolderPath)) {
                    continue;
                }

                boolean toCreate = true;
                int id = csr.getInt(idIdx);
                int nListLength = tmpFolderList.size();
                // Linear search over the buckets found so far; a match only bumps its count, so
                // the bucket keeps the values of its first row.
                for (int j = 0; j < nListLength; j++) {
                    Bucket tempBucket = tmpFolderList.get(j);
                    if (tempBucket == null) {
                        continue;
                    }

                    if (id == tempBucket.id) {
                        ++tempBucket.childCount;
                        toCreate = false;
                        break;
                    }
                }

                // create new ImageFolderItem
                if (toCreate == true) {
                    Bucket bkt = new Bucket();
                    bkt.id = id;
                    bkt.bucket = csr.getString(bucketIdx);
                    bkt.data = csr.getString(dataIdx);
                    bkt.thumbnail = csr.getString(thumbIdx);
                    bkt.imageId = csr.getInt(imageIdIdx);
                    // DATE_MODIFIED is in seconds; multiplying by 1000 gives milliseconds, e.g.
                    // 1700000000 becomes 1700000000000.
                    bkt.dateTaken = csr.getLong(dateIdx) * 1000;
                    // Counts the row that created the bucket, so a new bucket starts at 1.
                    ++bkt.childCount;
                    tmpFolderList.add(bkt);
                }
            }

            // sort bucket from A to Z
            Collections.sort(tmpFolderList, new Comparator<Bucket>(){
                @Override
                public int compare(Bucket lhs, Bucket rhs) {
                    // Case is ignored, so "photos" and "Photos" compare equal and keep their
                    // relative order, since Collections.sort is stable.
                    return lhs.bucket.compareToIgnoreCase(rhs.bucket);
                }
            });

            csr.close();

            // Create the final list with the necessary item
            int nListLength = tmpFolderList.size();
            long st = args.startIndex;
            long cnt = 0;
            // A start index outside 0..size-1 adds nothing. Example: 5 buckets, startIndex 1,
            // returnCount 2 adds sorted positions 1 and 2; returnCount -1 would add positions 1 to
            // 4.
            if (st >= 0 && st < nListLength) {
                for (int i = (int)st; i < nListLength; i++) {
                    if (args.returnCount >= 0 && cnt >= args.returnCount) {
                        break;
                    }

                    Bucket bkt = tmpFolderList.get(i);

                    // create photo folder icon
                    String tFile = thumbList.get(bkt.imageId);
                    // The map is keyed by the cover image's id; without an entry the cover keeps
                    // the full image path selected in the query.
                    if (tFile != null) {
                        bkt.thumbnail = tFile;
                    }

                    int orientation = ImageUtil.getExifOrientation(bkt.data);
                    ImageItem item = new ImageItem(bkt.id, bkt.bucket, bkt.data, bkt.thumbnail,
                            null, bkt.childCount, orientation, bkt.dateTaken);

                    // store to item list
                    itemList.add(item);

                    ++cnt;
                }
            }
        }
    }

    /**
     * Lists every JPEG in the bucket whose id is args.id, newest first, one ImageItem each with
     * its title and a child count of 0. Unlike browseRoot it ignores startIndex and returnCount
     * and skips no source-folder paths.
     */
    private void browseAlbum(BrowseArgument args,
                             ArrayList<ImageItem> itemList,
                             HashMap<Integer, String> thumbList) {
        buildThumbNailMap(thumbList);

        String[] select = { MediaStore.Images.Media._ID,
                MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.TITLE,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.MIME_TYPE,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DATE_MODIFIED };
        String where = MediaStore.Images.Media.BUCKET_ID + " = ?" + " AND " +
                MediaStore.Images.Media.MIME_TYPE + " = ?";
        // The bucket id is passed as a string selection argument and matched against the BUCKET_ID
        // column.
        String[] whereVal = { args.getId(), JPEG };
        String sortOrder = MediaStore.Images.Media.DATE_MODIFIED + " DESC";

        Cursor csr = mContentResolver.query(getQueryUri(), select, where, whereVal, sortOrder);
        if (csr != null) {
            if (csr.moveToFirst()) {
                int imageIdIdx = csr.getColumnIndex(MediaStore.Images.Media._ID);
                int idIdx = csr.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
                int bucketIdx = csr.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
                int titleIdx = csr.getColumnIndex(MediaStore.Images.Media.TITLE);
                int dataIdx = csr.getColumnIndex(MediaStore.Images.Media.DATA);
                int thumbIdx = csr.getColumnIndex(MediaStore.Images.Media.DATA);
                int dateIdx = csr.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED);

                do {
                    // A Bucket serves here as a per-image record; its imageId field stays unset,
                    // and the local imageId is used for the thumbnail lookup.
                    Bucket bkt = new Bucket();
                    int imageId = csr.getInt(imageIdIdx);

                    bkt.id = csr.getInt(idIdx);
                    bkt.bucket = csr.getString(bucketIdx);
                    bkt.title = csr.getString(titleIdx);
                    bkt.data = csr.getString(dataIdx);
                    bkt.thumbnail = csr.getString(thumbIdx);
                    bkt.dateTaken = csr.getLong(dateIdx) * 1000;

                    // create photo folder icon
                    String tFile = thumbList.get(imageId);
                    if (tFile != null) {
                        bkt.thumbnail = tFile;
                    }

                    int orientation = ImageUtil.getExifOrientation(bkt.data);
                    ImageItem item = new ImageItem(bkt.id, bkt.bucket, bkt.data, bkt.thumbnail,
                            bkt.title, 0, orientation, bkt.dateTaken);
                    itemList.add(item);
                } while (csr.moveToNext());
            }
            csr.close();
        }
    }

    /**
     * Fills thumbList with every MediaStore thumbnail row, mapping image id to thumbnail file
     * path. When an image has several thumbnail rows, the last one read overwrites the earlier
     * ones. A null cursor leaves the map empty.
     */
    private void buildThumbNailMap(HashMap<Integer, String> thumbList) {
        // Maps image id to thumbnail path
        String[] thumbSelect = { MediaStore.Images.Thumbnails.IMAGE_ID,
                MediaStore.Images.Thumbnails.DATA };
        Cursor csrThumb = mContentResolver.query(
                getThumbQueryUri(), thumbSelect, null, null, "");
        if (csrThumb != null) {
            while (csrThumb.moveToNext()) {
                int imageIdIdx = csrThumb.getColumnIndex(MediaStore.Images.Thumbnails.IMAGE_ID);
                int thumbIdx = csrThumb.getColumnIndex(MediaStore.Images.Thumbnails.DATA);

                int imageId = csrThumb.getInt(imageIdIdx);
                String thumbPath = csrThumb.getString(thumbIdx);

                thumbList.put(imageId, thumbPath);
            }
            csrThumb.close();
        }
    }

    /**
     * A fresh thumbnail map is built for every call; 0 selects the folder level, and any other
     * value is passed on as the bucket id.
     */
    public void browser(int nFolderIndex, ArrayList<ImageItem> itemList) {

        BrowseArgument args = new BrowseArgument();
        HashMap<Integer, String> thumbList = new HashMap<Integer, String>();

        args.id = String.valueOf(nFolderIndex);

        if (nFolderIndex == 0) {
            // root page
            browseRoot(args, itemList, thumbList);
        } else {
            // sub-page
            browseAlbum(args, itemList, thumbList);
        }
    }

    /**
     * Scratch record for one row or one folder: id is the bucket id, imageId the cover image's id,
     * childCount the images counted, and dateTaken in milliseconds.
     */
    private static class Bucket {
        public int id;
        public String bucket;
        public String title;
        public String data;
        public String thumbnail;
        public int imageId;
        public int childCount = 0;
        public long dateTaken = 0;
    }

    /**
     * Protected so a subclass can point the image query at another content URI.
     */
    protected Uri getQueryUri() {
        return QUERY_PHOTO_URI;
    }

    protected Uri getThumbQueryUri() {
        return QUERY_THUMB_URI;
    }
}
