/*
 * Reads this app's version code and the keyboard's off the main thread and logs both as strings in
 * one app_install event under this package's name. The task itself does not check whether this is
 * a first install; that check is left to whoever runs it.
 */
package com.bralerix.plugin.receiver;

import lib.core.stats.StatsReporter;
import lib.core.util.AppUtils;
import lib.common.analytics.Analytics;

import android.content.Context;
import android.os.AsyncTask;

/**
 * Reports a first install with the app's and the keyboard's version codes, read in the background.
 */
public class VersionTask extends AsyncTask<Void, Void, Void> {
    private final Context context;

    public VersionTask(Context context) {
        // Only the application context is kept, so the task never holds an activity while it runs
        // in the background.
        this.context = context.getApplicationContext();
    }

    @Override
    protected Void doInBackground(Void... voids) {
        Analytics.EventParams params = new Analytics.EventParams();
        // Concatenating with an empty string turns the int code into the string that the params
        // take.
        params.put("app_version", "" + AppUtils.getVersionCode(context));
        params.put("kbd_version", "" + AppUtils.getPackageVersionCode(context,
                AppUtils.getKeyboardPackage(context)));
        StatsReporter.logEvent(context, "app_install", context.getPackageName(), params);
        return null;
    }
}
