/*
 * Fills a variety-show series screen inside the container given to the constructor: title, cover
 * image, intro, three tag-based info rows and an episode list split into tabbed groups. showSeries
 * is the entry point, and showVideos builds the groups through getVideoGroups. It then draws up to
 * four group tabs at a time, with previous and next arrows that move between sets of four. The one
 * mutable field, currentPage, holds the selected group index. Every tab or arrow click updates it
 * and re-runs showVideos with the same series, which rebuilds the groups and redraws the tabs and
 * list.
 */
package tv.renvalio.android.peach.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Html;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import tv.renvalio.android.data.Series;
import tv.renvalio.android.data.Tag;
import tv.renvalio.android.data.Video;
import tv.renvalio.android.peach.DetailActivity;
import tv.renvalio.android.peach.PageActivity;
import tv.renvalio.android.peach.R;
import tv.renvalio.android.peach.SeriesActivity;
import tv.renvalio.peterson.misc.Pair;

public class SeriesActivityVarietyView implements ISeriesActivityView {

  private final SeriesActivity activity;
  /**
   * Index into the list from getVideoGroups, where index 0 is always the hot group; currentPage /
   * 4 picks which set of four tabs is shown. It starts at 0, so the first display selects the hot
   * group.
   */
  private int currentPage;
  private static final String GA_PREFIX = "series";

  /**
   * The container is cleared and the layout inflated into it before anything else, because every
   * later lookup goes through activity.findViewById and expects these inflated views to be
   * reachable from the activity.
   */
  public SeriesActivityVarietyView(SeriesActivity activity, ViewGroup container) {
    LayoutInflater inflater = 
      (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    container.removeAllViews();
    inflater.inflate(R.layout.series_variety, container);
    this.activity = activity;
  }

  @Override
  public String getGAPrefix() {
    return GA_PREFIX;
  }

  @Override
  public void showSeries(final Series series) {
    bindDownButton();
    showVideos(series);
    showImage(series);
    showIntro(series);
    showName(series);
    showBasicInformationFromTags(series);
  }

  @Override
  public void videoWatched(Series series, String videoId) {
  }

  private void bindDownButton() {
    activity.findViewById(R.id.VarietyDownBtn).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        activity.downBtnClick();
      }
    });
  }

  /**
   * Joins the names of at most the first four tags of the given type, each followed by a space, so
   * two tags give "A B ". A null or empty tag list gives "", which makes the caller hide the row.
   */
  private String getBasicInformationFromTags(final Series series, int type) {
    StringBuilder builder = new StringBuilder();

    List<Tag> tags = series.getTagsOfType(type);
    if (tags != null && tags.size() > 0) {
      for (int i = 0; i < 4 && i < tags.size(); i++) {
        builder.append(tags.get(i).getName()).append(" ");
      }
      return builder.toString();
    } else {
      return builder.toString();
    }
  }

  /**
   * Returns null when the series has no video list. An empty list gives a single empty hot group,
   * because no other group is ever created. Videos are first gathered into one VideoSet per
   * episode number, and SparseArray iterates keys in ascending order. The sets are then grouped by
   * month or by number range, newest or highest first, and a hot group holding the seven
   * highest-hot sets is placed at index 0.
   */
  private List<Pair<String, List<VideoSet>>> getVideoGroups(final Series series) {
    List<Video> videos = series.getVideos();

    List<Pair<String, List<VideoSet>>> videoGroups =
        new ArrayList<Pair<String, List<VideoSet>>>();

    SparseArray<VideoSet> videoSetSparseArray = new SparseArray<SeriesActivityVarietyView.VideoSet>();
    List<VideoSet> videoSets = new ArrayList<VideoSet>();

    // Time grouping is used only when every video has a non-null, non-zero published time; one
    // missing time switches the whole series to number ranges.
    boolean useTime = true;

    if (videos != null) {
      for (Video video : videos) {
        if (video.getPublishedTime() == null || video.getPublishedTime() == 0) {
          useTime = false;
        }
        // Videos sharing a number end up in one set, and clicking that set plays all of them
        // together.
        if (videoSetSparseArray.get(video.getNumber() ) == null) {
          videoSetSparseArray.put(video.getNumber(), new VideoSet(video.getNumber()));
        }
        videoSetSparseArray.get(video.getNumber()).videos.add(video);
      }
      // hot and publishedTime are computed here, once each set holds all its videos; the
      // comparators below read these cached values.
      for (int i = 0; i < videoSetSparseArray.size(); i++) {
        VideoSet videoSet = videoSetSparseArray.get(videoSetSparseArray.keyAt(i));
        videoSet.calculateHot();
        videoSet.calculatePublishedTime();
        videoSets.add(videoSet);
      }

      int count = 0;

      final int size = 10;

      String prevTitle = "";
      Pair<String, List<VideoSet>> group = null;
      if (useTime) {
        Collections.sort(videoSets, new VideoPublishedTimeComparator());
      } else {
        Collections.sort(videoSets, new VideoNumberComparator());
      }
      // Walking the ascending sort from the end puts the newest or highest-numbered set first.
      for (int i = videoSets.size() - 1; i >= 0; i--) {
        VideoSet videoSet = videoSets.get(i);
        String thisTitle;
        if (useTime) {
          // Published times are in seconds and are scaled to milliseconds for Date; the title is
          // the month of the set's first video.
          Date date = new Date(videoSet.videos.get(0).getPublishedTime() * 1000L);
          thisTitle = new SimpleDateFormat("MM月", new Locale("CN") ).format(date);
        } else {
          // count is the number of sets already placed, so index picks the block of ten. With 25
          // sets the titles are "25 - 16", "15 - 6" and "5 - 1", the last one clamped to 1 by
          // Math.max. These are positions in the sorted list, not episode numbers.
          int index = count / size;
          thisTitle = 
            String.valueOf(videoSets.size() - index * size) +
            " - " + 
            String.valueOf( Math.max(1, videoSets.size() - (index + 1) * size + 1 ) );
        }
        // Sets already run in descending order, so equal titles are adjacent and a new group
        // starts only when the title changes; the finished group is stored at that moment.
        if (!thisTitle.equals(prevTitle)) {
          if (group != null) {
            videoGroups.add(group);
          }
          group = new Pair<String, List<VideoSet>>(thisTitle, new ArrayList<VideoSet>());
          prevTitle = thisTitle;
        }
        group.getRight().add(videoSet);
        count += 1;
      }
      // The loop stores a group only when a new one begins, so the last group is added here.
      if (group != null && group.getRight().size() > 0) {
        videoGroups.add(group);
      }

      Pair<String, List<VideoSet>> hotGroup = new Pair<String, List<VideoSet>>("热门", new ArrayList<VideoSet>() );
      // Collections.sort is stable, so sets with equal hot values keep their time or number order.
      Collections.sort(videoSets, new VideoHotComparator());

      for (int i = 0; i < 7 && i < videoSets.size(); i++) {
        hotGroup.getRight().add(videoSets.get(i));
      }

      // Insertion at index 0 shifts the dated or ranged groups up by one, which is why currentPage
      // 0 always means the hot group.
      videoGroups.add(0, hotGroup);

      return videoGroups;
    } else {
      return null;
    }
  }

  /**
   * The wrapper is hidden when the joined tag text is empty; nothing in this method makes it
   * visible.
   */
  private void showBasicInformation(View v, TextView tv, final Series series, int type) {
    tv.setText(getBasicInformationFromTags(series, type));
    if (TextUtils.isEmpty(tv.getText())) {
      v.setVisibility(View.GONE);
    }
  }

  /**
   * The three arrays are parallel: index i links a wrapper, its text view and the tag type it
   * shows, and the loop bound of 3 matches their length.
   */
  private void showBasicInformationFromTags(final Series series) {
    final View[] VIEWS = {
      activity.findViewById(R.id.ChannelWrapper),
      activity.findViewById(R.id.TypeWrapper),
      activity.findViewById(R.id.CompereWrapper)
    };
    final TextView[] TVS = {
      (TextView)activity.findViewById(R.id.Channel),
      (TextView)activity.findViewById(R.id.Type),
      (TextView)activity.findViewById(R.id.Compere)
    };
    final int[] TAG_TYPES = {
      Tag.TYPE_SERIES_CHANNEL,
      Tag.TYPE_SERIES_GENRE,
      Tag.TYPE_SERIES_COMPERE
    };
    for (int i = 0; i < 3; i++) {
      showBasicInformation(VIEWS[i], TVS[i], series, TAG_TYPES[i]);
    }
  }

  /**
   * The notice is parsed as HTML so part of it is drawn in colour; tapping it opens PageActivity
   * with a title and a page URL as extras. It runs on every redraw of the list.
   */
  private void showCopyRight() {
    ((TextView) activity.findViewById(R.id.CopyRightText)).setText
        (Html.fromHtml("本节目视频服务由第三方网站提供，如有侵犯你的权益，请点击查看<font color='#BF1313'>版权通知</font>"));
    activity.findViewById(R.id.CopyRightText).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent intent = new Intent(activity, PageActivity.class);
        intent.putExtra("title", "版权通知");
        intent.putExtra("pageUrl", "http://videosite.example/page/video_copyright_issue/");
        activity.startActivity(intent);
      }
    });
  }

  /**
   * ImageLoader loads the image into the view asynchronously; without an image the view is left as
   * it is.
   */
  private void showImage(final Series series) {
    if (series.getImage() != null) {
      ImageLoader.getInstance().displayImage(
          series.getImage().getUrl(),
          (ImageView) activity.findViewById(R.id.Image) );
    }
  }

  /**
   * When there is an intro, tapping its wrapper opens DetailActivity with the series as an extra.
   * An empty intro shows placeholder text and sets no click listener.
   */
  private void showIntro(final Series series) {
    if (!TextUtils.isEmpty(series.getIntro())) {
      ((TextView) activity.findViewById(R.id.Intro)).setText(series.getIntro());
      activity.findViewById(R.id.IntroWrap).setOnClickListener(
          new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              Intent intent = new Intent(activity, DetailActivity.class);
              intent.putExtra("series", series);
              activity.startActivity(intent);
            }
          });
    } else {
      ((TextView) activity.findViewById(R.id.Intro)).setText("暂时没有简介哦～");
    }
  }

  private void showName(final Series series) {
    if (!TextUtils.isEmpty(series.getName())) {
      ((TextView) activity.findViewById(R.id.Title)).setText(series.getName());
    }
  }

  /**
   * Tabs come in sets of four. With 6 groups and currentPage 5, currentPageSet is 1 and maxPageSet
   * is (6 - 1) / 4 = 1, so the previous arrow shows and the next arrow is hidden.
   */
  private void showVideos(final Series series) {
    List<Pair<String, List<VideoSet>>> videoGroups = getVideoGroups(series);
    if (videoGroups == null) {
      return;
    }
    final LayoutInflater inflater =
      (LayoutInflater) activity
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    final int currentPageSet = currentPage / 4;
    final int maxPageSet = (videoGroups.size() - 1) / 4;

    if (currentPageSet > 0) {
      ImageView prevPageTV = (ImageView) activity.findViewById(R.id.PrevPage);
      prevPageTV.setVisibility(View.VISIBLE);
      prevPageTV.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Moves to the first tab of the previous set, for example 5 / 4 * 4 - 4 = 0.
          SeriesActivityVarietyView.this.currentPage = SeriesActivityVarietyView.this.currentPage / 4 * 4 - 4;
          showVideos(series);
        }
      });
    } else {
      activity.findViewById(R.id.PrevPage).setVisibility(View.INVISIBLE);
    }

    showCopyRight();

    if (currentPageSet < maxPageSet) {
      ImageView nextPageTV = (ImageView) activity.findViewById(R.id.NextPage);
      nextPageTV.setVisibility(View.VISIBLE);
      nextPageTV.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Moves to the first tab of the next set, for example 2 / 4 * 4 + 4 = 4.
          SeriesActivityVarietyView.this.currentPage = SeriesActivityVarietyView.this.currentPage / 4 * 4 + 4;
          showVideos(series);
        }
      });
    } else {
      activity.findViewById(R.id.NextPage).setVisibility(View.INVISIBLE);
    }

    final ArrayList<String> episodeGroupNameListOf4 = new ArrayList<String>();
    // This local shadows the field: it is the index of the first group in the shown set, while the
    // field keeps the selected group index.
    final int currentPage = SeriesActivityVarietyView.this.currentPage / 4 * 4;
    final int endMax = videoGroups.size();
    for (int i = 0; i < 4 && i + currentPage < endMax; i++) {
      episodeGroupNameListOf4.add(videoGroups.get(currentPage + i).getLeft());
    }

    final View.OnClickListener pageTVListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The tag is the absolute group index set on each tab below, so a click selects that group
        // directly.
        Integer i = (Integer) v.getTag();
        SeriesActivityVarietyView.this.currentPage = i;
        showVideos(series);
      }
    };

    // Page 1
    if (episodeGroupNameListOf4.size() > 0) {
      TextView page1TV = (TextView) activity.findViewById(R.id.Page1);
      page1TV.setText(episodeGroupNameListOf4.get(0));
      page1TV.setVisibility(View.VISIBLE);
      final Integer tag1 = new Integer(currentPage + 0);
      // Comparing the Integer with the int field unboxes it, so this is a numeric check; the
      // selected tab is black and the others are gray.
      if (tag1 == SeriesActivityVarietyView.this.currentPage) {
        page1TV.setTextColor(Color.BLACK);
      } else {
        page1TV.setTextColor(Color.GRAY);
      }
      page1TV.setTag(tag1);
      page1TV.setOnClickListener(pageTVListener);
    } else {
      activity.findViewById(R.id.Page1).setVisibility(View.INVISIBLE);
    }

    // Page 2
    if (1 < episodeGroupNameListOf4.size()) {
      // A divider is shown only when the tab to its right exists, and is hidden together with that
      // tab otherwise.
      activity.findViewById(R.id.Page12Div).setVisibility(View.VISIBLE);
      TextView page2TV = (TextView) activity.findViewById(R.id.Page2);
      page2TV.setText(episodeGroupNameListOf4.get(1));
      page2TV.setVisibility(View.VISIBLE);
      Integer tag2 = new Integer(currentPage + 1);
      if (tag2 == SeriesActivityVarietyView.this.currentPage) {
        page2TV.setTextColor(Color.BLACK);
      } else {
        page2TV.setTextColor(Color.GRAY);
      }
      page2TV.setTag(tag2);
      page2TV.setOnClickListener(pageTVListener);
    } else {
      activity.findViewById(R.id.Page12Div).setVisibility(View.INVISIBLE);
      activity.findViewById(R.id.Page2).setVisibility(View.INVISIBLE);
    }

    // Page 3
    if (2 < episodeGroupNameListOf4.size()) {
      activity.findViewById(R.id.Page23Div).setVisibility(View.VISIBLE);
      TextView page3TV = (TextView) activity.findViewById(R.id.Page3);
      page3TV.setText(episodeGroupNameListOf4.get(2));
      page3TV.setVisibility(View.VISIBLE);
      Integer tag3 = new Integer(currentPage + 2);
      if (tag3 == SeriesActivityVarietyView.this.currentPage) {
        page3TV.setTextColor(Color.BLACK);
      } else {
        page3TV.setTextColor(Color.GRAY);
      }
      page3TV.setTag(tag3);
      page3TV.setOnClickListener(pageTVListener);
    } else {
      activity.findViewById(R.id.Page23Div).setVisibility(View.INVISIBLE);
      activity.findViewById(R.id.Page3).setVisibility(View.INVISIBLE);
    }

    // Page 4
    if (3 < episodeGroupNameListOf4.size()) {
      activity.findViewById(R.id.Page34Div).setVisibility(View.VISIBLE);
      TextView page4TV = (TextView) activity.findViewById(R.id.Page4);
      page4TV.setText(episodeGroupNameListOf4.get(3));
      page4TV.setVisibility(View.VISIBLE);
      Integer tag4 = new Integer(currentPage + 3);
      if (tag4 == SeriesActivityVarietyView.this.currentPage) {
        page4TV.setTextColor(Color.BLACK);
      } else {
        page4TV.setTextColor(Color.GRAY);
      }
      page4TV.setTag(tag4);
      page4TV.setOnClickListener(pageTVListener);
    } else {
      activity.findViewById(R.id.Page4).setVisibility(View.INVISIBLE);
      activity.findViewById(R.id.Page34Div).setVisibility(View.INVISIBLE);
    }

    final LinearLayout videoListView = (LinearLayout) activity.findViewById(R.id.EpisodeList);
    // The list always shows the selected group's sets, and removeAllViews drops the rows from the
    // previous redraw before new ones are added.
    final List<VideoSet> videoSets = videoGroups.get(SeriesActivityVarietyView.this.currentPage).getRight();
    videoListView.removeAllViews();
    final View.OnClickListener onVideoClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        VideoSet videoSet =
          (VideoSet) v.getTag();
        final List<String> videoIds = new ArrayList<String>();
        for (Video video : videoSet.videos) {
          videoIds.add(video.getId());
        }
        // Every video id of the tapped set is sent for playback, in the order the videos were
        // added to the set.
        activity.requestForVideoPlay(videoIds.toArray(new String[] {}), -1);
      }
    };

    for(VideoSet videoSet : videoSets) {
      final View view = inflater.inflate(R.layout.variety_video_item, null);
      final TextView titleTextView = (TextView) view.findViewById(R.id.Title);
      // A publishedTime of 0 means the first video had no time, so the row shows only its name.
      // Otherwise it shows "MM-dd: name", with the seconds scaled to milliseconds.
      if (videoSet.publishedTime == 0) {
        titleTextView.setText(videoSet.videos.get(0).getName());
      } else {
        Date date = new Date(videoSet.publishedTime * 1000L);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM-dd", new Locale("CN") );
        titleTextView.setText(
          simpleDateFormat.format(date) + ": " + videoSet.videos.get(0).getName() );
      }
      view.setTag(videoSet);
      view.setOnClickListener(onVideoClickListener);
      videoListView.addView(view);
    }
  }

  /**
   * Holds the videos sharing one episode number. hot and publishedTime are cached, and they are
   * correct only if the calculate methods run after all videos are added.
   */
  private class VideoSet {
    private int number;
    private float hot;
    private long publishedTime;
    private List<Video> videos;

    public VideoSet(int number) {
      this.number = number;
      videos = new ArrayList<Video>();
    }

    /**
     * Sums the hot values of the videos in the set, with null values counting as zero.
     */
    public void calculateHot() {
      hot = 0;
      for (Video video : videos) {
        if (video.getHot() != null) {
          hot += video.getHot();
        }
      }
    }

    /**
     * Takes the time of the first video only, and uses 0 when the set is empty or that time is
     * null.
     */
    public void calculatePublishedTime() {
      publishedTime = 0;
      if (videos.size() > 0 && videos.get(0).getPublishedTime() != null) {
        publishedTime = videos.get(0).getPublishedTime();
      }
    }
  }

  /**
   * Ascending by episode number; getVideoGroups reads the result from the end to get highest
   * first.
   */
  private class VideoNumberComparator implements Comparator<VideoSet> {
    @Override
    public int compare(VideoSet lhs, VideoSet rhs) {
      if (lhs.number == rhs.number) {
        return 0;
      } else if (lhs.number < rhs.number) {
        return -1;
      } else {
        return 1;
      }
    }
  }

  /**
   * Ascending by published time; getVideoGroups reads the result from the end to get newest first.
   */
  private class VideoPublishedTimeComparator implements Comparator<VideoSet> {
    @Override
    public int compare(VideoSet lhs, VideoSet rhs) {
      if (lhs.publishedTime == rhs.publishedTime) {
        return 0;
      } else if (lhs.publishedTime < rhs.publishedTime) {
        return -1;
      } else {
        return 1;
      }
    }
  }

  /**
   * Descending by hot, so the first seven sets after sorting are the hottest.
   */
  private class VideoHotComparator implements Comparator<VideoSet> {
    @Override
    public int compare(VideoSet lhs, VideoSet rhs) {
      if (lhs.hot == rhs.hot) {
        return 0;
      } else if (lhs.hot > rhs.hot) {
        return -1;
      } else {
        return 1;
      }
    }
  }

}
