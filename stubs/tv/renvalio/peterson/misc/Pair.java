// Stands in for the maker's separate toolkit class tv.renvalio.peterson.misc.Pair (not in this
// repository, served by no registry): a small working replacement.
package tv.renvalio.peterson.misc;

/** Two values kept together. */
public class Pair<L, R> {

    private final L left;
    private final R right;

    public Pair(L left, R right) {
        this.left = left;
        this.right = right;
    }

    public L getLeft() {
        return left;
    }

    public R getRight() {
        return right;
    }
}
