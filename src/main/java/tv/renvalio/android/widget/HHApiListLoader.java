/*
 * Three flags gate every request. loading blocks a second request while one is out. failed stops
 * scroll-driven loading until the scroll stops at the end. finished stops all further loading. The
 * order of calls is init(), then an explicit load() for the first page, because an empty list
 * never counts as being at its end. The api's offset is the paging cursor and moves only after a
 * page succeeds.
 */
package tv.renvalio.android.widget;

import android.widget.AbsListView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tv.renvalio.peterson.api.AbsListApi;
import tv.renvalio.peterson.api.ApiCallResponse;
import tv.renvalio.peterson.network.NetworkMgr;

/**
 * Fills a list adapter page by page from a list API. load() fetches the page at the api's
 * current offset; each page that arrives is added to the adapter's data and moves the offset on
 * by the limit. Scrolling to the end of the list loads the next page. A page shorter than the
 * limit is the last one. After a failure, the next scroll that stops at the end tries again.
 *
 * The caller registers the loader with NetworkMgr (and removes it when done); responses are told
 * apart by the identity of the api.
 */
public class HHApiListLoader<T> implements NetworkMgr.OnApiCallFinishedListener,
    AbsListView.OnScrollListener {

  /**
   * What the loader is doing, e.g. for a footer that tells the user.
   */
  public interface OnLoadListener {
    /** A page is being fetched. */
    void onStartLoading();

    /** A page arrived and was added; more may follow. */
    void onLoadingSucceeded();

    /** The page could not be fetched. */
    void onLoadingFailed();

    /** The last page arrived: there is no more to load. */
    void onLoadingFinished();
  }

  private final IHHListAdapter<T> adapter;
  private final ListView listView;
  private final AbsListApi<T> api;

  private OnLoadListener onLoadListener;
  private boolean loading;
  private boolean failed;
  /**
   * Never cleared in this class once set, so this loader fetches nothing after its last page.
   */
  private boolean finished;

  public HHApiListLoader(IHHListAdapter<T> adapter, ListView listView, AbsListApi<T> api) {
    this.adapter = adapter;
    this.listView = listView;
    this.api = api;
  }

  /**
   * Listens to the list's scrolling, to load the next page at its end.
   */
  public void init() {
    listView.setOnScrollListener(this);
  }

  /**
   * Fetches the page at the api's current offset, unless one is on its way or the last page has
   * arrived.
   */
  public void load() {
    if (loading || finished) {
      return;
    }
    // The flags are set before the request starts, so the handler finds loading set whenever the
    // response arrives; failed is cleared because a retry is a fresh attempt.
    loading = true;
    failed = false;
    if (onLoadListener != null) {
      onLoadListener.onStartLoading();
    }
    NetworkMgr.getInstance().startSync(api);
  }

  public void setOnLoadListener(OnLoadListener onLoadListener) {
    this.onLoadListener = onLoadListener;
  }

  @Override
  public void onApiCallFinished(ApiCallResponse<?> response) {
    // Compared by identity, not equals: another api object with the same parameters is ignored.
    if (response.getApi() != api) {
      return;
    }
    loading = false;

    // On failure the offset stays where it was, so the retry fetches the same page.
    if (!response.isSucceeded()) {
      failed = true;
      if (onLoadListener != null) {
        onLoadListener.onLoadingFailed();
      }
      return;
    }

    @SuppressWarnings("unchecked")
    T[] page = (T[]) response.getData();
    int pageSize = page == null ? 0 : page.length;

    // Builds a new list of the old items plus the page, so the list the adapter returned is not
    // changed in place here.
    List<T> data = new ArrayList<T>();
    if (adapter.getListData() != null) {
      data.addAll(adapter.getListData());
    }
    if (page != null) {
      data.addAll(Arrays.asList(page));
    }
    adapter.setListData(data);

    // The offset moves by the limit asked, not by how many items came or were kept. Example:
    // offset 40 and limit 20 give offset 60 after a page of 20, and also after a page of 7, which
    // sets finished.
    api.setOffset(api.getOffset() + api.getLimit());
    // pageSize == 0 ends loading even with a limit of 0, where the first test alone would not.
    if (pageSize < api.getLimit() || pageSize == 0) {
      finished = true;
    }

    // onLoadingSucceeded always comes before onLoadingFinished, also for the last page.
    if (onLoadListener != null) {
      onLoadListener.onLoadingSucceeded();
      if (finished) {
        onLoadListener.onLoadingFinished();
      }
    }
  }

  @Override
  public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
      int totalItemCount) {
    // After a failure, ordinary scroll callbacks do not retry, so the server is not asked again at
    // each callback; only onScrollStateChanged retries.
    if (!failed && isAtEnd(firstVisibleItem, visibleItemCount, totalItemCount)) {
      load();
    }
  }

  @Override
  public void onScrollStateChanged(AbsListView view, int scrollState) {
    // Uses the view's child count as the visible count; a retry needs the scroll to come to rest
    // at the end.
    if (scrollState == SCROLL_STATE_IDLE && failed
        && isAtEnd(view.getFirstVisiblePosition(), view.getChildCount(), view.getCount())) {
      load();
    }
  }

  private boolean isAtEnd(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    // Example: first 10, 5 visible and 15 in all give 15 >= 15, so the list is at its end. A list
    // with no items is never at its end.
    return totalItemCount > 0 && visibleItemCount > 0
        && firstVisibleItem + visibleItemCount >= totalItemCount;
  }

}
