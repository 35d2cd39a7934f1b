/*
 * Requests a page of featured `Tag` entries from a fixed URL. The constructors set the inherited
 * offset and limit, and an optional key can be set afterwards. `call` always sends limit and
 * offset and adds the key only when it is present. It then asks ApiUtils for a `Tag[]` response.
 * Because the key is read inside `call`, `setKey` has to run before `call` to take part in that
 * request.
 */
package tv.renvalio.android.api;

import android.content.Context;

import java.util.TreeMap;

import tv.renvalio.android.data.Tag;
import tv.renvalio.peterson.api.AbsListApi;
import tv.renvalio.peterson.api.ApiCallResponse;
import tv.renvalio.peterson.network.HttpRequest;

public class TagFeaturedApi extends AbsListApi<Tag> {
    private static final long serialVersionUID = 1L;

    /* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
     * Constants
     * * * * *  * * * * * * * * * * * * * * * * * * * * * * * * * * * */
    private static final String URL = "http://www.video-portal.example/coral_api/tag/featured";
    public static final int DEFAULT_OFFSET = 0;
    public static final int DEFAULT_LIMIT = 20;

    /* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
     * Variables
     * * * * *  * * * * * * * * * * * * * * * * * * * * * * * * * * * */
    private String key;

    /* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
     * Constructors
     * * * * *  * * * * * * * * * * * * * * * * * * * * * * * * * * * */
    public TagFeaturedApi() {
        // With no arguments this asks for the first page of 20; with one argument, for example 20,
        // it asks for the next 20 starting at item 20.
        this(DEFAULT_OFFSET, DEFAULT_LIMIT);
    }

    public TagFeaturedApi(int offset_) {
        this(offset_, DEFAULT_LIMIT);
    }

    public TagFeaturedApi(int offset_, int limit_) {
        this.offset = offset_;
        this.limit = limit_;
    }

    @Override
    public ApiCallResponse<Tag[]> call(Context context) {

        TreeMap<String, String> params = new TreeMap<String, String>(); 
        params.put("limit", String.valueOf(this.limit)); 
        params.put("offset", String.valueOf(this.offset)); 

        // The key is left out only when it is null; an empty string set through `setKey` is still
        // added to the map.
        if (this.key != null) {
            params.put("key", this.key); 
        }

        // The URL is a constant with no placeholders, so only the parameter map changes between
        // instances.
        HttpRequest request = new HttpRequest(ApiUtils.getApiUrl(context, URL, params));

        return ApiUtils.getApiCallResponseByHttpRequest(context, this, request, Tag[].class);
    }

    /* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
     * getters
     * * * * *  * * * * * * * * * * * * * * * * * * * * * * * * * * * */
    public String getKey() {
        return this.key;
    }

    /* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
     * setters
     * * * * *  * * * * * * * * * * * * * * * * * * * * * * * * * * * */
    public void setKey(String key_) {
        this.key = key_;
    }

}
