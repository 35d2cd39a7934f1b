/*
 * Plain holder for one play choice, filled through its setters and Serializable so it can be
 * stored or passed along whole; videoId ties the choice to its video.
 */
package tv.renvalio.android.data;

import java.io.Serializable;

/**
 * One way to play a video: an intent:// or http:// url, a display name and an icon, which is the
 * name of a raw resource (may be missing).
 */
public class VideoPlaySelectionItem implements Serializable {
  private static final long serialVersionUID = 1L;

  private String videoId;
  private String url;
  private String name;
  /**
   * Holds a resource name, not a resource id, so it must be resolved by name at display time, and
   * that lookup may find nothing.
   */
  private String icon;

  public String getIcon() {
    return icon;
  }

  public String getName() {
    return name;
  }

  public String getUrl() {
    return url;
  }

  public String getVideoId() {
    return videoId;
  }

  public void setIcon(String icon) {
    this.icon = icon;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public void setVideoId(String videoId) {
    this.videoId = videoId;
  }

}
