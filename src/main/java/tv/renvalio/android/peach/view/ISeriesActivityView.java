/*
 * Calls a series page layout answers: a prefix, showing a series, and a watched video.
 */
package tv.renvalio.android.peach.view;

import tv.renvalio.android.data.Series;

public interface ISeriesActivityView {
    String getGAPrefix();

    void showSeries(Series series);

    void videoWatched(Series series, String videoId);
}
