/*
 * Sends the video ids as one comma-joined "videoIds" query parameter in a GET and reads the answer
 * as a DownloadUrl array. Request and response handling are ApiUtils's, so any failure yields a
 * response with no data.
 */
package tv.renvalio.android.api;

import android.content.Context;

import java.util.TreeMap;

import tv.renvalio.android.data.DownloadUrl;
import tv.renvalio.peterson.api.AbsApi;
import tv.renvalio.peterson.api.ApiCallResponse;
import tv.renvalio.peterson.misc.JavaLangUtils;
import tv.renvalio.peterson.network.HttpRequest;

/**
 * Gets the download url of each given video.
 */
public class DownloadUrlApi extends AbsApi<DownloadUrl[]> {

    private static final long serialVersionUID = 1L;

    private static final String URL = "http://api.videoapp.example/coral_api/video/download_url";

    /**
     * Holds the array passed to the constructor, not a copy. Later changes to it show up in the
     * next call.
     */
    private final String[] videoIds;

    public DownloadUrlApi(String[] videoIds) {
        super();
        this.videoIds = videoIds;
    }

    @Override
    public ApiCallResponse<DownloadUrl[]> call(Context context) {

        final TreeMap<String, String> params = new TreeMap<String, String>();
        // The ids are comma-joined, e.g. {"a", "b"} becomes "a,b". Null leaves videoIds out.
        if (videoIds != null) {
            params.put("videoIds", JavaLangUtils.implode(videoIds, ","));
        }

        // After encoding, the ids {"a","b"} go out as ?videoIds=a%2Cb.
        final HttpRequest request = new HttpRequest(ApiUtils.getApiUrl(context, URL, params));
        return ApiUtils.getApiCallResponseByHttpRequest(context, this, request,
                DownloadUrl[].class);
    }

}
