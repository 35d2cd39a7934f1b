/*
 * Holds one video's metadata: name, number, intro, image, source URL, download flag, publish time,
 * hotness and watched state. Two type codes separate normal videos from clips. The class has no
 * logic beyond accessors, and both ContentValues conversions return null.
 */
package tv.renvalio.android.data;

import android.content.ContentValues;

public class Video extends Entity {
  public static final int TYPE_NORMAL = 0;
  public static final int TYPE_CLIP = 1;

  private static final long serialVersionUID = 6L;

  private String name;
  private Integer t;
  private Integer number;

  private String intro;
  private NestedImage image;

  // original source url
  private String source;

  // indicate whether this video is downloadable
  private Boolean downloadable = false;

  /**
   * Boxed Long, so a missing publish time is null rather than 0.
   */
  private Long publishedTime;

  private Float hot;

  /**
   * Stays null until it is set, so assigning isWatched() straight to a primitive boolean throws a
   * NullPointerException when no value was given.
   */
  private Boolean watched;

  public Boolean getDownloadable() {
    return downloadable;
  }

  public Float getHot() {
    return hot;
  }

  public NestedImage getImage() {
    return image;
  }

  public String getIntro() {
    return intro;
  }

  public String getName() {
    return name;
  }

  public Integer getNumber() {
    return number;
  }

  public Long getPublishedTime() {
    return publishedTime;
  }

  public String getSource() {
    return source;
  }

  public Integer getT() {
    return t;
  }

  public Boolean isWatched() {
    return watched;
  }

  public void setDownloadable(Boolean downloadable) {
    this.downloadable = downloadable;
  }

  public void setHot(Float hot) {
    this.hot = hot;
  }

  public void setImage(NestedImage image) {
    this.image = image;
  }

  public void setIntro(String intro) {
    this.intro = intro;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setNumber(Integer number) {
    this.number = number;
  }

  public void setPublishedTime(Long publishedTime) {
    this.publishedTime = publishedTime;
  }

  public void setSource(String source) {
    this.source = source;
  }

  public void setT(Integer t) {
    this.t = t;
  }

  public void setWatched(Boolean watched) {
    this.watched = watched;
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
