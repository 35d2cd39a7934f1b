/*
 * Fetches one series by id as a single `Series` object. `call` puts the id into the URL path and
 * optionally adds two query values that shape the series tags returned with it. Both values come
 * from setters, which must run before `call` to have any effect.
 */
package tv.renvalio.android.api;

import android.content.Context;

import java.util.SortedMap;
import java.util.TreeMap;

import tv.renvalio.android.data.Series;
import tv.renvalio.peterson.api.AbsApi;
import tv.renvalio.peterson.api.ApiCallResponse;
import tv.renvalio.peterson.misc.JavaLangUtils;
import tv.renvalio.peterson.network.HttpRequest;

public class SeriesShowApi extends AbsApi<Series> {

    private static final long serialVersionUID = 1L;

    private static final String URL = "http://www.video-portal.example/coral_api/series/:seriesId/";

    /**
     * Final and set only by the constructor, so one instance always targets the same series; a
     * null id makes the `replace` in `call` throw a NullPointerException.
     */
    private final String seriesId;
    /**
     * Starts at 0, and `call` sends it only when it is above zero, so 0 and negative values both
     * mean no limit parameter.
     */
    private int seriesTagsLimit;
    /**
     * The caller's array is stored as given, so changes made to it after `setSeriesTagsT` show up
     * in the next `call`.
     */
    private int[] seriesTagsT;

    public SeriesShowApi(String seriesId_) {
        this.seriesId = seriesId_;
    }

    @Override
    public ApiCallResponse<Series> call(Context context) {
        String URL_ = URL;
        URL_ = URL_.replace(":seriesId", this.seriesId);

        SortedMap<String, String> params = new TreeMap<String, String>();

        // Only null skips this; an empty array still goes through `JavaLangUtils.implode` and is
        // added.
        if (this.seriesTagsT != null) {
            params.put("seriesTags_t", JavaLangUtils.implode(this.seriesTagsT, ","));
        }

        if (this.seriesTagsLimit > 0) {
            params.put("seriesTags_limit", String.valueOf(this.seriesTagsLimit));
        }

        HttpRequest httpRequest = new HttpRequest(ApiUtils.getApiUrl(context, URL_, params));
        return ApiUtils.getApiCallResponseByHttpRequest(context, this, httpRequest, Series.class);
    }

    /* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * **
     * getters
     */
    public String getSeriesId() {
        return this.seriesId;
    }

    public int getSeriesTagsLimit() {
        return this.seriesTagsLimit;
    }

    public int[] getSeriesTagsT() {
        return this.seriesTagsT;
    }

    /* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * **
     * setters
     */
    public void setSeriesTagsLimit(int seriesTagsLimit_) {
        this.seriesTagsLimit = seriesTagsLimit_;
    }

    public void setSeriesTagsT(int[] seriesTagsT_) {
        this.seriesTagsT = seriesTagsT_;
    }
}
