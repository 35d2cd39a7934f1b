/*
 * An AbsApi that GETs one config by putting configId into the URL path and reading the JSON answer
 * into clz through ApiUtils. No query is added, so configId "popup" requests .../config/popup
 * exactly.
 */
package tv.renvalio.android.api;

import android.content.Context;

import tv.renvalio.peterson.api.AbsApi;
import tv.renvalio.peterson.api.ApiCallResponse;
import tv.renvalio.peterson.network.HttpRequest;

/**
 * Fetches one named config (e.g. "feature", "popup", "bottom_ad", "promoted_apps") and reads it
 * as the class given, an array class for list configs.
 */
public class ConfigShowApi<T> extends AbsApi<T> {

    private static final long serialVersionUID = 1L;

    private static final String URL = "http://www.video-portal.example/coral_api/config/:configId";

    private final Class<T> clz;
    private final String configId;

    public ConfigShowApi(Class<T> clz_, String configId_) {
        this.clz = clz_;
        this.configId = configId_;
    }

    @Override
    public ApiCallResponse<T> call(Context context) {
        // configId goes into the path as it is, without URL-encoding. A null configId makes
        // replace throw.
        String URL_ = URL.replace(":configId", this.configId);

        // Null params make getApiUrl return URL_ unchanged.
        HttpRequest request = new HttpRequest(ApiUtils.getApiUrl(context, URL_, null));
        return ApiUtils.getApiCallResponseByHttpRequest(context, this, request, this.clz);
    }

    public String getConfigId() {
        return this.configId;
    }

}
