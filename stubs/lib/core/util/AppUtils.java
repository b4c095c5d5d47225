// Stand-in for an outside helper library: the keyboard app's package and version codes.
package lib.core.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppUtils {
    public static String getKeyboardPackage(Context context) {
        int id = context.getResources().getIdentifier("keyboard_package", "string", context.getPackageName());
        return context.getString(id);
    }

    public static int getVersionCode(Context context) {
        return getPackageVersionCode(context, context.getPackageName());
    }

    /** 0 when the package is not installed. */
    public static int getPackageVersionCode(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
