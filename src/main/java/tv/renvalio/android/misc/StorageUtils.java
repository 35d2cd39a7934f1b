/*
 * Resolves the download folder and reports sizes of the external storage and of files through
 * static methods that return a value instead of throwing when the storage is missing or
 * unreadable. getPath prefers the app's own external folder and otherwise falls back to a folder
 * under the storage root, creating it when missing; a failed create is only logged. The size
 * queries return 0 when the storage is absent or cannot be read, and size() turns any such byte
 * count into a short label with one decimal.
 */
package tv.renvalio.android.misc;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.util.Locale;

/**
 * Where downloads go on the external storage (SD card), and how much room it has. Sizes are in
 * bytes.
 */
public class StorageUtils {

  private static final String TAG = "StorageUtils";
  private static final String DOWNLOAD_DIR = "download";

  private static final long KB = 1024;
  private static final long MB = KB * 1024;
  private static final long GB = MB * 1024;

  private StorageUtils() {
  }

  /**
   * The download folder: "download" in the app's own folder on the external storage, made when
   * missing. Falls back to a folder named after the package under the external storage root.
   */
  public static String getPath(Context context) {
    File dir = null;
    try {
      // getExternalFilesDir gives null when the shared storage is not available. A thrown
      // RuntimeException is logged and then handled the same way, through the fallback below.
      dir = context.getExternalFilesDir(DOWNLOAD_DIR);
    } catch (RuntimeException e) {
      Log.w(TAG, "No external files dir", e);
    }
    if (dir == null) {
      dir = new File(new File(Environment.getExternalStorageDirectory(),
          context.getPackageName()), DOWNLOAD_DIR);
    }
    // A failed mkdirs is only logged and the path is still returned, so callers must cope with a
    // folder that does not exist.
    if (!dir.exists() && !dir.mkdirs()) {
      Log.w(TAG, "Cannot make " + dir);
    }
    return dir.getAbsolutePath();
  }

  /**
   * A readable size such as "512B", "20.0KB", "1.5MB" or "2.3GB"; fallback when the size is not
   * known (zero or less).
   */
  public static String size(long size, String fallback) {
    // Zero and negative sizes both count as unknown.
    if (size <= 0) {
      return fallback;
    }
    if (size < KB) {
      return size + "B";
    }
    if (size < MB) {
      // Locale.US keeps a dot as the decimal mark whatever the device locale. Example: 1536 bytes
      // is 1536 / 1024 = 1.5, shown as 1.5KB; 1023 bytes stays 1023B.
      return String.format(Locale.US, "%.1fKB", (double) size / KB);
    }
    if (size < GB) {
      return String.format(Locale.US, "%.1fMB", (double) size / MB);
    }
    return String.format(Locale.US, "%.1fGB", (double) size / GB);
  }

  /**
   * The total size of the external storage, 0 when it is absent.
   */
  public static long getSDTotalSize() {
    if (!isSDCardPresent()) {
      return 0;
    }
    try {
      StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
      // Block count times block size, both taken as long, so the product does not overflow int on
      // storage of 2 GB or more.
      return stat.getBlockCountLong() * stat.getBlockSizeLong();
    } catch (RuntimeException e) {
      Log.w(TAG, "Cannot stat external storage", e);
      return 0;
    }
  }

  /**
   * The room left on the external storage, 0 when it is absent.
   */
  public static long getSDAvailableSize() {
    if (!isSDCardPresent()) {
      return 0;
    }
    try {
      StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
      // Counts only the blocks available to apps, which can be fewer than the free blocks.
      return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
    } catch (RuntimeException e) {
      Log.w(TAG, "Cannot stat external storage", e);
      return 0;
    }
  }

  /**
   * The room a download may use: what is left on the external storage.
   */
  public static long getAvailableStorage() {
    return getSDAvailableSize();
  }

  /**
   * The size of a file, or of all files under a folder, 0 when it does not exist.
   */
  public static long getDirSize(File file) {
    if (file == null || !file.exists()) {
      return 0;
    }
    // A plain file counts its own length; a folder sums its children recursively.
    if (!file.isDirectory()) {
      return file.length();
    }
    long size = 0;
    File[] children = file.listFiles();
    // listFiles returns null on an I/O error; such a folder adds 0.
    if (children != null) {
      for (File child : children) {
        size += getDirSize(child);
      }
    }
    return size;
  }

  /**
   * True when the external storage is mounted, read-only or not.
   */
  public static boolean isSDCardPresent() {
    String state = Environment.getExternalStorageState();
    // Read-only still counts as present, so sizes can be read even where isSdCardWrittenable is
    // false.
    return Environment.MEDIA_MOUNTED.equals(state)
        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
  }

  /**
   * True when the external storage is mounted for writing.
   */
  public static boolean isSdCardWrittenable() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

}
