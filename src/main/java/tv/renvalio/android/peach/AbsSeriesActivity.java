/*
 * Abstract activity base that leaves loading a series by id, and starting playback from a URL
 * array and a seconds count, to subclasses.
 */
package tv.renvalio.android.peach;

import tv.renvalio.android.app.BaseActivity;

public abstract class AbsSeriesActivity extends BaseActivity {

  public abstract void loadSeries(String seriesId);

  public abstract void requestForVideoPlay(String[] prerollUrls, int adWaitSeconds);

}
