/*
 * Fetches a single `Tag` by id, optionally narrowed by series categories. `call` fills the id into
 * the path, keeping its trailing slash. It joins the categories with commas when there are any,
 * then asks ApiUtils for a response typed as one `Tag`.
 */
package tv.renvalio.android.api;

import android.content.Context;

import java.util.TreeMap;

import tv.renvalio.android.data.Tag;
import tv.renvalio.peterson.api.AbsApi;
import tv.renvalio.peterson.api.ApiCallResponse;
import tv.renvalio.peterson.misc.JavaLangUtils;
import tv.renvalio.peterson.network.HttpRequest;

public class TagShowApi extends AbsApi<Tag> {

    private static final long serialVersionUID = 1L;

    /**
     * The trailing slash stays after substitution, so tag id `abc` gives `.../coral_api/tag/abc/`.
     */
    private static final String URL = "http://www.video-portal.example/coral_api/tag/:tagId/";

    private final String tagId;
    private final String[] seriesCategories;

    public TagShowApi(String tagId_, String[] seriesCategories_) {
        this.tagId = tagId_;
        this.seriesCategories = seriesCategories_;
    }

    @Override
    public ApiCallResponse<Tag> call(Context context) {

        String URL_ = URL;
        // A null tag id makes `replace` throw a NullPointerException, so the constructor argument
        // must not be null.
        URL_ = URL_.replace(":tagId", this.tagId);

        TreeMap<String, String> params = new TreeMap<String, String>(); 
        // A null or zero-length array leaves the parameter out entirely; the caller's array is
        // kept by reference, so later edits to it affect this check.
        if (this.seriesCategories != null && this.seriesCategories.length > 0) {
            params.put("seriesCategories", JavaLangUtils.implode(this.seriesCategories, ",")); 
        }

        HttpRequest request = new HttpRequest(ApiUtils.getApiUrl(context, URL_, params));

        return ApiUtils.getApiCallResponseByHttpRequest(context, this, request, Tag.class);
    }

    /* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * **
     * getters
     */
    public String getTagId() {
        return this.tagId;
    }

}
