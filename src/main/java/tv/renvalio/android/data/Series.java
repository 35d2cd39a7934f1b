/*
 * Holds one series as the API sends it: Jackson fills it through the setters, and the getters
 * return what was stored, unchecked and uncomputed. The only logic is in getTagsOfType and
 * getVideosOfType, which pick the entries of one type out of tags or videos. Both return a fresh
 * list, so callers never need a null check. The setters keep the list references they are given,
 * so a caller that later changes a list it set or got changes this series too.
 */
package tv.renvalio.android.data;

import android.content.ContentValues;

import java.util.ArrayList;
import java.util.List;

/**
 * A series (movie, TV series or variety show) with its tags and videos. Boxed fields stay null
 * when the server leaves them out.
 */
public class Series extends Entity {
  /**
   * Version number checked by Java serialization; a stream written under a different value is
   * rejected when read.
   */
  private static final long serialVersionUID = 3L;

  private String name;
  private String intro;
  private NestedImage image;
  private List<String> alias;
  private List<Tag> tags;
  /**
   * Sent only when asked for (SeriesShowApi's seriesTags_t, seriesTags_limit).
   */
  private List<SeriesTag> seriesTags;
  private List<Video> videos;
  private Video latestVideo;
  private List<String> videoSourceOrder;

  /**
   * Seconds since the epoch.
   */
  private Long releasedTime;
  private Float score;
  private Integer totalEpisodeCount;
  /**
   * Primitive, unlike the boxed fields above. When the server leaves it out, it reads as 0 (and
   * paymentNeeded as false), which cannot be told apart from a real 0.
   */
  private int followCount;
  private boolean paymentNeeded;
  private Activity followActivity;
  private SeriesAlbum seriesAlbum;

  public List<String> getAlias() {
    return alias;
  }

  public Activity getFollowActivity() {
    return followActivity;
  }

  public int getFollowCount() {
    return followCount;
  }

  public NestedImage getImage() {
    return image;
  }

  public String getIntro() {
    return intro;
  }

  public Video getLatestVideo() {
    return latestVideo;
  }

  public String getName() {
    return name;
  }

  public Long getReleasedTime() {
    return releasedTime;
  }

  public Float getScore() {
    return score;
  }

  public SeriesAlbum getSeriesAlbum() {
    return seriesAlbum;
  }

  public List<SeriesTag> getSeriesTags() {
    return seriesTags;
  }

  public List<Tag> getTags() {
    return tags;
  }

  /**
   * The tags whose type is t, in their original order. Empty, never null, when there are none.
   */
  public List<Tag> getTagsOfType(int t) {
    // A new list on every call, so callers may change it without touching tags.
    List<Tag> ret = new ArrayList<Tag>();
    if (tags != null) {
      for (Tag tag : tags) {
        // getT() is boxed. The null check must come first, because == against the int t unboxes it
        // and would throw NullPointerException on null. Example: t = 1 over [A(1), null, B(null),
        // C(2), D(1)] gives [A, D].
        if (tag != null && tag.getT() != null && tag.getT() == t) {
          ret.add(tag);
        }
      }
    }
    return ret;
  }

  public Integer getTotalEpisodeCount() {
    return totalEpisodeCount;
  }

  public List<String> getVideoSourceOrder() {
    return videoSourceOrder;
  }

  public List<Video> getVideos() {
    return videos;
  }

  /**
   * The videos whose type is t (Video.TYPE_NORMAL or Video.TYPE_CLIP), in their original order.
   * Empty, never null, when there are none.
   */
  public List<Video> getVideosOfType(int t) {
    List<Video> ret = new ArrayList<Video>();
    if (videos != null) {
      for (Video video : videos) {
        // Same rule as getTagsOfType: null videos and videos without a type are skipped rather
        // than unboxed.
        if (video != null && video.getT() != null && video.getT() == t) {
          ret.add(video);
        }
      }
    }
    return ret;
  }

  public boolean isPaymentNeeded() {
    return paymentNeeded;
  }

  public void setAlias(List<String> alias) {
    this.alias = alias;
  }

  public void setFollowActivity(Activity followActivity) {
    this.followActivity = followActivity;
  }

  public void setFollowCount(int followCount) {
    this.followCount = followCount;
  }

  public void setImage(NestedImage image) {
    this.image = image;
  }

  public void setIntro(String intro) {
    this.intro = intro;
  }

  public void setLatestVideo(Video latestVideo) {
    this.latestVideo = latestVideo;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setPaymentNeeded(boolean paymentNeeded) {
    this.paymentNeeded = paymentNeeded;
  }

  public void setReleasedTime(Long releasedTime) {
    this.releasedTime = releasedTime;
  }

  public void setScore(Float score) {
    this.score = score;
  }

  public void setSeriesAlbum(SeriesAlbum seriesAlbum) {
    this.seriesAlbum = seriesAlbum;
  }

  public void setSeriesTags(List<SeriesTag> seriesTags) {
    this.seriesTags = seriesTags;
  }

  public void setTags(List<Tag> tags) {
    this.tags = tags;
  }

  public void setTotalEpisodeCount(Integer totalEpisodeCount) {
    this.totalEpisodeCount = totalEpisodeCount;
  }

  public void setVideoSourceOrder(List<String> videoSourceOrder) {
    this.videoSourceOrder = videoSourceOrder;
  }

  public void setVideos(List<Video> videos) {
    this.videos = videos;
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
