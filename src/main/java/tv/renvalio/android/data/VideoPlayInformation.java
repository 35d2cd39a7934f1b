/*
 * Pairs a video page URL with its list of playable URLs. It is Serializable, and so is
 * VideoPlayUrl, so the whole object can be serialized with its list.
 */
package tv.renvalio.android.data;

import java.io.Serializable;
import java.util.List;

public class VideoPlayInformation implements Serializable {
    private static final long serialVersionUID = 1L;

    private String videoPageUrl;
    private List<VideoPlayUrl> playUrls;

    public List<VideoPlayUrl> getPlayUrls() {
        return playUrls;
    }

    public String getVideoPageUrl() {
        return videoPageUrl;
    }

    public void setPlayUrls(List<VideoPlayUrl> playUrls) {
        this.playUrls = playUrls;
    }

    public void setVideoPageUrl(String videoPageUrl) {
        this.videoPageUrl = videoPageUrl;
    }

}
