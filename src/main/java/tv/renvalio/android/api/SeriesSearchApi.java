/*
 * A paged AbsListApi that turns the keyword, the tags and the offset and limit fields it inherits
 * into query parameters, then reads the answer as a Series array. Tags are given after
 * construction with setTags and take effect on the next call(). Every request goes through
 * ApiUtils, so a failed search returns a response without data.
 */
package tv.renvalio.android.api;

import android.content.Context;

import java.util.TreeMap;

import tv.renvalio.android.data.Series;
import tv.renvalio.peterson.api.AbsListApi;
import tv.renvalio.peterson.api.ApiCallResponse;
import tv.renvalio.peterson.misc.JavaLangUtils;
import tv.renvalio.peterson.network.HttpRequest;

/**
 * Searches series by keyword and tag names, one page (offset, limit) at a time. Only limit and
 * offset are always sent.
 */
public class SeriesSearchApi extends AbsListApi<Series> {

    private static final long serialVersionUID = 1L;

    private static final String URL = "http://www.video-portal.example/coral_api/series/search";

    public static final int DEFAULT_OFFSET = 0;
    /**
     * Used by the one-argument constructor, which asks for the first page of 20 results.
     */
    public static final int DEFAULT_LIMIT = 20;

    /**
     * Sent as "q" when neither null nor empty.
     */
    private final String keyword;

    /**
     * Tag names the series must carry, comma-joined as "tags". Null leaves it out.
     */
    private String[] tags;

    public SeriesSearchApi(String keyword_) {
        this(keyword_, DEFAULT_OFFSET, DEFAULT_LIMIT);
    }

    public SeriesSearchApi(String keyword_, int offset_, int limit_) {
        this.keyword = keyword_;
        // offset and limit are AbsListApi fields. They are not range-checked here and reach the
        // server as given.
        this.offset = offset_;
        this.limit = limit_;
    }

    @Override
    public ApiCallResponse<Series[]> call(Context context) {

        // A TreeMap sorts the keys, so the query always runs limit, offset, q, tags. For keyword
        // "k" with the defaults, the query is ?limit=20&offset=0&q=k.
        TreeMap<String, String> params = new TreeMap<String, String>();

        // An empty keyword is left out rather than sent as "q=".
        if (this.keyword != null && !"".equals(this.keyword)) {
            params.put("q", this.keyword);
        }

        if (this.tags != null) {
            // The tags {"a","b"} become tags=a%2Cb after encoding.
            params.put("tags", JavaLangUtils.implode(this.tags, ","));
        }

        params.put("limit", String.valueOf(this.limit));
        params.put("offset", String.valueOf(this.offset));

        HttpRequest request = new HttpRequest(ApiUtils.getApiUrl(context, URL, params));

        return ApiUtils.getApiCallResponseByHttpRequest(context, this, request, Series[].class);
    }

    public String getKeyword() {
        return this.keyword;
    }

    public String[] getTags() {
        return this.tags;
    }

    public void setTags(String[] tags_) {
        this.tags = tags_;
    }

}
