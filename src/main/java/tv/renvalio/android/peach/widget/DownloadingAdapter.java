/*
 * Shows a list of video downloads, one row per VideoDownloadInfo, with icon, title, status text
 * and progress bar chosen by the item's numeric state. The adapter keeps the list passed to its
 * constructor, so addItem and removeItem change that same list. New items go to the top.
 * completeItem and updateItem find an item by equals and, when its row is on screen, patch that
 * row's views directly; when the row view is missing they fall back to a full
 * notifyDataSetChanged. Each row carries its ViewHolder under the R.id.List tag and its current
 * item under R.id.Url, so direct patching depends on getView having tagged the row first.
 */
package tv.renvalio.android.peach.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

import tv.renvalio.android.app.BaseActivity;
import tv.renvalio.android.data.VideoDownloadInfo;
import tv.renvalio.android.misc.StorageUtils;
import tv.renvalio.android.peach.R;

public class DownloadingAdapter extends BaseAdapter {
    /**
     * May be null; getCount then reports an empty list and the lookup methods do nothing.
     */
    List<VideoDownloadInfo> data;
    private BaseActivity activity;
    /**
     * Used to turn an item index into an on-screen child index; setList can swap it.
     */
    private ListView listView;
    private boolean isEdit = false;
    private final String TAG = DownloadingAdapter.class.getSimpleName();

    public DownloadingAdapter(BaseActivity ba, List<VideoDownloadInfo> res, ListView listView) {
        activity = ba;
        data = res;
        this.listView = listView;
    }

    public void addItem(VideoDownloadInfo v) {
        if (v != null) {
            // Inserting at index 0 shifts every other position down by one, so the whole list is
            // redrawn.
            data.add(0, v);
            this.notifyDataSetChanged();
        }
    }

    public void completeItem(VideoDownloadInfo v) {
        if (data != null) {
            int index = 0;
            for (; index < getCount(); index++) {
                // Matching uses equals, so the caller's instance need not be the stored one, and
                // only the first match is handled.
                if (data.get(index).equals(v)) {
                    // state 4: completed
                    data.get(index).setState(4);
                    // Child index is the item index minus the first visible position; for example,
                    // item 7 with position 5 at the top is child 2.
                    int topPos = listView.getFirstVisiblePosition();
                    int pos = index - topPos;
                    // A negative value means the row is scrolled above the screen; the state set
                    // above still shows once getView binds it again.
                    if (pos >= 0) {
                        View view = listView.getChildAt(pos);
                        // An index past the last visible child yields null, so the list is rebound
                        // instead.
                        if (view == null) {
                            this.notifyDataSetChanged();
                            return;
                        }
                        ViewHolder holder = (ViewHolder) view.getTag(R.id.List);
                        holder.progressBar.setVisibility(View.GONE);
                        holder.icon.setImageResource(R.drawable.icon_play);
                        holder.info.setText("完成下载");
                        // Click handlers read the item from this tag, so it is refreshed along
                        // with the views.
                        view.setTag(R.id.Url, data.get(index));
                    }
                    return;
                }
            }
        }
    }

    @Override
    public int getCount() {
        return data == null ? 0 : data.size();
    }

    public List<VideoDownloadInfo> getData() {
        return data;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        ViewHolder holder;
        if (v == null) {
            holder = new ViewHolder();
            v = activity.getLayoutInflater().inflate(R.layout.download_list_item, null);
            holder.icon = (ImageView) v.findViewById(R.id.list_image_icon);
            holder.info = (TextView) v.findViewById(R.id.list_info);
            holder.title = (TextView) v.findViewById(R.id.list_title);
            holder.progressBar = (ProgressBar) v.findViewById(R.id.list_progress_bar);
            v.setTag(R.id.List, holder);
        } else {
            holder = (ViewHolder) v.getTag(R.id.List);
        }
        VideoDownloadInfo r = data.get(position);
        // Capped so a running or paused task reads at most 99%; a reported 100 shows as 99.
        int percent = Math.min(99, r.getDownloadPercent());
        // states: 1 downloading, 2 stopped, 3 waiting, 4 completed
        switch (r.getState()) {
            case 4:
                holder.icon.setImageResource(R.drawable.icon_play);
                holder.info.setText("完成下载");
                holder.progressBar.setVisibility(View.GONE);
                break;
            case 1:
                holder.icon.setImageResource(R.drawable.icon_pause);
                StringBuilder downloadingText = new StringBuilder();
                downloadingText.append("正在下载   ");
                downloadingText.append(percent);
                downloadingText.append("%  ");
                downloadingText.append(StorageUtils.size(r.getTotalSize(), "未知大小"));
                holder.info.setText(downloadingText.toString());
                holder.progressBar.setVisibility(View.VISIBLE);
                break;
            case 2:
                holder.icon.setImageResource(R.drawable.icon_download);
                holder.progressBar.setVisibility(View.VISIBLE);
                StringBuilder pausedText = new StringBuilder();
                pausedText.append("任务暂停  ");
                pausedText.append(percent);
                pausedText.append("%  ");
                pausedText.append(StorageUtils.size(r.getTotalSize(), "未知大小"));
                holder.info.setText(pausedText.toString());
                break;
            case 3:
                holder.icon.setImageResource(R.drawable.icon_download);
                holder.info.setText("正在等待");
                holder.progressBar.setVisibility(View.GONE);
                break;
        }
        // Applied after the switch so edit mode's delete icon wins over any state icon.
        if (isEdit) {
            holder.icon.setImageResource(R.drawable.icon_delete);
        }
        holder.title.setText(r.getTitle());
        holder.progressBar.setProgress(percent);
        v.setTag(R.id.Url, r);
        return v;

    }

    public void removeItem(int pos) {
        // Removes by list position, not by on-screen child index.
        data.remove(pos);
        this.notifyDataSetChanged();
    }

    public void removeItem(VideoDownloadInfo v) {
        if (data != null) {
            int index = 0;
            for (; index < data.size(); index++) {
                if (data.get(index).equals(v)) {
                    data.remove(index);
                    this.notifyDataSetChanged();
                    return;
                }
            }
        }
    }

    public void setEdit(boolean isEdit) {
        this.isEdit = isEdit;
        // A full rebind is needed so every visible row swaps its icon at once.
        this.notifyDataSetChanged();
    }

    public void setList(ListView l) {
        listView = l;
    }

    /**
     * Replaces the stored item with v and redraws its row as downloading, but leaves stopped and
     * completed items untouched.
     */
    public void updateItem(VideoDownloadInfo v) {

        if (data != null) {
            int index = 0;

            for (; index < data.size(); index++) {
                if (data.get(index).equals(v)) {
                    // stopped (2) and completed (4) items are not updated
                    if (data.get(index).getState() == 2
                            || data.get(index).getState() == 4) {
                        return;
                    }
                    // Storing v keeps the list in step with the row, so a later getView shows the
                    // same percent.
                    data.set(index, v);
                    int topPos = listView.getFirstVisiblePosition();
                    int pos = index - topPos;
                    if (pos >= 0) {
                        View view = listView.getChildAt(pos);
                        if (view == null) {
                            this.notifyDataSetChanged();
                            return;
                        }

                        ViewHolder holder = (ViewHolder) view.getTag(R.id.List);
                        // A waiting row has started: it gets the pause icon, and its click
                        // handler the updated item.
                        holder.icon.setImageResource(isEdit ? R.drawable.icon_delete : R.drawable.icon_pause);
                        view.setTag(R.id.Url, v);
                        if (!holder.progressBar.isShown()) {
                            holder.progressBar.setVisibility(View.VISIBLE);
                        }

                        // The bar gets the uncapped percent, while the text below uses the value
                        // capped at 99.
                        holder.progressBar.setProgress(v.getDownloadPercent());
                        StringBuilder downloadingText = new StringBuilder();
                        int percent = Math.min(99, v.getDownloadPercent());
                        downloadingText.append("正在下载   ");
                        downloadingText.append(percent);
                        downloadingText.append("%  ");
                        downloadingText.append(StorageUtils.size(v.getTotalSize(), "未知大小"));
                        holder.info.setText(downloadingText.toString());
                    }
                    return;
                }
            }
        }
    }

    /**
     * Cached child views of one row, stored on the row under the R.id.List tag.
     */
    public class ViewHolder {
        public TextView title;
        public TextView info;
        public ImageView icon;
        public ProgressBar progressBar;
    }

}
