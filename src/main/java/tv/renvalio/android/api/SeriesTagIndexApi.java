/*
 * Requests a page of `SeriesTag` entries for one tag id, optionally narrowed by a list of series
 * categories. Every field except the inherited paging values is final and set by the constructors,
 * so an instance describes one fixed query. `call` puts the tag id into the path, adds limit and
 * offset, and joins the categories with commas when there are any. It then asks ApiUtils for a
 * `SeriesTag[]` response.
 */
package tv.renvalio.android.api;

import android.content.Context;

import java.util.TreeMap;

import tv.renvalio.android.data.SeriesTag;
import tv.renvalio.peterson.api.AbsListApi;
import tv.renvalio.peterson.api.ApiCallResponse;
import tv.renvalio.peterson.misc.JavaLangUtils;
import tv.renvalio.peterson.network.HttpRequest;

public class SeriesTagIndexApi extends AbsListApi<SeriesTag> {

    private static final long serialVersionUID = 1L;

    /* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * 
     * Constants
     * * * * *  * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * */
    public static final int DEFAULT_OFFSET = 0;
    public static final int DEFAULT_LIMIT = 20;

    private static final String URL = "http://www.video-portal.example/coral_api/tag/:tagId/series_tag";

    /* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * **
     * Variables
     */
    private final String tagId;
    /**
     * The caller's array reference is kept, so edits to that array after construction change what
     * the next `call` sends.
     */
    private final String[] seriesCategories;

    /* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * **
     * Constructors
     */
    public SeriesTagIndexApi(String tagId_, String[] seriesCategories_) {
        // Shorter forms fill in `DEFAULT_OFFSET` 0 and `DEFAULT_LIMIT` 20; note that the argument
        // order here is offset before limit.
        this(tagId_, seriesCategories_, DEFAULT_OFFSET, DEFAULT_LIMIT);
    }

    public SeriesTagIndexApi(String tagId_, String[] seriesCategories_, int offset_) {
        this(tagId_, seriesCategories_, offset_, DEFAULT_LIMIT);
    }

    public SeriesTagIndexApi(String tagId_, String[] seriesCategories_, int offset_, int limit_) {
        this.tagId = tagId_;
        this.offset = offset_;
        this.limit = limit_;
        this.seriesCategories = seriesCategories_;
    }

    /* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * **
     * Inherits
     */
    @Override
    public ApiCallResponse<SeriesTag[]> call(Context context) {
        String URL_ = URL;
        // For example, tag id `abc` gives `.../coral_api/tag/abc/series_tag`; a null id makes
        // `replace` throw a NullPointerException.
        URL_ = URL_.replace(":tagId", this.tagId);

        TreeMap<String, String> params = new TreeMap<String, String>(); 
        params.put("limit", String.valueOf(this.limit)); 
        params.put("offset", String.valueOf(this.offset)); 

        // Both null and a zero-length array leave the parameter out, so the server sees no
        // category filter at all rather than an empty one.
        if (this.seriesCategories != null && this.seriesCategories.length > 0) {
            params.put("seriesCategories", JavaLangUtils.implode(this.seriesCategories, ","));
        }

        HttpRequest request = new HttpRequest(ApiUtils.getApiUrl(context, URL_, params));

        return ApiUtils.getApiCallResponseByHttpRequest(context, this, request, SeriesTag[].class);
    }

    /* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * **
     * getters
     */
    public String getTagId() {
        return this.tagId;
    }

}
