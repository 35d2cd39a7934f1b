/*
 * Asks for the playable selections of the given video ids and maps the reply to an array of
 * VideoPlaySelectionItem. An optional list of url prefixes can be set before call, and it is sent
 * as a second comma-separated field. Either field is left out when its array is null.
 */
package tv.renvalio.android.api;

import android.content.Context;

import java.util.TreeMap;

import tv.renvalio.android.data.VideoPlaySelectionItem;
import tv.renvalio.peterson.api.AbsListApi;
import tv.renvalio.peterson.api.ApiCallResponse;
import tv.renvalio.peterson.misc.JavaLangUtils;
import tv.renvalio.peterson.network.HttpRequest;

/**
 * Get the selection of video to play.
 */
public class VideoPlaySelectionApi extends AbsListApi<VideoPlaySelectionItem> {
    
    private static final long serialVersionUID = 1L;

    private static final String URL = "http://api.videoapp.example/coral_api/video/play_selection";

    private final String[] videoIds;
    /**
     * Optional field sent as playableUrlPrefixes; call reads it when it runs, so it must be set
     * before the request starts.
     */
    private String[] playableUrlPrefixes;

    public VideoPlaySelectionApi(String[] videoIds) {
        super();
        this.videoIds = videoIds;
    }

    @Override
    public ApiCallResponse<VideoPlaySelectionItem[]> call(Context context) {

        final TreeMap<String, String> formData = new TreeMap<String, String>();
        if (videoIds != null) {
            formData.put("videoIds", JavaLangUtils.implode(videoIds, ","));
        }
        if (playableUrlPrefixes != null) {
            formData.put("playableUrlPrefixes",
                    JavaLangUtils.implode(playableUrlPrefixes, ","));
        }

        final HttpRequest request = new HttpRequest(ApiUtils.getApiUrl(context, URL,
                formData));
        // Passing the array class makes the response data an array, which matches the
        // ApiCallResponse<VideoPlaySelectionItem[]> that AbsListApi's call returns.
        return ApiUtils.getApiCallResponseByHttpRequest(context, this, request,
                VideoPlaySelectionItem[].class);
    }

    public String[] getPlayableUrlPrefixes() {
        return playableUrlPrefixes;
    }

    public void setPlayableUrlPrefixes(String[] playableUrlPrefixes) {
        this.playableUrlPrefixes = playableUrlPrefixes;
    }

}
