/*
 * Wraps the album's list of items so that the nested album object reads into Series.seriesAlbum;
 * the setter stores the list reference it is given.
 */
package tv.renvalio.android.data;

import java.io.Serializable;
import java.util.List;

/**
 * The album a series belongs to (its seasons or sequels). seriesItems is null when not sent.
 */
public class SeriesAlbum implements Serializable {
  private static final long serialVersionUID = 1L;

  private List<SeriesItems> seriesItems;

  public List<SeriesItems> getSeriesItems() {
    return seriesItems;
  }

  public void setSeriesItems(List<SeriesItems> seriesItems) {
    this.seriesItems = seriesItems;
  }

}
