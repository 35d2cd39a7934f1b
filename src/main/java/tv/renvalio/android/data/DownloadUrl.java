/*
 * A Serializable bean of one videoId and url pair, which DownloadUrlApi reads from its answer as
 * an array element.
 */
package tv.renvalio.android.data;

import java.io.Serializable;

/**
 * The download address of one video.
 */
public class DownloadUrl implements Serializable {
  private static final long serialVersionUID = 1L;

  private String videoId;
  private String url;

  public String getUrl() {
    return url;
  }

  public String getVideoId() {
    return videoId;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public void setVideoId(String videoId) {
    this.videoId = videoId;
  }

}
