// Stand-in for an outside tracking service: it tracks nothing and logs that it started.
package lib.tracking.client;

import android.content.Context;
import android.util.Log;

public class Tracker {
    private static final Tracker INSTANCE = new Tracker();

    public static Tracker getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        Log.i("Tracker", "started for " + context.getPackageName());
    }
}
