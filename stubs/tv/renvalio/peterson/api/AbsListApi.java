// Stands in for the maker's separate toolkit class tv.renvalio.peterson.api.AbsListApi (not in
// this repository, served by no registry): a small working replacement.
package tv.renvalio.peterson.api;

/**
 * An API call that returns one page of a list: {@code limit} items from {@code offset} on.
 * Subclasses set both fields in their constructors; a list loader moves the offset page by page.
 */
public abstract class AbsListApi<T> extends AbsApi<T[]> {

    private static final long serialVersionUID = 1L;

    protected int offset;
    protected int limit;

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public int getLimit() {
        return limit;
    }
}
