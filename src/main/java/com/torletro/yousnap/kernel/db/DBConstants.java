/*
 * Holds the database file name, the schema version and the table and column names for albums,
 * photos and sources. DBHelper builds its CREATE and ALTER statements from these names, so queries
 * that use them stay in step with the schema.
 */
package com.torletro.yousnap.kernel.db;

@Deprecated
public class DBConstants {
  public static final String DB_NAME = "PetraRal.db";
  /**
   * DBHelper hands this to SQLiteOpenHelper; databases stored below 2 get the ink_paths_uri column
   * in onUpgrade, and any higher value needs its own step there.
   */
  public static final int DB_VERSION = 2;

  /**
   * The nested classes are not static, but they contain only compile-time constants, which are
   * read as DBConstants.Albums.NAME without any instance.
   */
  public class Albums {
    public static final String _ID = "_id";
    public static final String TABLE_NAME = "albums";
    public static final String NAME = "name";
    public static final String COVER_PHOTO = "cover_photo";
    public static final String COUNT = "count";
    public static final String DESCRIPTION = "description";
    public static final String CREATED_TIME = "created_time";
    public static final String UPDATED_TIME = "updated_time";
    public static final String COMMENTS = "comments";
  }

  public class Photos {
    public static final String _ID = "_id";
    public static final String TABLE_NAME = "photos";
    public static final String ALBUM_ID = "album_id";
    public static final String TAGS = "tags";
    public static final String URI = "uri";
    public static final String ENHANCE_MODE = "enhance_mode";
    public static final String CREATED_TIME = "created_time";
    public static final String UPDATED_TIME = "updated_time";
    public static final String FULLTEXT = "fulltext";
    public static final String ORIENTATION = "orientation";
    public static final String SORT_ORDER = "sort_order";
    /**
     * In DBHelper this is the one BLOB column, so it stores raw bytes rather than text.
     */
    public static final String PICTURE = "picture";
    /**
     * WIDTH and HEIGHT default to -1 in the photos and sources tables when an insert leaves them
     * out.
     */
    public static final String WIDTH = "width";
    public static final String HEIGHT = "height";
    public static final String SOURCE_ID = "source_id";
    public static final String DESCRIPTION = "description";
    public static final String COMMENTS = "comments";
    public static final String INK_PATHS_URI = "ink_paths_uri";
  }

  public class Sources {
    public static final String _ID = "_id";
    public static final String TABLE_NAME = "sources";
    public static final String URI = "uri";
    public static final String TAGS = "tags";
    /**
     * The column is spelled importFrom because FROM is an SQL keyword and could not serve unquoted
     * as a column name.
     */
    public static final String FROM = "importFrom";
    public static final String WIDTH = "width";
    public static final String HEIGHT = "height";
    public static final String COMMENTS = "comments";
  }

}
