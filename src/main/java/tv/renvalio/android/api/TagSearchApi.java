/*
 * Searches tags. `call` reads the keyword, a tag-type array, parent and ancestor tag id strings,
 * and a posterity limit, and adds each one to the parameter map only when it is set. It always
 * adds limit and offset. ApiUtils then returns a `Tag[]` response. The keyword is final and comes
 * from the constructors, while the other filters are changed through setters before `call`.
 * Because the map is a TreeMap, the order in which the filters are added has no effect on the key
 * order.
 */
package tv.renvalio.android.api;

import android.content.Context;

import java.util.TreeMap;

import tv.renvalio.android.data.Tag;
import tv.renvalio.peterson.api.AbsListApi;
import tv.renvalio.peterson.api.ApiCallResponse;
import tv.renvalio.peterson.misc.JavaLangUtils;
import tv.renvalio.peterson.network.HttpRequest;

public class TagSearchApi extends AbsListApi<Tag> {

    private static final long serialVersionUID = 1L;

    /* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * 
     * Constants
     * * * * *  * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * */
    private static final String URL = "http://www.video-portal.example/coral_api/tag/search";

    public static final int DEFAULT_OFFSET = 0;
    public static final int DEFAULT_LIMIT = 20;

    /**
     * Public static fields that are not final, so any code in the process can reassign them.
     * `call` reads none of them directly.
     */
    public static String MONGOID_COMEDY = "5136f637fde48d970d000005";
    public static String MONGOID_MOVIE = "51246c4bfde48df029000037";
    public static String MONGOID_SERIES = "512433e7fde48d5746000006";
    public static String MONGOID_VARIETY = "51243d0ffde48db912000002";
    public static String MONGOID_ANIME = "512b08defde48d1417000001";
    public static String MONGOID_TERROR = "5136f637fde48d870f000011";
    public static String MONGOID_DOCUME = "51246c4afde48db92c000003";
    public static String MONGOID_SEX = "5154006d3ca893e1370001df";

    // tag.t
    public static int TYPE_SERIES_ACTOR = 3;
    /**
     * These int values can go into the array handed to `setT`, which `call` sends under the key
     * "t"; the fields are static but not final.
     */
    public static int TYPE_SERIES_CATEGORY = 4;
    public static int TYPE_SERIES_CHANNEL = 5;
    public static int TYPE_SERIES_COMPERE = 6;

    public static int TYPE_SERIES_DIRECTOR = 7;
    public static int TYPE_SERIES_ERA = 8;
    public static int TYPE_SERIES_BRIEF_COMMENT = 9;
    public static int TYPE_SERIES_AREA = 10;

    public static int TYPE_SERIES_GENRE = 11;
    public static int TYPE_SERIES_SOURCE = 12;

    public static int TYPE_SERIES_GROUP = 14;

    /**
     * Sent only when neither null nor empty, the same rule as `parentTagIds`.
     */
    private String ancestorTagIds;

    /**
     * The search keyword, sent as "q" when neither null nor empty.
     */
    private final String keyword;

    /**
     * The tag types to search for, comma-joined as "t".
     */
    private int[] t;

    private String parentTagIds;

    /**
     * Zero, the default, means the value is not sent; any other value, negative ones included, is
     * sent as its decimal text.
     */
    private int posterityTag_limit;

    /* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * 
     * Constructors
     * * * * *  * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * */

    public TagSearchApi() {
        // Forms without a keyword pass the empty string, which `call` treats like null and so
        // sends no "q".
        this("", DEFAULT_OFFSET, DEFAULT_LIMIT);
    }

    public TagSearchApi(int offset_, int limit_) {
        this("", offset_, limit_);
    }

    public TagSearchApi(String keyword_) {
        this(keyword_, DEFAULT_OFFSET, DEFAULT_LIMIT);
    }

    public TagSearchApi(String keyword_, int offset_) {
        this(keyword_, offset_, DEFAULT_LIMIT);
    }

    public TagSearchApi(String keyword_, int offset_, int limit_) {
        this.keyword = keyword_;
        this.offset = offset_;
        this.limit = limit_;
    }

    @Override
    public ApiCallResponse<Tag[]> call(Context context) {

        TreeMap<String, String> params = new TreeMap<String, String>(); 

        if (this.keyword != null && !"".equals(this.keyword)) {
            params.put("q", this.keyword); 
        }

        // Only null skips this; an empty array is still joined and sent.
        if (this.t != null) {
            params.put("t", JavaLangUtils.implode(this.t, ",")); 
        }

        // Both null and the empty string count as not set, so clearing the filter works with
        // either.
        if (this.parentTagIds != null && !"".equals(this.parentTagIds)) {
            params.put("parentTagIds", this.parentTagIds); 
        }

        if (this.ancestorTagIds != null && !"".equals(this.ancestorTagIds)) {
            params.put("ancestorTagIds", this.ancestorTagIds); 
        }

        if (this.posterityTag_limit != 0) {
            params.put("posterityTag_limit", String.valueOf(this.posterityTag_limit)); 
        }

        // Limit and offset are always present, even when no other filter is set, so a bare `new
        // TagSearchApi()` still asks for the first 20 results.
        params.put("limit", String.valueOf(this.limit)); 
        params.put("offset", String.valueOf(this.offset)); 

        HttpRequest request = new HttpRequest(ApiUtils.getApiUrl(context, URL, params));

        return ApiUtils.getApiCallResponseByHttpRequest(context, this, request, Tag[].class);
    }

    /* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * 
     * getters
     * * * * *  * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * */
    public String getAncestorTagIds() {
        return this.ancestorTagIds;
    }

    public String getKeyword() {
        return this.keyword;
    }

    public String getParentTagIds() {
        return this.parentTagIds;
    }

    public int getPosterityTag_limit() {
        return this.posterityTag_limit;
    }

    public int[] getT() {
        return this.t;
    }

    /* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * 
     * setters
     * * * * *  * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * */
    public void setAncestorTagIds(String ancestorTagIds_) {
        this.ancestorTagIds = ancestorTagIds_;
    }

    public void setParentTagIds(String parentTagIds_) {
        this.parentTagIds = parentTagIds_;
    }

    public void setPosterityTag_limit(int posterityTag_limit_) {
        this.posterityTag_limit = posterityTag_limit_;
    }

    public void setT(int[] t_) {
        this.t = t_;
    }

}
