// Stands in for the maker's separate toolkit class tv.renvalio.peterson.misc.ApplicationUtils (not
// in this repository, served by no registry): a small working replacement.
package tv.renvalio.peterson.misc;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

/** Asks the package manager what is installed. */
public class ApplicationUtils {

    private ApplicationUtils() {
    }

    /** Whether some activity answers an intent with this action. */
    public static boolean isIntentAvailable(Context context, String action) {
        if (action == null || action.length() == 0) {
            return false;
        }
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(new Intent(action),
                PackageManager.MATCH_DEFAULT_ONLY);
        return list != null && !list.isEmpty();
    }

    /** Whether the package of this name is installed. */
    public static boolean isPackageAvailable(Context context, String packageName) {
        if (packageName == null || packageName.length() == 0) {
            return false;
        }
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0) != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
