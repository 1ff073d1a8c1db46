/*
 * Creates and upgrades the SQLite file named by DBConstants. SQLiteOpenHelper calls onCreate for a
 * new file to build the albums, photos and sources tables, and it calls onUpgrade when the stored
 * version is below DB_VERSION. Each CREATE uses IF NOT EXISTS, so running it against existing
 * tables changes nothing. The upgrade adds the ink-paths column, so an upgraded photos table ends
 * with the same columns as a freshly created one.
 */
package com.torletro.yousnap.kernel.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * This is the helper class to manage database creation and version management
 */
@Deprecated
public class DBHelper extends SQLiteOpenHelper {
  private static final String TAG = "DBHelper";

  /**
   * Constructor
   * @param context is parent context
   */
  public DBHelper(Context context) {
    // A null factory selects the default cursor factory, and SQLiteOpenHelper opens the file only
    // on the first getReadableDatabase or getWritableDatabase call.
    super(context, DBConstants.DB_NAME, null, DBConstants.DB_VERSION);
  }

  /**
   * Create table
   * @param db is database to create
   * <br/>See {@link android.database.sqlite.SQLiteDatabase}
   */
  @Override
  public void onCreate(SQLiteDatabase db) {
    // make sure opening database is not read only
    if (db.isReadOnly()) {
      db = this.getWritableDatabase();
    }
    // create table
    Log.w(TAG, "CREATE ALBUM TABLE");
    // Only name is required here: count starts at 0 and cover_photo at NULL.
    db.execSQL("CREATE TABLE IF NOT EXISTS " + DBConstants.Albums.TABLE_NAME + " ("
            + DBConstants.Albums._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + DBConstants.Albums.NAME + " TEXT NOT NULL,"
            + DBConstants.Albums.COVER_PHOTO + " TEXT DEFAULT NULL,"
            + DBConstants.Albums.COUNT + " INTEGER DEFAULT 0,"
            + DBConstants.Albums.DESCRIPTION + " TEXT NULL,"
            + DBConstants.Albums.CREATED_TIME + " INTEGER,"
            + DBConstants.Albums.UPDATED_TIME + " INTEGER,"
            + DBConstants.Albums.COMMENTS + " TEXT NULL"
            + ");");
    Log.w(TAG, "CREATE PHOTO TABLE");
    // Inserts must supply album_id, tags, uri and source_id, which are NOT NULL. description
    // defaults to an empty string while comments defaults to NULL, and sort_order is REAL, so it
    // accepts fractional values.
    db.execSQL("CREATE TABLE IF NOT EXISTS " + DBConstants.Photos.TABLE_NAME + " ("
            + DBConstants.Photos._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + DBConstants.Photos.ALBUM_ID + " INTEGER NOT NULL,"
            + DBConstants.Photos.TAGS + " TEXT NOT NULL,"
            + DBConstants.Photos.URI + " TEXT NOT NULL,"
            + DBConstants.Photos.ENHANCE_MODE + " INTEGER,"
            + DBConstants.Photos.CREATED_TIME + " INTEGER,"
            + DBConstants.Photos.UPDATED_TIME + " INTEGER,"
            + DBConstants.Photos.FULLTEXT + " TEXT NULL,"
            + DBConstants.Photos.ORIENTATION + " INTEGER DEFAULT 0,"
            + DBConstants.Photos.SORT_ORDER + " REAL,"
            + DBConstants.Photos.PICTURE + " BLOB,"
            + DBConstants.Photos.WIDTH + " INTEGER DEFAULT -1,"
            + DBConstants.Photos.HEIGHT + " INTEGER DEFAULT -1,"
            + DBConstants.Photos.SOURCE_ID + " INTEGER NOT NULL,"
            + DBConstants.Photos.DESCRIPTION + " TEXT DEFAULT '',"
            + DBConstants.Photos.COMMENTS + " TEXT NULL,"
            + DBConstants.Photos.INK_PATHS_URI + " TEXT NULL"
            + ");");
    Log.w(TAG, "CREATE SOURCE TABLE");
    // importFrom falls back to the text 'CAMERA' and comments to '' when an insert omits them.
    db.execSQL("CREATE TABLE IF NOT EXISTS " + DBConstants.Sources.TABLE_NAME + " ("
            + DBConstants.Sources._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + DBConstants.Sources.URI + " TEXT NOT NULL,"
            + DBConstants.Sources.TAGS + " TEXT NOT NULL,"
            + DBConstants.Sources.FROM + " TEXT DEFAULT 'CAMERA',"
            + DBConstants.Sources.WIDTH + " INTEGER DEFAULT -1,"
            + DBConstants.Sources.HEIGHT + " INTEGER DEFAULT -1,"
            + DBConstants.Sources.COMMENTS + " TEXT DEFAULT ''"
            + ");");
  }

  /**
   * Database version upgrade
   * @see SQLiteOpenHelper#onUpgrade
   */
  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // make sure opening database is not read only
    if (db.isReadOnly()) {
      db = this.getWritableDatabase();
    }
    // upgrade process
    if (oldVersion < 2) {
      db.execSQL("ALTER TABLE " + DBConstants.Photos.TABLE_NAME + " ADD COLUMN "
              + DBConstants.Photos.INK_PATHS_URI + " TEXT NULL;");
    }
  }
}
