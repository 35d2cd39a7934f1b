/*
 * Lists play-selection items by name, each with an optional icon looked up by name among the app's
 * raw resources. The constructor checks once whether any item's icon resolves to an existing raw
 * resource. If none does, getView hides the image view on every row.
 */
package tv.renvalio.android.peach.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import tv.renvalio.android.app.BaseActivity;
import tv.renvalio.android.data.VideoPlaySelectionItem;
import tv.renvalio.android.peach.R;

public class VideoSelectionAdapter extends BaseAdapter {

    private final BaseActivity activity;
    private List<VideoPlaySelectionItem> videoPlaySelectionItems;
    /**
     * Set once in the constructor and never changed afterward.
     */
    private boolean isIconExist = false;

    public VideoSelectionAdapter(BaseActivity activity, List<VideoPlaySelectionItem> videoPlaySelectionItems) {
        this.activity = activity;
        this.videoPlaySelectionItems = videoPlaySelectionItems;

        for (VideoPlaySelectionItem item: videoPlaySelectionItems) {
            if (item.getIcon() != null && item.getIcon().length() != 0) {
                // getIdentifier returns 0 when no raw resource has that name, so only names that
                // resolve set the flag.
                if (activity.getResources().getIdentifier(item.getIcon(), "raw", activity.getPackageName()) != 0) {
                    isIconExist = true;
                    break;
                }
            }
        }
    }

    @Override
    public int getCount() {
        return videoPlaySelectionItems.size();
    }

    @Override
    public VideoPlaySelectionItem getItem(int position) {
        return videoPlaySelectionItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (null == view) {
            view = activity.getLayoutInflater().inflate(R.layout.video_selection_element, null);
        }

        VideoPlaySelectionItem item = getItem(position);
        view.setTag(R.id.Position, position);
        ((TextView) view.findViewById(R.id.Name)).setText(item.getName());

        // Items without an icon name get a cleared image, so a recycled row shows no leftover
        // icon.
        if (item.getIcon() != null && item.getIcon().length() > 0) {
            int id = activity.getResources().getIdentifier(item.getIcon(), "raw", activity.getPackageName());
            ((ImageView) view.findViewById(R.id.Image)).setImageResource(id);
        } else {
            ((ImageView) view.findViewById(R.id.Image)).setImageDrawable(null);
        }

        // The flag is fixed for the adapter's lifetime, so a row hidden here never needs to be
        // shown again.
        if (!isIconExist) {
            view.findViewById(R.id.Image).setVisibility(View.GONE);
        }

        return view;
    }

}
