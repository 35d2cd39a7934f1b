/*
 * A subclass that only hides getPlayableUrlPrefixes with its own class name, so a second prefix
 * reaches the same playback code.
 */
package tv.renvalio.android.app;

/**
 * The player under its own play-selection url prefix. It is started with the query parameters of
 * that url as extras and plays them as {@link VideoPlayerActivity} does.
 */
public class YoukuVideoPlayerActivity extends VideoPlayerActivity {

    /**
     * The play-selection url prefix that this player plays, sent to the server.
     */
    public static String getPlayableUrlPrefixes() {
        // Callers get this prefix only by naming this class.
        return "intent://" + YoukuVideoPlayerActivity.class.getName();
    }
}
