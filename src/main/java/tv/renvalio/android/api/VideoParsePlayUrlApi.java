/*
 * Asks the server for a playable url for some video ids at a given quality and section number, and
 * maps the reply to VideoPlayInformation. The ids, quality and number become form fields, and
 * ApiUtils turns them into the request url. Number and quality are mutable, so clone lets a caller
 * copy a configured request and change either value without touching the first.
 */
package tv.renvalio.android.api;

import android.content.Context;

import java.util.TreeMap;

import tv.renvalio.android.data.VideoPlayInformation;
import tv.renvalio.peterson.api.AbsApi;
import tv.renvalio.peterson.api.ApiCallResponse;
import tv.renvalio.peterson.misc.JavaLangUtils;
import tv.renvalio.peterson.network.HttpRequest;

public class VideoParsePlayUrlApi extends AbsApi<VideoPlayInformation> {
    
    private static final long serialVersionUID = 1L;

    private static final String URL = "http://api.videoapp.example/coral_api/video/parse_play_url";

    private final String[] videoIds;
    /**
     * Section number sent with every call; 0 when the one-argument constructor is used.
     */
    private int number;
    /**
     * Starts at 1 in every constructor, and the copy constructor then overwrites it with the
     * source's value.
     */
    private int quality = 1;

    public VideoParsePlayUrlApi(String[] videoIds) {
        super();
        this.videoIds = videoIds;
        this.number = 0;
    }

    public VideoParsePlayUrlApi(String[] videoIds, int number) {
        super();
        this.videoIds = videoIds;
        this.number = number;
    }

    public VideoParsePlayUrlApi(VideoParsePlayUrlApi another) {
        // The copy holds the same videoIds array reference, so only number and quality are
        // independent of the source.
        this(another.videoIds, another.number);
        this.quality = another.quality;
    }
    
    @Override
    public ApiCallResponse<VideoPlayInformation> call(
            Context context) {

        final TreeMap<String, String> formData = new TreeMap<String, String>();
        if (videoIds != null) {
            formData.put("videoIds", JavaLangUtils.implode(videoIds, ","));
        }
        // Unlike videoIds, quality and number are always sent, e.g. quality=1 and number=0 for a
        // request built with the one-argument constructor.
        formData.put("quality", String.valueOf(this.quality));
        formData.put("number", String.valueOf(this.number));

        final HttpRequest request = new HttpRequest(ApiUtils.getApiUrl(
                context, URL, formData));
        return ApiUtils.getApiCallResponseByHttpRequest(
                context, this, request, VideoPlayInformation.class);
    }

    @Override
    public VideoParsePlayUrlApi clone() {
        return new VideoParsePlayUrlApi(this);
    }

    public int getNumber() {
        return number;
    }

    public int getQuality() {
        return quality;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

}
