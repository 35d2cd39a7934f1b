package tv.renvalio.android.peach.view;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import tv.renvalio.android.data.Activity;
import tv.renvalio.android.data.Series;
import tv.renvalio.android.data.SeriesItems;
import tv.renvalio.android.data.Video;
import tv.renvalio.android.peach.DetailActivity;
import tv.renvalio.android.peach.PageActivity;
import tv.renvalio.android.peach.R;
import tv.renvalio.android.peach.SeriesActivity;
import tv.renvalio.peterson.misc.JavaLangUtils;

public class SeriesActivityTVSeriesView implements ISeriesActivityView {
	private final SeriesActivity activity;
	/**
	 * Returned unchanged by getGAPrefix.
	 */
	private static final String GA_PREFIX = "series";

	/**
	 * Zero-based page of twenty episode numbers; set in showSeries, moved by the arrow buttons,
	 * and reset to 0 by showVideos for short series.
	 */
	private int videoPageNumber = 0;

	@Override
	public String getGAPrefix() {
		return GA_PREFIX;
	}

	/**
	 * Replaces the container's children with the TV series layout; every later view lookup goes
	 * through the activity.
	 */
	public SeriesActivityTVSeriesView(SeriesActivity activity, ViewGroup container) {
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		container.removeAllViews();
		inflater.inflate(R.layout.series_tv_series, container);
		this.activity = activity;
	}


	/**
	 * Every tap goes straight to the activity's downBtnClick.
	 */
	private void bindDownButton () {
		activity.findViewById(R.id.TVDownBtn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				activity.downBtnClick();
			}
		});
	}

	/**
	 * Shows aliases joined by commas or hides the row; the explicit VISIBLE undoes a hide from an
	 * earlier call.
	 */
	private void showAlias(Series series) {
		List<String> alias = series.getAlias();
		TextView textAlias = (TextView) activity.findViewById(R.id.Alias);
		View wrapper = activity.findViewById(R.id.AliasWrapper);
		if (alias == null || alias.size() <= 0) {
			wrapper.setVisibility(View.GONE);
		}
		else {
			textAlias.setText("别名：" + JavaLangUtils.implode(alias.toArray(), ","));
			wrapper.setVisibility(View.VISIBLE);
		}
	}


	private void showCopyRight () {
		TextView textView = (TextView) activity.findViewById(R.id.CopyRightText);
		
		// Html.fromHtml renders the font tag, so the notice phrase appears in the given color.
		textView.setText(Html.fromHtml("本节目视频服务由第三方网站提供，如有侵犯你的权益，请点击查看<font color='#BF1313'>版权通知</font>") );
		activity.findViewById(R.id.CopyRightText).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap opens PageActivity with a title and a page address as extras.
				Intent intent = new Intent(activity, PageActivity.class);
				intent.putExtra("title", "版权通知");
				intent.putExtra("pageUrl", "http://app.example/page/video_copyright_issue/");
				activity.startActivity(intent);
			}
		});
		
	}

	private void showImage(Series series) {
		// Only the image object is checked; its URL is passed to the loader as is.
		if (series.getImage() != null) {
			ImageLoader.getInstance().displayImage(series.getImage().getUrl(), (ImageView) activity.findViewById(R.id.Image));
		}
	}

	private void showIntro(final Series series) {
		if (!TextUtils.isEmpty(series.getIntro())) {
			((TextView) activity.findViewById(R.id.Intro)).setText(series.getIntro());
			// The intro area becomes tappable only when an intro exists, opening DetailActivity
			// with the whole series as an extra.
			activity.findViewById(R.id.IntroWrap).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(activity, DetailActivity.class);
					intent.putExtra("series", series);
					activity.startActivity(intent);
				}
			});
		}
		else {
			((TextView) activity.findViewById(R.id.Intro)).setText("暂时没有剧情哦～");
		}
	}

	private void showName(Series series) {
		// An empty name leaves the title as the layout set it.
		if (!TextUtils.isEmpty(series.getName())) {
			((TextView) activity.findViewById(R.id.Title)).setText(series.getName());
		}
	}

	@Override
	public void showSeries(final Series series) {
		((TextView) activity.findViewById(R.id.OnlinePlay)).setText("在线播放" + (series.getTotalEpisodeCount() == null ? "" : "（总" + series.getTotalEpisodeCount() + "集）"));
		// The page holding the latest watched episode is chosen, e.g. episode 45 gives (45-1)/20 =
		// 2, the page for 41 to 60, while episode 20 stays on page 0.
		if(series.getFollowActivity() != null && series.getFollowActivity().getWatchedLatestVideo() != null) {
			videoPageNumber = (series.getFollowActivity().getWatchedLatestVideo().getNumber() - 1) / 20;
		}
		else {
			// Without watch progress the grid starts on the first page.
			videoPageNumber = 0;
		}
		
		showName(series);
		showImage(series);
		
		// The page must be set before showVideos, which reads it.
		showAlbum(series);
		showVideos(series);
		
		showAlias(series);
		showIntro(series);
		showCopyRight();
		bindDownButton();
	}
	
	/**
	 * Shared handler for album entries; each view's tag carries the SeriesItems set in showAlbum.
	 */
	private View.OnClickListener albumClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			SeriesItems item = (SeriesItems)v.getTag();
			// Entries without a series ID do nothing.
			if (item != null && item.getSeriesId() != null) {
				Intent intent = new Intent(activity, SeriesActivity.class);
				intent.putExtra("seriesId", item.getSeriesId());
				// If a SeriesActivity is already in the task, CLEAR_TOP finishes the activities
				// above it rather than stacking another screen on top.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				activity.startActivity(intent);
			}
		}
	};
	
	private void showAlbum(Series series) {
		// Only a non-empty album is drawn; otherwise the album view keeps its current visibility.
		if (series.getSeriesAlbum() != null && series.getSeriesAlbum().getSeriesItems() != null && series.getSeriesAlbum().getSeriesItems().size() != 0) {
			View albumView = activity.findViewById(R.id.albumView);
			albumView.setVisibility(View.VISIBLE);
			LayoutInflater inflate = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			LinearLayout albums = (LinearLayout)activity.findViewById(R.id.Albums);
			// Old entries are removed so repeated showSeries calls do not add duplicates.
			albums.removeAllViews();
			List<SeriesItems> items = series.getSeriesAlbum().getSeriesItems();
			for (int i = 0; i < items.size(); i++) {
				// Each entry is a fresh TextView inflated without a parent, then added to the row
				// below.
				TextView view = (TextView)inflate.inflate(R.layout.search_top_button, null);
				view.setTag(items.get(i));
				view.setText(items.get(i).getName());
				view.setOnClickListener(albumClick);
				// Items whose name is contained in this series' name are drawn grey and can't be tapped.
				if (series.getName().contains(items.get(i).getName())) {
					view.setTextColor(activity.getResources().getColor(R.color.text_gray));
					view.setClickable(false);
				}
				albums.addView(view);
			}
		}
	}

	/**
	 * Draws the current page of episode buttons and the paging arrows; nothing is drawn when the
	 * series has no normal-video list.
	 */
	private void showVideos(final Series series) {
		List<Video> videos = series.getVideosOfType(Video.TYPE_NORMAL);
		LayoutInflater inflate = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Page p covers numbers 20p+1 to 20p+20, e.g. page 1 covers 21 to 40.
		int startVideoNumber = videoPageNumber * 20 + 1;
		int endVideoNumber = videoPageNumber * 20 + 20;
		// The highest episode number, not the video count, sets the range, so gaps in the
		// numbering still get buttons.
		int videoTotalNumber = 0;
		if (videos != null) {
			for (Video video : videos) {
				videoTotalNumber = Math.max(videoTotalNumber, video.getNumber());
			}
			// A series of 25 episodes or fewer keeps its whole range on page 0, up to the
			// highest episode number, whichever episode was watched last.
			if (videoTotalNumber > 25) {
				// Long series clip the last page at the highest number, e.g. 45 episodes on page 2
				// show 41 to 45.
				endVideoNumber = Math.min(videoTotalNumber, endVideoNumber);
			}
			else {
				// For example, 23 episodes give a single page of 23 buttons.
				videoPageNumber = 0;
				startVideoNumber = 1;
				endVideoNumber = videoTotalNumber;
			}

			LinearLayout episodeList = (LinearLayout) activity.findViewById(R.id.EpisodeList);
			episodeList.removeAllViews();
			// Zero means nothing watched yet, which marks episode 1 below.
			int playVideoNumber = 0;
			if (series.getFollowActivity() != null && series.getFollowActivity().getWatchedLatestVideo() != null) {
				// The episode after the latest watched one is marked, e.g. watching 5 marks 6.
				playVideoNumber = series.getFollowActivity().getWatchedLatestVideo().getNumber() + 1;
			}
			EpisodeOnClickListener episodeOnClickListener = new EpisodeOnClickListener(series);

			// Numbers present among normal videos; numbers in range but missing here get disabled
			// buttons.
			Set<Integer> videoNumbers = new HashSet<Integer>();
			for (Video video : videos) {
				videoNumbers.add(video.getNumber());
			}

			// Each inflated row has five buttons, filled in this order.
			int[] buttonIds = new int[] {R.id.Button1, R.id.Button2, R.id.Button3, R.id.Button4, R.id.Button5};
			int count = 0;
			View line = null;
			for (int i = startVideoNumber; i <= endVideoNumber; ++i) {
				// count cycles 0 to 4, and at 0 a new row is inflated and becomes line, so 12
				// episodes fill three rows, the last with two buttons.
				count = count % 5;
				if (count == 0) {
					line = inflate.inflate(R.layout.tag_5buttons_line, null);
					episodeList.addView(line);
				}
				Button button = (Button)line.findViewById(buttonIds[count]);
				if (videoNumbers.contains(i)) {
					// The marked episode shows the play background instead of its number.
					if (i == playVideoNumber || (playVideoNumber == 0 && i == 1))
					{
						button.setText("");
						button.setBackgroundResource(R.drawable.video_play_bg);
					}
					else {
						button.setText(String.valueOf(i));
					}
				}
				else {
					button.setText(String.valueOf(i));
					// A gap in the numbering, e.g. 3 when only 1, 2 and 4 exist, shows its number
					// but can't be tapped.
					button.setEnabled(false);
				}
				button.setOnClickListener(episodeOnClickListener);
				button.setVisibility(View.VISIBLE);
				// The tag holds the episode number as an Integer, which EpisodeOnClickListener
				// reads back.
				button.setTag(i);
				++count;
			}
			TextView left = (TextView)activity.findViewById(R.id.EpisodeListEndLeft);
			// The left arrow appears only past the first page; INVISIBLE keeps its space in the
			// row.
			if (videoPageNumber > 0)
			{
				left.setVisibility(View.VISIBLE);
				left.setEnabled(true);
				left.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Arrows change the page and redraw just the episode grid, not the rest of
						// the page.
						videoPageNumber--;
						showVideos(series);
					}
				});
			}
			else {
				left.setVisibility(View.INVISIBLE);
				left.setEnabled(false);
			}

			TextView right = (TextView)activity.findViewById(R.id.EpisodelistEndRight);
			// The last page index is (total-1)/20, e.g. 45 episodes give 2, so the right arrow
			// shows on pages 0 and 1; series of 25 or fewer never get it.
			if (videoTotalNumber > 25 && videoPageNumber < (videoTotalNumber - 1) / 20) {
				right.setVisibility(View.VISIBLE);
				right.setEnabled(true);
				right.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						videoPageNumber++;
						showVideos(series);
					}
				});
			}
			else {
				right.setVisibility(View.INVISIBLE);
				right.setEnabled(false);
			}

			//If We are at the last page and series total episode count larger than being updated
			if((videoPageNumber == (videoTotalNumber - 1) / 20)&&(series.getTotalEpisodeCount() != null) && (videoTotalNumber < series.getTotalEpisodeCount())) {
				// With zero episodes, (0-1)/20 is 0 in Java's integer division, so page 0 counts
				// as the last page and the notice can show.
				activity.findViewById(R.id.UpdateState).setVisibility(View.VISIBLE);
				// Only with no episodes yet is the notice text replaced, by a not-yet-airing
				// message; other cases leave the text as it is.
				if(videoTotalNumber == 0) {
					((TextView)activity.findViewById(R.id.UpdateState)).setText("尚未开播，\n点击上方的追剧按钮，开博后收到提醒.");
				}
			}
			else
			{
				activity.findViewById(R.id.UpdateState).setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Holds the series captured when the grid was drawn; one instance serves every button on a
	 * page.
	 */
	public class EpisodeOnClickListener implements View.OnClickListener {
		private final Series series;

		public EpisodeOnClickListener(Series series) {
			this.series = series;
		}

		/**
		 * Every normal video with the tapped number is collected, so one episode can carry several
		 * IDs. The episode number is passed with them.
		 */
		public void onClick(View e) {
			Button button = (Button) e;

			List<String> videoIds = new ArrayList<String>();
			// The tag is the episode number set in showVideos.
			int number = (Integer) button.getTag();
			// All videos are scanned, not only normal ones, so the type check below filters them.
			for (Video video : series.getVideos()) {
				Log.i("Video", "position=" + video.getId());
				if (video != null && video.getT() == Video.TYPE_NORMAL && video.getNumber() == number) {
					videoIds.add(video.getId());
				}
			}

			// No matching video means the tap does nothing.
			if (videoIds.size() > 0) {
				activity.requestForVideoPlay(videoIds.toArray(new String[videoIds.size()]),
						number);
			}
		}
	}

	@Override
	public void videoWatched(Series series, String videoId) {
		// Finds the first video of any type whose ID matches and records it as the latest watched,
		// creating the follow activity when the series has none.
		for (Video video : series.getVideos()) {
			if (video.getId().equals(videoId)) {
				if (series.getFollowActivity() == null) {
					series.setFollowActivity(new Activity());
				}
				series.getFollowActivity().setWatchedLatestVideo(video);
				break;
			}
		}
		// The whole page is redrawn even when no ID matched, and the page is recomputed from the
		// new latest episode, e.g. watching episode 21 moves the grid to page 1 and marks 22.
		showSeries(series);
	}
}
