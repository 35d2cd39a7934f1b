/*
 * Unfollows one series. The id from the constructor fills the URL path, and the request is sent
 * with no parameters. The response is typed as an `Activity`.
 */
package tv.renvalio.android.api;

import android.content.Context;

import tv.renvalio.android.data.Activity;
import tv.renvalio.peterson.api.AbsApi;
import tv.renvalio.peterson.api.ApiCallResponse;
import tv.renvalio.peterson.network.HttpRequest;

public class SeriesUnfollowApi extends AbsApi<Activity> {

    private static final long serialVersionUID = 1L;

    private static final String URL = "http://www.video-portal.example/coral_api/series/:seriesId/unfollow";

    private final String seriesId;

    public SeriesUnfollowApi(String seriesId_) {
        this.seriesId = seriesId_;
    }

    @Override
    public ApiCallResponse<Activity> call(Context context) {

        // The replacement and assignment happen in one step here; for example, id 42 gives
        // `.../series/42/unfollow`. A null id makes `replace` throw a NullPointerException.
        String URL_ = URL.replace(":seriesId", this.seriesId);

        // No query map is built, so null is handed to `getApiUrl` for the parameters.
        HttpRequest request = new HttpRequest(ApiUtils.getApiUrl(context, URL_, null));
        return ApiUtils.getApiCallResponseByHttpRequest(context, this, request, Activity.class);
    }

    /* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * **
     * getters
     */
    public String getSeriesId() {
        return this.seriesId;
    }

}
