/*
 * Drives a VideoView through a list of sections. onCreate reads the intent extras, builds a
 * VideoLoader around a VideoParsePlayUrlApi and starts the first section. The loader's callbacks,
 * onStartLoading and onFinishLoading, feed each resolved url to play(). Completion of a section
 * moves to the next one or ends the activity, and the PlayerControl's play/pause and next/previous
 * presses come back through the listener methods. The loader's section index and count are the
 * shared state that updateButtons reads to show or hide next and previous.
 */
package tv.renvalio.android.app;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;
import android.widget.VideoView;

import java.util.List;

import tv.renvalio.android.R;
import tv.renvalio.android.api.VideoParsePlayUrlApi;
import tv.renvalio.android.data.Quality;
import tv.renvalio.android.widget.IPlayerControl;
import tv.renvalio.android.widget.PlayerControl;
import tv.renvalio.android.widget.VideoLoader;

/**
 * Plays a video section after section. The first section's url comes as the extra
 * "videoPlayUrl" (or the downloaded files as "videoPlayUris"); the {@link VideoLoader} gives the
 * url of every other section, and the {@link PlayerControl} plays/pauses and moves between them.
 * Started explicitly, or through the action named by this class with the query parameters of a
 * play-selection url as (string) extras.
 */
public class VideoPlayerActivity extends BaseActivity implements
        VideoLoader.OnLoadListener, IPlayerControl.OnPlayerControlListener {

    private VideoView videoView;
    private PlayerControl playerControl;
    private VideoLoader videoLoader;
    /**
     * Filled from the "quality" extra. It is null when that extra is missing or not a List, which
     * leaves the default options menu.
     */
    private List<Quality> qualities;

    /**
     * The play-selection url prefix that this player plays, sent to the server.
     */
    public static String getPlayableUrlPrefixes() {
        return "intent://" + VideoPlayerActivity.class.getName();
    }

    /**
     * Needed for the cast of the "quality" extra, whose element type can't be checked at run time.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_player);

        videoView = (VideoView) findViewById(R.id.VideoView);
        // The control is built in code and added to the layout's container. This activity receives
        // its button presses.
        playerControl = new PlayerControl(this);
        playerControl.setOnPlayerControlListener(this);
        ((ViewGroup) findViewById(R.id.PlayerControlContainer)).addView(playerControl);

        String videoId = stringExtra("videoId");
        String videoPlayUrl = stringExtra("videoPlayUrl");
        String[] videoPlayUris = getIntent().getStringArrayExtra("videoPlayUris");
        String title = stringExtra("title");
        // getExtras() is null when the intent carries no extras, so it is checked before get.
        Object quality = getIntent().getExtras() == null ? null
                : getIntent().getExtras().get("quality");
        if (quality instanceof List) {
            qualities = (List<Quality>) quality;
        }

        // The api is built even when videoId is null; the branches at the end of onCreate decide
        // whether it gets used.
        VideoParsePlayUrlApi api = new VideoParsePlayUrlApi(
                videoId == null ? null : new String[] { videoId });
        // A value of 0, a negative value or an unparsable value leaves the api's own quality in
        // place. The string extra "2" sets quality 2.
        int defaultQuality = intExtra("default_quality", 0);
        if (defaultQuality > 0) {
            api.setQuality(defaultQuality);
        }
        videoLoader = new VideoLoader(this, api);
        videoLoader.setOnLoadListener(this);
        if (title != null) {
            setTitle(title);
            videoLoader.setTitle(title);
        }

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // play() starts playback without waiting. This listener only switches the control
                // to playing once the media is ready.
                playerControl.setState(true);
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                playerControl.setState(false);
                // Sections are 0-based. With sectionCount 3, finishing section 1 loads section 2,
                // and finishing section 2 closes the player. A count of 0 closes it after the
                // first section.
                if (videoLoader.getSection() + 1 < videoLoader.getSectionCount()) {
                    videoLoader.loadNextSection();
                } else {
                    finish();
                }
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                playerControl.setState(false);
                Toast.makeText(VideoPlayerActivity.this, "视频播放失败...",
                        Toast.LENGTH_LONG).show();
                // Returning true marks the error as handled, so the completion listener is not
                // called and the VideoView shows no dialog of its own.
                return true;
            }
        });

        // The order of precedence is downloaded files, then a known first url, then loading by
        // videoId. With none of these, the activity shows a message and finishes.
        if (videoPlayUris != null && videoPlayUris.length > 0) {
            // Downloaded files: played one after another as the sections.
            videoLoader.setPlayList(videoPlayUris);
            // There is one section per file, so three files give sections 0 to 2.
            videoLoader.setSectionCount(videoPlayUris.length);
            videoLoader.loadSection(0);
        } else if (!TextUtils.isEmpty(videoPlayUrl)) {
            // The url of the first section is known already.
            videoLoader.setSection(0);
            // The loader is not asked for section 0 here. The count comes from the "sectionCount"
            // extra and is 0 when missing, which hides the next button.
            videoLoader.setSectionCount(intExtra("sectionCount", 0));
            play(videoPlayUrl);
        } else if (!TextUtils.isEmpty(videoId)) {
            videoLoader.loadSection(0);
        } else {
            Toast.makeText(this, "无法加载视频地址...", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Each quality becomes an item whose id and order are its list index, which
        // onOptionsItemSelected maps back to the list.
        if (qualities == null || qualities.isEmpty()) {
            return super.onCreateOptionsMenu(menu);
        }
        for (int i = 0; i < qualities.size(); i++) {
            menu.add(Menu.NONE, i, i, qualities.get(i).getName());
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The range check sends item ids outside 0..size-1 on to the default handling.
        if (qualities != null && item.getItemId() >= 0
                && item.getItemId() < qualities.size()) {
            // A new quality plays again from the first section.
            videoView.stopPlayback();
            playerControl.setState(false);
            // reloadSection is given the quality's value, not its index. The loader answers
            // through onStartLoading and onFinishLoading.
            videoLoader.reloadSection(qualities.get(item.getItemId()).getValue());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only a playing video is paused, so the control's state matches the view when the screen
        // comes back.
        if (videoView.isPlaying()) {
            videoView.pause();
            playerControl.setState(false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (videoLoader != null) {
            // A late reply of the loader must not reach this finished screen.
            videoLoader.setOnLoadListener(null);
        }
        // Releases the media. videoView is set before any early finish in onCreate, so it exists
        // on this path.
        videoView.stopPlayback();
    }

    @Override
    public void onFinishLoading(VideoLoader loader, int section, String videoUrl) {
        // A load that completes while the activity is finishing is dropped instead of starting
        // playback.
        if (!isFinishing()) {
            play(videoUrl);
        }
    }

    @Override
    public void onLoadingError(VideoLoader loader) {
        // Only a message is shown. The current section and the control stay as they were.
        Toast.makeText(this, "片源载入失败...", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onStartLoading(VideoLoader loader, int section) {
        // The buttons follow the section being loaded, before its url is known.
        updateButtons();
    }

    @Override
    public void onPlayPause() {
        // isPlaying decides the direction, and the control's state is kept in step with it.
        if (videoView.isPlaying()) {
            videoView.pause();
            playerControl.setState(false);
        } else {
            videoView.start();
            playerControl.setState(true);
        }
    }

    @Override
    public void onRequestForNextVideo() {
        // updateButtons hides the buttons that lead here whenever no such section exists.
        videoLoader.loadNextSection();
    }

    @Override
    public void onRequestForPreviousVideo() {
        videoLoader.loadPreviousSection();
    }

    private void play(String url) {
        updateButtons();
        // A new uri replaces the current media. start() is asked for at once and takes effect when
        // the media is prepared.
        videoView.setVideoURI(Uri.parse(url));
        videoView.requestFocus();
        videoView.start();
    }

    /**
     * Shows next and previous only where there is such a section.
     */
    private void updateButtons() {
        int section = videoLoader.getSection();
        // At section 0 of 3, previous is hidden and next is shown. At section 2 of 3, previous is
        // shown and next is hidden.
        playerControl.setPreviousButtonVisibility(section > 0 ? View.VISIBLE : View.GONE);
        playerControl.setNextButtonVisibility(
                section + 1 < videoLoader.getSectionCount() ? View.VISIBLE : View.GONE);
    }

    /**
     * An extra as text: the play-selection url gives every extra as a string.
     */
    private String stringExtra(String name) {
        Bundle extras = getIntent().getExtras();
        Object value = extras == null ? null : extras.get(name);
        // Any type is turned into text with toString, so an Integer 5 gives "5".
        return value == null ? null : value.toString();
    }

    /**
     * An extra as a number, put either as a number or as its text.
     */
    private int intExtra(String name, int defaultValue) {
        Bundle extras = getIntent().getExtras();
        Object value = extras == null ? null : extras.get(name);
        // Numbers are truncated to int, so 5.9 gives 5. Strings are trimmed and parsed: " 12 "
        // gives 12, and "abc" gives the default.
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof String) {
            try {
                return Integer.parseInt(((String) value).trim());
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }
}
