/*
 * Withdraws a vote on one tag of one series. `call` fills both ids into the path and sends a
 * request with no query parameters. The result comes back typed as an `Activity`.
 */
package tv.renvalio.android.api;

import android.content.Context;

import tv.renvalio.android.data.Activity;
import tv.renvalio.peterson.api.AbsApi;
import tv.renvalio.peterson.api.ApiCallResponse;
import tv.renvalio.peterson.network.HttpRequest;

public class SeriesTagUnvoteApi extends AbsApi<Activity> {

    private static final long serialVersionUID = 1L;

    private static final String URL = "http://www.video-portal.example/coral_api/series/:seriesId/tag/:tagId/unvote";

    private final String seriesId;
    private final String tagId;

    public SeriesTagUnvoteApi(String seriesId_, String tagId_) {
        this.seriesId = seriesId_;
        this.tagId = tagId_;
    }

    @Override
    public ApiCallResponse<Activity> call(Context context) {

        String URL_ = URL;
        URL_ = URL_.replace(":seriesId", this.seriesId);
        // The two placeholders are replaced one after the other; for example, series `s1` with tag
        // `t9` gives `.../series/s1/tag/t9/unvote`. Either id being null makes `replace` throw a
        // NullPointerException.
        URL_ = URL_.replace(":tagId", this.tagId);

        // Null is passed where the other requests give a map, since this endpoint takes all its
        // input from the path.
        HttpRequest request = new HttpRequest(ApiUtils.getApiUrl(context, URL_, null));
        return ApiUtils.getApiCallResponseByHttpRequest(context, this, request, Activity.class);
    }

    /* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * **
     * getters
     */
    public String getSeriesId() {
        return this.seriesId;
    }

    public String getTagId() {
        return this.tagId;
    }

}
