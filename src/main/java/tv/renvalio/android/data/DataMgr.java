/*
 * Keeps one process-wide DataMgr, built by init and read by getInstance, over a SQLiteOpenHelper
 * with two tables keyed by name. One table holds settings with a serialized list value; the other
 * holds cached data with its update time. Writers serialize with ObjectOutputStream and replace
 * any row of the same name. Readers query by name and return null for a missing row or a value
 * that no longer deserializes. All instance methods are synchronized, so calls from different
 * threads don't interleave.
 */
package tv.renvalio.android.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's own SQLite database: named settings (lists) and cached data, each kept as a
 * Java-serialized blob under its name, so they survive a restart. Set up once with init().
 */
public class DataMgr {

  private static final String TAG = "DataMgr";

  private static final String DATABASE_NAME = "data.db";
  /**
   * Raising this drops both tables on the next open (see onUpgrade), losing every stored setting
   * and cached value.
   */
  private static final int DATABASE_VERSION = 1;

  static final String TABLE_SETTING = "setting";
  static final String TABLE_CACHED_DATA = "cached_data";
  static final String COLUMN_NAME = "name";
  static final String COLUMN_VALUE = "value";
  static final String COLUMN_DATA = "data";
  static final String COLUMN_UPDATED_AT = "updated_at";

  /**
   * Replaced on each init and shared by all callers through getInstance.
   */
  private static DataMgr instance;

  private final DatabaseHelper helper;

  private DataMgr(Context context) {
    // The application context is kept, so the helper does not hold on to an activity. The passed
    // context is used only when there is no application context.
    helper = new DatabaseHelper(context.getApplicationContext() != null
        ? context.getApplicationContext() : context);
  }

  public static synchronized void init(Context context) {
    if (instance != null) {
      // A second init closes the old helper first, so its connection is not left open.
      instance.helper.close();
    }
    instance = new DataMgr(context);
  }

  /**
   * Null until init() is called.
   */
  public static synchronized DataMgr getInstance() {
    return instance;
  }

  /**
   * Stores the setting under its name, replacing one stored before. A null list removes it.
   */
  public synchronized boolean updateSetting(Setting setting) {
    // On first use, getWritableDatabase creates the tables through DatabaseHelper.onCreate.
    SQLiteDatabase db = helper.getWritableDatabase();
    if (setting.getListValue() == null) {
      db.delete(TABLE_SETTING, COLUMN_NAME + " = ?", new String[] {setting.getName()});
      return true;
    }

    // Copying into an ArrayList keeps the stored list type Serializable whatever List the setting
    // holds. Its elements must be Serializable too, or serialize returns null and this returns
    // false.
    byte[] value = serialize(new ArrayList<Object>(setting.getListValue()));
    if (value == null) {
      return false;
    }

    ContentValues values = new ContentValues();
    values.put(COLUMN_NAME, setting.getName());
    values.put(COLUMN_VALUE, value);
    // CONFLICT_REPLACE turns the insert into an upsert on the name primary key. A result of -1
    // means the row was not written.
    return db.insertWithOnConflict(TABLE_SETTING, null, values,
        SQLiteDatabase.CONFLICT_REPLACE) != -1;
  }

  /**
   * The setting stored under name, null when there is none (or it can no longer be read).
   */
  public synchronized Setting getSetting(String name) {
    SQLiteDatabase db = helper.getReadableDatabase();
    Cursor cursor = db.query(TABLE_SETTING, new String[] {COLUMN_VALUE},
        COLUMN_NAME + " = ?", new String[] {name}, null, null, null);
    try {
      if (!cursor.moveToFirst()) {
        return null;
      }
      Object value = deserialize(cursor.getBlob(0));
      // A blob that does not read back as a List, for example after a class change, is treated as
      // a missing setting rather than thrown.
      if (!(value instanceof List)) {
        return null;
      }
      return new Setting(name, (List<?>) value);
    } finally {
      // finally closes the cursor on every return path, including the early nulls.
      cursor.close();
    }
  }

  /**
   * Stores data with its time under name, replacing what was there.
   */
  synchronized boolean saveCachedData(String name, Object data, long updatedAt) {
    byte[] blob = null;
    // Null data is stored as SQL NULL, which readCachedData returns as null data rather than as a
    // missing row.
    if (data != null) {
      blob = serialize(data);
      if (blob == null) {
        return false;
      }
    }

    ContentValues values = new ContentValues();
    values.put(COLUMN_NAME, name);
    values.put(COLUMN_DATA, blob);
    values.put(COLUMN_UPDATED_AT, updatedAt);
    return helper.getWritableDatabase().insertWithOnConflict(TABLE_CACHED_DATA, null, values,
        SQLiteDatabase.CONFLICT_REPLACE) != -1;
  }

  /**
   * The cached data stored under name, null when there is none (or it can no longer be read).
   */
  synchronized CachedData readCachedData(String name) {
    Cursor cursor = helper.getReadableDatabase().query(TABLE_CACHED_DATA,
        new String[] {COLUMN_DATA, COLUMN_UPDATED_AT}, COLUMN_NAME + " = ?",
        new String[] {name}, null, null, null);
    try {
      if (!cursor.moveToFirst()) {
        return null;
      }
      Object data = null;
      // isNull separates stored null data, which is a valid entry, from a blob that fails to
      // deserialize, which is reported as missing.
      if (!cursor.isNull(0)) {
        data = deserialize(cursor.getBlob(0));
        if (data == null) {
          return null;
        }
      }
      CachedData cachedData = new CachedData();
      cachedData.setData(data);
      // updated_at is an INTEGER column and is read back as the same long.
      cachedData.setUpdatedAt(cursor.getLong(1));
      return cachedData;
    } finally {
      cursor.close();
    }
  }

  private static byte[] serialize(Object object) {
    // A non-Serializable top-level object is logged by class name here. Non-Serializable nested
    // objects surface as an IOException below.
    if (!(object instanceof Serializable)) {
      Log.w(TAG, "Not serializable: " + object.getClass().getName());
      return null;
    }
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      ObjectOutputStream out = new ObjectOutputStream(bytes);
      out.writeObject(object);
      // Closing flushes the object stream into the byte buffer before toByteArray reads it.
      out.close();
      return bytes.toByteArray();
    } catch (IOException e) {
      Log.w(TAG, "Cannot serialize " + object.getClass().getName(), e);
      return null;
    }
  }

  private static Object deserialize(byte[] blob) {
    if (blob == null) {
      return null;
    }
    try {
      ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(blob));
      try {
        // Reads exactly one object, matching the single writeObject in serialize.
        return in.readObject();
      } finally {
        in.close();
      }
    } catch (IOException e) {
      // e.g. a class whose serialVersionUID changed since it was stored
      Log.w(TAG, "Cannot read a stored value", e);
    } catch (ClassNotFoundException e) {
      Log.w(TAG, "Cannot read a stored value", e);
    }
    return null;
  }

  /**
   * Creates both tables on a new database and rebuilds them when DATABASE_VERSION changes.
   */
  private static class DatabaseHelper extends SQLiteOpenHelper {

    DatabaseHelper(Context context) {
      super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
      // name is the PRIMARY KEY, which is what lets CONFLICT_REPLACE overwrite the row with the
      // same name.
      db.execSQL("CREATE TABLE " + TABLE_SETTING + " ("
          + COLUMN_NAME + " TEXT PRIMARY KEY, "
          + COLUMN_VALUE + " BLOB)");
      db.execSQL("CREATE TABLE " + TABLE_CACHED_DATA + " ("
          + COLUMN_NAME + " TEXT PRIMARY KEY, "
          + COLUMN_DATA + " BLOB, "
          + COLUMN_UPDATED_AT + " INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      // There is no migration: an upgrade discards all stored rows and starts with empty tables.
      db.execSQL("DROP TABLE IF EXISTS " + TABLE_SETTING);
      db.execSQL("DROP TABLE IF EXISTS " + TABLE_CACHED_DATA);
      onCreate(db);
    }
  }

}
