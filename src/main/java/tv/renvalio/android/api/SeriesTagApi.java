/*
 * Requests a page of `SeriesTag` entries for one tag, with an optional series-categories value.
 * The tag is substituted into the URL once, in the constructor, and `call` then only assembles
 * limit, offset and seriesCategories before asking ApiUtils for a `SeriesTag[]` response.
 */
package tv.renvalio.android.api;

import android.content.Context;

import java.util.TreeMap;

import tv.renvalio.android.data.SeriesTag;
import tv.renvalio.peterson.api.AbsListApi;
import tv.renvalio.peterson.api.ApiCallResponse;
import tv.renvalio.peterson.network.HttpRequest;

public class SeriesTagApi extends AbsListApi<SeriesTag> {

    public static final int DEFAULT_OFFSET = 0;
    public static final int DEFAULT_LIMIT = 20;

    private static final long serialVersionUID = 1L;

    /**
     * An instance field, not a constant, because the constructor overwrites it with the tag filled
     * in; each object therefore carries its own finished URL.
     */
    private String URL = "http://www.video-portal.example/coral_api/tag/:tag/series_tag";
    private final String tag;
    private String seriesCategories;

    /**
     * The argument order is tag, limit, offset. A null tag makes the `replace` below throw a
     * NullPointerException during construction.
     */
    public SeriesTagApi(String tag_, int limit_, int offset_) {
        this.tag = tag_;
        this.limit = limit_;
        this.offset = offset_;
        this.URL = this.URL.replace(":tag", this.tag);
    }

    public SeriesTagApi(String tag_) {
        this(tag_, DEFAULT_LIMIT, DEFAULT_OFFSET);
    }

    @Override
    public ApiCallResponse<SeriesTag[]> call(Context context) {
        TreeMap<String,String> params = new TreeMap<String, String>(); 
        params.put("limit", String.valueOf(this.limit)); 
        params.put("offset", String.valueOf(this.offset)); 
        // Put without any check, so when `setSeriesCategories` was never called, the map holds a
        // null value under this key.
        params.put("seriesCategories", this.seriesCategories); 

        HttpRequest request = new HttpRequest(ApiUtils.getApiUrl(context, URL, params));

        return ApiUtils.getApiCallResponseByHttpRequest(context, this, request, SeriesTag[].class);
    }

    public String getSeriesCategories() {
        return this.seriesCategories;
    }

    public void setSeriesCategories(String value_) {
        this.seriesCategories = value_;
    }

}
