/*
 * A Jackson-filled holder of the latest watched video. It has no database form: both ContentValues
 * methods return null, so callers get no row values from it.
 */
package tv.renvalio.android.data;

import android.content.ContentValues;

/**
 * A user's activity on a series, as the watch API returns it: the latest video watched.
 */
public class Activity extends Entity {
  private static final long serialVersionUID = 1L;

  private Video watchedLatestVideo;

  public Video getWatchedLatestVideo() {
    return watchedLatestVideo;
  }

  public void setWatchedLatestVideo(Video watchedLatestVideo) {
    this.watchedLatestVideo = watchedLatestVideo;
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
