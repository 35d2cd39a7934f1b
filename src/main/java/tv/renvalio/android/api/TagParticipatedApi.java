/*
 * Requests a page of `Tag` entries the current device has participated in. Its URL is built inside
 * `call` from the device id that ApiUtils supplies for the given context. Limit, offset and a
 * fixed category value are always sent, and an optional fields value is added when `setFields` has
 * given it some text.
 */
package tv.renvalio.android.api;

import android.content.Context;

import java.util.TreeMap;

import tv.renvalio.android.data.Tag;
import tv.renvalio.peterson.api.AbsListApi;
import tv.renvalio.peterson.api.ApiCallResponse;
import tv.renvalio.peterson.network.HttpRequest;

public class TagParticipatedApi extends AbsListApi<Tag> {
    public static final int DEFAULT_LIMIT = 20;
    public static final int DEFAULT_OFFSET = 0;

    private static final long serialVersionUID = 1L;
    /**
     * Starts as the empty string, which `call` treats as not set.
     */
    private String fields = "";

    public TagParticipatedApi(int offset_, int limit_) {
        this.offset = offset_;
        this.limit = limit_;
    }

    public TagParticipatedApi() {
        this(DEFAULT_OFFSET, DEFAULT_LIMIT);
    }

    @Override
    public ApiCallResponse<Tag[]> call(Context context) {
        TreeMap<String, String> params = new TreeMap<String, String>(); 
        params.put("limit", String.valueOf(this.limit)); 
        params.put("offset", String.valueOf(this.offset)); 
        params.put("category", "All");

        // Only the empty string is skipped; a null passed to `setFields` passes this check, so the
        // map then holds a null value.
        if (!"".equals(this.fields)) {
            params.put("fields", this.fields); 
        }

        // Built here rather than as a constant because the device id needs the Context that only
        // `call` receives.
        String URL = "http://www.video-portal.example/coral_api/device/" + ApiUtils.getDeviceId(context) + "/tag/participated";

        HttpRequest request = new HttpRequest(ApiUtils.getApiUrl(context, URL, params));

        return ApiUtils.getApiCallResponseByHttpRequest(context, this, request, Tag[].class);
    }

    public String getFields() {
        return fields;
    }

    public void setFields(String fields) {
        this.fields = fields;
    }

}
