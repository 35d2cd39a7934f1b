/*
 * Sends a request to the watch path of one video and maps the reply to the app's data class
 * Activity, not the Android one.
 */
package tv.renvalio.android.api;

import android.content.Context;

import tv.renvalio.android.data.Activity;
import tv.renvalio.peterson.api.AbsApi;
import tv.renvalio.peterson.api.ApiCallResponse;
import tv.renvalio.peterson.network.HttpRequest;

public class VideoWatchApi extends AbsApi<Activity> {

    private static final long serialVersionUID = 1L;

    private static final String URL = "http://api.videoapp.example/coral_api/video/:videoId/watch";

    private final String videoId;

    public VideoWatchApi(String videoId) {
        super();
        this.videoId = videoId;
    }

    @Override
    public ApiCallResponse<Activity> call(
            Context context) {

        // The id goes into the path instead of a form field, e.g. "abc" gives .../video/abc/watch,
        // and no parameters are added; a null videoId makes String.replace throw
        // NullPointerException.
        final String url = URL.replace(":videoId", videoId);
        final HttpRequest request = new HttpRequest(ApiUtils.getApiUrl(
                context, url, null));
        return ApiUtils.getApiCallResponseByHttpRequest(
                context, this, request, Activity.class);
    }

    public String getVideoId() {
        return videoId;
    }

}
