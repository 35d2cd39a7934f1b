/*
 * Sends a tag vote for one series, naming the tag by its text and type instead of by id. The
 * series id fills the URL path, and name and type go in as query values. ApiUtils then returns the
 * result typed as a single `Activity`.
 */
package tv.renvalio.android.api;

import android.content.Context;

import java.util.TreeMap;

import tv.renvalio.android.data.Activity;
import tv.renvalio.peterson.api.AbsApi;
import tv.renvalio.peterson.api.ApiCallResponse;
import tv.renvalio.peterson.network.HttpRequest;

public class SeriesTagNameVoteApi extends AbsApi<Activity> {

    private static final long serialVersionUID = 1L;

    private static final String URL = "http://www.video-portal.example/coral_api/series/:seriesId/tag/vote";

    private final String seriesId;
    private final String tagName;
    private final Integer tagT;

    /**
     * The int type is boxed into the `Integer` field, so `tagT` is never null.
     */
    public SeriesTagNameVoteApi(String seriesId_, String tagName_, int t_) {
        this.seriesId = seriesId_;
        this.tagName = tagName_;
        this.tagT = t_;
    }

    @Override
    public ApiCallResponse<Activity> call(Context context) {

        String URL_ = URL;
        URL_ = URL_.replace(":seriesId", this.seriesId);

        TreeMap<String, String> params = new TreeMap<String, String>(); 
        // `String.valueOf` turns a null name into the text "null" rather than leaving the value
        // out.
        params.put("name", String.valueOf(this.tagName)); 
        // The boxed type prints as its decimal digits, so type 3 is sent as "3".
        params.put("type", String.valueOf(this.tagT)); 

        HttpRequest request = new HttpRequest(ApiUtils.getApiUrl(context, URL_, params));
        return ApiUtils.getApiCallResponseByHttpRequest(context, this, request, Activity.class);
    }

}
