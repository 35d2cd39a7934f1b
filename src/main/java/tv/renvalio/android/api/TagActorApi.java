/*
 * Requests a page of actor `Tag` entries from a fixed URL, with only the inherited offset and
 * limit as input. `call` sends both values every time and asks ApiUtils for a `Tag[]` response.
 */
package tv.renvalio.android.api;

import android.content.Context;

import java.util.TreeMap;

import tv.renvalio.android.data.Tag;
import tv.renvalio.peterson.api.AbsListApi;
import tv.renvalio.peterson.api.ApiCallResponse;
import tv.renvalio.peterson.network.HttpRequest;

public class TagActorApi extends AbsListApi<Tag> {

    private static final long serialVersionUID = 1L;

    private static final String URL = "http://www.video-portal.example/coral_api/tag/actors";

    public static final int DEFAULT_OFFSET = 0;
    /**
     * At 10, this default page size is half the 20 used by the other tag list requests.
     */
    public static final int DEFAULT_LIMIT = 10;

    public TagActorApi() {
        // The shorter constructors fill in offset 0 and limit 10, so `new TagActorApi(40)` asks
        // for items 40 onward, ten at a time.
        this(DEFAULT_OFFSET, DEFAULT_LIMIT);
    }

    public TagActorApi(int offset_) {
        this(offset_, DEFAULT_LIMIT);
    }

    public TagActorApi(int offset_, int limit_) {
        this.offset = offset_;
        this.limit = limit_;
    }

    @Override
    public ApiCallResponse<Tag[]> call(Context context) {

        TreeMap<String, String> params = new TreeMap<String, String>(); 
        params.put("limit", String.valueOf(this.limit)); 
        params.put("offset", String.valueOf(this.offset)); 

        HttpRequest request = new HttpRequest(ApiUtils.getApiUrl(context, URL, params));

        return ApiUtils.getApiCallResponseByHttpRequest(context, this, request, Tag[].class);
    }

}
