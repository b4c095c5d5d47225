// Stand-in for an outside cross-promotion (ad) service: it shows nothing and logs that it started.
package com.smartcross.app;

import android.content.Context;
import android.util.Log;

public class CrossAppManager {
    public static void init(Context context) {
        Log.i("CrossAppManager", "started for " + context.getPackageName());
    }
}
