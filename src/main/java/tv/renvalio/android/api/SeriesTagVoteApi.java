/*
 * Casts a vote for one existing tag, by id, on one series. `call` fills both ids into the path,
 * adds no parameters, and asks ApiUtils for a response typed as `Activity`.
 */
package tv.renvalio.android.api;

import android.content.Context;

import tv.renvalio.android.data.Activity;
import tv.renvalio.peterson.api.AbsApi;
import tv.renvalio.peterson.api.ApiCallResponse;
import tv.renvalio.peterson.network.HttpRequest;

public class SeriesTagVoteApi extends AbsApi<Activity> {

    private static final long serialVersionUID = 1L;

    private static final String URL = "http://www.video-portal.example/coral_api/series/:seriesId/tag/:tagId/vote";

    private final String seriesId;
    private final String tagId;

    public SeriesTagVoteApi(String seriesId_, String tagId_) {
        this.seriesId = seriesId_;
        this.tagId = tagId_;
    }

    @Override
    public ApiCallResponse<Activity> call(Context context) {

        String URL_ = URL;
        URL_ = URL_.replace(":seriesId", this.seriesId);
        // For example, series `s1` with tag `t9` gives `.../series/s1/tag/t9/vote`. A null id in
        // either place makes `replace` throw a NullPointerException.
        URL_ = URL_.replace(":tagId", this.tagId);

        // Null is passed for the parameter map, since all input is carried in the path.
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
