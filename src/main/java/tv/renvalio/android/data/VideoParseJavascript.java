/*
 * Holds a script together with the video page URL, the video URL and id it relates to, a section
 * count and a list of qualities with a default. It is a plain record: accessors only, and both
 * ContentValues conversions return null.
 */
package tv.renvalio.android.data;

import android.content.ContentValues;

import java.util.List;

public class VideoParseJavascript extends Entity {
  private static final long serialVersionUID = 1L;

  private String script;
  private String videoPageUrl;
  private String videoUrl;
  private String videoId;
  /**
   * Boxed, so an absent count stays null rather than 0, unlike the primitive sectionCount in
   * VideoDownloadInfo.
   */
  private Integer sectionCount;
  private List<Quality> qualities;
  /**
   * Kept apart from the qualities list; nothing here checks that it matches an entry in that list.
   */
  private Integer defaultQuality;

  public Integer getDefaultQuality() {
    return defaultQuality;
  }

  public List<Quality> getQualities() {
    return qualities;
  }

  public String getScript() {
    return script;
  }

  public Integer getSectionCount() {
    return sectionCount;
  }

  public String getVideoId() {
    return videoId;
  }

  public String getVideoPageUrl() {
    return videoPageUrl;
  }

  public String getVideoUrl() {
    return videoUrl;
  }

  public void setDefaultQuality(Integer defaultQuality) {
    this.defaultQuality = defaultQuality;
  }

  public void setQualities(List<Quality> qualities) {
    this.qualities = qualities;
  }

  public void setScript(String script) {
    this.script = script;
  }

  public void setSectionCount(Integer sectionCount) {
    this.sectionCount = sectionCount;
  }

  public void setVideoId(String videoId) {
    this.videoId = videoId;
  }

  public void setVideoPageUrl(String videoPageUrl) {
    this.videoPageUrl = videoPageUrl;
  }

  public void setVideoUrl(String videoUrl) {
    this.videoUrl = videoUrl;
  }

  @Override
  public ContentValues toContentValues() {
    return null;
  }

  @Override
  public ContentValues toUpdateContentValues() {
    return null;
  }

}
