/*
 * Holds one series-tag link as the API sends it. The series and the tag are nested objects, and
 * both stay null when the server leaves them out.
 */
package tv.renvalio.android.data;

import android.content.ContentValues;

/**
 * The link between one series and one tag, with the votes it got and its review status (see the
 * STATUS_* values of SeriesSeriesTagIndexApi).
 */
public class SeriesTag extends Entity {
  private static final long serialVersionUID = 1L;

  private Series series;
  private Tag tag;
  /**
   * Read by the tests after vote and unvote calls to see the count go up and down.
   */
  private Integer voteCount;
  /**
   * Boxed: compare it with the STATUS_* ints only after a null check, because == against an int
   * unboxes it and throws NullPointerException on null.
   */
  private Integer status;

  public Series getSeries() {
    return series;
  }

  public Integer getStatus() {
    return status;
  }

  public Tag getTag() {
    return tag;
  }

  public Integer getVoteCount() {
    return voteCount;
  }

  public void setSeries(Series series) {
    this.series = series;
  }

  public void setStatus(Integer status) {
    this.status = status;
  }

  public void setTag(Tag tag) {
    this.tag = tag;
  }

  public void setVoteCount(Integer voteCount) {
    this.voteCount = voteCount;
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
