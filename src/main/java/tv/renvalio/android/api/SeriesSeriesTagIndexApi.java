/*
 * Builds the paged request for the tags attached to one series. `call` puts the series id into a
 * local copy of the URL template. It then collects limit, offset and an optional status filter
 * into a parameter map. Finally it asks ApiUtils for a response typed as `SeriesTag[]`. The series
 * id and status string can be changed through setters, and offset and limit are inherited fields
 * set by the constructors, so `call` reads every value at the moment it runs.
 */
package tv.renvalio.android.api;

import android.content.Context;

import java.util.TreeMap;

import tv.renvalio.android.data.SeriesTag;
import tv.renvalio.peterson.api.AbsListApi;
import tv.renvalio.peterson.api.ApiCallResponse;
import tv.renvalio.peterson.network.HttpRequest;

public class SeriesSeriesTagIndexApi extends AbsListApi<SeriesTag> {

    private static final long serialVersionUID = 1L;

    /* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * 
     * Constants
     * * * * *  * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * */
    public static final int STATUS_INREVIEW = 1;
    /**
     * Status codes kept as ints, while `setStatuses` takes a String, so a caller must turn any
     * chosen code into text before passing it in.
     */
    public static final int STATUS_NORMAL = 0;
    public static final int STATUS_INVALID = 2;

    public static final int DEFAULT_OFFSET = 0;
    public static final int DEFAULT_LIMIT = 20;

    private static final String URL = "http://www.video-portal.example/coral_api/series/:seriesId/series_tag";

    private String statuses;
    private String seriesId;

    /* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * 
     * Constructors
     * * * * *  * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * */
    public SeriesSeriesTagIndexApi() {
        // The no-argument form uses an empty series id, so unless `setSeriesId` is called before
        // `call`, the path comes out as `.../series//series_tag`.
        this("", DEFAULT_OFFSET, DEFAULT_LIMIT);
    }

    public SeriesSeriesTagIndexApi(String seriesId_, int offset_, int limit_) {
        this.seriesId = seriesId_;
        this.offset = offset_;
        this.limit = limit_;
    }

    /* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * **
     * Inherits
     */
    @Override
    public ApiCallResponse<SeriesTag[]> call(Context context) {

        String URL_ = URL;
        // The replacement goes into a local variable so the template keeps its placeholder across
        // calls; for example, id 42 gives `.../coral_api/series/42/series_tag`. A null id makes
        // `String.replace` throw a NullPointerException.
        URL_ = URL_.replace(":seriesId", this.seriesId);

        // TreeMap keeps its keys sorted, so any walk over `params` sees limit, offset, status in
        // that order, whatever the put order.
        TreeMap<String, String> params = new TreeMap<String, String>(); 

        params.put("limit", String.valueOf(this.limit)); 
        params.put("offset", String.valueOf(this.offset)); 

        // Only null skips the filter; an empty string set through `setStatuses` is still sent.
        if (this.statuses != null) {
            params.put("status", this.statuses); 
        }

        HttpRequest httpRequest = new HttpRequest(ApiUtils.getApiUrl(context, URL_, params));

        return ApiUtils.getApiCallResponseByHttpRequest(context, this, httpRequest, SeriesTag[].class);
    }

    /* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * **
     * getters
     */
    public String getSeriesId() {
        return this.seriesId;
    }

    public String getStatuses() {
        return this.statuses;
    }

    /* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * **
     * setters
     */
    public void setSeriesId(String seriesId_) {
        this.seriesId = seriesId_;
    }

    public void setStatuses(String statuses_) {
        this.statuses = statuses_;
    }
}
