/*
 * Abstract SQLiteOpenHelper base built with no context, name or factory at version 1.
 */
package com.torletro.yousnap.kernel.database;

import android.database.sqlite.SQLiteOpenHelper;

abstract public class DB extends SQLiteOpenHelper {
  public DB() {
    super(null, null, null, 1);
  }
}
