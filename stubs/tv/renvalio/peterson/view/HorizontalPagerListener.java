// Stands in for the maker's separate toolkit interface
// tv.renvalio.peterson.view.HorizontalPagerListener (not in this repository, served by no
// registry): a small working replacement.
package tv.renvalio.peterson.view;

/** Hears a {@link HorizontalPager} move. */
public interface HorizontalPagerListener {

    /** The pager has settled on (or been set to) this screen. */
    void onScreenSwitch(int currentScreen);

    /** The pager's scroll position changed, as {@code View.onScrollChanged} reports it. */
    void onScrollChanged(int l, int t, int oldl, int oldt);
}
