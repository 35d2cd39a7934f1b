/*
 * Creates a tag by name under given parent tag ids, with an optional intro. The fixed URL is used
 * with "PUT" as the HttpRequest method argument. The name and parent ids are always sent and the
 * intro only when it has text. The response is typed as an `Activity`.
 */
package tv.renvalio.android.api;

import android.content.Context;

import java.util.TreeMap;

import tv.renvalio.android.data.Activity;
import tv.renvalio.peterson.api.AbsApi;
import tv.renvalio.peterson.api.ApiCallResponse;
import tv.renvalio.peterson.network.HttpRequest;

public class TagTagNameVoteApi extends AbsApi<Activity> {

    private static final long serialVersionUID = 1L;

    private static final String URL = "http://www.video-portal.example/coral_api/tag";

    /**
     * Filled from the constructor's first argument, `tagId_`, and sent under the key
     * `parentTagIds`.
     */
    private final String parentTagIds;
    private final String name;
    private final String intro;

    public TagTagNameVoteApi(String tagId_, String tagName_, String intro_) {
        this.parentTagIds = tagId_;
        this.name = tagName_;
        this.intro = intro_;
    }

    @Override
    public ApiCallResponse<Activity> call(Context context) {

        TreeMap<String, String> params = new TreeMap<String, String>(); 
        // `String.valueOf` turns a null name into the text "null", while the parent ids on the
        // next line are put as they are, null included.
        params.put("name", String.valueOf(this.name)); 
        params.put("parentTagIds", this.parentTagIds); 

        // Both null and the empty string leave the intro out, so callers can pass either for no
        // intro.
        if (this.intro != null && !this.intro.equals("")) {
            params.put("intro", this.intro); 
        }

        // The only request in this set that passes a method string, "PUT", as the HttpRequest
        // constructor's second argument; the others use the one-argument form.
        HttpRequest request = new HttpRequest(ApiUtils.getApiUrl(context, URL, params), "PUT");
        return ApiUtils.getApiCallResponseByHttpRequest(context, this, request, Activity.class);
    }

}
