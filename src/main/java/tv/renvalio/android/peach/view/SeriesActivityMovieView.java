/*
 * Fills the movie layout of a series page from a Series object. The constructor swaps the
 * container's children for the movie layout, and showSeries then binds the play, clip and download
 * buttons before writing alias, director and actor, image, intro, title, release date and score
 * into it. Every view is looked up through the activity, so the layout must already sit in the
 * activity's view tree. Playback and downloads are handed back to the activity through
 * requestForVideoPlay and downBtnClick.
 */
package tv.renvalio.android.peach.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import tv.renvalio.android.data.Series;
import tv.renvalio.android.data.Tag;
import tv.renvalio.android.data.Video;
import tv.renvalio.android.peach.R;
import tv.renvalio.android.peach.SeriesActivity;
import tv.renvalio.android.peach.download.DownloadManager;
import tv.renvalio.peterson.misc.JavaLangUtils;

/**
 * Holds only the owning activity; all view state lives in the inflated layout, so this object
 * keeps nothing between showSeries calls.
 */
public class SeriesActivityMovieView implements ISeriesActivityView {
	private final SeriesActivity activity;

	@Override
	public String getGAPrefix() {
		// The movie layout supplies no prefix, so callers receive null.
		return null;
	}

	public SeriesActivityMovieView(SeriesActivity activity, ViewGroup container) {
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Clearing first leaves only the movie layout in the container; inflate with a root
		// attaches the new views to it.
		container.removeAllViews();
		inflater.inflate(R.layout.series_movie, container);
		this.activity = activity;
	}

	/**
	 * Labels the clip button with the clip count, so three clips show 3 in parentheses, and on tap
	 * opens a chooser dialog of clips.
	 */
	private void bindClipButton(final Series series) {
		final ViewGroup btnClips = (ViewGroup) activity.findViewById(R.id.BtnClips);
		// The clip button appears only when at least one clip exists.
		if (series == null || series.getVideosOfType(Video.TYPE_CLIP) == null ||
			series.getVideosOfType(Video.TYPE_CLIP).size() == 0) {
			btnClips.setVisibility(View.GONE);
		}
		else {
			TextView textView = (TextView) btnClips.findViewById(R.id.BtnClipsText);
			textView.setText("观看预告片 (" + series.getVideosOfType(Video.TYPE_CLIP).size() + ")");
			btnClips.setOnClickListener(new View.OnClickListener() {
				@SuppressLint("InlinedApi")
				public void onClick(View e) {
					// The clip list is fetched again when tapped rather than captured at binding
					// time.
					final List<Video> clips = series.getVideosOfType(Video.TYPE_CLIP);
					AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, android.R.style.Theme_DeviceDefault_Dialog));
					String[] selection = new String[clips.size()];
					for (int i =0; i < selection.length; i++) {
						Video video = clips.get(i);
						if (TextUtils.isEmpty(video.getName())) {
							// An unnamed clip falls back to a generic label plus its 1-based
							// position, so an unnamed third clip ends in 3.
							selection[i] = "预告片" + (i + 1);
						}
						else {
							selection[i] = clips.get(i).getName();
						}
					}
					builder.setTitle("请选择预告片").setItems(selection, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// The chosen dialog index maps straight into clips, and only that one
							// clip ID is sent, starting at index 0.
							Video video = clips.get(id);
							activity.requestForVideoPlay(new String[]{
									video.getId()
							}, 0);
							dialog.dismiss();
						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.show();
				}
			});
		}
	}
    /*
     * binder start
     */

	private void bindDownButton(final Series series) {
	    // Before starting a download, the tap scans the download list for an entry whose series
	    // name equals this series' name.
	    activity.findViewById(R.id.MovieDownBtn).setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	            // A null download list counts as no existing task.
	            if (DownloadManager.getDownloadInfo() != null) {
	                for (int i = 0; i < DownloadManager.getDownloadInfo().size(); i++) {
	                    if (series.getName().equals(DownloadManager.getDownloadInfo().get(i).getSeriesName())) {
	                        Toast.makeText(activity, "下载任务已存在，请到下载管理中查看:)", Toast.LENGTH_SHORT).show();
	                        // On a match the button stops taking clicks after the message, so
	                        // later taps do nothing until showSeries binds a listener again.
	                        v.setClickable(false);
	                        return;
	                    }
	                }
	            }
	            // No matching task was found, so the activity starts the download.
	            activity.downBtnClick();
	        }
	    });
	}

	private void bindPlayButton(final Series series) {
		TextView btnPlay = (TextView) activity.findViewById(R.id.BtnPlay);
		LinearLayout playLayout = (LinearLayout) activity.findViewById(R.id.PlayView);
		// With no normal video, the play area is disabled. The download button is hidden but keeps
		// its space because it is INVISIBLE.
		if (series == null || series.getVideosOfType(Video.TYPE_NORMAL) == null ||
			series.getVideosOfType(Video.TYPE_NORMAL).size() == 0) {
			btnPlay.setText("没有正片");
			playLayout.setEnabled(false);
			activity.findViewById(R.id.MovieDownBtn).setVisibility(View.INVISIBLE);
		}
		else {
			// Re-enabled explicitly because an earlier call may have disabled the play area.
			playLayout.setEnabled(true);
			playLayout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View e) {
					// Like the clip list, the normal-video list is read at tap time.
					List<Video> movies = series.getVideosOfType(Video.TYPE_NORMAL);
					List<String> videoIds = new ArrayList<String>();
					for (Video video : movies) {
						videoIds.add(video.getId());
					}
					// Every normal video is queued in list order, starting from the first.
					activity.requestForVideoPlay(videoIds.toArray(new String[videoIds.size()]), 0);
				}
			});
		}
	}

    /*
     * binder end
     */

    /*
     * get information from series
     */

	private String getBasicInformationFromTags(Series series, int tagType) {
		// Joins up to the first three tag names of the given type with newlines, e.g. five actors
		// become three lines; no tags yield an empty string.
		StringBuilder sb = new StringBuilder();
		List<Tag> tags = series.getTagsOfType(tagType);
		if (tags == null || tags.size() <= 0) {
			return sb.toString();
		}
		for (int i = 0; i < 3 && i < tags.size(); ++i) {
			if (i > 0) {
				sb.append("\n");
			}
			sb.append(tags.get(i).getName());
		}
		return sb.toString();
	}

    /*
     * get information from series end
     */

    /*
     * show data start
     */

	private void showAlias(Series series) {
		List<String> alias = series.getAlias();
		TextView textAlias = (TextView) activity.findViewById(R.id.Alias);
		View wrapper = activity.findViewById(R.id.AliasWrapper);
		if (alias == null || alias.size() <= 0) {
			wrapper.setVisibility(View.GONE);
		}
		else {
			// implode joins the alias array with a comma separator after the label.
			textAlias.setText("别名：" + JavaLangUtils.implode(alias.toArray(), ","));
			// Set visible explicitly because an earlier call may have hidden the wrapper.
			wrapper.setVisibility(View.VISIBLE);
		}
	}

	private void showBasicInformation(View wrapper,
									  TextView textView,
									  Series series,
									  int tagType) {
		String text = getBasicInformationFromTags(series, tagType);
		textView.setText(text);
		// Only hides: an empty result collapses the wrapper, while a non-empty one leaves its
		// visibility as it is.
		if (TextUtils.isEmpty(textView.getText())) {
			wrapper.setVisibility(View.GONE);
		}
	}

	private void showBasicInformationFromTags(Series series) {
		// The three arrays are parallel, index 0 for the director row and index 1 for the actor
		// row, and the loop bound of 2 must match their length.
		View[] wrappers = new View[]{
				activity.findViewById(R.id.DirectorWrapper),
				activity.findViewById(R.id.ActorWrapper),
		};

		TextView[] textViews = new TextView[]{
				(TextView) activity.findViewById(R.id.Director),
				(TextView) activity.findViewById(R.id.Actor),
		};

		int[] tagType = new int[] {
				Tag.TYPE_SERIES_DIRECTOR,
				Tag.TYPE_SERIES_ACTOR
		};

		for (int i = 0; i < 2; ++i) {
			showBasicInformation(wrappers[i], textViews[i], series, tagType[i]);
		}
	}

	private void showImage(Series series) {
		// Both image and URL must be present; otherwise the image view keeps what it already
		// shows.
		if (series.getImage() != null && series.getImage().getUrl() != null) {
			ImageLoader.getInstance().displayImage(series.getImage().getUrl(), (ImageView) activity.findViewById(R.id.Image));
		}
	}

	private void showIntro(Series series) {
		// A missing or empty intro gets a fixed placeholder text.
		if (!TextUtils.isEmpty(series.getIntro())) {
			((TextView) activity.findViewById(R.id.Intro)).setText(series.getIntro());
		}
		else {
			((TextView) activity.findViewById(R.id.Intro)).setText("暂时没有简介哦～");
		}
	}

	private void showName(Series series) {
		// An empty name leaves the title view unchanged.
		if (!TextUtils.isEmpty(series.getName())) {
			((TextView) activity.findViewById(R.id.Title)).setText(series.getName());
		}
	}

	private void showReleasedTime(Series series) {
		// A null release time hides the whole row.
		if (series.getReleasedTime() == null) {
			activity.findViewById(R.id.ReleasedTimeWrapper).setVisibility(View.GONE);
		}
		else {
			// The stored time is treated as seconds and multiplied by 1000 for Date's
			// milliseconds, e.g. 86400 becomes one day after the epoch.
			Date date = new Date(series.getReleasedTime() * 1000);
			// The numeric pattern gives year, month and day digits separated by hyphens.
			@SuppressLint("SimpleDateFormat") SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd", new Locale("CN"));
			((TextView) activity.findViewById(R.id.ReleasedTime)).setText(formatter.format(date));
		}
	}

	private void showScore(Series series) {
		// A null, zero or negative score hides the row.
		if (series.getScore() == null || series.getScore() <= 0) {
			activity.findViewById(R.id.ScoreWrapper).setVisibility(View.GONE);
		}
		else {
			StringBuilder sb = new StringBuilder();
			// One star is drawn per two points of score, e.g. a score of 8 draws four stars.
			for (int i = 0; i < series.getScore() / 2; ++i) {
				sb.append("★");
			}
			((TextView) activity.findViewById(R.id.Score)).setText(sb.toString());
		}
	}

    /*
     * show data end
     */
	@Override
	public void showSeries(final Series series) {
		// Buttons are bound first, then the data fields are written. The bind methods cope with a
		// null series, but the show methods call it directly, so series must not be null here.
		bindPlayButton(series);
		bindClipButton(series);
		bindDownButton(series);

		showAlias(series);
		showBasicInformationFromTags(series);
		showImage(series);
		showIntro(series);
		showName(series);
		showReleasedTime(series);
		showScore(series);
	}

	/**
	 * The movie layout keeps no watch progress, so a watched video changes nothing.
	 */
	@Override
	public void videoWatched(Series series, String videoId) {
	}
}
