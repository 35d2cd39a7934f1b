/*
 * Pairs a value with its fetch time and hands both to DataMgr. save writes through the DataMgr it
 * is given, and readFromDatabase reads through the shared instance. Neither checks the age;
 * updatedAt is stored and returned exactly as set.
 */
package tv.renvalio.android.data;

/**
 * A value kept in the database under a name, with the time (ms) it was fetched. The data must
 * be Serializable to be saved.
 */
public class CachedData {

  private Object data;
  private long updatedAt;

  public Object getData() {
    return data;
  }

  public long getUpdatedAt() {
    return updatedAt;
  }

  public void setData(Object data) {
    this.data = data;
  }

  public void setUpdatedAt(long updatedAt) {
    this.updatedAt = updatedAt;
  }

  /**
   * Stores this under name, replacing what was stored before. False when it could not be saved.
   */
  public boolean save(DataMgr dataMgr, String name) {
    if (dataMgr == null) {
      return false;
    }
    // Null data is stored as a null blob and reads back as a CachedData with null data.
    return dataMgr.saveCachedData(name, data, updatedAt);
  }

  /**
   * What was saved under name, or null when nothing was (or the database is not set up).
   */
  public static CachedData readFromDatabase(String name) {
    DataMgr dataMgr = DataMgr.getInstance();
    if (dataMgr == null) {
      return null;
    }
    return dataMgr.readCachedData(name);
  }

}
