/*
 * Plain holder for one album entry, filled through its setters; seriesId and name stay null when
 * left out, and nothing here checks that seriesId names a known series.
 */
package tv.renvalio.android.data;

import java.io.Serializable;

/**
 * One entry of a series album: another series of the same album, named for display.
 */
public class SeriesItems implements Serializable {
  private static final long serialVersionUID = 1L;

  private String seriesId;
  private String name;

  public String getName() {
    return name;
  }

  public String getSeriesId() {
    return seriesId;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setSeriesId(String seriesId) {
    this.seriesId = seriesId;
  }

}
