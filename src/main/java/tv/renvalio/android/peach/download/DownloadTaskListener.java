/*
 * Callbacks through which VideoTask reports each stage of a multi-section download to its owner.
 */
package tv.renvalio.android.peach.download;

public interface DownloadTaskListener {

  public void preDownload (VideoTask task);
  public void finishDownload (VideoTask task);
  public void failTask (VideoTask task);
  public void errorDownload (String errorMsg);
  public void updateProcess (VideoTask task);
  public void requestPause (VideoTask task);
}
