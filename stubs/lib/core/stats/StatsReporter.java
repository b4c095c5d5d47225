// Stand-in for an outside analytics service: it sends nothing and writes every event to the log instead.
package lib.core.stats;

import android.content.Context;
import android.util.Log;

import lib.common.analytics.Analytics;

public class StatsReporter {
    private static final String TAG = "StatsReporter";
    private static Context sContext;
    private static String sAppKey;

    public static void init(Context context, String appKey, String appSecret) {
        sContext = context.getApplicationContext();
        sAppKey = appKey;
        Log.i(TAG, "init " + sAppKey);
    }

    public static void logEvent(Context context, String name, String label, Analytics.EventParams params) {
        Log.i(TAG, name + " " + label + (params == null ? "" : " " + params));
    }

    public static void logClick(Context context, String name, String label) {
        logEvent(context, name, label, null);
    }
}
