/*
 * Sends the feedback text as a "text" query parameter of a PUT request and reports success or
 * failure through ApiUtils. Object.class lets Jackson accept any JSON answer, read into maps,
 * lists or plain values.
 */
package tv.renvalio.android.api;

import android.content.Context;

import java.util.TreeMap;

import tv.renvalio.peterson.api.AbsApi;
import tv.renvalio.peterson.api.ApiCallResponse;
import tv.renvalio.peterson.network.HttpRequest;

/**
 * Sends the user's feedback text, created by PUT like the other creating calls. The answer is
 * not read beyond success, so any JSON (or an empty body) will do.
 */
public class FeedbackApi extends AbsApi<Object> {

    private static final long serialVersionUID = 1L;

    private static final String URL = "http://www.video-portal.example/coral_api/feedback";

    private final String text;

    public FeedbackApi(String text_) {
        this.text = text_;
    }

    @Override
    public ApiCallResponse<Object> call(Context context) {
        TreeMap<String, String> params = new TreeMap<String, String>();
        // A null text is still sent, as "text=" with no value (see getApiUrl).
        params.put("text", this.text);

        // The second argument picks the HTTP method. The text travels in the URL even though the
        // method is PUT.
        HttpRequest request = new HttpRequest(ApiUtils.getApiUrl(context, URL, params), "PUT");
        return ApiUtils.getApiCallResponseByHttpRequest(context, this, request, Object.class);
    }

    public String getText() {
        return this.text;
    }

}
