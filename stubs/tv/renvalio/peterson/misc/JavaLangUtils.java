// Stands in for the maker's separate toolkit class tv.renvalio.peterson.misc.JavaLangUtils (not in
// this repository, served by no registry): a small working replacement.
package tv.renvalio.peterson.misc;

/** Joins array items into one string. */
public class JavaLangUtils {

    private JavaLangUtils() {
    }

    /** The items in order with {@code separator} between them; "" for an empty or null array. */
    public static String implode(int[] items, String separator) {
        if (items == null) {
            return "";
        }
        Object[] boxed = new Object[items.length];
        for (int i = 0; i < items.length; i++) {
            boxed[i] = items[i];
        }
        return implode(boxed, separator);
    }

    /** The items in order with {@code separator} between them; "" for an empty or null array. */
    public static String implode(Object[] items, String separator) {
        if (items == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(items[i]);
        }
        return sb.toString();
    }
}
