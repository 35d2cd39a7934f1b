/*
 * Downloads one URL in the background into a partial file, resuming from that file's length with a
 * Range header, and renames it to the .mp4 target when the transfer completes. download() runs on
 * the AsyncTask worker thread: it checks the network, reads the length, skips work when the
 * finished file already matches, checks free storage, then copy() streams the body into
 * ProgressReportingRandomAccessFile. Each write adds to progress and starts a poller thread that
 * publishes the count every 5 seconds, and onProgressUpdate turns it into percent and speed for
 * the ATaskListener. The interrupt flag, set by onCancelled or setState(2), ends the copy loop,
 * threadFlag ends the poller, and onPostExecute reports the outcome.
 */
package tv.renvalio.android.peach.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;

import org.apache.http.HttpResponse;

import tv.renvalio.android.misc.InfoQuery;
import tv.renvalio.android.misc.StorageUtils;
import tv.renvalio.peterson.network.HttpRequest;
import tv.renvalio.peterson.network.NetworkUtils;

public class DownloadTask extends AsyncTask<Void, Integer, Long> {

  /**
   * Partial files carry this suffix until onPostExecute renames them to the .mp4 name.
   */
  private static final String TEMP_SUFFIX = ".hh";

  private static final int BUFFER_SIZE = 1024 * 8;
  private static final String TAG = DownloadTask.class.getName();

  private Context context;
  private SharedPreferences.Editor editor;
  private boolean is3GAllow;

  /**
   * copy() uses this 30000 ms as the span networkSpeed may stay zero before it logs a time-out.
   */
  public static final int TIME_OUT = 1000 * 30; // 30秒
  private File tempFile, file;
  private String tempFileName;
  private long downloadPercent;
  private long downloadSize;
  private long totalSize;
  private long totalTime;
  private long previousTime;
  /**
   * Bytes already in the partial file when this run began; downloadSize counts only this run's
   * bytes, and getDownloadSize adds the two.
   */
  private long previousFileSize;
  private long networkSpeed;
  private String title;
  private Throwable error = null;
  private boolean interrupt = false;
  private String url;
  private HttpRequest request;
  private RandomAccessFile outputStream;
  private HttpResponse response;
  private VideoTask.ATaskListener listener;
  private SharedPreferences sharedPreferences;

  /**
   * Bytes written during this run, raised by each write and published by the poller; written on
   * the worker thread, read by the poller.
   */
  private int progress = 0;
  /**
   * setState(2) pauses the transfer; any other value clears the pause flag.
   */
  private int state = 3;
  /**
   * Publishes the running byte count every 5 seconds while threadFlag is set. It passes a single
   * value, so onProgressUpdate leaves totalSize untouched.
   */
  private Thread thread = new Thread(new Runnable() {

    @Override
    public void run() {
      while (threadFlag) {
        try {
          Thread.sleep(5 * 1000);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
        // The flag is checked only before the sleep, so one more publish can follow a stop;
        // onProgressUpdate forwards it only while threadFlag is still set.
        publishProgress(progress);
      }
    }
  });

  /**
   * Volatile because the poller thread reads it while the worker and UI threads write it.
   */
  private volatile boolean threadFlag = true;

  public DownloadTask(Context context, String urlString, String tempFileStoreDirectory,
      String fileName) throws MalformedURLException {
    this(context, urlString, tempFileStoreDirectory, fileName, null);
  }

  /**
   * Creates the directory (one level) when missing, reads the "3G" setting (default false) and
   * derives <dir>/<fileName>.mp4 and <dir>/<fileName>.hh.
   */
  public DownloadTask(Context context, String urlString, String tempFileStoreDirectory,
      String fileName, VideoTask.ATaskListener listener) {
    url = urlString;
    this.listener = listener;
    title = fileName;
    File tempDir = new File(tempFileStoreDirectory);
    if (!tempDir.exists() && !tempDir.isDirectory()) {
      tempDir.mkdir();
    }
    sharedPreferences = context.getSharedPreferences("Setting", Context.MODE_PRIVATE);
    is3GAllow = sharedPreferences.getBoolean("3G", false);
    file = new File(tempFileStoreDirectory, fileName + ".mp4");
    tempFile = new File(tempFileStoreDirectory, fileName
        + TEMP_SUFFIX);
    tempFileName = tempFileStoreDirectory + "/" + fileName
        + TEMP_SUFFIX;
    this.context = context;
    interrupt = false;
  }

  /**
   * Appends input to out and returns the bytes copied by this call, or -1 if either is null; an
   * IOException ends the copy and the count so far is returned, and out and both streams are
   * closed in every case.
   */
  public int copy(InputStream input, RandomAccessFile out) {
    if ((input == null) || (out == null)) {
      return -1;
    }
    byte[] buffer = new byte[BUFFER_SIZE];
    BufferedInputStream in = new BufferedInputStream(input, BUFFER_SIZE);
    int count = 0, n = 0;
    long errorBlockTimePreviousTime = -1, expireTime = TIME_OUT;
    try {
      // Writes start at the end so they follow what an earlier run left, matching the Range offset
      // download() requested.
      out.seek(out.length());
      // interrupt is checked before each read of up to 8192 bytes, so a pause takes effect after
      // the current chunk.
      while (!interrupt && (n = in.read(buffer, 0, BUFFER_SIZE)) != -1) {
        out.write(buffer, 0, n);
        count += n;
        // Network unavailable
        if (!NetworkUtils.isNetworkAvailable(context)) {
          if (listener != null) {
            listener.requestPause();
            threadFlag = false;
          }
          break;
        }
        // Use 3G but not allow
        if (!is3GAllow && InfoQuery.checkIs3Gand2G(context)) {
          if (listener != null) {
            listener.requestPause();
            threadFlag = false;
          }
          break;
        }

        // The first chunk seen with zero speed records a timestamp, later zero-speed chunks log
        // once more than 30000 ms have passed, and any nonzero speed clears it; the loop keeps
        // going in all cases.
        if (networkSpeed == 0) {
          if (errorBlockTimePreviousTime > 0) {
            long expired = System.currentTimeMillis() - errorBlockTimePreviousTime;
            if (expired > expireTime) {
              Log.e(TAG, "connection time out");
            }
          } else {
            errorBlockTimePreviousTime = System.currentTimeMillis();
          }
        } else {
          errorBlockTimePreviousTime = -1;
        }
      }
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      try {
        out.close();
        in.close();
        input.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    return count;
  }

  public long getDownloadPercent() {
    return downloadPercent;
  }

  /**
   * For example 2,000,000 bytes from an earlier run plus 500,000 this run gives 2,500,000.
   */
  public long getDownloadSize() {
    return downloadSize + previousFileSize;
  }

  public long getDownloadSpeed() {
    return networkSpeed;
  }

  public VideoTask.ATaskListener getListener() {
    return listener;
  }

  public int getState() {
    return state;
  }

  public File getTempFile() {
    return tempFile;
  }

  public String getTempFileName() {
    return tempFileName;
  }

  public String getTitle() {
    return title;
  }

  public long getTotalSize() {
    return totalSize;
  }

  public long getTotalTime() {
    return totalTime;
  }

  public String getUrl() {
    return url;
  }

  @Override
  protected Long doInBackground(Void... params) {
    long result = -1;
    try {
      result = download();
    } catch (Exception e) {
      error = e;
    }
    return result;
  }

  @Override
  public void onCancelled() {
    interrupt = true;
    super.onCancelled();
  }

  @Override
  protected void onPostExecute(Long result) {
    if (result != -1 && !interrupt && error == null) {
      tempFile.renameTo(file);
      if (listener != null) {
        threadFlag = false;
        listener.finishATask(this);
      }
    } else {
      threadFlag = false;
      if ((error != null) && (listener != null)) {
        listener.errorATask(error.getMessage());
      }
    }
  }

  @Override
  protected void onPreExecute() {
    // Start time for totalTime, and so for the speed computed in onProgressUpdate.
    previousTime = System.currentTimeMillis();
    if (listener != null) {
      listener.preATask(this);
    }
  }

  @Override
  protected void onProgressUpdate(Integer... progress) {
    if (progress != null) {
      if (progress.length > 1) {
        totalSize = progress[1];
        if (totalSize == -1) {
          // An unknown length is no error of its own; only an error already set is reported.
          if ((error != null) && (listener != null)) {
            listener.errorATask(error.getMessage());
          }
          threadFlag = false;
          return;
        }
      }
      totalTime = System.currentTimeMillis() - previousTime;
      downloadSize = progress[0];
      if (totalSize == 0) {
        downloadPercent = 0;
      } else {
        downloadPercent = ((downloadSize + previousFileSize) * 100) / totalSize;
      }
      networkSpeed = downloadSize / totalTime;
      if (threadFlag && listener != null) {
        listener.updateProgress(this);
      }
    }

  }

  /**
   * Clearing the flag does not restart a copy that has already ended.
   */
  public synchronized void setState(int state) {
    this.state = state;
    // State 2 pauses the transfer
    if (state == 2) {
      interrupt = true;
    } else {
      interrupt = false;
    }
  }

  /**
   * Returns the bytes copied this run, or 0 when the finished file is already complete; throws
   * when the network is down, storage is short or a known-length transfer ends short.
   */
  private long download() throws Exception {
    if (!NetworkUtils.isNetworkAvailable(context)) {
      if (listener != null) {
        listener.requestPause();
      }
      throw new Exception("你的网络连接不给力:)");
    }
    request = new HttpRequest(url);
    response = NetworkUtils.httpQuery(request);
    // Taken from the first, unranged response, so it is the whole file's length; the entity
    // reports a negative value when the length is unknown.
    totalSize = response.getEntity().getContentLength();
    if (listener != null) {
      listener.reportTotalSize(totalSize);
    }

    // A finished file of the same length means nothing to fetch: report finish, drop any stale
    // partial file, and set interrupt so onPostExecute does nothing more.
    if (file.exists() && (totalSize == file.length())) {
      if (listener != null) {
        listener.finishATask(this);
      }
      if (tempFile.exists()) {
        tempFile.delete();
      }
      onCancelled();
      return 0;
    } else if (tempFile.exists()) {
      // Resume from the end of the partial file
      request.addHeader("Range", "bytes=" + tempFile.length() + "-");
      // The ranged response replaces the first one, while totalSize keeps the full length; e.g. a
      // 2,000,000-byte partial file sends "bytes=2000000-".
      response = NetworkUtils.httpQuery(request);
    }

    long availableSize = StorageUtils.getAvailableStorage();
    // Compares the bytes still to fetch with free storage: a total of 10,000,000 and a partial of
    // 2,000,000 needs 8,000,000 free.
    if (totalSize - tempFile.length() > availableSize) {
      if (listener != null) {
        listener.requestPause();
      }
      throw new Exception("内存空间不够，请手动清理:)");
    }

    outputStream = new ProgressReportingRandomAccessFile(tempFile, "rw");
    // Read before any writes, so it holds only earlier runs' bytes.
    previousFileSize = tempFile.length();
    publishProgress(0, (int) totalSize);
    InputStream input = response.getEntity().getContent();
    int bytesCopied = copy(input, outputStream);
    // A short transfer fails only when the length is known and the run was not paused or
    // cancelled; an interrupted run returns its count normally.
    if (((previousFileSize + bytesCopied) != totalSize) && (totalSize != -1)
        && !interrupt) {
      if (listener != null) {
        listener.failDownload(this);
      }
      throw new IOException("任务下载失败，稍后重试:)");
    }
    return bytesCopied;
  }

  /**
   * Each write adds its count to progress, raises threadFlag again and starts the poller when it
   * is not alive.
   */
  private final class ProgressReportingRandomAccessFile extends RandomAccessFile {
    public ProgressReportingRandomAccessFile(File file, String mode)
        throws FileNotFoundException {
      super(file, mode);
    }

    @Override
    public void write(byte[] buffer, int offset, int count) throws IOException {
      super.write(buffer, offset, count);
      progress += count;
      if (!threadFlag) {
        threadFlag = true;
      }
      if (thread != null && !thread.isAlive()) {
        thread.start();
      }
    }
  }
}
