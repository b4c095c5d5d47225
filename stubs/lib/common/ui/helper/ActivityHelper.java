// Stand-in for an outside helper library: keeps the live activities and the current one.
package lib.common.ui.helper;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class ActivityHelper {
    private static final List<Activity> sActivities = new ArrayList<>();
    private static Activity sCurrent;

    public static synchronized void add(Activity activity) {
        sActivities.add(activity);
    }

    public static synchronized void remove(Activity activity) {
        sActivities.remove(activity);
        if (sCurrent == activity) {
            sCurrent = null;
        }
    }

    public static synchronized void init(Activity activity) {
        sCurrent = activity;
    }

    public static synchronized List<Activity> getActivities() {
        return new ArrayList<>(sActivities);
    }

    public static synchronized Activity getCurrent() {
        return sCurrent;
    }
}
