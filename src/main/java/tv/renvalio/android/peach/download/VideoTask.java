/*
 * Downloads a video of one or more sections by running one DownloadTask per section in order.
 * VideoDownloadInfo holds the section urls, a pointer to the current section and the sizes.
 * execute() posts START_TASK so the handler creates and runs the DownloadTask for the section at
 * the pointer. When a section finishes, taskListener advances the pointer and either reports
 * completion or starts a thread that polls the play-url API for the next url, which posts
 * MSG_CONTINUE to call execute() again. The other DownloadTask callbacks are forwarded to
 * DownloadTaskListener with this VideoTask.
 */
package tv.renvalio.android.peach.download;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import tv.renvalio.android.api.VideoParsePlayUrlApi;
import tv.renvalio.android.data.VideoDownloadInfo;
import tv.renvalio.android.data.VideoPlayInformation;
import tv.renvalio.android.misc.StorageUtils;
import tv.renvalio.peterson.api.ApiCallResponse;

/*
 * @brief Different from DownloadTask, supports multiple section videos.
 */
public class VideoTask {

  private Context context;

  private DownloadTask task;

  private VideoParsePlayUrlApi videoParsePlayUrl;

  private VideoDownloadInfo info;

  private DownloadTaskListener listener;

  // The thread fetching the next section's url; cleared when the task is cancelled.
  private volatile Thread urlThread;

  /**
   * Posted by the url thread once the next url is stored, so execute() runs on the handler's
   * thread.
   */
  private final int MSG_CONTINUE = 1;

  private final int START_TASK = 2;

  private final String TAG = "VideoTask";

  /**
   * Built with no Looper argument, so it delivers on the thread that created this VideoTask;
   * START_TASK replaces task with a new DownloadTask saved under StorageUtils.getPath.
   */
  Handler handler = new Handler() {

    @Override
    public void handleMessage(Message msg) {
      if (msg.what == MSG_CONTINUE) {
        execute();
      } else if (msg.what == START_TASK && msg.getData() != null) {
        String url = msg.getData().getString("urls");
        String title = msg.getData().getString("title");
        task = new DownloadTask(context, url, StorageUtils.getPath(context), title,
            taskListener);
        task.execute();
      }
      super.handleMessage(msg);
    }

  };

  public VideoTask(Context context, VideoDownloadInfo info,
      DownloadTaskListener listener) {
    this.info = info;
    this.context = context;
    this.listener = listener;
  }

  /**
   * The file title gets a 1-based section suffix only for multi-section videos: title "Movie", 3
   * sections, pointer 1 gives "Movie-2".
   */
  public void execute() {
    StringBuilder sb = new StringBuilder();
    sb.append(info.getTitle());
    if (info.getSectionCount() > 1) {
      sb.append("-").append(info.getPointer() + 1);
    }
    // With 3 urls, a pointer of 3 means every section is done.
    if (info.getPointer() >= info.getUrls().length) {
      if (listener != null) {
        listener.finishDownload(this);
      }
    } else if (info.getUrls()[info.getPointer()] == null) {
      // The task was cancelled while this section's url was fetched: fetch it again.
      info.setPointer(info.getPointer() - 1);
      // finishATask ignores its argument and moves the pointer forward again, so this only
      // restarts the url fetch for the same section.
      taskListener.finishATask(task);
    } else {
      String url = info.getUrls()[info.getPointer()];
      Message message = new Message();
      message.what = START_TASK;
      Bundle bundle = new Bundle();
      bundle.putString("urls", url);
      bundle.putString("title", sb.toString());
      message.setData(bundle);
      handler.sendMessage(message);
    }
  }

  public VideoDownloadInfo getVideoDownloadInfo() {
    return info;
  }

  /**
   * Clearing urlThread ends the fetch loop at its next check, after the current call or sleep;
   * then the running section is cancelled.
   */
  public void onCancelled() {
    urlThread = null;
    if (task != null) {
      task.onCancelled();
    }
  }

  /**
   * Recorded in info even when no section task exists yet.
   */
  public synchronized void setState(int state) {
    if (task != null) {
      task.setState(state);
    }
    info.setState(state);
  }

  private ATaskListener taskListener = new ATaskListener() {

    @Override
    public void errorATask(String errorMsg) {
      if (listener != null) {
        listener.errorDownload(errorMsg);
      }
    }

    @Override
    public void failDownload(DownloadTask downloadTask) {
      if (listener != null) {
        listener.failTask(VideoTask.this);
      }
    }

    @Override
    public void finishATask(DownloadTask downloadTask) {
      // Can run on the worker thread (finished file already present) or the UI thread
      // (onPostExecute); completion is reported when there is one section or the pointer after
      // moveForward equals the section count.
      info.moveForward();
      if (info.getSectionCount() <= 1) {
        if (listener != null) {
          listener.finishDownload(VideoTask.this);
        }
      } else if (info.getSectionCount() == info.getPointer()) {
        if (listener != null) {
          listener.finishDownload(VideoTask.this);
        }
      } else {
        videoParsePlayUrl = new VideoParsePlayUrlApi(new String[] { info.getVideoId() });
        // Asks the API for the play url of the section at the new pointer.
        videoParsePlayUrl.setNumber(info.getPointer());
        urlThread = new Thread(new Runnable() {

          @Override
          public void run() {
            // Retries every 3 seconds until a url exists at the pointer, or until the task is
            // cancelled (paused or deleted); a continued task fetches it again.
            while (urlThread == Thread.currentThread()) {
              ApiCallResponse<VideoPlayInformation> result = videoParsePlayUrl
                  .call(context);
              // The url is taken only when the list has more entries than the pointer, e.g.
              // pointer 2 needs at least 3.
              if (result != null && result.isSucceeded()
                  && result.getData().getPlayUrls() != null
                  && info.getPointer() < result.getData().getPlayUrls().size()) {
                String url = result.getData().getPlayUrls().get(info.getPointer()).getUrl();
                info.addUrlElement(url);
                handler.sendEmptyMessage(MSG_CONTINUE);
                break;
              } else {
                try {
                  // Retry after a short wait
                  Thread.sleep(3 * 1000);
                } catch (InterruptedException e) {
                  e.printStackTrace();
                }
              }
            }
          }
        });
        urlThread.start();
      }
    }

    @Override
    public void preATask(DownloadTask downloadTask) {
      if (listener != null) {
        listener.updateProcess(VideoTask.this);
      }
    }

    @Override
    public void reportTotalSize(long totalSize) {
      // Called from download() on the worker thread with the section's length, which may be
      // negative when unknown.
      info.setTotalSize(totalSize);
    }

    @Override
    public void requestPause() {
      if (listener != null) {
        listener.requestPause(VideoTask.this);
      }
    }

    @Override
    public void updateProgress(DownloadTask downloadTask) {
      // Passes the count that includes bytes from earlier runs of this section.
      info.setDownloadSize(downloadTask.getDownloadSize());
      if (listener != null) {
        listener.updateProcess(VideoTask.this);
      }
    }

  };

  /**
   * download() and copy() call requestPause, reportTotalSize, finishATask and failDownload on the
   * worker thread; the rest arrive on the UI thread.
   */
  public static interface ATaskListener {
    public void errorATask(String errorMsg);

    public void finishATask(DownloadTask downloadTask);

    public void preATask(DownloadTask downloadTask);

    public void reportTotalSize(long totalSize);

    public void updateProgress(DownloadTask downloadTask);

    public void failDownload(DownloadTask downloadTask);

    // Request pause the current download task
    public void requestPause();
  }
}
