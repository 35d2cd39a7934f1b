/*
 * Asks the server for the parse result of a set of video ids and maps the reply to
 * VideoParseJavascript. call joins the ids into one comma-separated videoIds field, and ApiUtils
 * builds the request url from that map and runs the request. WebVideoActivity creates this request
 * with a single id and starts it through NetworkMgr.
 */
package tv.renvalio.android.api;

import android.content.Context;

import java.util.TreeMap;

import tv.renvalio.android.data.VideoParseJavascript;
import tv.renvalio.peterson.api.AbsApi;
import tv.renvalio.peterson.api.ApiCallResponse;
import tv.renvalio.peterson.misc.JavaLangUtils;
import tv.renvalio.peterson.network.HttpRequest;

public class VideoParseJavascriptApi extends AbsApi<VideoParseJavascript> {

    private static final long serialVersionUID = 1L;

    private static final String URL = "http://api.videoapp.example/coral_api/video/javascript_parse_code";

    private final String[] videoIds;

    public VideoParseJavascriptApi(String[] videoIds) {
        super();
        this.videoIds = videoIds;
    }

    @Override
    public ApiCallResponse<VideoParseJavascript> call(
            Context context) {

        // TreeMap keeps its keys sorted, so parameters always come out in key order; e.g.
        // {"a","b"} is sent as videoIds "a,b", and a null array leaves the field out.
        final TreeMap<String, String> formData = new TreeMap<String, String>();
        if (videoIds != null) {
            formData.put("videoIds", JavaLangUtils.implode(videoIds, ","));
        }

        final HttpRequest request = new HttpRequest(ApiUtils.getApiUrl(
                context, URL, formData));
        return ApiUtils.getApiCallResponseByHttpRequest(
                context, this, request, VideoParseJavascript.class);
    }

}
