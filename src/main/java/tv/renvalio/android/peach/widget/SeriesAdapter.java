/*
 * Binds a list of Series to rows that show the title, sorted tag names, a star rating, a follower
 * count, a poster image and a tip when there is no source. A tap on a row opens SeriesActivity.
 * setListData swaps in a filtered copy of the incoming list and refreshes the view. getView stores
 * the position and the series on each row as tags. One shared SeriesListener reads these tags back
 * on a click to start the activity and to record a tracking event.
 */
package tv.renvalio.android.peach.widget;

import android.content.Intent;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import tv.renvalio.android.app.BaseActivity;
import tv.renvalio.android.data.Series;
import tv.renvalio.android.data.Tag;
import tv.renvalio.android.peach.R;
import tv.renvalio.android.peach.SeriesActivity;
import tv.renvalio.android.widget.IHHListAdapter;
import tv.renvalio.android.widget.ImageAdapter;

/**
 * Series Adapter
 */
public class SeriesAdapter extends ImageAdapter implements IHHListAdapter<Series> {
    /**
     * Joined with the clicked position into the tracked action name; for example, position 3 gives
     * "seriesList_3".
     */
    private static final String GA_PREFIX = "seriesList";

    private final SeriesListener seriesListener;
    private List<Series> serieses;
    private final BaseActivity activity;
    /**
     * Passed as the first argument of trackEvent on each click.
     */
    private final String prefix;

    public SeriesAdapter(BaseActivity activity, String prefix) {
        this.activity = activity;
        this.serieses = new ArrayList<Series>();
        this.prefix = prefix;
        // A single instance serves all rows, since it gets everything it needs from the clicked
        // view's tags.
        this.seriesListener = new SeriesListener();
    }

    @Override
    public int getCount() {
        return serieses.size();
    }

    @Override
    public int getDefaultImageResource() {
        return R.raw.default_image;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public List<Series> getListData() {
        return this.serieses;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (null == view) {
            view = activity.getLayoutInflater().inflate(R.layout.series_element, null);
        }

        Series series = serieses.get(position);
        ((TextView) view.findViewById(R.id.Title)).setText(series.getName());
        StringBuilder stringBuilder = new StringBuilder();
        // order tags by type: area first, then era, director, actor, then the rest
        List<Tag> tags = series.getTags();
        // Tags rank area, era, director, actor, then all others. Equal ranks compare as 0, and
        // Collections.sort is stable, so such tags keep their order. For example, an actor tag and
        // an area tag meet the first check, and the area tag sorts first.
        Collections.sort(tags, new Comparator<Tag>() {
            public int compare(Tag lhs, Tag rhs) {
                if (lhs.getT() == Tag.TYPE_SERIES_AREA && rhs.getT() != Tag.TYPE_SERIES_AREA) {
                    return -1;
                }

                if (lhs.getT() != Tag.TYPE_SERIES_AREA && rhs.getT() == Tag.TYPE_SERIES_AREA) {
                    return 1;
                }

                if (lhs.getT() == Tag.TYPE_SERIES_ERA && rhs.getT() != Tag.TYPE_SERIES_ERA) {
                    return -1;
                }

                if (lhs.getT() != Tag.TYPE_SERIES_ERA && rhs.getT() == Tag.TYPE_SERIES_ERA) {
                    return 1;
                }

                if (lhs.getT() == Tag.TYPE_SERIES_DIRECTOR && rhs.getT() != Tag.TYPE_SERIES_DIRECTOR) {
                    return -1;
                }

                if (lhs.getT() != Tag.TYPE_SERIES_DIRECTOR && rhs.getT() == Tag.TYPE_SERIES_DIRECTOR) {
                    return 1;
                }

                if (lhs.getT() == Tag.TYPE_SERIES_ACTOR && rhs.getT() != Tag.TYPE_SERIES_ACTOR) {
                    return -1;
                }

                if (lhs.getT() != Tag.TYPE_SERIES_ACTOR && rhs.getT() == Tag.TYPE_SERIES_ACTOR) {
                    return 1;
                }
                return 0;
            }
        });

        // decide if the series is a movie
        boolean isMovie = false;
        // The movie check scans all tags, not only the five shown below.
        for (Tag t: tags) {
            //movie tag
            if (t.getT() == Tag.TYPE_SERIES_CATEGORY && t.getName().equals("电影")) {
                isMovie = true;
                break;
            }
        }

        // Only the first five tags after sorting are considered, and category tags among them are
        // skipped. So fewer than five names may show.
        for (int i=0; i<5 && i<tags.size(); i++) {
            // not show movie tag on the series item
            if (tags.get(i).getT() != Tag.TYPE_SERIES_CATEGORY) {
                stringBuilder.append(tags.get(i).getName()).append(" ");
            }
        }

        ((TextView) view.findViewById(R.id.UpdateState)).setText(stringBuilder.toString());

        // getScore is boxed, so it is null-checked before it is unboxed in the comparison.
        if ((series.getScore() != null) && (series.getScore() > 0)) {
            stringBuilder = new StringBuilder();
            // Star count is the score halved and rounded up: a score of 7 gives 3.5, so the loop
            // runs for i equal to 0 through 3 and draws 4 stars; a score of 8 draws 4.
            for (int i=0; i<series.getScore().floatValue()/2; i++) {
                stringBuilder.append("★");
            }

            ((TextView) view.findViewById(R.id.Statics)).setText(stringBuilder.toString());
            view.findViewById(R.id.Statics).setVisibility(View.VISIBLE);

        } else {
            view.findViewById(R.id.Statics).setVisibility(View.GONE);
        }

        // The number is colored red through Html.fromHtml, and the text is cleared for zero so a
        // recycled row keeps no old count.
        if (series.getFollowCount() > 0) {
            ((TextView) view.findViewById(R.id.FollowerState)).setText(Html.fromHtml("<font color='#BF1313'>"+ series.getFollowCount() + "</font>&nbsp;人看过"));
        } else {
            ((TextView) view.findViewById(R.id.FollowerState)).setText("");
        }

        if (series.getImage() != null) {
            loadImage(series.getImage().getUrl(), (ImageView) view.findViewById(R.id.Image));
        } else {
            // No url: the default image, in place of the one this row showed before.
            loadImage(null, (ImageView) view.findViewById(R.id.Image));
        }

        // A null episode count is checked first, so it is never unboxed.
        if (isMovie && (series.getTotalEpisodeCount() == null
                || series.getTotalEpisodeCount() == 0)) {
            ((TextView) view.findViewById(R.id.Tips)).setText("暂无片源");

            view.findViewById(R.id.Tips).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.Tips).setVisibility(View.GONE);
        }

        // These tags are the only data SeriesListener gets, so both must be set on every bind.
        view.setTag(R.id.Position, position);
        view.setTag(R.id.Series, series);
        view.setOnClickListener(this.seriesListener);
        return view;
    }

    /**
     * Replace the list data with the given series, keeping only those that
     * have episodes and need no payment
     * @param listData
     */
    @Override
    public boolean setListData(List<Series> listData) {
        // Builds a new list instead of filtering the argument, so the caller's list is left
        // unchanged; the method always returns false.
        List<Series> seriesDatas = new ArrayList<Series>();
        for (Series data: listData) {
            if (data != null
                    //remove not ready
                    && (data.getTotalEpisodeCount() != null && data.getTotalEpisodeCount() != 0)
                    // remove paymentNeeded
                    && !data.isPaymentNeeded()
                    ) {
                seriesDatas.add(data);
            }
        }

        serieses = seriesDatas;
        this.notifyDataSetChanged();
        return false;
    }

    /**
     * Listener series on click
     */
    public class SeriesListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The tag holds a boxed Integer set in getView, so the cast unboxes it.
            int pos = (int) v.getTag(R.id.Position);
            Series series = (Series) v.getTag(R.id.Series);
            // Open series view
            Intent intent = new Intent(activity, SeriesActivity.class);
            intent.putExtra("series", series);
            activity.startActivity(intent);
            // Track
            activity.trackEvent(prefix, GA_PREFIX + "_" + pos);
        }
    }
}
