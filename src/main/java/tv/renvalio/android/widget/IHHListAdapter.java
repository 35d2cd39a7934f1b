/*
 * Lets HHApiListLoader read the current items and hand back a whole new list; the loader ignores
 * the boolean that setListData returns.
 */
package tv.renvalio.android.widget;

import java.util.List;

/**
 * An adapter whose whole data is a list that can be read and replaced, e.g. by HHApiListLoader
 * as pages arrive.
 */
public interface IHHListAdapter<T> {

  List<T> getListData();

  /**
   * Replaces the adapter's data with listData (the adapter may drop items it does not show) and
   * refreshes its views.
   */
  boolean setListData(List<T> listData);

}
